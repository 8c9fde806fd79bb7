/*
 * Wraps the IronSource mediation SDK behind static entry points for interstitial, rewarded video
 * and offerwall ads, each forwarding to one lazily built instance. Callers can register callbacks
 * and set consent at any time, while LLIronSourceInit attaches three SDK listeners and starts the
 * first interstitial load. Those listeners write the availability flags and videoCompleted and
 * fire the matching callback proxies, while the show and availability methods read the same flags.
 * The instance also hooks into the host activity's resume and pause so the SDK follows its
 * lifecycle.
 */
package com.beldavel.LLIronSourceManager;

import android.app.Activity;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.chartboost.sdk.Chartboost;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.ActivityListenerImpl;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.BeldaVelCallbackProxy;
import com.tapjoy.Tapjoy;
import com.unity3d.ads.metadata.MetaData;

public class LLIronSourceManager {

    private static final String TAG = LLIronSourceManager.class.getSimpleName();

    /**
     * Returned as-is by getVersion; it is a fixed constant and is not read from the linked SDK.
     */
    private final static String IRON_SOURCE_SDK_VERSION = "6.7.8";

    /**
     * Runs once, on the first getInstance call, so LLActivity.getSelfInstance() must already
     * return the live activity by then or AddHandler fails. Every callback proxy is created here,
     * up front, so the setters and listeners below never meet a null proxy, whichever is called
     * first.
     */
    private LLIronSourceManager() {
        LLCustomDebug.logDebug(TAG, "Create LLIronSourceManager");
        LLActivity.getSelfInstance().AddHandler(new ActivityListenerImpl() {

            @Override
            public void onResume() {
                // Passes the host activity's resume on to the SDK; onPause below does the same for
                // pause.
                IronSource.onResume(LLActivity.selfInstance);
            }

            @Override
            public void onPause() {
                IronSource.onPause(LLActivity.selfInstance);
            }
        });

        this.callbackInterstitialDidPresent = new BeldaVelCallbackProxy();
        this.callbackInterstitialDidDismiss = new BeldaVelCallbackProxy();
        this.callbackInterstitialClicked = new BeldaVelCallbackProxy();
        this.callbackInterstitialLoaded = new BeldaVelCallbackProxy();

        this.callbackVideoDidPresent = new BeldaVelCallbackProxy();
        this.callbackVideoDidDismiss = new BeldaVelCallbackProxy();

        this.callbackOfferwallIsInitialized = new BeldaVelCallbackProxy();
        this.callbackOfferwallCreditsReceived = new BeldaVelCallbackProxy();
        this.callbackOfferwallDidPresent = new BeldaVelCallbackProxy();
    }

    /**
     * Holder idiom: INSTANCE is built when Singleton is first touched, and JVM class
     * initialization makes that happen once even across threads.
     */
    private static class Singleton {
        private static final LLIronSourceManager INSTANCE = new LLIronSourceManager();

        private static LLIronSourceManager getInstance() {
            return INSTANCE;
        }
    }

    private static LLIronSourceManager getInstance() {
        return Singleton.getInstance();
    }


    /**
     * API
     */

    public static void LLIronSourceSetUserConsent(boolean consent) {
        // Each API method except LLIronSourceReceiveCredits forwards to the singleton, so the
        // first call from any of them builds it and registers the lifecycle handler.
        LLIronSourceManager.getInstance().setConsent(consent);
    }

    public static void LLIronSourceInit(String key) {
        LLIronSourceManager.getInstance().initialize(key);
    }

    public static boolean LLIronSourceIsInterstitialAvailable() {
        return LLIronSourceManager.getInstance().isInterstitialAvailable();
    }

    public static boolean LLIronSourceIsVideoAvailable() {
        return LLIronSourceManager.getInstance().isVideoAvailable();
    }

    public static void LLIronSourceFetchInterstitial() {
        LLIronSourceManager.getInstance().fetchInterstitial();
    }

    public static void LLIronSourceShowInterstitial() {
        LLIronSourceManager.getInstance().showInterstitial();
    }

    public static void LLIronSourceShowVideoAd() {
        LLIronSourceManager.getInstance().showVideoAd();
    }

    public static void LLIronSourceSetInterstitialCallbacks(ILLLibSetCallback didPresentCallback, ILLLibSetCallback didDismissCallback, ILLLibSetCallback clickedCallback, ILLLibSetCallback loadedCallback) {
        LLIronSourceManager.getInstance().setInterstitialCallbacks(didPresentCallback, didDismissCallback, clickedCallback, loadedCallback);
    }

    public static void LLIronSourceSetVideoCallbacks(ILLLibSetCallback didPresentCallback, ILLLibSetCallback didDismissCallback) {
        LLIronSourceManager.getInstance().setVideoCallbacks(didPresentCallback, didDismissCallback);
    }

    public static void LLIronSourceSetOfferwallCallbacks(ILLLibSetCallback isInitializedCallback, ILLLibSetCallback creditsReceivedCallback, ILLLibSetCallback didPresentCallback) {
        LLIronSourceManager.getInstance().setOfferwallCallbacks(isInitializedCallback, creditsReceivedCallback, didPresentCallback);
    }

    public static String LLIronSourceGetVersion() {
        return LLIronSourceManager.getInstance().getVersion();
    }

    public static void LLIronSourceValidateIntegration() {
        LLIronSourceManager.getInstance().validateIntegration();
    }

    public static void LLIronSourceShowOfferwall() {
        LLIronSourceManager.getInstance().showOfferwall();
    }

    public static void LLIronSourceReceiveCredits() {
        // Calls the SDK directly, without the singleton; the result arrives later through
        // offerwallListener, which only initialize registers.
        IronSource.getOfferwallCredits();
    }

    /**
     * Interstitial && RewardVideo
     */

    private boolean isInterstitialAvailable;
    /**
     * Set only from the SDK's availability callback; showVideoAd reads it but never clears it.
     */
    private boolean isVideoAvailable;
    private boolean isOfferwallAvailable;
    /**
     * Marks that a reward arrived for the video on screen; onRewardedVideoAdClosed reads and
     * resets it.
     */
    private boolean videoCompleted;

    /**
     * Created in the constructor and kept for the life of the singleton; the set*Callbacks methods
     * hand each proxy its target.
     */
    private BeldaVelCallbackProxy callbackInterstitialDidPresent;
    private BeldaVelCallbackProxy callbackInterstitialDidDismiss;
    private BeldaVelCallbackProxy callbackInterstitialClicked;
    private BeldaVelCallbackProxy callbackInterstitialLoaded;

    private BeldaVelCallbackProxy callbackVideoDidPresent;
    private BeldaVelCallbackProxy callbackVideoDidDismiss;

    private BeldaVelCallbackProxy callbackOfferwallIsInitialized;
    private BeldaVelCallbackProxy callbackOfferwallCreditsReceived;
    private BeldaVelCallbackProxy callbackOfferwallDidPresent;

    /**
     * Every SDK call that needs a context uses the LLActivity singleton, which is an Activity.
     */
    private Activity getCurrentActivity() {
        return LLActivity.getSelfInstance();
    }

    private void setConsent(boolean consent) {
        LLCustomDebug.logDebug(TAG, "setConsent " + consent);

        // The same consent flag goes to IronSource and to each mediated network in the form each
        // expects. Chartboost takes the inverse as a restriction, so consent true gives
        // restrictDataCollection(false), and Tapjoy takes the string "1" or "0".
        IronSource.setConsent(consent);
        AppLovinPrivacySettings.setHasUserConsent(consent, this.getCurrentActivity());
        Chartboost.restrictDataCollection(this.getCurrentActivity(), !consent);
        Tapjoy.setUserConsent(consent ? "1" : "0");

        // Unity Ads reads consent from metadata, which applies only after commit.
        MetaData metaData = new MetaData(this.getCurrentActivity());
        metaData.set("gdpr.consent", consent);
        metaData.commit();
    }

    private void initialize(String key) {
        LLCustomDebug.logDebug(TAG, "Initialize");
        // Listeners are attached before init so no load or availability event raised during
        // start-up goes unheard.
        IronSource.setInterstitialListener(interstitialListener);
        IronSource.setRewardedVideoListener(rewardedVideoListener);
        IronSource.setOfferwallListener(offerwallListener);

        IronSource.setAdaptersDebug(false);

        IronSource.shouldTrackNetworkState(getCurrentActivity(), true);

        // All three ad units start in one init call with the caller's app key.
        IronSource.init(getCurrentActivity(), key, IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.REWARDED_VIDEO, IronSource.AD_UNIT.OFFERWALL);

        // Starts the first interstitial load at once, so an ad may be ready before the caller
        // first polls.
        IronSource.loadInterstitial();
    }

    private void fetchInterstitial() {
        // Requests a load only while no interstitial is marked ready; the flag stays false until
        // onInterstitialAdReady, so a call made during a load requests again.
        if (!isInterstitialAvailable) {
            IronSource.loadInterstitial();
        }
    }

    private boolean isInterstitialAvailable() {
        // Polling doubles as a prefetch: a first call returns false and starts a load; once
        // onInterstitialAdReady sets the flag, the next call returns true without loading.
        if (!isInterstitialAvailable) {
            fetchInterstitial();
        }
        return isInterstitialAvailable;
    }

    private boolean isVideoAvailable() {
        return isVideoAvailable;
    }

    private void showInterstitial() {
        if (isInterstitialAvailable) {
            // Cleared before showing, so a second call before the ad closes does nothing; only
            // onInterstitialAdReady can set it again.
            isInterstitialAvailable = false;
            IronSource.showInterstitial();
        }
    }

    private void showVideoAd() {
        // Unlike interstitials, the flag is left alone here; the SDK reports new availability
        // through onRewardedVideoAvailabilityChanged.
        if (isVideoAvailable) {
            IronSource.showRewardedVideo();
        }
    }

    private void setInterstitialCallbacks(ILLLibSetCallback didPresentCallback, ILLLibSetCallback didDismissCallback, ILLLibSetCallback clickedCallback, ILLLibSetCallback loadedCallback) {
        // All four proxies get the same SaveThread mode, as do the video and offerwall proxies
        // below.
        callbackInterstitialDidPresent.setCallback(didPresentCallback, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        callbackInterstitialDidDismiss.setCallback(didDismissCallback, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        callbackInterstitialClicked.setCallback(clickedCallback, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        callbackInterstitialLoaded.setCallback(loadedCallback, BeldaVelCallbackProxy.HandlerMode.SaveThread);
    }

    private void setVideoCallbacks(ILLLibSetCallback didPresentCallback, ILLLibSetCallback didDismissCallback) {
        callbackVideoDidPresent.setCallback(didPresentCallback, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        callbackVideoDidDismiss.setCallback(didDismissCallback, BeldaVelCallbackProxy.HandlerMode.SaveThread);
    }

    private void setOfferwallCallbacks(ILLLibSetCallback isInitializedCallback, ILLLibSetCallback creditsReceivedCallback, ILLLibSetCallback didPresentCallback) {
        callbackOfferwallIsInitialized.setCallback(isInitializedCallback, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        callbackOfferwallCreditsReceived.setCallback(creditsReceivedCallback, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        callbackOfferwallDidPresent.setCallback(didPresentCallback, BeldaVelCallbackProxy.HandlerMode.SaveThread);
    }

    private InterstitialListener interstitialListener = new InterstitialListener() {
        @Override
        public void onInterstitialAdReady() {
            LLCustomDebug.logDebug(TAG, "onInterstitialAdReady");

            // The only place an interstitial becomes available; the flag is set before the loaded
            // callback fires, so a callback that polls LLIronSourceIsInterstitialAvailable sees
            // true.
            isInterstitialAvailable = true;
            callbackInterstitialLoaded.OnCallback();
        }

        @Override
        public void onInterstitialAdLoadFailed(IronSourceError error) {
            // No retry here; the next fetch or availability poll starts a new load.
            isInterstitialAvailable = false;
        }

        @Override
        public void onInterstitialAdOpened() {
        }

        @Override
        public void onInterstitialAdClosed() {
            LLCustomDebug.logDebug(TAG, "onInterstitialAdClosed");
            // Clearing the flag and then fetching starts the next load as soon as one ad closes,
            // before the dismiss callback runs.
            isInterstitialAvailable = false;
            fetchInterstitial();
            callbackInterstitialDidDismiss.OnCallback();
        }

        @Override
        public void onInterstitialAdShowSucceeded() {
            // The present callback carries true here and false on a show failure, so one callback
            // covers both outcomes.
            callbackInterstitialDidPresent.OnCallback(true);
        }

        @Override
        public void onInterstitialAdShowFailed(IronSourceError error) {
            isInterstitialAvailable = false;
            // A failed show also triggers a fresh load before the caller hears of the failure.
            fetchInterstitial();
            callbackInterstitialDidPresent.OnCallback(false);
        }

        @Override
        public void onInterstitialAdClicked() {
            LLCustomDebug.logDebug(TAG, "onInterstitialAdClicked");
            callbackInterstitialClicked.OnCallback();
        }
    };

    private RewardedVideoListener rewardedVideoListener = new RewardedVideoListener() {
        @Override
        public void onRewardedVideoAdStarted() {
        }

        @Override
        public void onRewardedVideoAdEnded() {
        }

        @Override
        public void onRewardedVideoAvailabilityChanged(boolean available) {
            LLCustomDebug.logDebug(TAG, "onRewardedVideoAvailabilityChanged = " + available);
            // Video availability mirrors the SDK's value; no load call is made for rewarded video.
            isVideoAvailable = available;
        }

        @Override
        public void onRewardedVideoAdOpened() {
            LLCustomDebug.logDebug(TAG, "onRewardedVideoAdOpened");
            callbackVideoDidPresent.OnCallback(true);
        }

        @Override
        public void onRewardedVideoAdClosed() {
            LLCustomDebug.logDebug(TAG, "onRewardedVideoAdClosed");
            // Reports whether a reward arrived before close, then resets for the next video.
            // Example: rewarded then closed gives true; closed without a reward gives false.
            boolean success = videoCompleted;
            videoCompleted = false;
            callbackVideoDidDismiss.OnCallback(success);
        }

        @Override
        public void onRewardedVideoAdRewarded(Placement placement) {
            LLCustomDebug.logDebug(TAG, "onRewardedVideoAdRewarded");
            // Only marks the reward; the caller learns of it when the video closes.
            videoCompleted = true;
        }

        @Override
        public void onRewardedVideoAdShowFailed(IronSourceError error) {
            LLCustomDebug.logDebug(TAG, "onRewardedVideoAdShowFailed");
            // Shares the present callback with onRewardedVideoAdOpened, passing false instead of
            // true.
            callbackVideoDidPresent.OnCallback(false);
        }

        @Override
        public void onRewardedVideoAdClicked(Placement placement) {
            LLCustomDebug.logDebug(TAG, "onRewardedVideoAdClicked");
        }
    };

    private OfferwallListener offerwallListener = new OfferwallListener() {
        @Override
        public boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag) {
            LLCustomDebug.logDebug(TAG, "onOfferwallAdCredited with credits " + credits + ", totalCredits " + totalCredits + ", totalCreditsFlag " + totalCreditsFlag);
            // Forwards the running total and its flag, not the per-event credits; returning true
            // tells the SDK the credits were taken.
            callbackOfferwallCreditsReceived.OnCallback(totalCredits, totalCreditsFlag);
            return true;
        }

        @Override
        public void onGetOfferwallCreditsFailed(IronSourceError error) {
            LLCustomDebug.logDebug(TAG, "onGetOfferwallCreditsFailed: " + error);
        }

        @Override
        public void onOfferwallOpened() {
            LLCustomDebug.logDebug(TAG, "onOfferwallOpened");
            // Opened and show-failed both go through sendOfferwallPresentCallback, with true and
            // false.
            sendOfferwallPresentCallback(true);
        }

        @Override
        public void onOfferwallShowFailed(IronSourceError error) {
            LLCustomDebug.logDebug(TAG, "onOfferwallShowFailed: " + error);
            sendOfferwallPresentCallback(false);
        }

        @Override
        public void onOfferwallClosed() {
        }

        @Override
        public void onOfferwallAvailable(boolean available) {
            LLCustomDebug.logDebug(TAG, "onOfferwallAvailable " + available);
            // Sets the flag that showOfferwall checks and reports the same value through the
            // initialized callback.
            isOfferwallAvailable = available;
            callbackOfferwallIsInitialized.OnCallback(available);
        }
    };

    private void showOfferwall() {
        LLCustomDebug.logDebug(TAG, "Show offerwall. Availability: " + isOfferwallAvailable());
        // Does nothing until onOfferwallAvailable has reported true.
        if (isOfferwallAvailable()) {
            IronSource.showOfferwall();
        }
    }

    private boolean isOfferwallAvailable() {
        return isOfferwallAvailable;
    }

    private void sendOfferwallPresentCallback(boolean success) {
        if (callbackOfferwallDidPresent != null) {
            callbackOfferwallDidPresent.OnCallback(success);
        }
    }

    private String getVersion() {
        return IRON_SOURCE_SDK_VERSION;
    }

    private void validateIntegration() {
        // Runs the SDK's integration check against the LLActivity host activity.
        IntegrationHelper.validateIntegration(LLIronSourceManager.getInstance().getCurrentActivity());
    }
}

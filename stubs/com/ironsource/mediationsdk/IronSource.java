// Stand-in for the IronSource mediation SDK (ad service). An initialised SDK has a rewarded video and an
// offerwall at once and loads an interstitial on request; a shown ad is a dialog that stays until
// the user closes it. A video is watched once it has played for VIDEO_MILLIS; an offer completed
// on the offerwall earns OFFER_CREDITS, handed on when the app asks for its credits. Answers come
// on the main thread.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import standin.AdScreen;

public class IronSource {
    private static final String TAG = "IronSource";
    private static final long VIDEO_MILLIS = 15000;
    private static final int OFFER_CREDITS = 10;
    private static final Handler main = new Handler(Looper.getMainLooper());

    public enum AD_UNIT {
        REWARDED_VIDEO,
        INTERSTITIAL,
        OFFERWALL,
        BANNER
    }

    private static Activity activity;
    private static InterstitialListener interstitialListener;
    private static RewardedVideoListener rewardedVideoListener;
    private static OfferwallListener offerwallListener;
    private static boolean initialized;
    private static boolean interstitialReady;
    private static int newCredits;
    private static int totalCredits;

    /**
     * Only logs the value here; the real SDK hands the consent on to its mediated ad networks.
     */
    public static void setConsent(boolean consent) {
        Log.i(TAG, "consent " + consent);
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void setRewardedVideoListener(RewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public static void setOfferwallListener(OfferwallListener listener) {
        offerwallListener = listener;
    }

    /**
     * Does nothing here, as do shouldTrackNetworkState and onPause below; in the real SDK these
     * set adapter logging, watch network state and follow the activity lifecycle.
     */
    public static void setAdaptersDebug(boolean enabled) {
    }

    public static void shouldTrackNetworkState(Context context, boolean track) {
    }

    public static void onResume(Activity resumed) {
        activity = resumed;
    }

    public static void onPause(Activity paused) {
    }

    public static boolean isIntegrated() {
        return activity != null && interstitialListener != null && rewardedVideoListener != null && offerwallListener != null;
    }

    public static void init(Activity initActivity, final String appKey, AD_UNIT... adUnits) {
        activity = initActivity;
        Log.i(TAG, "init " + appKey);
        final boolean valid = appKey != null && !appKey.isEmpty();
        initialized = valid;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (rewardedVideoListener != null) rewardedVideoListener.onRewardedVideoAvailabilityChanged(valid);
                if (offerwallListener != null) offerwallListener.onOfferwallAvailable(valid);
            }
        });
    }

    public static void loadInterstitial() {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!initialized) {
                    interstitialListener.onInterstitialAdLoadFailed(new IronSourceError(508, "init failed or not called"));
                } else {
                    interstitialReady = true;
                    Log.i(TAG, "interstitial loaded");
                    interstitialListener.onInterstitialAdReady();
                }
            }
        });
    }

    public static void showInterstitial() {
        if (!interstitialReady) {
            interstitialListener.onInterstitialAdShowFailed(new IronSourceError(509, "no ads to show"));
            return;
        }
        interstitialReady = false;
        Log.i(TAG, "interstitial shown");
        interstitialListener.onInterstitialAdOpened();
        interstitialListener.onInterstitialAdShowSucceeded();
        AdScreen.show(activity, "IronSource interstitial", "Open ad", new Runnable() {
            @Override
            public void run() {
                interstitialListener.onInterstitialAdClicked();
            }
        }, new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "interstitial closed");
                interstitialListener.onInterstitialAdClosed();
            }
        });
    }

    /**
     * Shows a video even before init or with none loaded, and never calls
     * onRewardedVideoAdShowFailed, unlike the real SDK, which reports a show failure when no video
     * is available.
     */
    public static void showRewardedVideo() {
        final Placement placement = new Placement("DefaultRewardedVideo");
        final Runnable ended = new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "rewarded video watched");
                rewardedVideoListener.onRewardedVideoAdEnded();
                rewardedVideoListener.onRewardedVideoAdRewarded(placement);
            }
        };
        Log.i(TAG, "rewarded video shown");
        rewardedVideoListener.onRewardedVideoAdOpened();
        rewardedVideoListener.onRewardedVideoAdStarted();
        main.postDelayed(ended, VIDEO_MILLIS);
        AdScreen.show(activity, "IronSource rewarded video", "Open ad", new Runnable() {
            @Override
            public void run() {
                rewardedVideoListener.onRewardedVideoAdClicked(placement);
            }
        }, new Runnable() {
            @Override
            public void run() {
                main.removeCallbacks(ended);
                Log.i(TAG, "rewarded video closed");
                rewardedVideoListener.onRewardedVideoAdClosed();
            }
        });
    }

    /**
     * Shows the offerwall without checking init, and never calls onOfferwallShowFailed, unlike the
     * real SDK, which reports a show failure when the offerwall is not available.
     */
    public static void showOfferwall() {
        Log.i(TAG, "offerwall shown");
        offerwallListener.onOfferwallOpened();
        AdScreen.show(activity, "IronSource offerwall", "Complete offer", new Runnable() {
            @Override
            public void run() {
                newCredits += OFFER_CREDITS;
                totalCredits += OFFER_CREDITS;
            }
        }, new Runnable() {
            @Override
            public void run() {
                offerwallListener.onOfferwallClosed();
            }
        });
    }

    public static void getOfferwallCredits() {
        main.post(new Runnable() {
            @Override
            public void run() {
                int credits = newCredits;
                newCredits = 0;
                offerwallListener.onOfferwallAdCredited(credits, totalCredits, false);
            }
        });
    }
}

/*
 * Manages a single AdMob banner ad, displayed inside a PopupWindow laid over the current
 * LLActivity window. The public static entry points forward to one lazily built instance. Init,
 * show, hide, unit change, resize and move are posted to the UI thread; consent, test IDs,
 * callbacks and the availability check run on the caller's thread. createBanner builds the AdView,
 * its popup and an ad request. The listener's onAdLoaded sets bannerLoad and shows the banner if a
 * show was requested earlier, so show may be called before the load finishes. Consent and test
 * device IDs are read only when a request is built.
 */
package com.beldavel.LLAdmobManager;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.PopupWindow;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.ActivityListenerImpl;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.BeldaVelCallbackProxy;

public class LLAdmobManager {

    /**
     * Callers pass positions as ints that index values(), so the declaration order here is the int
     * protocol and must not be reordered.
     */
    enum BannerPosition {
        AdPositionTop,
        AdPositionBottom,
        AdPositionTopLeft,
        AdPositionTopRight,
        AdPositionBottomLeft,
        AdPositionBottomRight
    }

    /**
     * Indexed by int the same way as BannerPosition; both smart banner entries resolve to the same
     * AdSize.
     */
    enum BannerSize {
        BannerType,
        LargeBannerType,
        MediumRectangleType,
        FullBannerType,
        LeaderboardType,
        SkyscraperType,
        SmartBannerPortraitType,
        SmartBannerLandscapeType,
        FluidType,
        InvalidType
    }

    private static final String TAG = LLAdmobManager.class.getSimpleName();

    private String unitId;
    /**
     * True only between a successful load and the next failure, rebuild or destroy.
     */
    private boolean bannerLoad;
    /**
     * The requested visibility, kept even while no ad is loaded so onAdLoaded can honour a show
     * requested before the ad arrived.
     */
    private boolean bannerShow;
    /**
     * Defaults to false, so requests are non-personalized until consent is set.
     */
    private boolean isConsent;
    private String[] testDevicesIds;
    private AdView banner;
    private BannerPosition currentPosition;
    private BannerSize currentSize;
    private PopupWindow popupWindow;
    private BeldaVelCallbackProxy bannerClickCallback;
    private BeldaVelCallbackProxy loadAdCallback;

    private AdListener adListener = new AdListener() {

        @Override
        public void onAdClosed() {
            LLCustomDebug.logDebug(TAG, "onAdClosed");
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            LLCustomDebug.logDebug(TAG, "onAdFailedToLoad with errorCode = " + String.valueOf(errorCode));
            bannerLoad = false;
            banner.setVisibility(View.GONE);
            // Reports the failure to the registered load callback with false; the banner stays
            // hidden and bannerLoad false until a rebuild succeeds.
            loadAdCallback.OnCallback(false);
        }

        @Override
        public void onAdLeftApplication() {
            LLCustomDebug.logDebug(TAG, "onAdLeftApplication");
            // Fires the click callback when the user leaves the app through the ad.
            bannerClickCallback.OnCallback();
        }

        @Override
        public void onAdOpened() {
            LLCustomDebug.logDebug(TAG, "onAdOpened");
        }

        @Override
        public void onAdLoaded() {
            LLCustomDebug.logDebug(TAG, "onAdLoaded");
            bannerLoad = true;

            // A showBanner call made before the load finished only set bannerShow; the banner is
            // displayed here instead.
            if (bannerShow)
                showBanner();

            if (loadAdCallback != null)
                loadAdCallback.OnCallback(true);
        }
    };

    /**
     * Holder idiom: the instance is built when getInstance is first called, and the JVM's class
     * initialization guards the construction.
     */
    private static class Singleton {
        private final static LLAdmobManager instance = new LLAdmobManager();

        private static LLAdmobManager getInstance() {
            return instance;
        }
    }

    /**
     * Registers an activity destroy handler so the AdView and popup are released with the
     * activity; this needs LLActivity's instance to exist on first use.
     */
    private LLAdmobManager() {
        LLCustomDebug.logDebug(TAG, "Create LLAdmobManager");

        // Listener
        LLActivity.getSelfInstance().AddHandler(new ActivityListenerImpl() {
            @Override
            public void onDestroy() {
                destroyBanner();
            }
        });

        // Both proxies exist from construction, so setCallbacks and the listener can use them at
        // any time.
        bannerClickCallback = new BeldaVelCallbackProxy();
        loadAdCallback = new BeldaVelCallbackProxy();
    }

    private static LLAdmobManager getInstance() {
        return Singleton.getInstance();
    }

    private Activity getCurrentActivity() {
        return LLActivity.getSelfInstance();
    }

    /**
     * type and position are ordinals into BannerSize and BannerPosition; any other value throws
     * ArrayIndexOutOfBoundsException. Any previous banner is torn down first, so at most one
     * AdView and popup exist.
     */
    private void createBanner(Activity activity, int type, int position) {

        LLCustomDebug.logDebug(TAG, "Create banner with unitId: " + unitId);

        if (banner != null) {
            destroyBanner();
        }

        bannerLoad = false;

        // Init Banner
        banner = new AdView(activity);
        banner.setAdUnitId(unitId);
        banner.setAdListener(adListener);
        // Kept hidden until showBanner runs after a successful load.
        banner.setVisibility(View.GONE);

        // Set Banner Type
        currentSize = BannerSize.values()[type];
        currentPosition = BannerPosition.values()[position];
        AdSize adSize = getBannerAdSizeType(currentSize);
        banner.setAdSize(adSize);

        // Must come after setAdSize, because the popup's dimensions are read from the banner's ad
        // size.
        createPopupWindow();

        // Load
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

        // Without consent, the AdMob extra "npa" = "1" asks for non-personalized ads.
        if (!isConsent) {
            LLCustomDebug.logDebug(TAG, "Disable personalized ads");
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        // Add TestIds
        if (testDevicesIds != null) {
            for (int i = 0; i < testDevicesIds.length; i++)
                adRequestBuilder.addTestDevice(testDevicesIds[i]);
        }

        AdRequest adRequest = adRequestBuilder.build();

        LLCustomDebug.logDebug(TAG, "This device will receive test ads = " + adRequest.isTestDevice(getCurrentActivity()));

        banner.loadAd(adRequest);
    }

    /**
     * Dismisses the popup, detaches the AdView from any parent and destroys it. bannerShow is left
     * unchanged, so a rebuilt banner reappears once it loads if it was showing.
     */
    private void destroyBanner() {
        if (banner != null) {
            popupWindow.dismiss();

            ViewParent parentViewGroup = banner.getParent();
            if (parentViewGroup != null && parentViewGroup instanceof ViewGroup) {
                ((ViewGroup) parentViewGroup).removeView(banner);
            }

            banner.destroy();
            banner = null;
        }
        // Reset even when there was no banner, so availability reads false after any destroy.
        bannerLoad = false;
    }

    private void createPopupWindow() {

        Activity activity = getCurrentActivity();
        // A smart banner stretches to the parent width; other sizes use their fixed width
        // converted to pixels for this activity's density.
        int w = banner.getAdSize().equals(AdSize.SMART_BANNER) ? ViewGroup.LayoutParams.MATCH_PARENT : banner.getAdSize().getWidthInPixels(activity);
        int h = banner.getAdSize().getHeightInPixels(activity);
        // The activity's system UI visibility flags are copied onto the popup content so showing
        // the banner keeps the same system bar state.
        int flag = activity.getWindow().getDecorView().getSystemUiVisibility();

        popupWindow = new PopupWindow(banner, w, h);
        popupWindow.getContentView().setSystemUiVisibility(flag);
    }

    /**
     * Maps BannerSize to the SDK size. InvalidType yields a 0x0 size, and the default branch is
     * reached only by enum values added later.
     */
    private AdSize getBannerAdSizeType(BannerSize type) {

        AdSize adSize;

        switch (type) {
            case BannerType:
                adSize = AdSize.BANNER;
                break;
            case LargeBannerType:
                adSize = AdSize.LARGE_BANNER;
                break;
            case MediumRectangleType:
                adSize = AdSize.MEDIUM_RECTANGLE;
                break;
            case FullBannerType:
                adSize = AdSize.FULL_BANNER;
                break;
            case LeaderboardType:
                adSize = AdSize.LEADERBOARD;
                break;
            case SkyscraperType:
                adSize = AdSize.WIDE_SKYSCRAPER;
                break;
            case SmartBannerPortraitType:
            case SmartBannerLandscapeType:
                adSize = AdSize.SMART_BANNER;
                break;
            case FluidType:
                adSize = AdSize.FLUID;
                break;
            case InvalidType:
                adSize = new AdSize(0, 0);
                break;
            default:
                adSize = AdSize.BANNER;
                break;
        }

        return adSize;
    }

    /**
     * Maps a position to Gravity flags for showAtLocation; for example AdPositionBottomRight gives
     * BOTTOM | RIGHT, putting the popup in the bottom-right corner of the anchor window.
     */
    private static int getLayoutGravityForPositionCode(BannerPosition position) {
        int layoutGravity;
        switch (position) {
            case AdPositionTop:
                layoutGravity = Gravity.TOP | Gravity.CENTER;
                break;
            case AdPositionBottom:
                layoutGravity = Gravity.BOTTOM | Gravity.CENTER;
                break;
            case AdPositionTopLeft:
                layoutGravity = Gravity.TOP | Gravity.LEFT;
                break;
            case AdPositionTopRight:
                layoutGravity = Gravity.TOP | Gravity.RIGHT;
                break;
            case AdPositionBottomLeft:
                layoutGravity = Gravity.BOTTOM | Gravity.LEFT;
                break;
            case AdPositionBottomRight:
                layoutGravity = Gravity.BOTTOM | Gravity.RIGHT;
                break;
            default:
                layoutGravity = Gravity.TOP | Gravity.CENTER;
                break;
        }

        return layoutGravity;
    }

    /**
     * With add false the call does nothing and earlier IDs stay in place; the array is read at the
     * next createBanner.
     */
    private void setTestDevicesIDs(boolean add, String[] ids) {
        if (add)
            testDevicesIds = ids;
    }

    /**
     * Rebinds both proxies, replacing any callbacks registered earlier.
     */
    private void setCallbacks(ILLLibSetCallback clickCallback, ILLLibSetCallback loadCallback) {
        bannerClickCallback.setCallback(clickCallback, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        this.loadAdCallback.setCallback(loadCallback, BeldaVelCallbackProxy.HandlerMode.SaveThread);
    }

    /**
     * appId must be non-null; an empty appId skips MobileAds.initialize and goes straight to
     * building the banner.
     */
    private void initialize(String appId, String unitId, int type, int position) {
        LLCustomDebug.logDebug(TAG, "Init LLAdmobManager");

        Activity activity = getCurrentActivity();

        if (!appId.equals(""))
            MobileAds.initialize(activity, appId);

        this.unitId = unitId;
        createBanner(activity, type, position);
    }

    /**
     * Records the request first; if the ad has not loaded, onAdLoaded performs the display later.
     * The popup is shown and the AdView resumed only when the popup is not already showing, so
     * repeated calls do nothing.
     */
    private void showBanner() {
        bannerShow = true;

        if (bannerLoad) {
            LLCustomDebug.logDebug(TAG, "showBanner");
            banner.setVisibility(View.VISIBLE);

            if (!popupWindow.isShowing()) {
                showPopUpWindow(currentPosition);
                banner.resume();
            }
        }
    }

    /**
     * Does nothing, not even clearing bannerShow, when no banner exists. Otherwise it pauses the
     * AdView to match the dismissed popup.
     */
    private void hideBanner() {
        if (banner != null) {
            LLCustomDebug.logDebug(TAG, "hideBanner");
            bannerShow = false;
            banner.setVisibility(View.GONE);
            popupWindow.dismiss();
            banner.pause();
        }
    }

    /**
     * Requires a prior initialize, since unitId, currentSize and currentPosition are read here. A
     * different ID rebuilds the banner with the same size and position and starts a new load.
     */
    private void changeUnitId(String newUnitId) {
        if (!unitId.equals(newUnitId)) {
            LLCustomDebug.logDebug(TAG, "Change unitId to " + newUnitId);
            unitId = newUnitId;
            createBanner(getCurrentActivity(), currentSize.ordinal(), currentPosition.ordinal());
        }
    }

    /**
     * position is an ordinal as in createBanner; it is stored even while hidden, so the next show
     * uses it.
     */
    private void setPositionBanner(int position) {
        if (banner != null) {
            currentPosition = BannerPosition.values()[position];

            // A showing popup ignores showAtLocation, so it is dismissed first to move it.
            if (bannerShow) {
                popupWindow.dismiss();
                showPopUpWindow(currentPosition);
            }
        }
    }

    private void setConsent(boolean consent) {
        LLCustomDebug.logDebug(TAG, "setConsent " + consent);
        // Affects only requests built after this, on init, unit change or resize.
        isConsent = consent;
    }

    /**
     * Rebuilds the whole banner with a new request, so the ad reloads and stays hidden until
     * onAdLoaded.
     */
    private void resizeBanner(int type, int position) {
        createBanner(getCurrentActivity(), type, position);
    }

    private void showPopUpWindow(BannerPosition position) {
        // The popup is placed against the activity's root window view with zero offsets, so
        // gravity alone decides its corner or edge.
        View anchor = getCurrentActivity().getWindow().getDecorView().getRootView();
        int gravity = getLayoutGravityForPositionCode(position);
        popupWindow.showAtLocation(anchor, gravity, 0, 0);
    }

    // PUBLIC

    public static boolean LLAdmobIsBannerAvalaible() {
        // Read on the caller's thread; it reflects the last load outcome reported by the listener.
        return getInstance().bannerLoad;
    }

    public static void LLAdmobSetTestDevicesIDs(boolean add, String[] ids) {
        getInstance().setTestDevicesIDs(add, ids);
    }

    public static void LLAdmobRegisterCallbacks(ILLLibSetCallback clickCallback, ILLLibSetCallback loadCallback) {
        getInstance().setCallbacks(clickCallback, loadCallback);
    }

    /**
     * Returns at once; the banner is built later on the UI thread, and its load result arrives
     * through the load callback.
     */
    public static void LLAdmobInit(final String appId, final String unitId, final int type, final int pos) {
        getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
            public void run() {
                getInstance().initialize(appId, unitId, type, pos);
            }
        });
    }

    public static void LLAdmobShowBanner() {
        getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
            public void run() {
                getInstance().showBanner();
            }
        });
    }

    public static void LLAdmobHideBanner() {
        getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
            public void run() {
                getInstance().hideBanner();
            }
        });
    }

    public static void LLAdmobChangeUnitId(final String unitId) {
        getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
            public void run() {
                getInstance().changeUnitId(unitId);
            }
        });
    }

    /**
     * Not posted to the UI thread; call it before LLAdmobInit for it to govern the first request.
     */
    public static void LLAdmobSetUserConsent(boolean isConsent) {
        getInstance().setConsent(isConsent);
    }

    public static void LLAdmobResize(final int type, final int position) {
        getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
            public void run() {
                getInstance().resizeBanner(type, position);
            }
        });
    }

    public static void LLAdmobSetPosition(final int newPosition) {
        getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
            public void run() {
                getInstance().setPositionBanner(newPosition);
            }
        });
    }
}

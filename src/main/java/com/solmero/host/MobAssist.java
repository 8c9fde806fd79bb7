package com.solmero.host;

import android.app.Activity;

import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLAdmobManager.LLAdmobManager;
import com.beldavel.LLIronSourceManager.LLIronSourceManager;
import com.beldavel.LLTapdaqManager.LLTapdaqManager;
import com.solmero.jmgm.R;

/**
 * The game's ad placements, each reaching one of the project's ad managers: interstitials show
 * the IronSource interstitial, reward videos the IronSource video, full-screen videos the Tapdaq
 * interstitial, and the timing banner the AdMob banner. A placement's Object parameter is unused:
 * the screen passes null, and an ad's end reaches the callbacks the game set on its manager.
 */
public class MobAssist {
    private static final int BANNER_TYPE = 0;      // LLAdmobManager.BannerSize.BannerType
    private static final int BANNER_POSITION = 1;  // LLAdmobManager.BannerPosition.AdPositionBottom

    /** The game activity the managers were initialised for; a new game screen initialises them again. */
    private static Activity initializedFor;

    private static void initialize() {
        Activity activity = LLActivity.getSelfInstance();
        if (initializedFor == activity) return;
        initializedFor = activity;
        LLIronSourceManager.LLIronSourceInit(activity.getString(R.string.ironsource_app_key));
        LLAdmobManager.LLAdmobInit(activity.getString(R.string.admob_app_id),
            activity.getString(R.string.admob_banner_unit_id), BANNER_TYPE, BANNER_POSITION);
        LLTapdaqManager.LLTapdaqInit(activity.getString(R.string.tapdaq_app_id),
            activity.getString(R.string.tapdaq_client_key), activity.getString(R.string.tapdaq_placement_tag), false, false);
    }

    public static String getSDKVersionInfo() {
        initialize();
        return "IronSource " + LLIronSourceManager.LLIronSourceGetVersion();
    }

    private static void showInsert() {
        initialize();
        LLIronSourceManager.LLIronSourceShowInterstitial();
    }

    private static void showVideo() {
        initialize();
        LLIronSourceManager.LLIronSourceShowVideoAd();
    }

    private static void showFullScreenVideo() {
        initialize();
        LLTapdaqManager.LLTapdaqShowInterstitial();
    }

    public static void showTimingBanner() {
        initialize();
        LLAdmobManager.LLAdmobShowBanner();
    }

    public static void CloseOtherInsert() {
        initialize();
        LLAdmobManager.LLAdmobHideBanner();
    }

    public static void showTimingInsert() {
        showInsert();
    }

    public static void showSecondInsert() {
        showInsert();
    }

    public static void showHomeInsert() {
        showInsert();
    }

    public static void showExitInsert() {
        showInsert();
    }

    public static void showOtherInsert() {
        showInsert();
    }

    public static void showDieInsert(Object listener) {
        showInsert();
    }

    public static void showLevelEndInsert() {
        showInsert();
    }

    public static void showLoadingInert(Object listener) {
        showInsert();
    }

    public static void showRewardVideo(Object listener) {
        showVideo();
    }

    public static void showOtherRewardVideo(Object listener) {
        showVideo();
    }

    public static void showDieRewardVideo(Object listener) {
        showVideo();
    }

    public static void showLevelEndRewardVideo(Object listener) {
        showVideo();
    }

    public static void showChestRewardVideo(Object listener) {
        showVideo();
    }

    public static void showWheelRewardVideo(Object listener) {
        showVideo();
    }

    public static void showOfflineRewardVideo(Object listener) {
        showVideo();
    }

    public static void showFullVideo(Object listener) {
        showFullScreenVideo();
    }

    public static void showOtherFullVideo() {
        showFullScreenVideo();
    }
}

/*
 * Forwards analytics calls to the AppsFlyer SDK through one lazily built instance, using the
 * LLActivity instance as context. Consent is kept in a static field that is read only inside
 * initialize, where it turns off device tracking and Android ID collection.
 * LLAppsflyerSetUserConsent therefore has to be called before LLAppsflyerInit to take effect.
 * Events turn parallel key and value arrays into a map, and purchases go to the SDK's
 * validate-and-track call, whose outcome is logged by the listener registered at init. Every call
 * runs on the caller's thread.
 */
package com.beldavel.LLAppsflyerManager;

import android.app.Activity;

import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener;
import com.appsflyer.AppsFlyerLib;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomDebug;

import java.util.HashMap;
import java.util.Map;

public class LLAppsflyerManager {

    private static final String TAG = LLAppsflyerManager.class.getSimpleName();

    /**
     * Static and false by default, so without a consent call tracking starts with device tracking
     * off.
     */
    private static boolean userConsent = false;

    private static class Singleton {
        private final static LLAppsflyerManager instance = new LLAppsflyerManager();

        private static LLAppsflyerManager getInstance() {
            return instance;
        }
    }

    private LLAppsflyerManager() {
        LLCustomDebug.logDebug(TAG, "Create LLAppsflyerManager");
    }

    private static LLAppsflyerManager getInstance() {
        return Singleton.getInstance();
    }

    private Activity getCurrentActivity() {
        return LLActivity.getSelfInstance();
    }

    private String getUserID() {
        return AppsFlyerLib.getInstance().getAppsFlyerUID(getCurrentActivity());
    }

    /**
     * Consent settings are applied before startTracking so they are in place when tracking begins;
     * debug logging is switched on only after it starts.
     */
    private void initialize(String devKey, boolean logDebug) {
        LLCustomDebug.logDebug(TAG, "Initialize");
        AppsFlyerLib.getInstance().setDeviceTrackingDisabled(!userConsent);
        AppsFlyerLib.getInstance().setCollectAndroidID(userConsent);
        AppsFlyerLib.getInstance().registerValidatorListener(getCurrentActivity().getApplicationContext(), new AppsFlyerInAppPurchaseValidatorListener() {
            public void onValidateInApp() {
                LLCustomDebug.logDebug(TAG, "onValidateInApp");
            }

            public void onValidateInAppFailure(String error) {
                LLCustomDebug.logDebug(TAG, "onValidateInAppFailure " + error);
            }
        });

        AppsFlyerLib.getInstance().startTracking(getCurrentActivity().getApplication(), devKey);
        AppsFlyerLib.getInstance().setDebugLog(logDebug);
    }

    /**
     * keys and values are parallel arrays, and values must be at least as long as keys; numParams
     * is only logged. For example keys {"level"} and values {"3"} send the map {level=3}. If
     * either array is null, the event is sent with an empty map.
     */
    private void logRichEvent(String eventName, int numParams, String[] keys, String[] values) {
        LLCustomDebug.logDebug(TAG, "logEvent " + eventName + ", numParameters " + numParams);

        Map<String, Object> eventValue = new HashMap<>();

        if (keys != null && values != null) {
            for (int i = 0; i < keys.length; i++) {
                eventValue.put(keys[i], values[i]);
                LLCustomDebug.logDebug(TAG, "Key: " + keys[i] + "; value: " + values[i]);
            }
        }

        AppsFlyerLib.getInstance().trackEvent(getCurrentActivity(), eventName, eventValue);
    }

    private void logPurchase(String publicKey, String dataSignature, String purchaseData, String currency, String price) {
        LLCustomDebug.logDebug(TAG, "logPurchase " + price + " " + currency +
                "\n" + "publicKey: " + publicKey +
                "\n" + "dataSignature: " + dataSignature +
                "\n" + "purchaseData: " + purchaseData);

        // The SDK takes price before currency, the reverse of this method's parameter order. The
        // extra-parameters map is null, and the result arrives through the validator listener
        // registered in initialize.
        AppsFlyerLib.getInstance().validateAndTrackInAppPurchase(getCurrentActivity().getApplicationContext(), publicKey, dataSignature, purchaseData, price, currency, null);
    }

    private void setConsent(boolean isConsent) {
        LLCustomDebug.logDebug(TAG, "Set user consent : " + isConsent);
        userConsent = isConsent;
    }

    // PUBLIC
    public static void LLAppsflyerInit(String devKey, boolean logDebug) {
        getInstance().initialize(devKey, logDebug);
    }

    public static void LLAppsflyerLogRichEvent(String eventName, int numParams, String[] keys, String[] values) {
        getInstance().logRichEvent(eventName, numParams, keys, values);
    }

    public static void LLAppsflyerLogPurchase(String publicKey, String dataSignature, String purchaseData, String currency, String price){
        getInstance().logPurchase(publicKey, dataSignature, purchaseData, currency, price);
    }

    /**
     * Returns the SDK's ID for this install, read with the current activity as context.
     */
    public static String LLAppsflyerGetUserID(){
        return getInstance().getUserID();
    }

    public static void LLAppsflyerSetUserConsent(boolean isConsent) {
        getInstance().setConsent(isConsent);
    }
}

// Stand-in for the AppsFlyer SDK (attribution service): keeps the settings it is given, logs what
// it would send, and checks a purchase's signature against the app's public key before it
// reports the purchase valid.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;
import java.util.UUID;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer";
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private boolean trackingDisabled;
    private boolean collectAndroidId;
    private String devKey;
    private AppsFlyerInAppPurchaseValidatorListener validatorListener;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    /** The install's id: made once and kept in the app's files. */
    public String getAppsFlyerUID(Context context) {
        android.content.SharedPreferences preferences = context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
        String uid = preferences.getString("uid", null);
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + Math.abs(UUID.randomUUID().getLeastSignificantBits());
            preferences.edit().putString("uid", uid).apply();
        }
        return uid;
    }

    public void setDeviceTrackingDisabled(boolean disabled) {
        trackingDisabled = disabled;
    }

    public void setCollectAndroidID(boolean collect) {
        collectAndroidId = collect;
    }

    /**
     * Ignored in this stub. The SDK turns its debug logging on or off.
     */
    public void setDebugLog(boolean enabled) {
    }

    public void registerValidatorListener(Context context, AppsFlyerInAppPurchaseValidatorListener listener) {
        validatorListener = listener;
    }

    public void startTracking(Application application, String key) {
        devKey = key;
        Log.i(TAG, "startTracking " + key + " trackingDisabled=" + trackingDisabled + " collectAndroidID=" + collectAndroidId);
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        if (devKey == null) {
            Log.w(TAG, "trackEvent " + eventName + " dropped: tracking not started");
            return;
        }
        Log.i(TAG, "trackEvent " + eventName + " " + eventValues + " trackingDisabled=" + trackingDisabled);
    }

    /**
     * Verifies the signature on the device and calls the listener at once. The SDK instead sends
     * the purchase to its servers for validation and reports the result later.
     */
    public void validateAndTrackInAppPurchase(Context context, String publicKey, String signature, String purchaseData,
                                              String price, String currency, Map<String, String> additionalParameters) {
        Log.i(TAG, "validateAndTrackInAppPurchase " + price + " " + currency);
        String error = null;
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(purchaseData.getBytes("UTF-8"));
            if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT))) error = "signature does not match";
        } catch (Exception e) {
            error = "cannot verify: " + e;
        }
        if (validatorListener == null) return;
        if (error == null) validatorListener.onValidateInApp();
        else validatorListener.onValidateInAppFailure(error);
    }
}

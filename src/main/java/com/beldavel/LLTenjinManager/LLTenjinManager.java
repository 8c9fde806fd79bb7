/*
 * Routes Tenjin SDK calls from the app through static entry points to a single lazily created
 * instance, which fetches the SDK object with the current activity and the stored key on every
 * call. The key and the consent flag are static fields shared by every call. Consent must be set
 * before LLTenjinManagerInit, because only initialize reads it to choose opt-in or opt-out before
 * connecting. Building the instance also registers a resume listener that reconnects with whatever
 * key is stored at that moment.
 */
package com.beldavel.LLTenjinManager;

import android.app.Activity;

import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.ActivityListenerImpl;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.tenjin.android.TenjinSDK;

public class LLTenjinManager  {

    private final static String TAG = LLTenjinManager.class.getSimpleName ();

    /**
     * Keeps its initial value until initialize stores the caller's key, so any SDK call made
     * before LLTenjinManagerInit, including a resume, passes that initial value.
     */
    private static String apiKey = "";
    /**
     * Read only inside initialize, so changing consent after LLTenjinManagerInit has no effect
     * until initialize runs again.
     */
    private static boolean userConsent = false;

    private LLTenjinManager() {
        LLCustomDebug.logDebug (TAG, "Create LLTenjinManager");
        // The constructor runs once through the holder class, so this listener is registered once
        // and reconnects on every resume of the activity.
        LLActivity.getSelfInstance().AddHandler(new ActivityListenerImpl() {
            @Override
            public void onResume() {
                TenjinSDK instance = TenjinSDK.getInstance(getCurrentActivity(), apiKey);
                instance.connect();
            }
        });
    }

    /**
     * Holder idiom: the JVM initializes Singleton on the first getInstance call, so the instance
     * and its resume listener are created lazily, exactly once, by the first public call.
     */
    private static class Singleton {
        private static final LLTenjinManager instance = new LLTenjinManager();

        private static LLTenjinManager getInstance() {
            return instance;
        }
    }

    private static LLTenjinManager getInstance() {
        return Singleton.getInstance ();
    }

    public static void LLTenjinManagerSetUserConsent (boolean _userConsent) {
        LLTenjinManager.getInstance ().setConsent(_userConsent);
    }

    public static void LLTenjinManagerInit (String _apiKey) {
        LLTenjinManager.getInstance ().initialize (_apiKey);
    }

    public static void LLTenjinManagerLogEvent (String event) {
        LLTenjinManager.getInstance ().logEvent (event);
    }

    public static void LLTenjinManagerLogEventWithParam (String event, String parameter) {
        LLTenjinManager.getInstance ().logEventWithParam(event, parameter);
    }

   public static void LLTenjinManagerCompleteTransaction(String productId, String currencyCode, int quantity, String priceAmount) {
        LLTenjinManager.getInstance ().completeTransaction(productId, currencyCode, quantity, priceAmount);
    }

    /**
     * The transaction id and receipt arrive in the private overload as purchaseData and signature,
     * passed by position.
     */
    public static void LLTenjinManagerCompleteTransaction(String productId, String currencyCode, int quantity, String priceAmount, String transactionId, String receipt) {
     LLTenjinManager.getInstance ().completeTransaction(productId, currencyCode, quantity, priceAmount, transactionId, receipt);
     }

    private Activity getCurrentActivity() {
        return LLActivity.getSelfInstance ();
    }

    private void setConsent (boolean _userConsent) {
        LLCustomDebug.logDebug (TAG, "Set user consent : " + _userConsent);
        userConsent = _userConsent;
    }

    private void initialize (String _apiKey) {
        LLCustomDebug.logDebug (TAG, "Initialize");
        apiKey = _apiKey;

        // The opt-in or opt-out choice is made before connect, so the session starts under the
        // chosen consent state.
        TenjinSDK instance = TenjinSDK.getInstance(getCurrentActivity(), apiKey);
        if (userConsent) {
            // user granted consent
            instance.optIn();
        } else {
            // user did not grant consent
            instance.optOut();
        }

        instance.connect();
    }

    private void logEvent (String event) {
        LLCustomDebug.logDebug (TAG, "logEvent " + event);

        TenjinSDK instance = TenjinSDK.getInstance(getCurrentActivity(), apiKey);
        instance.eventWithName(event);
    }

    private void logEventWithParam (String event, String parameter) {
        LLCustomDebug.logDebug (TAG, "logEvent " + event + " with param " + parameter);

        TenjinSDK instance = TenjinSDK.getInstance(getCurrentActivity(), apiKey);
        instance.eventWithNameAndValue(event, parameter);
    }

    /**
     * Double.parseDouble turns a price such as "0.99" into 0.99 and throws NumberFormatException
     * for text such as "abc" or null; unlike the receipt overload, this one writes no debug log.
     */
    private void completeTransaction(String productId, String currencyCode, int quantity, String priceAmount) {
        // price must be transformed from String to double
        TenjinSDK instance = TenjinSDK.getInstance(getCurrentActivity(), apiKey);
        instance.transaction(productId, currencyCode, quantity, Double.parseDouble(priceAmount));
    }

    private void completeTransaction(String productId, String currencyCode, int quantity, String priceAmount, String purchaseData, String signature) {
        LLCustomDebug.logDebug (TAG, "completeTransaction " + productId + " " + priceAmount + " " + currencyCode
                + "\npurchaseData: " + purchaseData
                + "\nsignature: " + signature
        );

        TenjinSDK instance = TenjinSDK.getInstance(getCurrentActivity(), apiKey);
        instance.transaction(productId, currencyCode, quantity, Double.parseDouble(priceAmount), purchaseData, signature);
    }
}

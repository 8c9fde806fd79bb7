// Stand-in for the Tapjoy SDK (offerwall and currency service). Connecting needs an SDK key. The user's currency
// balance lives here: an offer completed on the offerwall raises it, and the next balance
// check reports the earning; spending lowers it, and fails past the balance. Answers come on the
// main thread.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Hashtable;

import standin.AdScreen;

public class Tapjoy {
    private static final String TAG = "Tapjoy";
    private static final String CURRENCY = "coins";
    private static final int OFFER_AMOUNT = 25;
    private static final Handler main = new Handler(Looper.getMainLooper());

    private static boolean connected;
    private static Activity activity;
    private static TJEarnedCurrencyListener earnedCurrencyListener;
    private static int balance;
    private static int unreportedEarnings;

    /**
     * The context and connect flags are ignored here, and success depends only on a non-empty SDK
     * key, whereas the real SDK checks the key with its service.
     */
    public static void connect(Context context, final String sdkKey, Hashtable<String, ?> flags, final TJConnectListener listener) {
        main.post(new Runnable() {
            @Override
            public void run() {
                connected = sdkKey != null && !sdkKey.isEmpty();
                Log.i(TAG, "connect " + (connected ? "succeeded" : "failed: no SDK key"));
                if (connected) listener.onConnectSuccess();
                else listener.onConnectFailure();
            }
        });
    }

    public static boolean isConnected() {
        return connected;
    }

    public static void onActivityStart(Activity started) {
        activity = started;
    }

    /**
     * Does nothing here; the real SDK uses this call to track the session.
     */
    public static void onActivityStop(Activity stopped) {
    }

    /**
     * Only logs here, unlike the real SDK, which applies the consent.
     */
    public static void setUserConsent(String consent) {
        Log.i(TAG, "user consent " + consent);
    }

    public static void setEarnedCurrencyListener(TJEarnedCurrencyListener listener) {
        earnedCurrencyListener = listener;
    }

    public static TJPlacement getPlacement(String name, TJPlacementListener listener) {
        return new TJPlacement(name, listener);
    }

    /**
     * Only logs, here and in the overload below; the real SDK sends the event to its analytics
     * service.
     */
    public static void trackEvent(String category, String name, String parameter1, String parameter2) {
        Log.i(TAG, "event " + category + "/" + name + " " + parameter1 + " " + parameter2);
    }

    public static void trackEvent(String category, String name, String parameter1, String parameter2, long value) {
        Log.i(TAG, "event " + category + "/" + name + " " + parameter1 + " " + parameter2 + " value " + value);
    }

    public static void getCurrencyBalance(final TJGetCurrencyBalanceListener listener) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!connected) {
                    listener.onGetCurrencyBalanceResponseFailure("not connected");
                    return;
                }
                listener.onGetCurrencyBalanceResponse(CURRENCY, balance);
                if (unreportedEarnings > 0 && earnedCurrencyListener != null) {
                    earnedCurrencyListener.onEarnedCurrency(CURRENCY, unreportedEarnings);
                }
                unreportedEarnings = 0;
            }
        });
    }

    public static void spendCurrency(final int amount, final TJSpendCurrencyListener listener) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!connected || amount > balance) {
                    listener.onSpendCurrencyResponseFailure(connected ? "balance too low" : "not connected");
                    return;
                }
                balance -= amount;
                Log.i(TAG, "spent " + amount + ", balance " + balance);
                listener.onSpendCurrencyResponse(CURRENCY, balance);
            }
        });
    }

    /** The offerwall on screen: completing its offer earns OFFER_AMOUNT; closing dismisses it. */
    static void showOfferwall(final TJPlacement placement, final TJPlacementListener listener) {
        Log.i(TAG, "offerwall shown: " + placement.getName());
        AdScreen.show(activity, "Tapjoy offerwall", "Complete offer", new Runnable() {
            @Override
            public void run() {
                balance += OFFER_AMOUNT;
                unreportedEarnings += OFFER_AMOUNT;
                Log.i(TAG, "offer completed, balance " + balance);
            }
        }, new Runnable() {
            @Override
            public void run() {
                listener.onContentDismiss(placement);
            }
        });
    }
}

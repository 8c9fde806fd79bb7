// Stand-in for the Facebook SDK (sign-in and analytics service): the app-event logger logs each event and purchase
// it is given.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.TreeMap;

/**
 * Unlike the real SDK, which sends activations, events and purchases to Facebook, this stub only
 * writes each call to the Android log.
 */
public class AppEventsLogger {
    private static final String TAG = "AppEvents";

    public static void activateApp(Application application) {
        Log.i(TAG, "app activated");
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logPurchase(BigDecimal amount, Currency currency) {
        logPurchase(amount, currency, new Bundle());
    }

    public void logPurchase(BigDecimal amount, Currency currency, Bundle parameters) {
        Log.i(TAG, "purchase " + amount + " " + currency.getCurrencyCode() + " " + text(parameters));
    }

    public void logEvent(String eventName, double valueToSum) {
        logEvent(eventName, valueToSum, new Bundle());
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        Log.i(TAG, "event " + eventName + " " + valueToSum + " " + text(parameters));
    }

    private static String text(Bundle parameters) {
        TreeMap<String, Object> sorted = new TreeMap<>();
        for (String key : parameters.keySet()) sorted.put(key, parameters.get(key));
        return sorted.toString();
    }
}

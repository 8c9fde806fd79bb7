// Stand-in for the Tenjin SDK (attribution service): one instance per api key, which logs the
// sessions, events and transactions it would send, and sends nothing while the user is opted out.
package com.tenjin.android;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs each session, event and transaction with whether it would be sent, instead of sending it to
 * Tenjin's servers as the real SDK does; one instance is kept per api key.
 */
public class TenjinSDK {
    private static final String TAG = "Tenjin";
    private static final Map<String, TenjinSDK> instances = new HashMap<>();

    private final String apiKey;
    private boolean optedOut;

    private TenjinSDK(String apiKey) {
        this.apiKey = apiKey;
    }

    public static synchronized TenjinSDK getInstance(Context context, String apiKey) {
        TenjinSDK instance = instances.get(apiKey);
        if (instance == null) {
            instance = new TenjinSDK(apiKey);
            instances.put(apiKey, instance);
        }
        return instance;
    }

    public void optIn() {
        optedOut = false;
    }

    public void optOut() {
        optedOut = true;
    }

    public void connect() {
        send("connect");
    }

    public void eventWithName(String name) {
        send("event " + name);
    }

    public void eventWithNameAndValue(String name, String value) {
        send("event " + name + " = " + value);
    }

    public void transaction(String productId, String currencyCode, int quantity, double unitPrice) {
        send("transaction " + productId + " " + quantity + " x " + unitPrice + " " + currencyCode);
    }

    public void transaction(String productId, String currencyCode, int quantity, double unitPrice,
                            String purchaseData, String dataSignature) {
        send("transaction " + productId + " " + quantity + " x " + unitPrice + " " + currencyCode
            + " receipt " + purchaseData);
    }

    private void send(String what) {
        if (apiKey == null || apiKey.isEmpty()) {
            Log.w(TAG, what + " dropped: no api key");
        } else if (optedOut) {
            Log.i(TAG, what + " not sent: opted out");
        } else {
            Log.i(TAG, what + " sent for " + apiKey);
        }
    }
}

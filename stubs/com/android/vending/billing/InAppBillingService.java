// Stand-in for the Play Store's In-app Billing service (billing service). It sells the products of
// catalogue.json beside it and answers unpaid: the buy screen that a buy intent opens ends in a
// cancel, and nothing is owned, unless pay() (a test's own call, the user paying) answers it. The
// store's state is the device's: one for every binder. A purchase is signed with the store's key
// (SHA1withRSA). Product details need the network. A subscription renews each period after its first term (the free trial, the first
// time, or one period): its order id then ends in "..N", N counting renewals from 0.
package com.android.vending.billing;

import android.app.ActivityThread;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;

public class InAppBillingService extends IInAppBillingService.Stub {
    private static final int OK = 0;
    private static final int SERVICE_UNAVAILABLE = 2;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;
    private static final int NEWEST_API_VERSION = 6;

    private static final Map<String, JSONObject> catalogue = loadCatalogue();
    /**
     * A new key pair is made for each run, so signatures verify only against this run's public
     * key. The real store signs with a fixed key for each app.
     */
    private static final KeyPair storeKey = newKey();
    /** The owned purchases by product id, and every purchase ever made. */
    private static final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private static final List<JSONObject> history = new ArrayList<>();
    /** The purchase tokens of subscriptions that began with their free trial. */
    private static final Set<String> trials = new HashSet<>();

    private static Map<String, JSONObject> loadCatalogue() {
        Map<String, JSONObject> products = new LinkedHashMap<>();
        try (InputStream in = InAppBillingService.class.getResourceAsStream("catalogue.json")) {
            JSONArray list = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            for (int i = 0; i < list.length(); i++) {
                products.put(list.getJSONObject(i).getString("productId"), list.getJSONObject(i));
            }
        } catch (Exception e) {
            throw new IllegalStateException("catalogue.json unreadable", e);
        }
        return products;
    }

    private static KeyPair newKey() {
        try {
            return KeyPairGenerator.getInstance("RSA").generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion <= NEWEST_API_VERSION && ("inapp".equals(type) || "subs".equals(type)) ? OK : BILLING_UNAVAILABLE;
    }

    /** Product details come from the store's servers: offline, the service is unavailable. */
    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        NetworkInfo network = ((ConnectivityManager) ActivityThread.currentApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) return response(SERVICE_UNAVAILABLE);
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            JSONObject product = catalogue.get(sku);
            if (product != null && product.optString("type").equals(type)) details.add(product.toString());
        }
        Bundle answer = response(OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        JSONObject product = catalogue.get(sku);
        if (product == null || !product.optString("type").equals(type)) return response(ITEM_UNAVAILABLE);
        if (owned.containsKey(sku)) return response(ITEM_ALREADY_OWNED);
        Intent buyScreen = new Intent().setClassName("com.android.vending", "com.android.vending.billing.PurchaseActivity")
            .putExtra("packageName", packageName).putExtra("sku", sku).putExtra("type", type)
            .putExtra("developerPayload", developerPayload);
        Bundle answer = response(OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(ActivityThread.currentApplication(), 0, buyScreen,
            PendingIntent.FLAG_UPDATE_CURRENT));
        return answer;
    }

    /**
     * The user pays on the buy screen that buyScreen shows, at purchaseTime: the product is owned
     * from then on. Returns the result data of the buy screen.
     */
    public static synchronized Intent pay(Intent buyScreen, long purchaseTime) throws JSONException {
        String sku = buyScreen.getStringExtra("sku");
        boolean trial = catalogue.get(sku).has("freeTrialPeriod");
        for (JSONObject earlier : history) trial &= !earlier.getString("productId").equals(sku);
        String token = UUID.randomUUID().toString();
        if (trial) trials.add(token);
        JSONObject purchase = new JSONObject()
            .put("orderId", "GPA." + UUID.randomUUID().toString().substring(0, 23).toUpperCase())
            .put("packageName", buyScreen.getStringExtra("packageName"))
            .put("productId", sku)
            .put("purchaseTime", purchaseTime)
            .put("purchaseState", 0)
            .put("developerPayload", buyScreen.getStringExtra("developerPayload"))
            .put("purchaseToken", token);
        owned.put(sku, purchase);
        history.add(purchase);
        String data = current(purchase).toString();
        return new Intent().putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", data)
            .putExtra("INAPP_DATA_SIGNATURE", sign(data));
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        List<JSONObject> standing = new ArrayList<>();
        for (JSONObject purchase : owned.values()) standing.add(current(purchase));
        return purchaseList(type, standing);
    }

    @Override
    public synchronized Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        if (apiVersion < NEWEST_API_VERSION) return response(BILLING_UNAVAILABLE);
        return purchaseList(type, history);
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (JSONObject purchase : owned.values()) {
            if (purchase.optString("purchaseToken").equals(purchaseToken)) {
                owned.remove(purchase.optString("productId"));
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }

    private static Bundle purchaseList(String type, List<JSONObject> purchases) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (JSONObject purchase : purchases) {
            String sku = purchase.optString("productId");
            if (!catalogue.get(sku).optString("type").equals(type)) continue;
            skus.add(sku);
            data.add(purchase.toString());
            signatures.add(sign(purchase.toString()));
        }
        Bundle answer = response(OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    /** A subscription's purchase as it stands now: renewed, and its order id numbered, once its first term ended. */
    private static JSONObject current(JSONObject purchase) {
        JSONObject product = catalogue.get(purchase.optString("productId"));
        if (!product.has("subscriptionPeriod")) return purchase;
        try {
            long period = millis(product.getString("subscriptionPeriod"));
            long firstTerm = trials.contains(purchase.getString("purchaseToken")) ? millis(product.getString("freeTrialPeriod")) : period;
            long renewedFor = System.currentTimeMillis() - purchase.getLong("purchaseTime") - firstTerm;
            JSONObject now = new JSONObject(purchase.toString()).put("autoRenewing", true);
            if (renewedFor >= 0) now.put("orderId", purchase.getString("orderId") + ".." + renewedFor / period);
            return now;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An ISO 8601 period of months, weeks or days, from now. */
    private static long millis(String period) {
        Calendar calendar = Calendar.getInstance();
        long now = calendar.getTimeInMillis();
        int amount = Integer.parseInt(period.substring(1, period.length() - 1));
        switch (period.charAt(period.length() - 1)) {
            case 'M':
                calendar.add(Calendar.MONTH, amount);
                break;
            case 'W':
                calendar.add(Calendar.WEEK_OF_YEAR, amount);
                break;
            default:
                calendar.add(Calendar.DAY_OF_YEAR, amount);
        }
        return calendar.getTimeInMillis() - now;
    }

    private static String sign(String data) {
        try {
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(storeKey.getPrivate());
            signer.update(data.getBytes("UTF-8"));
            return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}

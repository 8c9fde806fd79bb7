/*
 * Keeps per-placement queues of promo units fetched from a server and tells callers which unit to
 * show next. LLPromoFetcherLinksRequest starts LLPromoConfigRequestTask with the stored config
 * version. On a non-null result, handleServerPromoConfig raises the stored version, clears the
 * queues, and refills them, grouped by placement, with units not yet marked as opened in
 * preferences. LLPromoFetcherActiveUnit returns the head of a placement's queue as JSON holding a
 * chosen URL and a numeric type. LLPromoFetcherVisitActiveUnit with the Opened ordinal removes
 * that head and records it, so later fetches skip it. The queues live only in memory and stay
 * empty until a fetch completes.
 */
package com.beldavel.LLPromoFetchManager;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.LLCustomPreferences;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.json.JSONObject;

public class LLPromoFetchManager {
    public static final String TAG = LLPromoFetchManager.class.getSimpleName();
    private static final String CURRENT_VERSION_PROMO_KEY = "CURRENT_VERSION";
    private static final String PART_URL_INSTAGRAM = "instagram";
    private static final boolean TEST = false;

    private Object testActivity;
    /**
     * Keys are placement tags, and each queue keeps the server's order of units.
     */
    private Map<String, Queue<LLServerPromoUnit>> activePromoUnits;

    private static class Singleton {
        private static final LLPromoFetchManager instance = new LLPromoFetchManager();

        private static LLPromoFetchManager getInstance() {
            return instance;
        }
    }

    public LLPromoFetchManager(Activity activity) {
        this();
    }

    public LLPromoFetchManager() {
        LLCustomDebug.logDebug(TAG, "Create " + TAG);
        activePromoUnits = new HashMap<>();
    }

    public Activity getCurrentActivity() {
        return LLActivity.selfInstance;
    }

    public static LLPromoFetchManager getInstance() {
        return Singleton.getInstance();
    }

    /**
     * Callers receive the ordinals: Like 0, Comment 1, Subscription 2.
     */
    private enum LLPromoType {
        Like,
        Comment,
        Subscription,
    }

    /**
     * Callers pass the ordinals: Opened 0, Skipped 1. Only Opened changes any state.
     */
    private enum LLPromoVisitType {
        Opened,
        Skipped,
    }

    private class LLPromoFetcherUnit {
        static final String FIELD_PROMO_URL = "promoURL";
        static final String FIELD_PROMO_TYPE = "promoType";
    }

    /**
     * For example, "CURRENT_VERSION" becomes "LLPromoFetchManager.CURRENT_VERSION".
     */
    public String getBundlePreferencesKey(String key) {
        return TAG + "." + key;
    }

    private String choosePromoURL (LLServerPromoUnit promoUnit) {
        String url = "";
        if (promoUnit.urlApp != null && !promoUnit.urlApp.isEmpty()) {
            Intent requestApp = new Intent(Intent.ACTION_VIEW, Uri.parse(promoUnit.urlApp));
            List<ResolveInfo> activities = getCurrentActivity().getPackageManager().queryIntentActivities(
                requestApp, PackageManager.MATCH_DEFAULT_ONLY
            );
            // The app URL is kept only when some activity can open it and it does not start with
            // "instagram". Otherwise the browser URL is used, and "" is returned if both are
            // missing.
            if (activities.size() > 0 && !promoUnit.urlApp.startsWith(PART_URL_INSTAGRAM)) url = promoUnit.urlApp;
        }
        if (url.isEmpty() && promoUnit.urlBrowser != null) url = promoUnit.urlBrowser;
        return url;
    }

    private int choosePromoType(LLServerPromoUnit promoUnit) {
        int promoType;
        // Unknown types map to 0, the same value as Like. A null promoType throws here, and
        // activeUnit's catch then leaves only promoURL in the JSON.
        switch(promoUnit.promoType) {
            case "subscription":
                promoType = LLPromoType.Subscription.ordinal();
                break;
            case "like":
                promoType = LLPromoType.Like.ordinal();
                break;
            case "comment":
                promoType = LLPromoType.Comment.ordinal();
                break;
            default:
                promoType = 0;
                break;
        }
        return promoType;
    }

    // For preferences
    private String collectPreferencesKeyForPromoUnit(LLServerPromoUnit promoUnit) {
        // Null fields become "null" in the concatenation. For example, urlApp "a" with urlBrowser
        // "b" gives "LLPromoFetchManager.ab".
        return getBundlePreferencesKey(promoUnit.urlApp + promoUnit.urlBrowser);
    }

    private String activeUnit(String tag) {
        String result;
        if (activePromoUnits.containsKey(tag)) {
            // peek does not remove the unit, so repeated calls return the same unit until it is
            // visited as Opened.
            LLServerPromoUnit promoUnit = activePromoUnits.get(tag).peek();
            if (promoUnit != null) {
                JSONObject activePromoUnitJSON = new JSONObject();
                try {
                    activePromoUnitJSON.put(LLPromoFetcherUnit.FIELD_PROMO_URL, this.choosePromoURL(promoUnit));
                    activePromoUnitJSON.put(LLPromoFetcherUnit.FIELD_PROMO_TYPE, this.choosePromoType(promoUnit));
                } catch (Exception exception) {
                    LLCustomDebug.logDebug(LLPromoFetchManager.TAG, "Error: " + exception);
                }
                // An unknown tag or an empty queue yields "" instead of JSON.
                result = activePromoUnitJSON.toString();
                if (result == null) result = "";
            } else result = "";
        } else result = "";
        return result;
    }

    public static String LLPromoFetcherActiveUnit (String tag) {
        return getInstance().activeUnit(tag);
    }

    private void handleServerPromoConfig(LLServerPromoConfig promoConfig) {

        // The stored version only ever rises, and the next fetch sends it to the server.
        if (getCurrentVersionPromo() < promoConfig.version) setCurrentVersionPromo(promoConfig.version);
        // Clearing before the refill drops placements whose units have all been opened. A null
        // unit list leaves every queue empty.
        activePromoUnits.clear();
        if (promoConfig.promoUnit != null) {
            for (LLServerPromoUnit promoUnit : promoConfig.promoUnit) {
                // Units without a placement cannot be queued, so they are skipped.
                if (promoUnit != null && promoUnit.placement != null) {
                    /* Skip promo units already marked as visited in preferences */
                    // Units already opened are left out, so they are never offered again.
                    if (!LLCustomPreferences.getBoolean(
                        getCurrentActivity(), this.collectPreferencesKeyForPromoUnit(promoUnit),  false
                    )) {
                        // Add promoUnit
                        if (!activePromoUnits.containsKey(promoUnit.placement)) {
                            activePromoUnits.put(promoUnit.placement, new LinkedList<LLServerPromoUnit>());
                        }
                        activePromoUnits.get(promoUnit.placement).add(promoUnit);
                        LLCustomDebug.logDebug(LLPromoFetchManager.TAG, "Add PromoUnit for " + promoUnit.placement + " to active - " + promoUnit);
                    }
                }
            }
            if (activePromoUnits.isEmpty()) LLCustomDebug.logDebug(LLPromoFetchManager.TAG, "No active PromoUnits.");
        }
    }

    private void fetcherLinksRequest(String fetcherURL, String fetcherAuthKey) {
        new LLPromoConfigRequestTask().setCompleteListener(new LLPromoConfigRequestTask.ICompleteListener() {
            @Override
            public void onComplete(LLServerPromoConfig promoConfig) {
                LLCustomDebug.logDebug(LLPromoFetchManager.TAG, "ServerPromoConfig received: " + promoConfig);
                // A null result leaves the current queues unchanged.
                if (promoConfig != null) handleServerPromoConfig(promoConfig);
            }
        }).execute(fetcherURL, fetcherAuthKey, String.valueOf(getCurrentVersionPromo()));
    }

    public static void LLPromoFetcherLinksRequest (String fetcherURL, String fetcherAuthKey) {
        getInstance().fetcherLinksRequest(fetcherURL, fetcherAuthKey);
    }

    private int getCurrentVersionPromo() {
        return LLCustomPreferences.getInt(
            getCurrentActivity(), this.getBundlePreferencesKey(CURRENT_VERSION_PROMO_KEY), 0
        );
    }

    private void setCurrentVersionPromo(int version) {
        LLCustomPreferences.putInt(
            getCurrentActivity(), this.getBundlePreferencesKey(CURRENT_VERSION_PROMO_KEY), version
        );
    }

    private void visitActiveUnit(int visitType, String tag) {
        // Skipped, or any other value, leaves the unit at the head of its queue.
        if (activePromoUnits.containsKey(tag) && !activePromoUnits.get(tag).isEmpty()) {
            if (visitType == LLPromoVisitType.Opened.ordinal()) {
                // Remove from active & write in preferences & save
                LLServerPromoUnit promoUnit = activePromoUnits.get(tag).poll();
                if (promoUnit != null) {
                    // This flag is what handleServerPromoConfig checks to leave the unit out of
                    // later fetches.
                    LLCustomPreferences.putBoolean(
                        getCurrentActivity(), this.collectPreferencesKeyForPromoUnit(promoUnit), true
                    );
                    LLCustomDebug.logDebug(LLPromoFetchManager.TAG, "Visit PromoUnit - " + promoUnit);
                }
            }
        }
    }

    public static void LLPromoFetcherVisitActiveUnit (int visitType, String tag) {
        getInstance().visitActiveUnit(visitType, tag);
    }
}

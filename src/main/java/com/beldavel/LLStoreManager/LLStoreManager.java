/*
 * Runs in-app billing for the game's activity through one process-wide instance, which the public
 * static methods reach and which hooks into the activity lifecycle to create, reconnect and
 * dispose an LLIabHelper. Billing operations are asynchronous and go through a request queue: a
 * request runs at once only when the queue is empty, and each finished-listener calls
 * runNextRequest to start the next one. Work asked for before setup finishes is remembered in
 * flags and replayed by the setup listener. Results reach the game through five registered
 * callback proxies. One owned subscription is also saved in preferences and used when a later
 * owned-subscription query fails.
 */
package com.beldavel.LLStoreManager;

import android.app.Activity;
import android.content.Intent;

import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.LLCustomPreferences;
import com.beldavel.LLActivity.util.LLInterfaces.ILLActivityListener;
import com.beldavel.LLActivity.util.BeldaVelCallbackProxy;
import com.beldavel.LLStoreManager.util.LLIabHelper;
import com.beldavel.LLStoreManager.util.LLIabResult;
import com.beldavel.LLStoreManager.util.LLInterfaces.ILLIabConsumeFinishedListener;
import com.beldavel.LLStoreManager.util.LLInterfaces.ILLIabPurchaseFinishedListener;
import com.beldavel.LLStoreManager.util.LLInterfaces.ILLIabQueryInventoryFinishedListener;
import com.beldavel.LLStoreManager.util.LLInterfaces.ILLIabSetupFinishedListener;
import com.beldavel.LLStoreManager.util.LLInventory;
import com.beldavel.LLStoreManager.util.LLPurchase;
import com.beldavel.LLStoreManager.util.LLSkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class LLStoreManager {

    private static final String TAG = LLStoreManager.class.getSimpleName();
    private static final boolean TEST = false;
    private static LLStoreManager _instanceTest;

    /**
     * Caps how many rounds productsRefreshUpdate asks for the same missing IDs in a row;
     * makeProductsRequest resets the count, and so does a round that finds nothing left to
     * request.
     */
    private static final int MAX_ATTEMPTS_TO_PRODUCTS_REQUEST = 3;

    /**
     * Stored under TAG plus ".", so the preference keys read "LLStoreManager.CACHED_SUBS" and
     * "LLStoreManager.CACHED_SUBS_DETAILS"; a new entry overwrites the last, so only one
     * subscription is ever cached.
     */
    private static final String CACHED_SUBS_KEY = "CACHED_SUBS";
    private static final String CACHED_SUBS_DETAILS_KEY = "CACHED_SUBS_DETAILS";

    /**
     * Field names of the JSON object built by getJSONSubscriptionResult; both date fields hold
     * seconds as doubles, not milliseconds.
     */
    private static final String SUBS_PRODUCT_ID = "productID";
    private static final String SUBS_ORDER_ID = "orderID";
    private static final String SUBS_PURCHASE_DATE = "purchaseDate";
    private static final String SUBS_EXPIRATION_DATE = "expirationDate";

    // request to the google play
    @FunctionalInterface
    interface IBillingRequest {
        /**
         * Returning false means "try again later": tryRunRequest then appends the request to the
         * queue, and runNextRequest puts it back at the head.
         */
        boolean Run();
    }

    /**
     * Only the ordinal reaches the purchase-success callback, so the order of the constants is
     * part of that contract: Failed is 0, Purchased 1, RePurchased 2, Restored 3. Reordering them
     * changes the numbers the game receives.
     */
    private enum LLTransactionState {
        Failed,
        Purchased,
        RePurchased,
        Restored
    }

    // LLActivity handler
    private ILLActivityListener _activityListener = new ILLActivityListener() {

        @Override
        public void onResume() {
            // A game screen opened after the last one was destroyed connects billing again.
            if (_iabHelper == null) {
                // _isIabConnected stays false until the setup listener reports success, so
                // canMakeRequest keeps refusing requests in the meantime.
                _iabHelper = new LLIabHelper(getCurrentActivity());
                _iabHelper.startSetup(_iabSetupFinishedListener);
            }
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onDestroy() {
            // Clearing the helper and the connected flag makes canMakeRequest false and lets
            // onResume build a fresh helper. Requests still waiting in _requestQueue stay there.
            if (_iabHelper != null) {
                _iabHelper.disposeWhenFinished();
                _iabHelper = null;
                _isIabConnected = false;
            }
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {

            // Before billing is connected, no result is claimed, so false lets other handlers of
            // the activity result look at it.
            if (!canMakeRequest()) {
                return false;
            }

            // 5000 is the request code that purchaseProduct passes to launchPurchase; the helper's
            // own return value decides whether the result counts as handled.
            if (requestCode == 5000) {
                if (!_iabHelper.handleActivityResult(requestCode, resultCode, data)) {
                    return false;
                } else {
                    return true;
                }
            }
            return false;
        }
    };

    // LLActivity
    private Object _activity;
    /**
     * True only between a successful setup and onDestroy; canMakeRequest needs it together with a
     * non-null helper.
     */
    private boolean _isIabConnected;
    /**
     * Set when makeProductsRequest runs before setup finishes; the setup listener clears it and
     * starts the product query.
     */
    private boolean _isRequestProductsAwaiting;
    /**
     * Set once a restore query has launched; while it is true the inventory listener reports each
     * product as Restored instead of calling the product-request callback.
     */
    private boolean _isRestoringProducts;
    /**
     * Set when loadOwnedSubs runs before setup finishes; the setup listener clears it and loads
     * the subscriptions.
     */
    private boolean _isLoadOwnedSubsAwaiting;
    /**
     * Set once an owned-subscription query has launched; while it is true the inventory listener
     * skips SKUs whose type is not "subs" and raises no product callbacks.
     */
    private boolean _isLoadingOwnedSubs;
    /**
     * Number of product-query rounds made since the last reset; compared with
     * MAX_ATTEMPTS_TO_PRODUCTS_REQUEST.
     */
    private int _productsRequestNumber;
    /**
     * May be null; purchaseProduct turns null into "" before launching a purchase.
     */
    private String _purchaseDeveloperPayload;

    // The set of product ID that we want to get information about
    private Set<String> _productsToRequest;
    /**
     * IDs the store returned with details. Each is reported to the game once, and restorePurchases
     * removes the owned ones again so they are reported as Restored.
     */
    private Set<String> _receivedIDs;
    /**
     * IDs the store returned without details; productsRefreshUpdate leaves them out, so an invalid
     * ID is not asked for again.
     */
    private Set<String> _invalidIDs;
    /**
     * Waiting billing requests, run head first; a request goes in at the tail when the queue is
     * already non-empty or when its first run fails.
     */
    private Deque<IBillingRequest> _requestQueue;

    // consumable and subscription product IDs
    private Set<String> _consumableProducts;
    /**
     * IDs bought with type "subs" instead of "inapp"; requestProducts sends them as a separate
     * list from ordinary products.
     */
    private Set<String> _subscriptions;

    // the data we received (available SKUs, their details, owned SKUs)
    private LLInventory _receivedProducts;
    /**
     * Filled by the purchase-history query and by each successful purchase; isSubscriptionTrial
     * treats an ID found here as already used.
     */
    private LLInventory _purchaseHistory;

    // callbacks
    private BeldaVelCallbackProxy _callbackProductRequest;
    /**
     * The listeners call these proxies with these arguments: product request (id, valid), purchase
     * success (id, reward, state ordinal), purchase failed (id, reward), restore complete
     * (success), history loaded (success).
     */
    private BeldaVelCallbackProxy _callbackPurchaseSuccess;
    private BeldaVelCallbackProxy _callbackPurchaseFailed;
    private BeldaVelCallbackProxy _callbackRestoreComplete;
    private BeldaVelCallbackProxy _callbackHistoryLoaded;
    /**
     * Set right after launchPurchase returns and cleared when the purchase listener finishes, so
     * it holds at most the one purchase in flight.
     */
    private CurrentPurchaseInfo _currentPurchaseInfo;

    /**
     * Pairs the product being bought with the caller's reward ID, so the purchase listener can
     * hand the reward back in its callbacks.
     */
    private class CurrentPurchaseInfo {

        CurrentPurchaseInfo(String productId, String rewardId) {
            ProductId = productId;
            RewardId = rewardId;
        }

        String RewardId;
        String ProductId;
    }

    private LLIabHelper _iabHelper;

    // the ILLIabSetupFinishedListener object is called on completion of iabHelper.startSetup
    private ILLIabSetupFinishedListener _iabSetupFinishedListener = new ILLIabSetupFinishedListener() {
        // Replays deferred work in a fixed order: owned subscriptions, then purchase history, then
        // products. Each goes through tryRunRequest, so if the helper throws because an earlier
        // operation is still running, the later requests wait in the queue until listeners drain
        // it.
        public void onIabSetupFinished(LLIabResult result) {
            if (result.isSuccess()) {
                LLCustomDebug.logDebug(TAG, "Success setup billing");
                _isIabConnected = true;

                if (_isLoadOwnedSubsAwaiting) {
                    _isLoadOwnedSubsAwaiting = false;
                    loadOwnedSubs();
                }

                requestPurchaseHistory();

                if (_isRequestProductsAwaiting) {
                    _isRequestProductsAwaiting = false;
                    productsRefreshUpdate();
                }
            } else {
                // On failure the connected flag stays false and the awaiting flags stay set, so
                // nothing is replayed until a new helper finishes setup.
                LLCustomDebug.logDebug(TAG, "Problem setting up In-app Billing: " + result);
            }
        }
    };

    // the ILLIabQueryInventoryFinishedListener object is called when query purchase history completes
    private ILLIabQueryInventoryFinishedListener _iabQueryPurchaseHistoryFinishedListener = new ILLIabQueryInventoryFinishedListener() {
        @Override
        public void onIabQueryInventoryFinished(LLIabResult result, LLInventory inventory) {
            // On failure the earlier _purchaseHistory is kept; the callback is raised in both
            // cases with the success flag.
            if (result.isSuccess()) {
                LLCustomDebug.logDebug(TAG, "Query PurchaseHistory successful");
                _purchaseHistory = inventory;
            } else {
                LLCustomDebug.logDebug(TAG, "Failed to query purchase history: " + result);
            }
            // Called without a null check, so callbacks must be registered before the history
            // query can finish.
            _callbackHistoryLoaded.OnCallback(result.isSuccess());
            runNextRequest();
        }
    };

    // the ILLIabQueryInventoryFinishedListener object is called when query inventory completes
    private ILLIabQueryInventoryFinishedListener _iabQueryInventoryFinishedListener = new ILLIabQueryInventoryFinishedListener() {
        // Serves three kinds of query, told apart by flags: ordinary product requests, a restore
        // (_isRestoringProducts) and an owned-subscription load (_isLoadingOwnedSubs).
        public void onIabQueryInventoryFinished(LLIabResult result, LLInventory inv) {
            if (result.isSuccess()) {
                // Querying the inventory was successful
                LLCustomDebug.logDebug(TAG, "Query inventory successful");

                // get the product information from the query result
                List<String> list = inv.getAllSkus();
                LLCustomDebug.logDebug(TAG, String.valueOf(list.size()) + " SKUs received: " + list.toString());
                for (int i = 0; i < list.size(); i++) {
                    String currentProductID = list.get(i);

                    // Skipping IDs already received keeps each product from being reported twice
                    // across query rounds.
                    if (_receivedIDs.contains(currentProductID)) {
                        continue;
                    }

                    // Subscriptions processing
                    if (_isLoadingOwnedSubs && !inv.getSkuDetails(currentProductID).getType().equals("subs")) {
                        continue;
                    }

                    // Details mark an ID as valid; an ID listed without details counts as invalid.
                    if (inv.hasDetails(currentProductID)) {
                        LLCustomDebug.logDebug(TAG, "valid ID: " + currentProductID);

                        _receivedIDs.add(currentProductID);
                        _receivedProducts.putSkuDetails(inv.getSkuDetails(currentProductID)); // add the information to our list

                        // the restorePurchases() method was called, raise a callback and wait for an update to the list of purchases
                        if (_isRestoringProducts) {
                            LLCustomDebug.logDebug(TAG, "restored");
                            _callbackPurchaseSuccess.OnCallback(currentProductID, "", LLTransactionState.Restored.ordinal());
                        } else if (!_isLoadingOwnedSubs) {
                            _callbackProductRequest.OnCallback(currentProductID, true);
                        }

                        // if the user has purchased this product
                        if (inv.hasPurchase(currentProductID)) {
                            LLCustomDebug.logDebug(TAG, "Add purchase to owned SKUs");

                            // Stored first because consumeProduct only starts when
                            // _receivedProducts already holds the purchase.
                            _receivedProducts.putPurchase(inv.getPurchase(currentProductID));

                            // Subscriptions processing
                            if (_isLoadingOwnedSubs) {
                                // the cached subscription is used when a later query fails
                                cacheOwnedSubs(inv.getPurchase(currentProductID), inv.getSkuDetails(currentProductID));
                            }

                            // Consumables are consumed as soon as they show up as owned; the
                            // consume request may wait in the queue behind other work.
                            if (_consumableProducts.contains(currentProductID)) {
                                LLCustomDebug.logDebug(TAG, "This purchase is consumable!");

                                consumeProduct(inv.getPurchase(currentProductID));
                            }
                        }
                    } else if (!_invalidIDs.contains(currentProductID)) {
                        LLCustomDebug.logDebug(TAG, "invalid ID: " + currentProductID);
                        _invalidIDs.add(currentProductID);

                        if (!_isLoadingOwnedSubs) {
                            _callbackProductRequest.OnCallback(currentProductID, false);
                        }
                    }
                }

                // the restorePurchases() method was called, raise a callback
                if (_isRestoringProducts) {
                    LLCustomDebug.logDebug(TAG, "restore complete");
                    _isRestoringProducts = false;
                    _callbackRestoreComplete.OnCallback(true);
                } else if (_isLoadingOwnedSubs) {
                    _isLoadingOwnedSubs = false;
                } else {
                    productsRefreshUpdate();
                }
            } else {
                LLCustomDebug.logDebug(TAG, "Failed to query inventory: " + result);

                // A failed product request is not retried here; only restore and subscription
                // loading have failure handling.
                if (_isRestoringProducts) {
                    _isRestoringProducts = false;
                    _callbackRestoreComplete.OnCallback(false);
                }

                if (_isLoadingOwnedSubs) {
                    _isLoadingOwnedSubs = false;

                    // Falls back to the subscription saved by cacheOwnedSubs, so lastSubscription
                    // and the lookups by date or ID still find it when the query fails.
                    LLPurchase purchase = getCachedSubs();
                    LLSkuDetails skuDetails = getCachedSubsDetails();
                    if (purchase == null || skuDetails == null) {
                        LLCustomDebug.logDebug(TAG, "Do not have a cache of subscription.");
                    } else {
                        _receivedProducts.putPurchase(purchase);
                        _receivedProducts.putSkuDetails(skuDetails);
                        LLCustomDebug.logDebug(TAG, "Received subscription from cache.");
                    }
                }
            }
            // Called on every outcome, so a failed query still lets the next queued request run.
            runNextRequest();
        }
    };

    // the ILLIabPurchaseFinishedListener object is called when a purchase is made
    private ILLIabPurchaseFinishedListener _iabPurchaseFinishedListener = new ILLIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(LLIabResult result, LLPurchase purchase) {
            LLCustomDebug.logDebug(TAG, "LLPurchase finished: " + result + ", purchase: " + purchase);

            // Used when no purchase info was recorded, so the callbacks below get empty strings
            // instead of failing on null.
            if (_currentPurchaseInfo == null) {
                _currentPurchaseInfo = new CurrentPurchaseInfo("", "");
            }

            if (result.isSuccess()) {
                LLCustomDebug.logDebug(TAG, "LLPurchase successful");

                // Adding the purchase to the history as well makes isSubscriptionTrial return
                // false for this ID from now on.
                _receivedProducts.putPurchase(purchase);
                _purchaseHistory.putPurchase(purchase);

                // if the product is consumable
                if (_consumableProducts.contains(purchase.getSku())) {
                    consumeProduct(purchase);
                }
                // Uses the details from an earlier product request; cacheOwnedSubs does nothing if
                // they are null.
                if (purchase.getItemType().equals("subs")) {
                    cacheOwnedSubs(purchase, _receivedProducts.getSkuDetails(purchase.getSku()));
                }

                // The caller's reward is returned only when the bought SKU matches the one
                // launched; any other SKU is reported with an empty reward.
                if (purchase.getSku().equals(_currentPurchaseInfo.ProductId)) {
                    _callbackPurchaseSuccess.OnCallback(_currentPurchaseInfo.ProductId, _currentPurchaseInfo.RewardId, LLTransactionState.Purchased.ordinal());
                } else {
                    _callbackPurchaseSuccess.OnCallback(purchase.getSku(), "", LLTransactionState.Purchased.ordinal());
                }

            } else {
                LLCustomDebug.logDebug(TAG, "Error purchasing: " + result);
                LLCustomDebug.logDebug(TAG, "Id: " + _currentPurchaseInfo.ProductId + ", reward: " + _currentPurchaseInfo.RewardId);

                // Response 7 is reported as a RePurchased success carrying the stored reward. The
                // unbraced if only guards the product-ID assignment, so the log and callback below
                // run either way.
                if (result.getResponse() == 7) {
                    if (purchase != null && purchase.isInvalid())
                        // error item already purchased
                        _currentPurchaseInfo.ProductId = purchase.getSku();
                    LLCustomDebug.logDebug(TAG, "Repurchasing with id: " + _currentPurchaseInfo.ProductId);
                    _callbackPurchaseSuccess.OnCallback(_currentPurchaseInfo.ProductId, _currentPurchaseInfo.RewardId, LLTransactionState.RePurchased.ordinal());
                } else {
                    _callbackPurchaseFailed.OnCallback(_currentPurchaseInfo.ProductId, _currentPurchaseInfo.RewardId);
                }
            }

            // Cleared so a later listener call cannot reuse this product and reward.
            _currentPurchaseInfo = null;
            runNextRequest();
        }
    };

    // the ILLIabConsumeFinishedListener object is called when the consumption of the product finishes
    private ILLIabConsumeFinishedListener _iabConsumeFinishedListener = new ILLIabConsumeFinishedListener() {
        public void onConsumeFinished(LLPurchase purchase, LLIabResult result) {
            LLCustomDebug.logDebug(TAG, "Consume finished: " + result + ", purchase: " + purchase);

            if (result.isSuccess()) {
                // Removing the purchase after a successful consume makes getPurchaseData and
                // getPurchaseSignature return "" for the SKU; after a failed consume the purchase
                // stays.
                _receivedProducts.removePurchase(purchase.getSku());
            }
            runNextRequest();
        }
    };

    public LLStoreManager(Activity activity) {
    }

    /**
     * Runs once, on first use of the holder class; needs LLActivity.selfInstance to exist at that
     * point, since it both registers the lifecycle listener and starts billing setup on it.
     */
    private LLStoreManager() {

        LLCustomDebug.logDebug(TAG, "Start LLStoreManager");

        // Подписываемся на колбек Activity.
        LLActivity.selfInstance.AddHandler(_activityListener);

        initialize(LLActivity.selfInstance);
    }

    /**
     * Holder-class idiom: the JVM builds the instance lazily and only once, when Singleton is
     * first used through getInstance.
     */
    private static class Singleton {
        private static final LLStoreManager instance = new LLStoreManager();

        private static LLStoreManager getInstance() {
            return instance;
        }
    }

    private static LLStoreManager getInstance() {
        return Singleton.getInstance();
    }

    /**
     * This is the same listener the constructor already added to LLActivity.
     */
    public ILLActivityListener getActivityListener() {
        return _activityListener;
    }


    // check the availability of request
    private boolean canMakeRequest() {
        // Both checks are needed, because the helper exists before setup has finished and the flag
        // alone does not show that a helper is present.
        return _iabHelper != null && _isIabConnected;
    }

    // consume phase once purchased
    private void consumeProduct(final LLPurchase purchase) {
        // Does nothing when billing is not connected or purchase is null; only the
        // ownership-or-type check below is logged.
        if (canMakeRequest()) {
            if (purchase != null) {
                if (_receivedProducts.hasPurchase(purchase.getSku()) && _consumableProducts.contains(purchase.getSku())) {
                    LLCustomDebug.logDebug(TAG, "Start consume for id =" + purchase.getSku());
                    // Any exception makes the request return false, so the consume is queued and
                    // tried again later.
                    tryRunRequest(() -> {

                        boolean isSuccess = true;
                        try {
                            _iabHelper.consumeAsync(purchase, _iabConsumeFinishedListener);
                        } catch (Exception e) {
                            isSuccess = false;
                        }
                        return isSuccess;
                    });
                } else {
                    LLCustomDebug.logDebug(TAG, "Consume not started");
                }
            }
        }
    }

    /**
     * An empty stored string means nothing is cached; a string that does not parse also gives
     * null. The signature is "" because only the purchase JSON is saved.
     */
    private LLPurchase getCachedSubs() {
        LLPurchase purchase = null;
        String protchaseString = LLCustomPreferences.getString(getCurrentActivity(), TAG + "." + CACHED_SUBS_KEY, "");
        if (!protchaseString.isEmpty()) {
            try {
                purchase = new LLPurchase("subs", protchaseString, "");
            } catch (JSONException ex) {
                LLCustomDebug.logDebug(TAG, "Error creating subs " + ex);
            }
        }
        return purchase;
    }

    /**
     * Same rules as getCachedSubs: empty or unparsable stored details give null.
     */
    private LLSkuDetails getCachedSubsDetails() {
        LLSkuDetails subsD = null;
        String details = LLCustomPreferences.getString(getCurrentActivity(), TAG + "." + CACHED_SUBS_DETAILS_KEY, "");
        if (!details.isEmpty()) {
            try {
                subsD = new LLSkuDetails("subs", details);
            } catch (JSONException ex) {
                LLCustomDebug.logDebug(TAG, "Error creating subsDetails " + ex);
            }
        }
        return subsD;
    }

    private Activity getCurrentActivity() {
        return LLActivity.selfInstance;
    }

    /**
     * "" when the ID has no recorded purchase, for example after a consumable was consumed.
     */
    private String getPurchaseData(String id) {
        LLPurchase purchase = _receivedProducts.getPurchase(id);
        return purchase != null ? purchase.getOriginalJson() : "";
    }

    private String getPurchaseSignature(String id) {
        LLPurchase purchase = _receivedProducts.getPurchase(id);
        return purchase != null ? purchase.getSignature() : "";
    }

    // initialize all required fields
    private void initialize(Activity activity) {

        // The collections must exist before startSetup, because the setup listener can start
        // queries that use them.
        _productsToRequest = new HashSet<>();
        _receivedIDs = new HashSet<>();
        _invalidIDs = new HashSet<>();
        _receivedProducts = new LLInventory();
        _requestQueue = new LinkedList<>();
        _consumableProducts = new HashSet<>();
        _subscriptions = new HashSet<>();
        _purchaseHistory = new LLInventory();

        // Create the LLIabHelper
        _iabHelper = new LLIabHelper(activity);
        // Initialize connection
        _iabHelper.startSetup(_iabSetupFinishedListener);
    }

    /**
     * True once details were received for the ID, whether or not it is owned.
     */
    private boolean isAvailableProduct(String id) {
        return _receivedProducts.hasDetails(id);
    }

    // the product is trial
    private boolean isSubscriptionTrial(String id) {
        // A trial only when history queries are supported, the ID is not in the purchase history,
        // and its details give a non-zero free-trial period. Until the history query finishes the
        // history is empty, so the second condition holds for every ID.
        boolean isTrial = false;
        if (_iabHelper.isPurchaseHistorySupported()) {
            isTrial = !_purchaseHistory.hasPurchase(id);
            LLSkuDetails details = _receivedProducts.getSkuDetails(id);
            isTrial = isTrial & (details != null ? details.getFreeTrialPeriodInMillis() != 0 : false);
        }
        return isTrial;
    }

    // information about the overdue of subscription
    private String lastSubscription() {
        // IDs are sorted as strings and the greatest wins: with "sub_month" and "sub_year" owned,
        // "sub_year" is reported. Gives "" when no subscription is owned.
        String result = "";
        // sort the owned subscription IDs and select the last one
        List<String> subs = _receivedProducts.getAllOwnedSkus("subs");
        if (subs.size() > 0) {
            Collections.sort(subs);
            String productID = subs.get(subs.size() - 1);
            result = getJSONSubscriptionResult(
                    _receivedProducts.getPurchase(productID),
                    _receivedProducts.getSkuDetails(productID)
            );
        }
        return result;
    }

    // find the subscription that is active at the given date (in seconds)
    private String subscriptionForDate(double date) {
        // date is in seconds. The first owned subscription whose span from purchase time to
        // computed expiration contains date + 3 s is returned; for example, a purchase at 1000 s
        // matches a query for 998 s, since 1001 falls inside.
        String result = "";
        // a few seconds of tolerance
        double checkDate = date + 3.0;
        for (String productID : _receivedProducts.getAllOwnedSkus("subs")) {
            LLPurchase purchase = _receivedProducts.getPurchase(productID);
            LLSkuDetails details = _receivedProducts.getSkuDetails(productID);
            if (purchase.getPurchaseTime() / 1000.0 <= checkDate
                    && checkDate <= calculateExpirationDateInMillis(purchase, details) / 1000.0) {
                result = getJSONSubscriptionResult(purchase, details);
                break;
            }
        }
        return result;
    }

    // find the subscription whose order ID starts with the given ID
    private String subscriptionForID(String orderId) {
        // Prefix match, so a shorter order ID matches longer ones that start with it, and ""
        // matches the first owned subscription.
        String result = "";
        for (String productID : _receivedProducts.getAllOwnedSkus("subs")) {
            LLPurchase purchase = _receivedProducts.getPurchase(productID);
            if (purchase.getOrderId().startsWith(orderId)) {
                result = getJSONSubscriptionResult(purchase, _receivedProducts.getSkuDetails(productID));
                break;
            }
        }
        return result;
    }

    // subscription update
    private void loadOwnedSubs() {
        // if initialization is not complete
        if (!_isIabConnected) {
            _isLoadOwnedSubsAwaiting = true;
            LLCustomDebug.logDebug(TAG, "loadOwnedSubs Waiting connect");
        } else {
            requestOwnedSubs();
        }
    }

    /**
     * These getters return "" when no details were received for the ID.
     */
    private String localizedDescriptionProduct(String id) {
        LLSkuDetails details = _receivedProducts.getSkuDetails(id);
        return details != null ? details.getDescription() : "";
    }

    private String localizedPriceProduct(String id) {
        LLSkuDetails details = _receivedProducts.getSkuDetails(id);
        return details != null ? details.getPrice() : "";
    }

    private String localizedTitleProduct(String id) {
        LLSkuDetails details = _receivedProducts.getSkuDetails(id);
        return details != null ? details.getTitle() : "";
    }

    // request information on products and / or update the data on the type of product
    private void makeProductsRequest(List<String> list) {
        // update the total list product
        _productsToRequest.addAll(list);
        // обнуляем
        _productsRequestNumber = 0;
        // если инициализация завершена, делаем запрос
        if (_isIabConnected) {
            productsRefreshUpdate();
        } else {
            LLCustomDebug.logDebug(TAG, "makeProductsRequest Waiting connect");
            // в противном случае, запоминаем, что запрос был произведен
            _isRequestProductsAwaiting = true;
        }
    }

    private String priceCurrencyCodeProduct(String id) {
        LLSkuDetails details = _receivedProducts.getSkuDetails(id);
        return details != null ? details.getPriceCurrencyCode() : "";
    }

    // trying to get information about all the products
    // if the permissible number of attempts has not been exceeded
    private void productsRefreshUpdate() {
        // _receivedIDs can hold IDs that were never requested (from restores or subscription
        // loads), so the sets may differ while nothing is missing; idsToGet is then empty and the
        // counter is reset.
        if (!_receivedIDs.equals(_productsToRequest)) {

            Set<String> idsToGet = new HashSet<>(_productsToRequest);
            idsToGet.removeAll(_receivedIDs);
            idsToGet.removeAll(_invalidIDs);

            // Example: requested {a,b,c}, received {a}, invalid {b} gives idsToGet {c}; a fourth
            // round for c is refused and the counter goes back to zero.
            if (idsToGet.size() > 0 && _productsRequestNumber < MAX_ATTEMPTS_TO_PRODUCTS_REQUEST) {
                _productsRequestNumber++;
                requestProducts(new ArrayList<>(idsToGet));
            } else {
                _productsRequestNumber = 0;
            }
        }
    }

    // starting phase once purchase
    private void purchaseProduct(final String productID, final String rewardId) {
        // All three failure paths raise the failed callback at once, before any store interaction.
        if (canMakeRequest()) {

            LLCustomDebug.logDebug(TAG, "Start purchase for id =" + productID + " and reward = " + rewardId);

            // if purchase is possible
            if (_receivedProducts.hasDetails(productID)) {
                tryRunRequest(() -> {
                    boolean isSuccess = true;

                    try {
                        LLActivity activity = LLActivity.selfInstance;
                        // here we call the purchase process
                        String typePurchase = _subscriptions.contains(productID) ? "subs" : "inapp";
                        if (_purchaseDeveloperPayload == null) {
                            _purchaseDeveloperPayload = "";
                        }
                        _iabHelper.launchPurchase(activity, productID, typePurchase, 5000, _iabPurchaseFinishedListener, _purchaseDeveloperPayload);
                        _currentPurchaseInfo = new CurrentPurchaseInfo(productID, rewardId);
                    } catch (Exception e) {
                        LLCustomDebug.logDebug(TAG, "Purchase error: " + e.getMessage());
                        // Here isSuccess means "do not retry": only the busy-helper exception
                        // leaves it false and keeps the request queued.
                        isSuccess = e.getClass() != LLIabHelper.IIabAsyncInProgressException.class;
                        // Only a busy helper is retried from the queue; any other error ends the purchase.
                        if (isSuccess) {
                            _callbackPurchaseFailed.OnCallback(productID, rewardId);
                        }
                    }
                    return isSuccess;
                });
                // the product is not available for purchase
            } else {
                LLCustomDebug.logDebug(TAG, "Purchase failed");
                _callbackPurchaseFailed.OnCallback(productID, rewardId);
            }
            // impossible to make request
        } else {
            _callbackPurchaseFailed.OnCallback(productID, rewardId);
        }
    }

    private String realPriceProduct(String id) {
        LLSkuDetails details = _receivedProducts.getSkuDetails(id);
        // The price in micro-units divided by one million as a float, so 1990000 becomes "1.99".
        return details != null ? String.valueOf(details.getPriceAmountMicros() / 1000000f) : "";
    }

    // request subscriptions
    private void requestOwnedSubs() {
        if (canMakeRequest()) {

            LLCustomDebug.logDebug(TAG, "Start request OwnedSubs");

            tryRunRequest(() -> {
                boolean isSuccess = true;

                try {
                    // A full inventory query with no extra SKU lists; the flag is set only after
                    // the query has started, so a failed launch leaves it false until the queued
                    // retry succeeds.
                    _iabHelper.queryInventoryAsync(true, null, null, _iabQueryInventoryFinishedListener);
                    _isLoadingOwnedSubs = true;
                } catch (Exception e) {
                    LLCustomDebug.logDebug(TAG, e.getMessage());
                    isSuccess = false;
                }
                return isSuccess;
            });
        }
    }

    // request to receive data on products
    private void requestProducts(List<String> list) {
        if (canMakeRequest()) {

            LLCustomDebug.logDebug(TAG, "Start request products: \n" + list);

            tryRunRequest(() -> {
                boolean isSuccess = true;

                try {
                    if (list != null) {
                        // Subscriptions are taken out of the ordinary list and always sent as the
                        // second list, so a subscription ID is never queried as an in-app product.
                        list.removeAll(_subscriptions);
                    }
                    _iabHelper.queryInventoryAsync(true, list, new ArrayList<>(_subscriptions), _iabQueryInventoryFinishedListener);
                } catch (Exception e) {
                    LLCustomDebug.logDebug(TAG, e.getMessage());
                    isSuccess = false;
                }
                return isSuccess;
            });
        }
    }

    private void requestPurchaseHistory() {
        // When not connected or history is unsupported, the history-loaded callback gets false at
        // once and no query is made.
        if (canMakeRequest() && _iabHelper.isPurchaseHistorySupported()) {
            LLCustomDebug.logDebug(TAG, "Start request PurchaseHistory");
            tryRunRequest(() -> {
                boolean isSuccess = true;
                try {
                    _iabHelper.queryPurchaseHistoryAsync(_iabQueryPurchaseHistoryFinishedListener);
                } catch (Exception e) {
                    LLCustomDebug.logDebug(TAG, e.getMessage());
                    isSuccess = false;
                }

                return isSuccess;
            });
        } else {
            _callbackHistoryLoaded.OnCallback(false);
        }
    }

    // restore purchase
    private void restorePurchases() {
        if (canMakeRequest()) {

            LLCustomDebug.logDebug(TAG, "Start restore");

            tryRunRequest(() -> {
                boolean isSuccess = true;

                try {
                    // Recall query inventory to recover all purchased products
                    _iabHelper.queryInventoryAsync(true, null, null, _iabQueryInventoryFinishedListener);
                    // discharge all the products which are now purchased
                    _receivedIDs.removeAll(_receivedProducts.getAllOwnedSkus());
                    // set the flag is restored
                    _isRestoringProducts = true;
                } catch (Exception e) {
                    LLCustomDebug.logDebug(TAG, e.getMessage());
                    isSuccess = false;
                }
                return isSuccess;
            });
        } else {
            // Without a connection the restore finishes at once with false.
            _callbackRestoreComplete.OnCallback(false);
        }
    }

    // launch the following task
    private void runNextRequest() {
        // Starts at most one request per call; the next starts when that request's listener calls
        // this method again. While disconnected the queue is left as it is.
        if (canMakeRequest()) {
            if (!_requestQueue.isEmpty()) {

                LLCustomDebug.logDebug(TAG, "Run query from queue");

                IBillingRequest request = _requestQueue.poll();
                // A request that finds the helper still busy keeps its place at the head.
                if (!request.Run()) {
                    // Putting the failed request back at the head keeps the queue's order.
                    _requestQueue.addFirst(request);
                }
            }
        }
    }

    /**
     * Listeners call the proxies without null checks, so this must run before any billing result
     * can come in. Each proxy is built with HandlerMode.SaveThread.
     */
    private void setCallbacks(ILLLibSetCallback callbackProductRequest,
                              ILLLibSetCallback callbackPurchaseSuccess,
                              ILLLibSetCallback callbackPurchaseFailed,
                              ILLLibSetCallback callbackRestoreComplete,
                              ILLLibSetCallback callbackHistoryLoaded) {
        _callbackProductRequest = new BeldaVelCallbackProxy(callbackProductRequest, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        _callbackPurchaseSuccess = new BeldaVelCallbackProxy(callbackPurchaseSuccess, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        _callbackPurchaseFailed = new BeldaVelCallbackProxy(callbackPurchaseFailed, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        _callbackRestoreComplete = new BeldaVelCallbackProxy(callbackRestoreComplete, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        _callbackHistoryLoaded = new BeldaVelCallbackProxy(callbackHistoryLoaded, BeldaVelCallbackProxy.HandlerMode.SaveThread);
    }

    private void setConsumableProducts(List<String> list) {
        // Replaces the earlier set; consumeProduct and both listeners check membership when a
        // purchase is recorded.
        _consumableProducts.clear();
        _consumableProducts.addAll(list);
        LLCustomDebug.logDebug(TAG, "Consumable products:\n" + _consumableProducts.toString());
    }

    private void setPurchaseDeveloperPayload(String developerPayload) {
        // null is allowed here; purchaseProduct turns it into "" at launch.
        _purchaseDeveloperPayload = developerPayload;
        LLCustomDebug.logDebug(TAG, "Purchase Developer Payload : " + _purchaseDeveloperPayload);
    }

    private void setSubscriptions(List<String> list) {
        // Replaces the earlier set, which decides the purchase type and how requestProducts splits
        // its lists.
        _subscriptions.clear();
        _subscriptions.addAll(list);
        LLCustomDebug.logDebug(LLStoreManager.TAG, "Subscriptions:\n" + _subscriptions.toString());
    }

    // convert purchase and product data (subscriptions) in JSON
    private String getJSONSubscriptionResult(LLPurchase purchase, LLSkuDetails details) {
        // Example: a purchase at 90000 ms gives purchaseDate 90.0; expirationDate comes from
        // calculateExpirationDateInMillis, also divided by 1000.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(SUBS_PRODUCT_ID, purchase.getSku());
            jsonObject.put(SUBS_ORDER_ID, purchase.getOrderId());
            jsonObject.put(SUBS_PURCHASE_DATE, purchase.getPurchaseTime() / 1000.0);
            jsonObject.put(SUBS_EXPIRATION_DATE, calculateExpirationDateInMillis(purchase, details) / 1000.0);
        } catch (JSONException ex) {/* never thrown */}

        String result = jsonObject.toString();
        if (result == null) result = "";

        return result;
    }

    // calculate subscription expiration time
    private long calculateExpirationDateInMillis(LLPurchase purchase, LLSkuDetails details) {
        // Starts from the purchase time and adds the free-trial period when it is non-zero,
        // otherwise one subscription period.
        long expires = purchase.getPurchaseTime();

        LLCustomDebug.logDebug(TAG, "Start date subscription " + details.getSku() + ": " + new Date(expires));

        // trial
        if (details.getFreeTrialPeriodInMillis() != 0) {
            expires += details.getFreeTrialPeriodInMillis();
            // regular
        } else {
            expires += details.getSubscriptionPeriodInMillis();
        }

        int subscriptionNumber = 0;

        // The text after the last ".." in the order ID is read as a number n, and n + 1 more
        // periods are added; unparsable text adds one period and no ".." adds none. For example,
        // period P, no trial and order ID "X..2" give purchase time + P + 3P.
        int startPosition = purchase.getOrderId().lastIndexOf("..");
        if (startPosition != -1) {
            try {
                subscriptionNumber = Integer.parseInt(purchase.getOrderId().substring(startPosition + 2));
            } catch (Exception ex) {
                // do nothing
            }
            ++subscriptionNumber;
        }

        expires += details.getSubscriptionPeriodInMillis() * subscriptionNumber;

        LLCustomDebug.logDebug(TAG, "Expiration date subscription: " + new Date(expires));

        return expires;
    }

    // CacheOwnedSubs
    private void cacheOwnedSubs(LLPurchase purchase, LLSkuDetails details) {
        // Only a "subs" purchase with "subs" details is saved, and it overwrites whatever
        // subscription was cached before.
        if (purchase != null && details != null) {
            if (purchase.getItemType().equals("subs") && details.getType().equals("subs")) {
                LLCustomPreferences.putString(getCurrentActivity(), TAG + "." + CACHED_SUBS_KEY, purchase.getOriginalJson());
                LLCustomPreferences.putString(getCurrentActivity(), TAG + "." + CACHED_SUBS_DETAILS_KEY, details.getOriginalJson());
                LLCustomDebug.logDebug(TAG, "Subscription has been cached. Id: " + purchase.getSku());
            }
        }
    }


    private void tryRunRequest(IBillingRequest action) {
        // A new request runs at once only when nothing is waiting, so it cannot jump ahead of
        // queued requests; a request that starts fine is not kept, since its listener calls
        // runNextRequest.
        if (_requestQueue.isEmpty()) {
            LLCustomDebug.logDebug(TAG, "Try run request");

            if (!action.Run()) {
                LLCustomDebug.logDebug(TAG, "Run unsuccessfully, add request to queue");
                _requestQueue.add(action);
            } else {
                LLCustomDebug.logDebug(TAG, "...successful");
            }
        } else {
            LLCustomDebug.logDebug(TAG, "Add request to queue");
            _requestQueue.add(action);
        }
    }

    // Static entry points

    public static boolean LLStoreManagerCanMakePurchase() {
        // The first static call builds the instance, which registers with LLActivity and starts
        // billing setup.
        return LLStoreManager.getInstance().canMakeRequest();
    }

    public static String LLStoreManagerGetPurchaseData(String id) {
        return LLStoreManager.getInstance().getPurchaseData(id);
    }

    public static String LLStoreManagerGetPurchaseSignature(String id) {
        return LLStoreManager.getInstance().getPurchaseSignature(id);
    }

    public static boolean LLStoreManagerIsAvailableProduct(String id) {
        return LLStoreManager.getInstance().isAvailableProduct(id);
    }

    //purchase history
    public static boolean LLStoreManagerIsPurchaseHistorySupported() {
        return LLStoreManager.getInstance()._iabHelper.isPurchaseHistorySupported();
    }

    // trial or not
    public static boolean LLStoreManagerIsSubscriptionTrial(String id) {
        return LLStoreManager.getInstance().isSubscriptionTrial(id);
    }

    // information about the overdue of subscription
    public static String LLStoreManagerLastSubscription() {
        return LLStoreManager.getInstance().lastSubscription();
    }

    // subscription update
    public static void LLStoreManagerLoadOwnedSubs() {
        LLStoreManager.getInstance().loadOwnedSubs();
    }

    // get information on a specific product
    public static String LLStoreManagerLocalizedDescriptionProduct(String id) {
        return LLStoreManager.getInstance().localizedDescriptionProduct(id);
    }

    public static String LLStoreManagerLocalizedPriceProduct(String id) {
        return LLStoreManager.getInstance().localizedPriceProduct(id);
    }

    public static String LLStoreManagerLocalizedTitleProduct(String id) {
        return LLStoreManager.getInstance().localizedTitleProduct(id);
    }

    public static String LLStoreManagerPriceCurrencyCodeProduct(String id) {
        return LLStoreManager.getInstance().priceCurrencyCodeProduct(id);
    }

    // launch purchase
    public static void LLStoreManagerPurchaseProduct(String productID, String reward) {
        // A null reward becomes "" so the purchase callbacks always get a string.
        LLStoreManager.getInstance().purchaseProduct(productID, reward == null ? "" : reward);
    }

    // discharge real price of the product
    public static String LLStoreManagerRealPriceProduct(String id) {
        return LLStoreManager.getInstance().realPriceProduct(id);
    }

    // register the callbacks
    public static void LLStoreManagerRegisterCallbacks(ILLLibSetCallback callbackProductRequest,
                                                       ILLLibSetCallback callbackPurchaseSuccess,
                                                       ILLLibSetCallback callbackPurchaseFailed,
                                                       ILLLibSetCallback callbackRestoreComplete,
                                                       ILLLibSetCallback callbackHistoryLoaded) {
        LLStoreManager.getInstance().setCallbacks(callbackProductRequest, callbackPurchaseSuccess, callbackPurchaseFailed, callbackRestoreComplete, callbackHistoryLoaded);
    }

    // product request
    public static void LLStoreManagerRequestProducts(String[] listIDs, int count) {
        List<String> list = new ArrayList<>();
        // Copies only the first count entries; count must not exceed listIDs.length.
        for (int i = 0; i < count; i++) {
            list.add(listIDs[i]);
        }
        LLStoreManager.getInstance().makeProductsRequest(list);
    }

    // restore purchase
    public static void LLStoreManagerRestorePurchases() {
        LLStoreManager.getInstance().restorePurchases();
    }

    // list of consumable products
    public static void LLStoreManagerSetConsumableProducts(String[] consumableIDs, int count) {
        // Copied into a resizable list because setConsumableProducts stores entries from it in a
        // set.
        List<String> list = new ArrayList<>(Arrays.asList(consumableIDs));
        LLStoreManager.getInstance().setConsumableProducts(list);
    }

    // property Developer Payload
    public static void LLStoreManagerSetDeveloperPayload(String developerPayload) {
        LLStoreManager.getInstance().setPurchaseDeveloperPayload(developerPayload);
    }

    // list of subscriptions
    public static void LLStoreManagerSetSubscriptions(String[] subscriptionIDs, int count) {
        List<String> list = new ArrayList<>(Arrays.asList(subscriptionIDs));
        LLStoreManager.getInstance().setSubscriptions(list);
    }

    // subscription active at the given date
    public static String LLStoreManagerSubscriptionForDate(double date) {
        // date is in seconds, matching the purchaseDate and expirationDate values in the returned
        // JSON.
        return LLStoreManager.getInstance().subscriptionForDate(date);
    }

    // subscription with the given order ID
    public static String LLStoreManagerSubscriptionForID(String orderId) {
        return LLStoreManager.getInstance().subscriptionForID(orderId);
    }
}

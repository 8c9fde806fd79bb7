/*
 * Connects to the Play Store's billing service and runs the game's store operations against it.
 * Setup checks what the service supports; queries fill an LLInventory with owned purchases,
 * purchase history and product details; a purchase opens the store's buy screen and turns its
 * activity result into an LLPurchase; consumption spends a purchase by its token. Each operation
 * claims _asyncOperation when it starts and ends it just before its answer. startSetup must have
 * connected the service first, and the activity's results must reach handleActivityResult for a
 * purchase to finish.
 */
package com.beldavel.LLStoreManager.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLStoreManager.util.LLInterfaces.ILLIabConsumeFinishedListener;
import com.beldavel.LLStoreManager.util.LLInterfaces.ILLIabPurchaseFinishedListener;
import com.beldavel.LLStoreManager.util.LLInterfaces.ILLIabQueryInventoryFinishedListener;
import com.beldavel.LLStoreManager.util.LLInterfaces.ILLIabSetupFinishedListener;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play Store's billing service (In-app Billing v3). One operation runs at a time:
 * starting another meanwhile throws IIabAsyncInProgressException. Queries and consumption run on
 * a worker thread; every listener is called on the main thread.
 */
public class LLIabHelper {
    private static final String TAG = "LLIabHelper";

    static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    /**
     * Codes below zero are made by this helper for failures that have no service response; service
     * responses are passed on unchanged.
     */
    private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    private static final int IABHELPER_BAD_RESPONSE = -1002;
    private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    private static final int IABHELPER_USER_CANCELLED = -1005;
    private static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    private static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;

    private static final int API_VERSION = 3;
    private static final int API_VERSION_PURCHASE_HISTORY = 6;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    /** Thrown when an operation starts while another one is still running. */
    public static class IIabAsyncInProgressException extends Exception {
        IIabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * The application context, so the binding is not tied to any activity and the helper keeps
     * none alive.
     */
    private final Context _context;
    private final Handler _mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until the service connects, and again after dispose or a disconnect; flagStartAsync
     * refuses every operation while it is null.
     */
    private IInAppBillingService _service;
    private ServiceConnection _serviceConnection;
    /**
     * Set by setup; while false, queries skip subscriptions and subscription purchases are
     * refused.
     */
    private boolean _subscriptionsSupported;
    private boolean _purchaseHistorySupported;
    /**
     * Name of the running operation, null when idle; changed only inside synchronized methods.
     */
    private String _asyncOperation;
    /**
     * Set by disposeWhenFinished while an operation runs; flagEndAsync then disposes and clears
     * it.
     */
    private boolean _disposeAfterAsync;

    // the purchase waiting for its activity result
    private int _requestCode;
    /**
     * Kept from launchPurchase so handleActivityResult can build the LLPurchase with the right
     * item type.
     */
    private String _purchasingItemType;
    /**
     * Non-null only while a buy screen is open; handleActivityResult ignores any result while it
     * is null.
     */
    private ILLIabPurchaseFinishedListener _purchaseListener;

    public LLIabHelper(Context context) {
        _context = context.getApplicationContext();
    }

    /** Binds the billing service and checks what it supports. */
    public void startSetup(final ILLIabSetupFinishedListener listener) {
        _serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                _service = IInAppBillingService.Stub.asInterface(binder);
                String packageName = _context.getPackageName();
                LLIabResult result;
                try {
                    // Only the in-app check decides the setup result; the subscription and history
                    // checks just set flags. Example: in-app 0 and subscriptions 3 give a
                    // successful setup with _subscriptionsSupported false.
                    int response = _service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    _subscriptionsSupported = _service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                    _purchaseHistorySupported = _service.isBillingSupported(API_VERSION_PURCHASE_HISTORY, packageName, ITEM_TYPE_INAPP) == BILLING_RESPONSE_RESULT_OK;
                    result = new LLIabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "In-app billing v3 not supported.");
                } catch (RemoteException e) {
                    // A failure in any check leaves the flags not yet reached at their earlier
                    // values, false on a first setup.
                    result = new LLIabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                // Android runs onServiceConnected on the main thread, so the listener is called
                // there, and again if the service is connected anew.
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                _service = null;
            }
        };

        // bindService needs an explicit intent, so the bind action is tied to the Play Store
        // package.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // False means no service matched; the connection is dropped so dispose will not unbind it,
        // and the listener is answered at once, on the caller's thread.
        if (!_context.bindService(serviceIntent, _serviceConnection, Context.BIND_AUTO_CREATE)) {
            _serviceConnection = null;
            listener.onIabSetupFinished(new LLIabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    public boolean isPurchaseHistorySupported() {
        return _purchaseHistorySupported;
    }

    /** Disposes now, or once the running operation ends. */
    public synchronized void disposeWhenFinished() {
        // Example: called during an inventory query, this only sets the flag; when the worker's
        // answer is posted, flagEndAsync disposes first and the listener then runs with the
        // service unbound.
        if (_asyncOperation != null) {
            _disposeAfterAsync = true;
        } else {
            dispose();
        }
    }

    /**
     * Clearing _service makes later operations fail in flagStartAsync, and clearing
     * _purchaseListener makes handleActivityResult return false for a buy screen still open.
     */
    private void dispose() {
        if (_serviceConnection != null) {
            _context.unbindService(_serviceConnection);
        }
        _serviceConnection = null;
        _service = null;
        _purchaseListener = null;
    }

    /**
     * Check and claim share the instance lock, so two threads cannot both start. An unset service
     * throws unchecked; a running operation throws the checked IIabAsyncInProgressException.
     */
    private synchronized void flagStartAsync(String operation) throws IIabAsyncInProgressException {
        if (_service == null) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
        if (_asyncOperation != null) {
            throw new IIabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + _asyncOperation + ") is in progress.");
        }
        _asyncOperation = operation;
        LLCustomDebug.logDebug(TAG, "Starting async operation: " + operation);
    }

    /**
     * Runs on the main thread, from answerOnMainThread or handleActivityResult, so a pending
     * dispose never cuts a running operation short.
     */
    private synchronized void flagEndAsync() {
        LLCustomDebug.logDebug(TAG, "Ending async operation: " + _asyncOperation);
        _asyncOperation = null;
        if (_disposeAfterAsync) {
            _disposeAfterAsync = false;
            dispose();
        }
    }

    private void runAsync(Runnable work) {
        new Thread(work, TAG).start();
    }

    /**
     * Hands the answer to the main thread, and ends the running operation there, just before it:
     * no other operation starts while an answer is on its way.
     */
    private void answerOnMainThread(final Runnable answer) {
        _mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Ending first lets the listener start the next operation itself, such as
                // consuming a purchase from the inventory answer, without
                // IIabAsyncInProgressException.
                flagEndAsync();
                answer.run();
            }
        });
    }

    /**
     * The owned purchases, with the details of the owned and the asked-for products when
     * querySkuDetails is set. Asked-for products that the store does not know are listed too.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> itemSkus, final List<String> subsSkus,
                                    final ILLIabQueryInventoryFinishedListener listener) throws IIabAsyncInProgressException {
        // Claimed on the caller's thread before the worker starts, so a second call throws at
        // once.
        flagStartAsync("refresh inventory");
        runAsync(new Runnable() {
            @Override
            public void run() {
                LLIabResult result = new LLIabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                LLInventory inventory = new LLInventory();
                try {
                    // Purchases come first because querySkuDetails asks details for every owned
                    // sku of the type. Example: owned a and itemSkus [b] ask details for a and b.
                    queryPurchases(inventory, ITEM_TYPE_INAPP, false);
                    if (querySkuDetails) querySkuDetails(inventory, ITEM_TYPE_INAPP, itemSkus);
                    // Without subscription support, subscription purchases and subsSkus are
                    // skipped entirely.
                    if (_subscriptionsSupported) {
                        queryPurchases(inventory, ITEM_TYPE_SUBS, false);
                        if (querySkuDetails) querySkuDetails(inventory, ITEM_TYPE_SUBS, subsSkus);
                    }
                } catch (LLIabException e) {
                    // The first failure stops the remaining queries and becomes the result.
                    result = e.result;
                }
                final LLIabResult finalResult = result;
                // On failure the listener gets a null inventory, never a partial one.
                final LLInventory finalInventory = result.isSuccess() ? inventory : null;
                answerOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onIabQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        });
    }

    /** Every purchase ever made, consumed ones included. */
    public void queryPurchaseHistoryAsync(final ILLIabQueryInventoryFinishedListener listener) throws IIabAsyncInProgressException {
        flagStartAsync("query purchase history");
        runAsync(new Runnable() {
            @Override
            public void run() {
                LLIabResult result = new LLIabResult(BILLING_RESPONSE_RESULT_OK, "Purchase history received.");
                LLInventory inventory = new LLInventory();
                try {
                    // Same two passes as the inventory query, but through getPurchaseHistory and
                    // with no product details.
                    queryPurchases(inventory, ITEM_TYPE_INAPP, true);
                    if (_subscriptionsSupported) queryPurchases(inventory, ITEM_TYPE_SUBS, true);
                } catch (LLIabException e) {
                    result = e.result;
                }
                final LLIabResult finalResult = result;
                // Unlike queryInventoryAsync, the inventory is passed on failure as well, holding
                // whatever pages were read before the error.
                final LLInventory finalInventory = inventory;
                answerOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onIabQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        });
    }

    /**
     * Reads the purchase list page by page, adding each page's purchases to the inventory until
     * the service returns no continuation token.
     */
    private void queryPurchases(LLInventory inventory, String itemType, boolean history) throws LLIabException {
        String continueToken = null;
        do {
            Bundle owned;
            try {
                // History needs its own API version and an extra parameters bundle, passed empty.
                owned = history
                        ? _service.getPurchaseHistory(API_VERSION_PURCHASE_HISTORY, _context.getPackageName(), itemType, continueToken, new Bundle())
                        : _service.getPurchases(API_VERSION, _context.getPackageName(), itemType, continueToken);
            } catch (RemoteException e) {
                throw new LLIabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while querying purchases.");
            }
            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new LLIabException(response, "Error querying owned items.");
            }
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // A page with no data list adds nothing; each purchase is paired with the signature at
            // the same index.
            for (int i = 0; data != null && i < data.size(); i++) {
                try {
                    inventory.putPurchase(new LLPurchase(itemType, data.get(i), signatures.get(i)));
                } catch (JSONException e) {
                    // One unreadable entry fails the whole query as a bad response.
                    throw new LLIabException(IABHELPER_BAD_RESPONSE, "Error parsing purchase data.");
                }
            }
            // Example: a first page with token t leads to a second call with t; a page without a
            // token, or with an empty one, ends the loop.
            continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (continueToken != null && !continueToken.isEmpty());
    }

    private void querySkuDetails(LLInventory inventory, String itemType, List<String> moreSkus) throws LLIabException {
        // Starts from the owned skus of this type, so it must run after queryPurchases for that
        // type.
        ArrayList<String> skus = new ArrayList<>(inventory.getAllOwnedSkus(itemType));
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                // Duplicates are dropped: owned [a] and asked [a, b] query [a, b]. addSku records
                // every asked sku, found or not.
                if (!skus.contains(sku)) skus.add(sku);
                inventory.addSku(sku);
            }
        }
        // With nothing to ask, the service is not called and the inventory stays unchanged.
        if (skus.isEmpty()) return;

        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);
        Bundle details;
        try {
            details = _service.getSkuDetails(API_VERSION, _context.getPackageName(), itemType, query);
        } catch (RemoteException e) {
            throw new LLIabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while querying product details.");
        }
        int response = getResponseCode(details);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            throw new LLIabException(response, "Error querying product details.");
        }
        ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
        for (int i = 0; list != null && i < list.size(); i++) {
            try {
                inventory.putSkuDetails(new LLSkuDetails(itemType, list.get(i)));
            } catch (JSONException e) {
                throw new LLIabException(IABHELPER_BAD_RESPONSE, "Error parsing product details.");
            }
        }
    }

    /** Hands launchPurchase's immediate answer to the listener on the main thread, after the call has returned. */
    private void answerPurchase(final ILLIabPurchaseFinishedListener listener, final LLIabResult result, final LLPurchase purchase) {
        // Posting through answerOnMainThread also ends the operation launchPurchase claimed, so
        // every early answer leaves the helper idle.
        answerOnMainThread(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(result, purchase);
            }
        });
    }

    /**
     * Starts the store's buy screen for result. An item already owned is answered, after the call
     * has returned, with response 7 and an invalid LLPurchase that carries the product id.
     */
    public void launchPurchase(Activity activity, String sku, String itemType, int requestCode,
                               ILLIabPurchaseFinishedListener listener, String extraData) throws IIabAsyncInProgressException {
        // Claimed before any check, so each early return answers through answerPurchase, which
        // ends it; a started buy screen keeps it until handleActivityResult.
        flagStartAsync("launchPurchaseFlow");
        if (itemType.equals(ITEM_TYPE_SUBS) && !_subscriptionsSupported) {
            answerPurchase(listener, new LLIabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available."), null);
            return;
        }
        try {
            Bundle buy = _service.getBuyIntent(API_VERSION, _context.getPackageName(), sku, itemType, extraData);
            int response = getResponseCode(buy);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                // Only an already-owned item gets a purchase object, so the caller still learns
                // the product; other failures answer null.
                answerPurchase(listener, new LLIabResult(response, "Unable to buy item."),
                        response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED ? LLPurchase.invalid(itemType, sku) : null);
                return;
            }
            PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
            // Stored before the screen starts, because its result arrives later, in
            // handleActivityResult, matched by this request code.
            _requestCode = requestCode;
            _purchaseListener = listener;
            _purchasingItemType = itemType;
            // The empty intent and zeros add no fill-in data or flags; the result goes to the
            // activity's onActivityResult.
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            answerPurchase(listener, new LLIabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            answerPurchase(listener, new LLIabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow."), null);
        }
    }

    /** Turns the buy screen's result into the purchase or the failure; false for another request code. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // _requestCode starts at zero, so the listener check keeps a matching code from being
        // taken when no buy screen is open.
        if (requestCode != _requestCode || _purchaseListener == null) {
            return false;
        }
        ILLIabPurchaseFinishedListener listener = _purchaseListener;
        // Cleared before answering, so a repeated result with the same code returns false.
        _purchaseListener = null;
        // Ended before the listener runs so it can consume at once; a pending dispose happens here
        // too.
        flagEndAsync();

        // These answers run directly on the calling thread, not posted like the others.
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new LLIabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onIabPurchaseFinished(new LLIabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        } else {
            int response = getResponseCode(data.getExtras());
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new LLIabResult(response, "Problem purchasing item."), null);
            } else {
                try {
                    listener.onIabPurchaseFinished(new LLIabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
                            new LLPurchase(_purchasingItemType, purchaseData, signature));
                } catch (JSONException | NullPointerException e) {
                    listener.onIabPurchaseFinished(new LLIabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                }
            }
        }
        return true;
    }

    public void consumeAsync(final LLPurchase purchase, final ILLIabConsumeFinishedListener listener) throws IIabAsyncInProgressException {
        flagStartAsync("consume");
        runAsync(new Runnable() {
            @Override
            public void run() {
                LLIabResult result;
                try {
                    // The purchase's token names it to the service; the response code is passed on
                    // unchanged, with the sku in the message.
                    int response = _service.consumePurchase(API_VERSION, _context.getPackageName(), purchase.getToken());
                    result = new LLIabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
                } catch (RemoteException e) {
                    result = new LLIabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku());
                }
                final LLIabResult finalResult = result;
                answerOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        });
    }

    /** A bundle's response code; a missing one means success. */
    private static int getResponseCode(Bundle bundle) {
        // A null bundle is handled like a bundle without the key.
        Object code = bundle == null ? null : bundle.get(RESPONSE_CODE);
        if (code == null) return BILLING_RESPONSE_RESULT_OK;
        // The code may be stored as Long or Integer; a Long 7 becomes int 7.
        return code instanceof Long ? (int) (long) (Long) code : (Integer) code;
    }

    private static class LLIabException extends Exception {
        /**
         * A ready LLIabResult, so the worker's catch hands it straight to the listener.
         */
        final LLIabResult result;

        LLIabException(int response, String message) {
            super(message);
            result = new LLIabResult(response, message);
        }
    }
}

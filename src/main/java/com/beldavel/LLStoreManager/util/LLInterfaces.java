/*
 * Callbacks for the four billing steps (setup, inventory query, purchase and consume), each handed
 * an LLIabResult and, after setup, the data that step produced.
 */
package com.beldavel.LLStoreManager.util;

/**
 * What LLIabHelper reports back, always on the main thread.
 */
public class LLInterfaces {
    public interface ILLIabSetupFinishedListener {
        void onIabSetupFinished(LLIabResult result);
    }

    public interface ILLIabQueryInventoryFinishedListener {
        void onIabQueryInventoryFinished(LLIabResult result, LLInventory inventory);
    }

    public interface ILLIabPurchaseFinishedListener {
        void onIabPurchaseFinished(LLIabResult result, LLPurchase purchase);
    }

    public interface ILLIabConsumeFinishedListener {
        /**
         * Here the purchase comes before the result, the reverse of the purchase listener's order.
         */
        void onConsumeFinished(LLPurchase purchase, LLIabResult result);
    }
}

package com.beldavel.LLStoreManager.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What a query found: product details and owned purchases by product id, and every product id
 * it knows of, including those asked for that the store does not know.
 */
public class LLInventory {
    private final Map<String, LLSkuDetails> _skuMap = new HashMap<>();
    private final Map<String, LLPurchase> _purchaseMap = new HashMap<>();
    private final Set<String> _skus = new LinkedHashSet<>();

    public LLSkuDetails getSkuDetails(String sku) {
        return _skuMap.get(sku);
    }

    public LLPurchase getPurchase(String sku) {
        return _purchaseMap.get(sku);
    }

    public boolean hasDetails(String sku) {
        return _skuMap.containsKey(sku);
    }

    public boolean hasPurchase(String sku) {
        return _purchaseMap.containsKey(sku);
    }

    public void putSkuDetails(LLSkuDetails details) {
        _skuMap.put(details.getSku(), details);
        _skus.add(details.getSku());
    }

    public void putPurchase(LLPurchase purchase) {
        _purchaseMap.put(purchase.getSku(), purchase);
        _skus.add(purchase.getSku());
    }

    public void removePurchase(String sku) {
        _purchaseMap.remove(sku);
    }

    /** Records a product id that a query asked for, known to the store or not. */
    void addSku(String sku) {
        _skus.add(sku);
    }

    public List<String> getAllSkus() {
        return new ArrayList<>(_skus);
    }

    public List<String> getAllOwnedSkus() {
        return new ArrayList<>(_purchaseMap.keySet());
    }

    public List<String> getAllOwnedSkus(String itemType) {
        List<String> result = new ArrayList<>();
        for (LLPurchase purchase : _purchaseMap.values()) {
            if (purchase.getItemType().equals(itemType)) result.add(purchase.getSku());
        }
        return result;
    }
}

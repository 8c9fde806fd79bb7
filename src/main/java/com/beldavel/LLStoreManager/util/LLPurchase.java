package com.beldavel.LLStoreManager.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its JSON data and the store's signature of that data.
 */
public class LLPurchase {
    private final String _itemType;
    private final String _json;
    private final String _signature;
    private final String _orderId;
    private final String _sku;
    private final long _purchaseTime;
    private final String _token;
    private final boolean _isInvalid;

    /** Throws JSONException when json is not a JSON object. */
    public LLPurchase(String itemType, String json, String signature) throws JSONException {
        this(itemType, json, signature, new JSONObject(json), false);
    }

    private LLPurchase(String itemType, String json, String signature, JSONObject data, boolean isInvalid) {
        _itemType = itemType;
        _json = json;
        _signature = signature;
        _orderId = data.optString("orderId");
        _sku = data.optString("productId");
        _purchaseTime = data.optLong("purchaseTime");
        _token = data.optString("purchaseToken");
        _isInvalid = isInvalid;
    }

    /** No purchase, only the product it was about; the helper's answer for an item already owned. */
    static LLPurchase invalid(String itemType, String sku) {
        JSONObject data = new JSONObject();
        try {
            data.put("productId", sku);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return new LLPurchase(itemType, "", "", data, true);
    }

    public String getItemType() {
        return _itemType;
    }

    public String getOrderId() {
        return _orderId;
    }

    public String getSku() {
        return _sku;
    }

    public long getPurchaseTime() {
        return _purchaseTime;
    }

    public String getToken() {
        return _token;
    }

    public String getOriginalJson() {
        return _json;
    }

    public String getSignature() {
        return _signature;
    }

    public boolean isInvalid() {
        return _isInvalid;
    }

    @Override
    public String toString() {
        return "LLPurchase(type:" + _itemType + "):" + (_isInvalid ? "invalid " + _sku : _json);
    }
}

/*
 * Parses the purchase data once and answers each field from that object. It keeps the exact string
 * and signature for checking, because a re-serialized object need not match the signed text.
 */
package com.chartboost.sdk.impl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it: its original JSON data and that data's signature.
 */
public class BillingPurchase
{
    private final String originalJson;
    private final String signature;
    private final JSONObject data;

    BillingPurchase(String originalJson, String signature) throws JSONException
    {
        this.originalJson = originalJson;
        this.signature = signature;
        this.data = new JSONObject(originalJson);
    }

    /**
     * These opt getters never throw; a missing field reads as 0 or an empty string.
     */
    public int getPurchaseState()
    {
        return data.optInt("purchaseState");
    }

    public String getDeveloperPayload()
    {
        return data.optString("developerPayload");
    }

    public String getOrderId()
    {
        return data.optString("orderId");
    }

    /**
     * getSku and getToken are used by BillingHelper to collect owned ids and to consume by token.
     */
    String getSku()
    {
        return data.optString("productId");
    }

    String getToken()
    {
        return data.optString("purchaseToken");
    }

    public String getOriginalJson()
    {
        return originalJson;
    }

    public String getSignature()
    {
        return signature;
    }
}

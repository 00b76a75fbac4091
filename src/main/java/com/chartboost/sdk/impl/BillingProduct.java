/*
 * Parses one entry of the billing service's details list at construction. A missing productId
 * throws JSONException, while a missing price leaves getDetail null.
 */
package com.chartboost.sdk.impl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the billing service lists them.
 */
public class BillingProduct
{
    private final String sku;
    private final String price;

    BillingProduct(String json) throws JSONException
    {
        JSONObject details = new JSONObject(json);
        sku = details.getString("productId");
        price = details.optString("price", null);
    }

    public String getSku()
    {
        return sku;
    }

    /**
     * The localized price.
     */
    public String getDetail()
    {
        return price;
    }
}

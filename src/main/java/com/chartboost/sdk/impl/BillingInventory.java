/*
 * Holds the mutable lists that BillingHelper.queryInventory fills in place; the getters hand out
 * the lists themselves, so callers see and can change the contents.
 */
package com.chartboost.sdk.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * What one inventory query found: product details and owned purchases.
 */
public class BillingInventory
{
    private final List<BillingProduct> products = new ArrayList<BillingProduct>();
    private final List<BillingPurchase> purchases = new ArrayList<BillingPurchase>();

    public List<BillingProduct> getProducts()
    {
        return products;
    }

    public List<BillingPurchase> getPurchases()
    {
        return purchases;
    }
}

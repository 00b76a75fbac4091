/*
 * Manages in-app billing for the store: it owns one BillingHelper shared by every bound activity,
 * loads product details and unconsumed purchases through asynchronous inventory queries, and runs
 * each purchase through launch, nonce check, consumption and reporting. bindActivity must run
 * before store data is requested, because requestStoreData reads the helper's setup state; a
 * successful setup itself starts the first query. A purchase started with a caller's callback
 * reports to that callback. A purchase found later by a query is consumed with no callback and
 * reported through the store, using the item cached on disk under the item id carried in the
 * purchase payload.
 */
package com.chartboost.sdk.Store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.Libraries.JsonHelper;
import com.chartboost.sdk.Libraries.NaCl;
import com.chartboost.sdk.Libraries.PreferencesProvider;
import com.chartboost.sdk.Store.CBStore.IAPSupportStatus;
import com.chartboost.sdk.impl.Base64Codec;
import com.chartboost.sdk.impl.BillingHelper;
import com.chartboost.sdk.impl.BillingInventory;
import com.chartboost.sdk.impl.BillingProduct;
import com.chartboost.sdk.impl.BillingPurchase;
import com.chartboost.sdk.impl.BillingResult;
import com.chartboost.sdk.impl.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class StoreIapManager {

    /**
     * Created when the first activity binds, then disposed and nulled when the last one unbinds;
     * async callbacks check it for null, so results that arrive after disposal are dropped.
     */
    private BillingHelper billingClient;
    /**
     * Stays UNKNOWN until setup finishes, then becomes SUPPORTED or UNSUPPORTED according to the
     * setup result.
     */
    private IAPSupportStatus iapSupportStatus = IAPSupportStatus.UNKNOWN;
    /**
     * SKUs to query, set through setProductIds; each entry is turned into a string when a product
     * refresh builds its SKU list.
     */
    private JSONArray productIds = null;
    /**
     * Filled by cacheProducts and keyed by SKU; entries are added or replaced, never removed.
     */
    private Map<String, BillingProduct> productsById = new HashMap<String, BillingProduct>();
    /**
     * Passed to launchPurchaseFlow as the activity request code for the purchase screen.
     */
    protected int purchaseRequestCode = CBStore.CBIAPRequestCode;
    /**
     * Set only in the constructor, from the manifest permission check.
     */
    private boolean billingPermitted = false;

    /**
     * Reference count of bound activities; it is reset to 0 whenever there is no helper, so a
     * count left over after a dispose starts from scratch.
     */
    private int activityCount = 0;
    /**
     * Guards the one-time fallback product request made by purchase and requestInitialProducts;
     * setProductsRequested can reset it.
     */
    private boolean productsRequested = false;
    /**
     * Set once product data has been cached; purchase refuses to buy until then.
     */
    private volatile boolean productsLoaded;
    /**
     * Records a request made before setup finished, so the setup callback runs a full refresh that
     * also fetches products.
     */
    private boolean refreshPending = false;

    /**
     * These two flags collect requests made while a query is in flight. The completing query reads
     * and clears them, so later requests fold into its result instead of starting a second query;
     * a product request folded into a query that did not ask for products queries again.
     */
    private boolean pendingProducts = false;
    private boolean pendingPurchases = false;

    protected boolean getBillingPermitted() {
        return billingPermitted;
    }

    /**
     * Asks the host context whether the billing permission is granted to the calling or current
     * process.
     */
    private static boolean hasBillingPermission() {
        return Chartboost.sharedChartboost().getContext().checkCallingOrSelfPermission("com.android.vending.BILLING") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Without the permission, billing stays disabled and, when logging is enabled, a log line
     * explains why.
     */
    protected StoreIapManager() {
        if (!hasBillingPermission()) {
            Context cxt = Chartboost.sharedChartboost().getContext();
            if (cxt == null) {
                throw new IllegalStateException("You must initialize Chartboost in a host activity via the onCreate() method before accessing any store methods.");
            } else if (PreferencesProvider.isLoggingEnabled(cxt)) {
                Log.i("Chartboost Store", "If you would like to use in-app billing, you must add the 'com.android.vending.BILLING' permission to your Android manifest.");
            }
        } else {
            this.billingPermitted = true;
        }
    }

    /**
     * Only a bind at count 0 creates a helper and starts setup; later binds only raise the count.
     * Example: bind A, then bind B gives count 2; unbinding B leaves 1 and keeps the helper;
     * unbinding A disposes it.
     */
    protected void bindActivity(Activity hostAct) {
        if (this.billingClient == null) {
            this.activityCount = 0;
        }

        if (this.activityCount == 0) {
            this.billingClient = new BillingHelper(hostAct);
            this.billingClient.startSetup(new BillingHelper.SetupListener() {
                @Override
                public void onSetupFinished(BillingResult result) {
                    // Setup can finish after the last activity has unbound; the null check drops
                    // the result then.
                    if (billingClient != null) {
                        if (!result.isSuccess()) {
                            iapSupportStatus = IAPSupportStatus.UNSUPPORTED;
                        } else {
                            iapSupportStatus = IAPSupportStatus.SUPPORTED;
                            // A request queued before setup becomes a query that both refreshes
                            // products and consumes purchases; otherwise only purchases are
                            // queried.
                            if (refreshPending) {
                                refreshPending = false;
                                requestStoreData(true, true);
                            } else {
                                requestStoreData(false, true);
                            }
                        }
                    }
                }
            });
        }

        this.activityCount++;
    }

    /**
     * Unbinding at count 0 is ignored, so extra unbinds cannot drive the count negative.
     */
    protected void unbindActivity(Activity activity) {
        if (this.activityCount > 0) {
            this.activityCount--;
            if (this.activityCount == 0) {
                if (billingClient != null) {
                    billingClient.dispose();
                    billingClient = null;
                }
            }
        }
    }

    /**
     * refreshProducts asks for details of every SKU in productIds, and triggerConsume asks for
     * pending purchases to be consumed. A call made before setup completes only sets
     * refreshPending, and the setup callback then issues a full query in place of these flags.
     */
    protected void requestStoreData(final boolean refreshProducts, final boolean triggerConsume) {
        if (!getBillingPermitted()) {
            Context cxt = Chartboost.sharedChartboost().getContext();
            if (cxt == null) {
                throw new IllegalStateException("You must initialize Chartboost in a host activity via the onCreate() method before accessing any store methods.");
            } else if (PreferencesProvider.isLoggingEnabled(cxt)) {
                Log.i("Chartboost Store", "Skipping retrieval of in-app billing products as the 'com.android.vending.BILLING' permission has not been added to your Android manifest.");
            }
        } else if (!billingClient.isSetupDone()) {
            refreshPending = true;
        } else {
            List<String> skus = null;
            // A null SKU list is passed when products are not wanted.
            if (refreshProducts) {
                skus = new ArrayList<String>(productIds.length());
                for (int i = 0; i < productIds.length(); i++) {
                    skus.add(productIds.opt(i).toString());
                }
            }

            // Locking on the helper makes the flag merge and the in-progress check atomic with the
            // completing callback, which reads and clears the flags under the same lock.
            synchronized (billingClient) {
                pendingProducts |= refreshProducts;
                pendingPurchases |= triggerConsume;

                // If a query is already running, nothing new starts; the flags just set are picked
                // up by that query's callback.
                if (!billingClient.isAsyncInProgress()) {
                    billingClient.queryInventoryAsync(true, skus, new BillingHelper.InventoryListener() {
                        @Override
                        public void onInventoryLoaded(BillingResult result, BillingInventory productData) {
                            if (billingClient != null) {
                                boolean shouldRefreshProducts;
                                boolean shouldCheckForPurchases;
                                synchronized (billingClient) {
                                    // Finishing the operation inside the same lock as the
                                    // read-and-clear means a request arriving afterwards sees no
                                    // query in progress and starts its own, so no flags are left
                                    // unread.
                                    billingClient.finishAsyncOperation();
                                    shouldRefreshProducts = pendingProducts;
                                    shouldCheckForPurchases = pendingPurchases;

                                    pendingProducts = false;
                                    pendingPurchases = false;
                                }

                                // Example: a purchases-only query (refreshProducts false) is
                                // running when requestStoreData(true, false) arrives;
                                // pendingProducts becomes true, so on completion this result holds
                                // no product data and a new product query is issued instead of
                                // caching.
                                if (!result.isFailure()) {
                                    if (shouldRefreshProducts && !refreshProducts) {
                                        // Products were asked for while a query without them ran.
                                        requestStoreData(true, false);
                                    } else if (shouldRefreshProducts) {
                                        cacheProducts(productData);
                                    }

                                    if (shouldCheckForPurchases) {
                                        consumePendingPurchases(productData);
                                    }
                                } else if (shouldRefreshProducts) {
                                    requestInitialProducts(result.getMessage());
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Stores each returned product under its SKU and marks products as loaded, which lets purchase
     * proceed.
     */
    private void cacheProducts(BillingInventory productData) {
        for (BillingProduct product : productData.getProducts()) {
            productsById.put(product.getSku(), product);
        }

        productsLoaded = true;
    }

    /**
     * Runs at most once until productsRequested is reset, and only after product ids have been
     * set; the message is not used.
     */
    private void requestInitialProducts(String message) {
        if (productIds != null && !productsRequested) {
            // Manual call to refresh the product data
            requestStoreData(true, false);
            productsRequested = true;
        }
    }

    protected void purchase(CBStoreItem cbItem, final PurchaseCallback callback) {
        // Before products have loaded, the purchase fails at once and a one-time product refresh
        // starts, so a later attempt can succeed.
        if (!productsLoaded) {
            callback.onComplete(false, null);

            if (productIds != null && !productsRequested) {
                // Manual call to refresh the product data
                requestStoreData(true, false);
                productsRequested = true;
            }

            return;
        }

        final String itemId = cbItem.getID();
        CBStoreItem.CBStoreIAP iap = cbItem.getIap();
        // The IAP entry is looked up among loaded products by its IAP id; an item with no IAP, or
        // with an unknown id, leaves skuItem null.
        final BillingProduct skuItem = iap == null ? null : productsById.get(iap.getIapID());

        if (itemId == null) {
            Log.w("Chartboost Store IAP Manager", "Attempt to purchase an item with `null` item id.");

            callback.onComplete(false, null);
        } else if (skuItem == null) {
            Log.w("Chartboost Store IAP Manager", "Attempt to purchase an IAP item with `null` IAP id.");

            callback.onComplete(false, null);
        } else {
            Activity parent = CBStore.sharedStore().getHostActivity();

            if (parent == null) {
                Log.w("Chartboost Store IAP Manager", "Attempt to purchase IAP item while no activity currently associated with Chartboost.");

                callback.onComplete(false, null);
            } else {
                String productId = skuItem.getSku();
                // The nonce and item id go into the developer payload: the nonce is checked when
                // the purchase returns, and the item id finds the cached item when a pending
                // purchase is reported later.
                String nonce = generateNonce();
                JSONObject extras = JsonHelper.build(
                        JsonHelper.pair("nonce", nonce),
                        JsonHelper.pair("item_id", itemId)
                );

                // Written to disk before the flow starts, so the item can still be recovered if
                // the purchase only turns up in a later inventory query.
                cacheItem(cbItem);
                billingClient.launchPurchaseFlow(parent, productId, purchaseRequestCode, new NonceCheckingListener(nonce, callback), extras.toString());
            }
        }
    }

    private void consumePurchase(BillingPurchase purchase, PurchaseCallback callback) {
        billingClient.consumeAsync(purchase, new PurchaseResultListener(callback));
    }

    /**
     * Consumes only purchases whose state is 0, each with a null callback, so their results are
     * reported through the store instead.
     */
    private void consumePendingPurchases(BillingInventory productData) {
        for (BillingPurchase purchase : productData.getPurchases()) {
            if (purchase.getPurchaseState() == 0) {
                consumePurchase(purchase, null);
            }
        }
    }

    /**
     * Base64 encoding of 24 random bytes from NaCl.
     */
    private static String generateNonce() {
        return Base64Codec.encode(NaCl.randombytes(24), true);
    }

    /**
     * Returns false when no helper is bound; otherwise the helper decides whether the result
     * belongs to it.
     */
    protected boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return billingClient == null ? false : billingClient.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * With a callback, the callback receives the purchase JSON. With no callback, the item id from
     * the payload selects the cached item, which is removed from the cache and sent through a new
     * store purchase; an unreadable payload or a missing item sends nothing.
     */
    private void onPurchaseVerified(BillingPurchase purchase, PurchaseCallback callback) {
        JSONObject json = buildPurchaseJson(purchase);

        if (callback != null || json == null) {
            if (json != null) {
                callback.onComplete(true, json);
            } else {
                callback.onComplete(false, null);
            }
        } else {
            CBStoreItem item = null;

            try {
                JSONObject payloadJSON = new JSONObject(purchase.getDeveloperPayload());
                item = takeCachedItem(payloadJSON.getString("item_id"));
            } catch (JSONException e) {
            }

            if (item != null) {
                CBStore.sharedStore().createPurchase(item, false, null).sendPurchase(json);
            }
        }
    }

    /**
     * Reads the Base64 cache, removes the entry for itemId and writes the rest back; any read,
     * parse or write error is ignored, and whatever itemJSON holds at that point, possibly null,
     * goes to CBStoreItem.fromJSON.
     */
    private CBStoreItem takeCachedItem(String itemId) {
        File cacheFile = getCacheFile();
        JSONObject itemJSON = null;

        try {
            JSONObject cacheJSON = new JSONObject(new String(Base64Codec.decode(FileUtils.read(cacheFile))));

            itemJSON = cacheJSON.optJSONObject(itemId);

            cacheJSON.remove(itemId);
            FileUtils.write(cacheFile, Base64Codec.encode(cacheJSON.toString().getBytes()).getBytes());
        } catch (Exception e) {
        } // We silently swallow errors here

        return CBStoreItem.fromJSON(itemJSON);
    }

    /**
     * The cache is one JSON object keyed by item id, Base64-encoded in a single file; a missing or
     * unreadable file starts an empty object, and caching the same id again replaces its entry.
     */
    private void cacheItem(CBStoreItem item) {
        File cacheFile = getCacheFile();
        JSONObject cacheJSON = new JSONObject();

        try {
            if (cacheFile.exists()) {
                cacheJSON = new JSONObject(new String(Base64Codec.decode(FileUtils.read(cacheFile))));
            }
        } catch (Exception e) {
        }

        try {
            cacheJSON.put(item.getID(), item.getJSON());
            FileUtils.write(cacheFile, Base64Codec.encode(cacheJSON.toString().getBytes()).getBytes());
        } catch (Exception e) {
        } // We silently swallow errors here
    }

    /**
     * Creates the "__chartboost" folder under the app's files directory if it is absent.
     */
    private File getCacheFile() {
        File cacheDir = new File(Chartboost.sharedChartboost().getContext().getFilesDir(), "__chartboost");

        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        return new File(cacheDir, "CBStoreItemCache");
    }

    /**
     * Purchase data handed to callbacks and to sendPurchase: the store name, the raw purchase
     * JSON, the order id and the signature.
     */
    private JSONObject buildPurchaseJson(BillingPurchase purchase) {
        return JsonHelper.build(
                JsonHelper.pair("store", "play"),
                JsonHelper.pair("data", purchase.getOriginalJson()),
                JsonHelper.pair("orderId", purchase.getOrderId()),
                JsonHelper.pair("signature", purchase.getSignature())
        );
    }

    private void handlePurchaseFailure(BillingResult result, PurchaseCallback callback) {
        // A cancellation by the user is an expected outcome, so it is not logged.
        if (result.getResponse() != BillingResult.USER_CANCELED) {
            Log.w("Chartboost Store IAP Manager", "Purchase transaction failed: " + result.getMessage());
        }

        // Pending purchases are consumed without a callback
        if (callback != null) {
            callback.onComplete(false, null);
        }
    }

    protected void setProductIds(JSONArray ids) {
        this.productIds = ids;
    }

    public String getProductDetail(String productId) {
        BillingProduct iapItem = productsById.get(productId);
        return iapItem == null ? null : iapItem.getDetail();
    }

    protected void setProductsRequested(boolean productsRequested) {
        this.productsRequested = productsRequested;
    }

    public IAPSupportStatus getIapSupportStatus() {
        return iapSupportStatus;
    }

    /**
     * Rejects a completed purchase whose payload nonce differs from the one generated for it,
     * reporting a result with code -1003; only a purchase with a matching nonce is consumed.
     */
    private class NonceCheckingListener implements BillingHelper.PurchaseFinishedListener {

        private PurchaseCallback callback;
        private String nonce;

        protected NonceCheckingListener(String nonce, PurchaseCallback callback) {
            this.nonce = nonce;
            this.callback = callback;
        }

        @Override
        public void onPurchaseFinished(BillingResult result, BillingPurchase purchase) {
            if (billingClient != null) {
                if (result.isFailure()) {
                    handlePurchaseFailure(result, callback);
                } else {
                    String responseNonce = null;

                    // An unparsable payload leaves responseNonce null, which never equals the
                    // nonce, so the purchase is rejected.
                    try {
                        JSONObject payloadJSON = new JSONObject(purchase.getDeveloperPayload());
                        responseNonce = payloadJSON.optString("nonce");
                    } catch (JSONException e) {
                    }

                    if (!nonce.equals(responseNonce)) {
                        handlePurchaseFailure(new BillingResult(-1003, null), callback);
                    } else {
                        consumePurchase(purchase, callback);
                    }
                }
            }
        }
    }

    /**
     * Reports the outcome of consumption: failures go to handlePurchaseFailure and successes to
     * onPurchaseVerified, each with the callback this listener was built with, which is null for
     * pending purchases.
     */
    private class PurchaseResultListener implements BillingHelper.ConsumeFinishedListener {

        private PurchaseCallback callback;

        protected PurchaseResultListener(PurchaseCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onConsumeFinished(BillingPurchase purchase, BillingResult result) {
            if (result.isFailure()) {
                handlePurchaseFailure(result, callback);
            } else {
                onPurchaseVerified(purchase, callback);
            }
        }
    }

    /**
     * In this class success false always comes with null data, and success true with the purchase
     * JSON.
     */
    protected interface PurchaseCallback {
        public void onComplete(boolean success, JSONObject purchaseData);
    }
}

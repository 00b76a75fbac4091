/*
 * Runs a single shared in-app store. It keeps per-currency balances through CBStoreBalanceManager,
 * fetches store views and purchasable product ids from a remote API, and sends purchases either
 * through a billing manager or straight to the server. Each network fetch of a view, the product
 * id list or a localized price goes through CacheStore.load under a string key such as
 * "view-<name>". Each such call pairs a loader that calls the API with a result callback that
 * applies the data. View subscribers are kept in a map of sets guarded by the instance lock, and
 * updateStoreView sends each new item list to them. Lifecycle hooks bind and unbind billing to the
 * activity, and the first onResume calls fetchStoreInfo.
 */
package com.chartboost.sdk.Store;

import android.app.Activity;
import android.content.Intent;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.Libraries.JsonBuilder;
import com.chartboost.sdk.Libraries.JsonHelper;
import com.chartboost.sdk.Libraries.PreferencesProvider;
import com.chartboost.sdk.impl.ApiClient;
import com.chartboost.sdk.impl.ApiError;
import com.chartboost.sdk.impl.ApiRequest;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CBStore
{
    /**
     * Created lazily by sharedStore under the class lock.
     */
    private static CBStore instance = null;
    /**
     * Set after the first onResume so fetchStoreInfo runs once per instance, not on every resume.
     */
    private boolean started = false;

    public static final int CBIAPRequestCode = 265076736;

    //API Client
    private ApiClient api = new ApiClient("https://live.chartboost.com", "CBStore");
    private String appId;
    private String appSignature;

    private CBStoreBalanceManager balances;
    private Map<String, Set<CBStoreViewCallback>> storeViewCallbacks;
    private HashMap<String, List<CBStoreItem>> storeViewItems;
    private StoreIapManager iapManager;
    private CacheStore cache;

    /**
     * Synchronized on the class so two threads making the first call still end up with one
     * instance.
     */
    public static synchronized CBStore sharedStore()
    {
        if(instance == null)
            instance = new CBStore();
        return instance;
    }

    /**
     * Reads the app credentials once at construction, so later requests use the values the host
     * held at that moment. It also posts a runnable on the host handler that calls api.refresh
     * 15000 ms after construction and reposts itself 15000 ms after each run.
     */
    private CBStore()
    {
        api.setEnabled(true);
        final Chartboost chartboost = Chartboost.sharedChartboost();
        chartboost.getHandler().postDelayed(new Runnable()
        {
            public void run()
            {
                api.refresh();
                chartboost.getHandler().postDelayed(this, 15000);
            }
        }, 15000);
        appId = chartboost.getAppID();
        appSignature = chartboost.getAppSignature();
        balances = new CBStoreBalanceManager();
        storeViewCallbacks = new HashMap<String, Set<CBStoreViewCallback>>();
        storeViewItems = new HashMap<String, List<CBStoreItem>>();
        iapManager = new StoreIapManager();
        cache = new CacheStore("CBStoreCache");
    }

    /**
     * Billing is bound to the new activity only when billing is permitted. The started flag keeps
     * the store-info fetch to the first resume.
     */
    private void onResume(Activity activity)
    {
        if(iapManager.getBillingPermitted())
            iapManager.bindActivity(activity);
        if(!started)
        {
            fetchStoreInfo();
            started = true;
        }
    }

    /**
     * Returns false when billing is not permitted; otherwise returns whatever the billing manager
     * reports for handling this result.
     */
    private boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        return iapManager.getBillingPermitted() ? iapManager.handleActivityResult(requestCode, resultCode, data) : false;
    }

    private void onPause(Activity activity)
    {
        balances.onPause();
    }

    private void onStop(Activity activity)
    {
        balances.onStop();
    }

    /**
     * Mirrors onResume: billing is unbound only under the same permission check that bound it.
     */
    private void onDestroy(Activity activity)
    {
        if(iapManager.getBillingPermitted())
            iapManager.unbindActivity(activity);
    }

    /**
     * The request expects a success status and a balances object matching the schema. Balances
     * from the response are applied right away, whatever happens with the iaps. The iaps array is
     * wrapped as {"iaps": [...]} and handed to the cache under key "iaps". A response without iaps
     * reports failure to the loader. On a successful result the product ids go to the billing
     * manager and store data is requested.
     */
    private void fetchStoreInfo()
    {
        final Chartboost chartboost = Chartboost.sharedChartboost();
        final ApiRequest request = new ApiRequest("/store/info");
        request.setContext(chartboost.getContext());
        request.setCredentials(appId, appSignature);
        request.setFormat(JsonBuilder.isObject(JsonBuilder.field("status", ApiClient.STATUS_SUCCESS),
                JsonBuilder.field("balances", StoreSchemas.balancesSchema)));

        cache.load("iaps", new CacheStore.CacheLoader()
                {
                    public void load(final CacheStore.LoadCallback loadCallback)
                    {
                        api.send(request, new ApiClient.ResponseCallback()
                        {
                            public void onResponse(JSONObject response, ApiRequest apiRequest)
                            {
                                balances.updateBalances(response.optJSONObject("balances"));
                                JSONArray iaps = response.optJSONArray("iaps");
                                if(iaps != null)
                                {
                                    JSONObject cacheEntry = JsonHelper.build(
                                            JsonHelper.pair("iaps", iaps));
                                    loadCallback.onResult(true, cacheEntry);
                                }
                                else
                                    loadCallback.onResult(false, null);
                            }

                            public void onError(ApiRequest request, ApiError error)
                            {
                                loadCallback.onResult(false, null);
                            }
                        });
                    }
                },

                new CacheStore.ResultCallback()
                {
                    public void onResult(boolean success, JSONObject value)
                    {
                        if(success)
                        {
                            iapManager.setProductIds(value.optJSONArray("iaps"));
                            iapManager.requestStoreData(true, false);
                        }
                    }
                });
    }

    /**
     * Prefetches a view with caching=true. The result is stored under the same "view-<name>" key
     * that subscribeToStoreView reads, and subscribers are then notified with LOADED.
     */
    public void cacheStoreView(final String view)
    {
        final Chartboost chartboost = Chartboost.sharedChartboost();
        String path = String.format(Locale.US, "/store/views/%s/render", view);
        final ApiRequest request = new ApiRequest(path);
        request.addParam("caching", true);
        request.setContext(chartboost.getContext());
        request.setCredentials(appId, appSignature);
        request.setFormat(JsonBuilder.isObject(JsonBuilder.field("status", ApiClient.STATUS_SUCCESS),
                JsonBuilder.field("items", JsonBuilder.isArrayOf(StoreSchemas.allSchemas))));
        cache.load("view-" + view, new CacheStore.CacheLoader()
        {
            public void load(final CacheStore.LoadCallback loadCallback)
            {
                api.send(request, new ApiClient.ResponseCallback()
                {
                    public void onResponse(JSONObject response, ApiRequest request)
                    {
                        JSONObject cacheEntry = JsonHelper.build(JsonHelper.pair(
                                "items", response.optJSONArray("items")));
                        loadCallback.onResult(true, cacheEntry);
                    }

                    public void onError(ApiRequest request, ApiError error)
                    {
                        loadCallback.onResult(false, null);
                    }
                });
            }
        }, new CacheStore.ResultCallback()
        {
            public void onResult(boolean success, JSONObject value)
            {
                if(success)
                    updateStoreView(view, value.optJSONArray("items"), CBStoreViewStatus.LOADED);
            }
        });
    }

    public void subscribeToStoreView(String view, CBStoreViewCallback callback)
    {
        subscribeToStoreView(view, false, callback);
    }

    /**
     * Registers the callback, sends it LOADING at once, and optionally surfaces cached items
     * first. It then always starts a network fetch for the view. A null callback still creates the
     * view's entry, so updates for that view are stored and reach other subscribers.
     */
    public void subscribeToStoreView(final String view, boolean triggersImmediately,
                                     final CBStoreViewCallback callback)
    {
        // The map is shared with unsubscribe and updateStoreView, so creating a set and adding to
        // it happen under the instance lock.
        synchronized(this)
        {
            if(storeViewCallbacks.get(view) == null)
                storeViewCallbacks.put(view, new HashSet<CBStoreViewCallback>());
            if(callback != null)
                storeViewCallbacks.get(view).add(callback);
        }

        // LOADING goes only to the new subscriber and is sent outside the lock.
        if(callback != null)
            callback.onStoreViewUpdate(CBStoreViewStatus.LOADING, null, null);
        if(triggersImmediately)
        {
            // The loader reports failure without fetching. A success result here therefore carries
            // data the cache supplied for this key, which is delivered to every subscriber as
            // CACHED_CONTENT.
            cache.load("view-" + view, new CacheStore.CacheLoader()
            {
                public void load(CacheStore.LoadCallback loadCallback)
                {
                    loadCallback.onResult(false, null);
                }
            }, new CacheStore.ResultCallback()
            {
                public void onResult(boolean success, JSONObject value)
                {
                    if(success)
                    {
                        JSONArray array = value.optJSONArray("items");
                        updateStoreView(view, array, CBStoreViewStatus.CACHED_CONTENT);
                    }
                }
            });
        }

        final Chartboost chartboost = Chartboost.sharedChartboost();
        String path = String.format(Locale.US, "/store/views/%s/render", view);
        final ApiRequest request = new ApiRequest(path);
        request.setContext(chartboost.getContext());
        request.setCredentials(appId, appSignature);
        request.setFormat(JsonBuilder.isObject(JsonBuilder.field("status", ApiClient.STATUS_SUCCESS),
                JsonBuilder.field("items", JsonBuilder.isArrayOf(StoreSchemas.allSchemas))));
        cache.load("view-" + view, new CacheStore.CacheLoader()
        {
            public void load(final CacheStore.LoadCallback loadCallback)
            {
                api.send(request, new ApiClient.ResponseCallback()
                {
                    public void onResponse(JSONObject response, ApiRequest request)
                    {
                        JSONObject cacheEntry = JsonHelper.build(JsonHelper.pair(
                                "items", response.optJSONArray("items")));
                        loadCallback.onResult(true, cacheEntry);
                    }

                    public void onError(ApiRequest request, ApiError error)
                    {
                        loadCallback.onResult(false, null);
                    }
                });
            }
        }, new CacheStore.ResultCallback()
        {
            public void onResult(boolean success, JSONObject value)
            {
                // FAILED goes only to the subscribing callback, not to the view's other
                // subscribers.
                if(success)
                    updateStoreView(view, value.optJSONArray("items"), CBStoreViewStatus.LOADED);
                else if(callback != null)
                    callback.onStoreViewUpdate(CBStoreViewStatus.FAILED, null, "Failed to load store view over network and no cache available.");
            }
        });
    }

    /**
     * Removes the callback from the balance manager and from every view set. Emptied sets stay in
     * the map, so later updates for those views are still stored.
     */
    public synchronized void unsubscribeCallback(CBStoreCallback callback)
    {
        balances.removeCallback(callback);
        for(Map.Entry<String, Set<CBStoreViewCallback>> entry :
                storeViewCallbacks.entrySet())
        {
            Set<CBStoreViewCallback> callbacks = entry.getValue();
            if(callbacks != null && callbacks.contains(callback))
                callbacks.remove(callback);
        }
    }

    /**
     * Once the map is cleared, updateStoreView stores items but returns before notifying anyone
     * until a view is subscribed again.
     */
    public synchronized void unsubscribeAllCallbacks()
    {
        balances.clearCallbacks();
        storeViewCallbacks.clear();
    }

    private double getCurrentBalance(String currency)
    {
        return balances.getBalances().getBalance(currency);
    }

    public void earn(double amount, String currency)
    {
        earn(amount, currency, null);
    }

    /**
     * Delegates to updateBalance, which chooses the endpoint by sign. For example, earn(-5,
     * "gold") goes to /store/accounts/gold/spend with amount 5.
     */
    public void earn(double amount, String currency, Object meta)
    {
        updateBalance(amount, currency, meta);
    }

    public void spend(double amount, String currency)
    {
        spend(amount, currency, null);
    }

    public void spend(double amount, String currency, Object meta)
    {
        spend(amount, currency, meta, null);
    }

    /**
     * The balance check runs only when a callback is given. With a balance of 10 and an amount of
     * 12, 10 - 12 < 0, so onSpend(false) is called and nothing is sent. Without a callback the
     * spend is queued unchecked. onSpend(true) fires before the request is queued.
     */
    public void spend(double amount, String currency, Object meta, CBSpendCallback callback)
    {
        if(callback != null)
        {
            double balance = getCurrentBalance(currency);
            if(balance - amount < 0)
            {
                callback.onSpend(false);
                return;
            }
            callback.onSpend(true);
        }
        // Negating makes updateBalance pick the "spend" endpoint.
        amount *= -1;
        updateBalance(amount, currency, meta);
    }

    protected PurchaseRequest createPurchase(CBStoreItem item, boolean shouldConfirmTransaction, CBStorePurchaseCallback callback)
    {
        return new PurchaseRequest(item, shouldConfirmTransaction, callback);
    }

    /**
     * Currency items are checked locally first. With a balance of 3 and a price of 5,
     * INSUFFICIENT_FUNDS is reported and no request is made. A null currency skips the check.
     * Items without an IAP are sent to the server at once with no receipt. Otherwise the billing
     * flow runs, and its receipt is forwarded only on success.
     */
    public void purchaseItem(final CBStoreItem item, boolean shouldConfirmTransaction, final CBStorePurchaseCallback callback)
    {
        if(item.getPurchaseType() == CBStoreItem.PurchaseType.CURRENCY)
        {
            CBStoreBalances balances = this.balances.getBalances();
            String currency = item.getCurrency();
            float balance = currency == null ? 0 : balances.getBalance(currency);
            if(currency != null && balance - item.getAmount() < 0)
            {
                if(callback != null)
                    callback.onPurchaseUpdate(CBStorePurchaseStatus.INSUFFICIENT_FUNDS, item);
                return;
            }
        }

        final PurchaseRequest request = createPurchase(item, shouldConfirmTransaction, callback);
        if(item.getIap() == null)
        {
            request.sendPurchase(null);
            return;
        }

        iapManager.setProductsRequested(false);
        iapManager.purchase(item, new StoreIapManager.PurchaseCallback()
        {
            public void onComplete(boolean success, JSONObject receipt)
            {
                if(success)
                    request.sendPurchase(receipt);
                else
                {
                    if(callback != null)
                        callback.onPurchaseUpdate(CBStorePurchaseStatus.IAP_UNSUCCESSFUL, item);
                }
            }
        });
    }

    public void subscribeToBalances(CBStoreBalancesCallback callback)
    {
        balances.addCallback(callback);
    }

    public int getIAPRequestCode()
    {
        return iapManager.purchaseRequestCode;
    }

    /**
     * Zero is accepted; only negative codes are rejected.
     */
    public void setIAPRequestCode(int iapRequestCode)
    {
        if(iapRequestCode < 0)
        {
            throw new IllegalArgumentException("iapRequestCode must be >= 0");
        }
        iapManager.purchaseRequestCode = iapRequestCode;
    }

    /**
     * The sign picks the endpoint and the absolute value is sent as the amount. Zero is not
     * greater than 0, so it goes to "spend". For example, spend(4, "gold") gives
     * /store/accounts/gold/spend with amount 4. The balance manager receives the request together
     * with the local delta {"gold": -4}.
     */
    private void updateBalance(double amount, String currency, Object meta)
    {
        double quantity = Math.abs(amount);
        String method = amount > 0 ? "earn" : "spend";
        String path = String.format("/store/accounts/%s/%s", currency, method);
        final ApiRequest request = new ApiRequest(path);
        request.addParam("amount", quantity);
        if(meta != null)
            request.addParam("meta", JsonHelper.toJson(meta));
        Chartboost chartboost = Chartboost.sharedChartboost();
        request.setContext(chartboost.getContext());
        request.setCredentials(chartboost.getAppID(), chartboost.getAppSignature());
        // The delta keeps the signed amount, unlike the amount parameter sent to the server.
        JSONObject json = JsonHelper.build(JsonHelper.pair(currency, amount));
        balances.enqueue(request, json);
    }

    /**
     * Builds CBStoreItem objects tagged with the view name. For CHANGED it compares them with the
     * stored list and returns without notifying if nothing differs. For example, three old and
     * three new items that are pairwise equal produce no callbacks. Every other status always
     * stores the list and notifies.
     */
    private void updateStoreView(String viewName, JSONArray items, CBStoreViewStatus status)
    {
        List<CBStoreItem> newItems = new ArrayList<CBStoreItem>();
        for(int i = 0; i < items.length(); i++)
        {
            // An entry that fails to parse is dropped, so one malformed item does not block the
            // rest of the view.
            try
            {
                CBStoreItem item = CBStoreItem.fromJSON(items.getJSONObject(i));
                item.setView(viewName);
                newItems.add(item);
            }
            catch(JSONException e)
            {
            }
        }

        if(status == CBStoreViewStatus.CHANGED)
        {
            // A view counts as changed when its item count or any item differs from the stored one
            List<CBStoreItem> oldItems = storeViewItems.get(viewName);
            boolean changed = oldItems == null || oldItems.size() != newItems.size();
            for(int i = 0; !changed && i < newItems.size(); i++)
                changed |= !newItems.get(i).equals(oldItems.get(i));
            if(!changed)
                return;
        }
        // Stored even when the view has no subscribers, so a later CHANGED comparison has a
        // baseline.
        storeViewItems.put(viewName, newItems);

        Set<CBStoreViewCallback> callbacks;
        // The callback set is copied under the lock and the callbacks run outside it, so a
        // callback may subscribe or unsubscribe without altering the set being iterated.
        synchronized(this)
        {
            Set<CBStoreViewCallback> set = storeViewCallbacks.get(viewName);
            if(set == null)
                return;
            callbacks = new HashSet<CBStoreViewCallback>(set);
        }
        for(CBStoreViewCallback callback : callbacks)
            callback.onStoreViewUpdate(status, newItems, null);
    }

    /**
     * Returns null for items without an IAP. The price holder starts from the billing manager's
     * product detail. The loader caches that price when one is known and reports failure
     * otherwise. A successful result overwrites the holder with the cached string. The method
     * returns the holder's value at return time, or "--" if it is still null.
     */
    public String getLocalizedPrice(CBStoreItem item)
    {
        CBStoreItem.CBStoreIAP iap = item.getIap();
        if(iap == null)
            return null;

        String productId = iap.getIapID();
        final PreferencesProvider.PriceHolder price = new PreferencesProvider.PriceHolder(iapManager.getProductDetail(productId));

        String cacheKey = String.format(Locale.US, "localized-price-%s", productId);
        cache.load(cacheKey, new CacheStore.CacheLoader()
        {
            public void load(final CacheStore.LoadCallback loadCallback)
            {
                if(price.get() == null)
                    loadCallback.onResult(false, null);
                else
                {
                    JSONObject cacheEntry = JsonHelper.build(
                            JsonHelper.pair("price", price.get()));
                    loadCallback.onResult(true, cacheEntry);
                }
            }
        }, new CacheStore.ResultCallback()
        {
            public void onResult(boolean success, JSONObject value)
            {
                if(success)
                    price.set(value.optString("price"));
            }
        });
        return price.get() == null ? "--" : price.get();
    }

    /**
     * Calls the host's non-public getHostActivity by reflection. Any failure is logged and null is
     * returned.
     */
    protected Activity getHostActivity()
    {
        Activity activity = null;
        try
        {
            Method m = Chartboost.class.getDeclaredMethod("getHostActivity");
            m.setAccessible(true);
            Chartboost chartboost = Chartboost.sharedChartboost();
            activity = (Activity)m.invoke(chartboost);
        }
        catch(Exception e)
        {
            PreferencesProvider.logError(e);
        }
        return activity;
    }

    public IAPSupportStatus getIapSupportStatus(){
        return iapManager.getIapSupportStatus();
    }

    //MARK: Purchase request class
    protected class PurchaseRequest
    {
        /**
         * The item stays fixed for the request's lifetime. When safely is set, success is reported
         * only after the server answers.
         */
        private CBStoreItem item;
        private boolean safely;
        private CBStorePurchaseCallback callback;

        private PurchaseRequest(CBStoreItem item,
                                boolean safely,
                                CBStorePurchaseCallback callback)
        {
            this.item = item;
            this.safely = safely;
            this.callback = callback;
        }

        /**
         * The request carries the item JSON, the safely flag and, when present, the billing
         * receipt. The accepted status is 402, 403 or success. With safely set, the server's
         * answer decides the outcome. Otherwise the balance change is computed locally, queued,
         * and reported as SUCCESSFUL at once.
         */
        protected void sendPurchase(final JSONObject receipt)
        {
            final Chartboost chartboost = Chartboost.sharedChartboost();
            final ApiRequest request = new ApiRequest(String.format(Locale.US, "/store/items/%s/purchase", item.getID()));
            request.addParam("item", item.getJSON());
            request.addParam("safely", safely);
            request.setContext(chartboost.getContext());
            if(receipt != null)
                request.addParam("receipt", receipt);
            request.setCredentials(appId, appSignature);
            request.setFormat(JsonBuilder.isObject(
                    JsonBuilder.field("status", JsonBuilder.anyOf(JsonBuilder.isOneOf(402, 403), ApiClient.STATUS_SUCCESS)),
                    JsonBuilder.field("message", JsonBuilder.optional(JsonBuilder.any())),
                    JsonBuilder.field("item", JsonBuilder.optional(StoreSchemas.itemSchema)),
                    JsonBuilder.field("balances", JsonBuilder.optional(StoreSchemas.balancesSchema))));

            if(safely)
            {
                api.send(request, new ApiClient.ResponseCallback()
                {
                    public void onResponse(JSONObject response, ApiRequest apiRequest)
                    {
                        // optInt defaults to 0, so a status other than 402 or 403 takes the
                        // success branch.
                        if(response.optInt("status", 0) == 402)
                        {
                            if(callback != null)
                            {
                                callback.onPurchaseUpdate(CBStorePurchaseStatus.INSUFFICIENT_FUNDS, item);
                            }
                        }
                        else if(response.optInt("status", 0) == 403)
                        {
                            if(callback != null)
                            {
                                callback.onPurchaseUpdate(CBStorePurchaseStatus.IAP_UNSUCCESSFUL, item);
                            }
                        }
                        else
                        {
                            // Server balances replace the local ones before the callback runs, so
                            // the callback sees the updated balances.
                            balances.updateBalances(response.optJSONObject("balances"));
                            String view = response.optString("view", null);
                            if(view != null)
                                updateStoreView(item.getView(), response.optJSONArray("view"), CBStoreViewStatus.CHANGED);
                            if(callback != null)
                                callback.onPurchaseUpdate(CBStorePurchaseStatus.SUCCESSFUL, CBStoreItem.fromJSON(response.optJSONObject("item")));
                        }
                    }

                    public void onError(ApiRequest apiRequest, ApiError error)
                    {
                        if(callback != null)
                            callback.onPurchaseUpdate(CBStorePurchaseStatus.UNSUCCESSFUL, item);
                    }
                });
            }
            else
            {
                // Builds the local balance delta. For example, a cost of 10 gold with a reward of
                // 50 gems gives {"gold": -10, "gems": 50}. If the reward is also gold, the second
                // put overwrites the first with -10 + 50 = 40.
                JSONObject json = new JSONObject();
                String currency = item.getCurrency();
                if(item.getPurchaseType() == CBStoreItem.PurchaseType.CURRENCY && currency != null)
                {
                    try
                    {
                        json.put(currency, item.getAmount() * -1);
                    }
                    catch(JSONException e)
                    {
                    }
                }
                if(item.getRewardType() == CBStoreItem.RewardType.CURRENCY)
                {
                    String rewardCurrency = item.getRewardCurrency();
                    try
                    {
                        if(rewardCurrency.equals(currency))
                            json.put(rewardCurrency, item.getAmount() * -1 + item.getRewardAmount());
                        else
                            json.put(rewardCurrency, item.getRewardAmount());
                    }
                    catch(JSONException e)
                    {
                    }
                }
                balances.enqueue(request, json);
                // SUCCESSFUL is reported here before any server response, since this path does not
                // wait for one.
                if(callback != null)
                    callback.onPurchaseUpdate(CBStorePurchaseStatus.SUCCESSFUL, item);
            }
        }
    }

    /**
     * updateStoreView compares against the stored items only for CHANGED; every other status
     * always replaces the items and notifies.
     */
    public enum CBStoreViewStatus
    {
        LOADING,
        LOADED,
        CHANGED,
        FAILED,
        CACHED_CONTENT
    }
    public enum CBStorePurchaseStatus
    {
        UNSUCCESSFUL,
        SUCCESSFUL,
        INSUFFICIENT_FUNDS,
        IAP_UNSUCCESSFUL
    }

    /**
     * Common parent so unsubscribeCallback can remove any kind of callback from both the balance
     * manager and the view sets.
     */
    public interface CBStoreCallback {}
    public interface CBStoreBalancesCallback extends CBStoreCallback
    {
        public void onBalancesUpdate(CBStoreBalances updatedBalances);
    }
    public interface CBSpendCallback extends CBStoreCallback
    {
        public void onSpend(boolean success);
    }
    public interface CBStorePurchaseCallback extends CBStoreCallback
    {
        public void onPurchaseUpdate(CBStorePurchaseStatus result, CBStoreItem item);
    }
    public interface CBStoreViewCallback extends CBStoreCallback
    {
        public void onStoreViewUpdate(CBStoreViewStatus action, List<CBStoreItem> updatedStoreItems, String message);
    }

    public enum IAPSupportStatus{
        UNKNOWN,
        SUPPORTED,
        UNSUPPORTED,
    }
}

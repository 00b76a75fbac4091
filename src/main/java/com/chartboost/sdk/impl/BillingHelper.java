/*
 * Wraps Google Play's in-app billing service, bound through an explicit intent. startSetup binds
 * and checks support, and the later queries, purchases and consumption all call that bound
 * interface. The service field is shared by the connection callbacks and the worker threads.
 * Purchase state is held between launchPurchaseFlow and handleActivityResult, so the host activity
 * must pass its results on. dispose unbinds and resets everything, after which startSetup is
 * needed again.
 */
package com.chartboost.sdk.impl;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.chartboost.sdk.Chartboost;

import java.util.ArrayList;
import java.util.List;

/**
 * The in-app billing client over Google Play's billing service. Service calls other than setup and
 * the buy intent run off the main thread; every listener is called on the main thread.
 * queryInventoryAsync leaves its operation marked in progress until the caller calls
 * finishAsyncOperation.
 */
public class BillingHelper
{
    public interface SetupListener
    {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryListener
    {
        void onInventoryLoaded(BillingResult result, BillingInventory inventory);
    }

    public interface PurchaseFinishedListener
    {
        void onPurchaseFinished(BillingResult result, BillingPurchase purchase);
    }

    public interface ConsumeFinishedListener
    {
        void onConsumeFinished(BillingPurchase purchase, BillingResult result);
    }

    /**
     * Passed on every service call; "inapp" limits all calls to one-time in-app products rather
     * than subscriptions.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE = "inapp";

    private final Context context;
    private ServiceConnection connection;
    /**
     * Set and cleared by the connection callbacks and read by worker threads; volatile makes each
     * new value visible to those threads.
     */
    private volatile IInAppBillingService service;
    /**
     * True only after the service answered isBillingSupported with OK.
     */
    private boolean setupDone = false;
    private boolean asyncInProgress = false;
    /**
     * purchaseRequestCode and purchaseListener describe the one purchase awaiting a result; a
     * second launch replaces the first.
     */
    private int purchaseRequestCode;
    private PurchaseFinishedListener purchaseListener;

    public BillingHelper(Context context)
    {
        this.context = context;
    }

    public void startSetup(final SetupListener listener)
    {
        connection = new ServiceConnection()
        {
            public void onServiceConnected(ComponentName name, IBinder binder)
            {
                service = IInAppBillingService.Stub.asInterface(binder);
                int response;
                try
                {
                    response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE);
                }
                catch(Exception e)
                {
                    // Any failure of the check is reported as REMOTE_ERROR, so the listener always
                    // hears back.
                    response = BillingResult.REMOTE_ERROR;
                }
                setupDone = response == BillingResult.OK;
                listener.onSetupFinished(new BillingResult(response, null));
            }

            public void onServiceDisconnected(ComponentName name)
            {
                service = null;
            }
        };
        // The explicit package keeps the bind to Play's own billing service; newer Android
        // versions also reject implicit service intents.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // When binding fails, no connection callback will ever come. The listener is therefore
        // told here, during the call, and the connection is dropped so dispose does not unbind it.
        if(!context.bindService(intent, connection, Context.BIND_AUTO_CREATE))
        {
            connection = null;
            listener.onSetupFinished(new BillingResult(BillingResult.BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    public boolean isSetupDone()
    {
        return setupDone;
    }

    public boolean isAsyncInProgress()
    {
        return asyncInProgress;
    }

    public void finishAsyncOperation()
    {
        asyncInProgress = false;
    }

    /**
     * Finds the owned purchases and, when asked, the details of the owned products and of moreSkus.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final InventoryListener listener)
    {
        // Set before the thread starts, so isAsyncInProgress is already true when this call
        // returns.
        asyncInProgress = true;
        runInBackground(new Runnable()
        {
            public void run()
            {
                final BillingInventory inventory = new BillingInventory();
                int response;
                try
                {
                    response = queryInventory(inventory, querySkuDetails, moreSkus);
                }
                catch(Exception e)
                {
                    // This also catches a malformed purchase entry, because BillingPurchase parses
                    // JSON; the listener still gets the inventory, possibly part-filled.
                    response = BillingResult.REMOTE_ERROR;
                }
                final BillingResult result = new BillingResult(response, null);
                post(new Runnable()
                {
                    public void run()
                    {
                        listener.onInventoryLoaded(result, inventory);
                    }
                });
            }
        });
    }

    private int queryInventory(BillingInventory inventory, boolean querySkuDetails, List<String> moreSkus) throws Exception
    {
        Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE, null);
        int response = owned.getInt("RESPONSE_CODE");
        if(response != BillingResult.OK)
            return response;
        // Owned product ids are gathered so their details are asked for together with moreSkus.
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // The data and signature lists are paired by index; a missing data list means no
        // purchases.
        for(int i = 0; data != null && i < data.size(); i++)
        {
            BillingPurchase purchase = new BillingPurchase(data.get(i), signatures.get(i));
            inventory.getPurchases().add(purchase);
            skus.add(purchase.getSku());
        }
        if(!querySkuDetails)
            return response;

        if(moreSkus != null)
        {
            // Merged without duplicates: for example, owned [a] and moreSkus [a, b] give [a, b].
            for(String sku : moreSkus)
            {
                if(!skus.contains(sku))
                    skus.add(sku);
            }
        }
        // With no ids, getSkuDetails is not called and the OK from getPurchases is returned.
        if(skus.isEmpty())
            return response;
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);
        Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE, query);
        response = details.getInt("RESPONSE_CODE");
        ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
        // Products are added only when the details call itself answered OK; otherwise its code is
        // returned with no products.
        for(int i = 0; response == BillingResult.OK && list != null && i < list.size(); i++)
            inventory.getProducts().add(new BillingProduct(list.get(i)));
        return response;
    }

    /**
     * Starts the billing service's buy screen for the result; the host activity's result must be
     * handed to handleActivityResult.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseFinishedListener listener, String developerPayload)
    {
        try
        {
            Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE, developerPayload);
            int response = buy.getInt("RESPONSE_CODE");
            if(response != BillingResult.OK)
            {
                listener.onPurchaseFinished(new BillingResult(response, null), null);
                return;
            }
            PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
            // The pending state is stored only once a buy intent exists, and before the screen
            // starts, so the result for this purchase finds its listener.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            // The empty fill-in intent and zero flags leave the buy intent as the service made it.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        }
        catch(Exception e)
        {
            // A failed start leaves no pending purchase, so a later result with the same code is
            // not mistaken for this one.
            purchaseListener = null;
            listener.onPurchaseFinished(new BillingResult(BillingResult.REMOTE_ERROR, "Purchase could not start: " + e), null);
        }
    }

    /**
     * Returns false for a result that is not the purchase this client is waiting for.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode != purchaseRequestCode || purchaseListener == null)
            return false;
        PurchaseFinishedListener listener = purchaseListener;
        // Cleared before the listener runs, so each purchase is reported once even if a result
        // arrives twice.
        purchaseListener = null;

        // A missing RESPONSE_CODE counts as OK, and then the activity result decides:
        // RESULT_CANCELED with no code becomes USER_CANCELED, while an error code from the service
        // is kept whatever the result code.
        int response = data == null ? BillingResult.BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", BillingResult.OK);
        if(resultCode != Activity.RESULT_OK && response == BillingResult.OK)
            response = BillingResult.USER_CANCELED;
        BillingPurchase purchase = null;
        if(response == BillingResult.OK)
        {
            try
            {
                purchase = new BillingPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
            }
            catch(Exception e)
            {
                // Unparseable purchase data turns an OK into BAD_RESPONSE, with no purchase.
                response = BillingResult.BAD_RESPONSE;
            }
        }
        listener.onPurchaseFinished(new BillingResult(response, null), purchase);
        return true;
    }

    public void consumeAsync(final BillingPurchase purchase, final ConsumeFinishedListener listener)
    {
        runInBackground(new Runnable()
        {
            public void run()
            {
                int response;
                try
                {
                    // Consumes by purchase token; the listener gets the same purchase back
                    // together with the result.
                    response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
                }
                catch(Exception e)
                {
                    response = BillingResult.REMOTE_ERROR;
                }
                final BillingResult result = new BillingResult(response, null);
                post(new Runnable()
                {
                    public void run()
                    {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        });
    }

    public void dispose()
    {
        // Unbinds only if the bind succeeded; resetting setupDone keeps isSetupDone false until a
        // new setup completes.
        if(connection != null)
            context.unbindService(connection);
        connection = null;
        service = null;
        setupDone = false;
        purchaseListener = null;
    }

    private static void runInBackground(Runnable task)
    {
        // Each task gets a new daemon thread; there is no pool, so concurrent calls run side by
        // side.
        Thread thread = new Thread(task, "BillingHelper");
        thread.setDaemon(true);
        thread.start();
    }

    private static void post(Runnable task)
    {
        // Results go through the shared Chartboost instance's handler, so that instance must exist
        // before any asynchronous result arrives.
        Chartboost.sharedChartboost().getHandler().post(task);
    }
}

/*
 * Tests in-app purchases through the store against the host's fake billing service. It covers
 * support status from setup, localized prices, the buy screen round trip, consumption of paid
 * purchases, payload nonce checks and completion of purchases left owned by an earlier run.
 * Purchase callbacks are logged into results as text.
 */
package com.chartboost.sdk.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.Store.CBStore.CBStorePurchaseStatus;
import com.chartboost.sdk.Store.CBStore.IAPSupportStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class IapJobsTest extends StoreTestSupport
{
    private final List<Object> results = new ArrayList<Object>();

    private CBStoreItem gemPack(CBStore store) throws Exception
    {
        CBStoreItem gemPack = item(loadView(store, "main"), "gem-pack");
        // getLocalizedPrice gives "--" until billing has sent the product's details, so waiting
        // past it makes the price known.
        settle(() -> !"--".equals(store.getLocalizedPrice(gemPack)));
        return gemPack;
    }

    private void buyGemPack(CBStore store) throws Exception
    {
        store.purchaseItem(gemPack(store), true, (status, item) -> results.add(status + " " + item.getID()));
    }

    /**
     * The host activity hands on the buy screen's result, possibly changed on the way.
     */
    private boolean returnFromBuyScreen(Intent data)
    {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        // Passes the request code the buy screen was started with and the fake billing's result
        // code, as the host activity would, and returns whether Chartboost claimed the result.
        return Chartboost.sharedChartboost().onActivityResult(request.requestCode, host.billing.getResultCode(), data);
    }

    @Test
    public void supportStatusFollowsSetup() throws Exception
    {
        CBStore store = start();
        // Before the setup listener has run, the status is still UNKNOWN.
        assertEquals(IAPSupportStatus.UNKNOWN, store.getIapSupportStatus());
        settle(() -> store.getIapSupportStatus() == IAPSupportStatus.SUPPORTED);

        forgetSingletons();
        host.billing.setSupported(false);
        CBStore unsupported = start();
        settle(() -> unsupported.getIapSupportStatus() == IAPSupportStatus.UNSUPPORTED);
    }

    @Test
    public void localizedPriceComesFromBillingThenFromTheCache() throws Exception
    {
        CBStore store = start();
        List<CBStoreItem> main = loadView(store, "main");
        // The sword is bought with currency, so it has no localized price at all, unlike the "--"
        // of an unpriced billing product.
        assertNull(store.getLocalizedPrice(item(main, "sword")));
        assertEquals("$0.99", store.getLocalizedPrice(gemPack(store)));

        // without billing's details, the price cached under "localized-price-<id>" answers
        forgetSingletons();
        host.billing.setSupported(false);
        CBStore offline = start();
        assertEquals("$0.99", offline.getLocalizedPrice(item(main, "gem-pack")));
        // Billing never priced the gold pack, so nothing was cached for it.
        assertEquals("--", offline.getLocalizedPrice(item(loadView(offline, "specials"), "gold-pack")));
    }

    @Test
    public void paidPurchaseIsConsumedAndSentWithItsReceipt() throws Exception
    {
        host.billing.setPaying(true);
        CBStore store = start();
        // The launch must reuse this code so handleActivityResult can match the result to the
        // purchase.
        store.setIAPRequestCode(7);
        buyGemPack(store);
        assertEquals(7, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        assertTrue(returnFromBuyScreen(host.billing.getResultData()));
        settle(() -> !results.isEmpty());
        assertEquals("SUCCESSFUL gem-pack", results.get(0));
        // The 5 gems from store info become 55 once the paid pack is credited, and the owned list
        // is empty because the purchase was consumed.
        assertEquals(55, lastBalance("gems"), 0);
        assertEquals(0, host.billing.getPurchases(3, null, "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
    }

    @Test
    public void unpaidPurchaseFails() throws Exception
    {
        CBStore store = start();
        buyGemPack(store);
        // The result is still claimed, but the fake billing did not pay, so the purchase fails.
        assertTrue(returnFromBuyScreen(host.billing.getResultData()));
        assertEquals(Arrays.asList("IAP_UNSUCCESSFUL gem-pack"), results);
    }

    @Test
    public void purchaseBeforeDetailsLoadFails() throws Exception
    {
        CBStore store = start();
        CBStoreItem goldPack = item(loadView(store, "specials"), "gold-pack");
        forgetSingletons();
        CBStore fresh = start();
        // The new store has no billing details yet, so the purchase fails during the call, before
        // any buy screen opens.
        fresh.purchaseItem(goldPack, true, (status, item) -> results.add(status));
        assertEquals(Arrays.asList(CBStorePurchaseStatus.IAP_UNSUCCESSFUL), results);
    }

    @Test
    public void purchaseWithAnotherNonceFails() throws Exception
    {
        host.billing.setPaying(true);
        CBStore store = start();
        buyGemPack(store);
        Intent data = host.billing.getResultData();
        JSONObject purchase = new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA"));
        // developerPayload holds a JSON string; only its nonce changes, and the rest of the
        // purchase data stays as billing returned it.
        purchase.put("developerPayload", new JSONObject(purchase.getString("developerPayload")).put("nonce", "other").toString());
        returnFromBuyScreen(new Intent(data).putExtra("INAPP_PURCHASE_DATA", purchase.toString()));
        pump();
        assertEquals(Arrays.asList("IAP_UNSUCCESSFUL gem-pack"), results);
    }

    @Test
    public void negativeRequestCodeIsRejected() throws Exception
    {
        CBStore store = start();
        try
        {
            store.setIAPRequestCode(-1);
            fail();
        }
        catch(IllegalArgumentException expected)
        {
        }
        store.setIAPRequestCode(0);
        assertEquals(0, store.getIAPRequestCode());
    }

    @Test
    public void pendingPurchaseIsCompletedAtTheNextSetup() throws Exception
    {
        host.billing.setPaying(true);
        buyGemPack(start());
        // the app dies on the buy screen; the purchase stays owned
        forgetSingletons();
        balanceUpdates.clear();
        start();
        // The next setup finds the purchase still owned, credits it and consumes it; no callback
        // hears of it, because the callback belonged to the old store.
        settle(() -> !balanceUpdates.isEmpty() && lastBalance("gems") == 55);
        assertEquals(0, host.billing.getPurchases(3, null, "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
        assertTrue(results.isEmpty());
    }
}

/*
 * Tests the store against the host's test server: store info fetched at start, store view
 * subscription events, balance queries, earn and spend, and currency purchases with and without
 * server confirmation. events records view callbacks as a status plus an item count, and results
 * records purchase or spend outcomes. Balances start at 100 gold and 5 gems.
 */
package com.chartboost.sdk.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.chartboost.sdk.Store.CBStore.CBStorePurchaseStatus;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class StoreJobsTest extends StoreTestSupport
{
    private final List<String> events = new ArrayList<String>();
    private final List<Object> results = new ArrayList<Object>();

    private CBStore.CBStoreViewCallback recorder()
    {
        // Items can be null, as for LOADING and FAILED; then only the status is logged, for
        // example "FAILED" rather than "LOADED 5".
        return (status, items, message) -> events.add(status + (items == null ? "" : " " + items.size()));
    }

    @Test
    public void startFetchesStoreInfo() throws Exception
    {
        CBStore store = start();
        settle(() -> lastBalance("gold") == 100);
        assertEquals(5, lastBalance("gems"), 0);
        // the info's product ids reached the IAP manager, which asked billing for their prices
        CBStoreItem gemPack = item(loadView(store, "main"), "gem-pack");
        settle(() -> "$0.99".equals(store.getLocalizedPrice(gemPack)));
    }

    @Test
    public void storeViewEvents() throws Exception
    {
        CBStore store = start();
        store.subscribeToStoreView("main", true, recorder());
        settle(() -> events.size() == 3);
        // the bundled asset's two entries first, then the server's five
        assertEquals(Arrays.asList("LOADING", "CACHED_CONTENT 2", "LOADED 5"), events);
        // a subscription without a callback still fetches, for the view's other subscribers
        store.subscribeToStoreView("main", null);
        settle(() -> events.size() == 4);
        assertEquals("LOADED 5", events.get(3));

        events.clear();
        // Caching specials while the server is up and then stopping it shows that the later
        // subscription loads from that cache: LOADED still arrives, with the cached 2 items.
        store.cacheStoreView("specials");
        pump();
        host.server.stop();
        store.subscribeToStoreView("specials", true, recorder());
        settle(() -> events.size() == 3);
        assertEquals(Arrays.asList("LOADING", "CACHED_CONTENT 2", "LOADED 2"), events);

        events.clear();
        // The server does not know this view and there is no cached copy or asset, so the load
        // ends in FAILED.
        store.subscribeToStoreView("nowhere", recorder());
        settle(() -> events.size() == 2);
        assertEquals(Arrays.asList("LOADING", "FAILED"), events);
        // A callback-less subscription to a failing view is exercised with no assertion.
        store.subscribeToStoreView("nowhere", null);
        pump();
    }

    @Test
    public void unsubscribedCallbacksHearNothing() throws Exception
    {
        CBStore store = start();
        CBStore.CBStoreViewCallback callback = recorder();
        store.subscribeToStoreView("main", callback);
        settle(() -> events.size() == 2);
        // Removed after the first load's two events; otherwise the cacheStoreView below would add
        // more.
        store.unsubscribeCallback(callback);
        store.cacheStoreView("main");
        pump();
        // This also removes balance subscriptions, so the earn below reaches none of the test's
        // recorders.
        store.unsubscribeAllCallbacks();
        int updates = balanceUpdates.size();
        store.earn(1, "gold");
        pump();
        assertEquals(Arrays.asList("LOADING", "LOADED 5"), events);
        assertEquals(updates, balanceUpdates.size());
    }

    @Test
    public void balancesAnswerQueries() throws Exception
    {
        start();
        settle(() -> lastBalance("gold") == 100);
        CBStoreBalances balances = balanceUpdates.get(balanceUpdates.size() - 1);
        assertEquals(new HashSet<String>(Arrays.asList("gold", "gems")), new HashSet<String>(balances.getCurrencies()));
        assertTrue(balances.hasCurrency("gems"));
        assertFalse(balances.hasCurrency("silver"));
        // An unknown currency reads as 0 instead of failing.
        assertEquals(0, balances.getBalance("silver"), 0);
        float sum = 0;
        for(CBStoreBalances.CBStoreBalance balance : balances)
            sum += balance.getAmount();
        // Iteration visits each currency once: 100 gold + 5 gems = 105.
        assertEquals(105, sum, 0);
    }

    @Test
    public void earnShowsAtOnceThenTheServerBalance() throws Exception
    {
        CBStore store = start();
        settle(() -> lastBalance("gold") == 100);
        int updates = balanceUpdates.size();
        store.earn(10, "gold", "daily bonus");
        // The earn is announced during the call, before any network answer.
        assertEquals(updates + 1, balanceUpdates.size());
        assertEquals(110, lastBalance("gold"), 0);
        // the server's balances differ from the stored ones, so they are announced too
        settle(() -> balanceUpdates.size() == updates + 2);
        assertEquals(110, lastBalance("gold"), 0);
    }

    @Test
    public void spendChecksTheBalanceOnlyWithACallback() throws Exception
    {
        CBStore store = start();
        settle(() -> lastBalance("gold") == 100);
        int updates = balanceUpdates.size();
        store.spend(500, "gold", null, results::add);
        // With a callback, a spend above the balance is refused locally: the callback gets false
        // and no balance update is sent.
        assertEquals(Arrays.asList(false), results);
        assertEquals(updates, balanceUpdates.size());

        store.spend(30, "gold", null, results::add);
        assertEquals(Arrays.asList(false, true), results);
        // 100 - 30 = 70, shown at once.
        assertEquals(70, lastBalance("gold"), 0);
    }

    @Test
    public void confirmedPurchaseWithCurrency() throws Exception
    {
        CBStore store = start();
        List<CBStoreItem> main = loadView(store, "main");
        store.subscribeToStoreView("main", recorder());
        settle(() -> events.size() == 2);
        store.purchaseItem(item(main, "sword"), true, (status, item) -> results.add(status + " " + item.getPurchased()));
        settle(() -> !results.isEmpty());
        assertEquals("SUCCESSFUL true", results.get(0));
        // The sword costs 30 gold, so 100 - 30 = 70; the main view is announced again as CHANGED
        // with its 5 items.
        assertEquals(70, lastBalance("gold"), 0);
        assertEquals("CHANGED 5", events.get(2));

        // a local shortfall is refused before anything is sent
        store.purchaseItem(item(loadView(store, "specials"), "shield"), true, (status, item) -> results.add(status));
        assertEquals(CBStorePurchaseStatus.INSUFFICIENT_FUNDS, results.get(1));
        // Repeats the refused purchase with no callback to hear the refusal.
        store.purchaseItem(item(loadView(store, "specials"), "shield"), true, null);
    }

    @Test
    public void confirmedPurchaseRefusedOrFailed() throws Exception
    {
        CBStore store = start();
        List<CBStoreItem> main = loadView(store, "main");
        settle(() -> lastBalance("gold") == 100);
        // The server now holds 20 gold while the store still shows 100, so the local check passes
        // and the server refuses the 50-gold exchange.
        spendElsewhere(80);
        store.purchaseItem(item(main, "gem-exchange"), true, (status, item) -> results.add(status));
        settle(() -> results.size() == 1);
        assertEquals(CBStorePurchaseStatus.INSUFFICIENT_FUNDS, results.get(0));

        host.server.stop();
        store.purchaseItem(item(main, "sword"), true, (status, item) -> results.add(status));
        settle(() -> results.size() == 2);
        // With the server stopped, the purchase gets no answer and ends UNSUCCESSFUL rather than
        // INSUFFICIENT_FUNDS.
        assertEquals(CBStorePurchaseStatus.UNSUCCESSFUL, results.get(1));
    }

    @Test
    public void unconfirmedPurchaseAppliesOffsetsAtOnce() throws Exception
    {
        CBStore store = start();
        List<CBStoreItem> main = loadView(store, "main");
        settle(() -> lastBalance("gold") == 100);
        store.purchaseItem(item(main, "gem-exchange"), false, (status, item) -> results.add(status));
        // Without confirmation the callback runs during the call; gem-exchange trades 50 gold for
        // 5 gems, so gold goes 100 → 50 and gems 5 → 10.
        assertEquals(Arrays.asList(CBStorePurchaseStatus.SUCCESSFUL), results);
        assertEquals(50, lastBalance("gold"), 0);
        assertEquals(10, lastBalance("gems"), 0);
    }

    /**
     * Another device spends from the same account, behind this store's back.
     */
    private void spendElsewhere(int amount) throws Exception
    {
        // Posts straight to the test server as another client, so the store's own balance is left
        // unchanged.
        HttpURLConnection connection = (HttpURLConnection)new URL("http://127.0.0.1:" + host.server.getPort()
                + "/store/accounts/gold/spend").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("X-Store-App", "example-app");
        connection.getOutputStream().write(("{\"amount\":" + amount + "}").getBytes());
        assertEquals(200, connection.getResponseCode());
    }
}

/*
 * Base class for the Robolectric store tests. Before each test it clears the Chartboost and
 * CBStore singletons and brings up a StoreHost, and it stops that host's server after the test.
 * start plays the host activity's part and records every balance update in balanceUpdates.
 * loadView subscribes to a view and waits on the main looper until a loaded list arrives. Tests
 * are expected to call start before loadView or lastBalance, since both depend on the store and
 * the recorded updates.
 */
package com.chartboost.sdk.Store;

import android.app.Activity;

import com.chartboost.sdk.Chartboost;
import com.example.storedemo.StoreHost;
import com.example.storedemo.StoreExampleActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test starts from no SDK and no store, with both stand-ins up.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StoreTestSupport
{
    protected StoreHost host;
    protected Activity activity;
    /**
     * Every balances update in order of arrival, filled by the subscription made in start.
     * lastBalance reads the newest entry.
     */
    protected final List<CBStoreBalances> balanceUpdates = new ArrayList<CBStoreBalances>();

    @Before
    public void setUpHost() throws Exception
    {
        forgetSingletons();
        host = new StoreHost();
    }

    @After
    public void stopServer()
    {
        host.server.stop();
    }

    /**
     * As the app process dies, once what is in flight has landed: the SDK and the store are gone,
     * files and preferences stay.
     */
    protected static void forgetSingletons() throws Exception
    {
        pump();
        for(Class<?> type : new Class<?>[]{Chartboost.class, CBStore.class})
        {
            // The private static field named instance is reached by reflection. If either class
            // renames it, this throws NoSuchFieldException and every test fails in setup.
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /**
     * The host activity's part: onCreate, then the first resume, which creates the store.
     */
    protected CBStore start() throws Exception
    {
        // Robolectric's setup() takes the activity through create, start and resume before it is
        // handed to the SDK.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Chartboost.sharedChartboost().onCreate(activity, StoreExampleActivity.APP_ID, StoreExampleActivity.APP_SIGNATURE);
        // The subscription is made before onResume, so the list is already in place when the first
        // resume runs.
        CBStore.sharedStore().subscribeToBalances(balanceUpdates::add);
        Chartboost.sharedChartboost().onResume(activity);
        return CBStore.sharedStore();
    }

    protected static void settle(BooleanSupplier condition) throws InterruptedException
    {
        // StoreHost.settle is given 5000 ms; a false answer becomes a test failure instead of a
        // hang.
        if(!StoreHost.settle(5000, condition))
            throw new AssertionError("condition not reached in time");
    }

    /**
     * Runs the main looper a while, for what is not awaited by a condition.
     */
    protected static void pump() throws InterruptedException
    {
        // The condition never holds, so settle returns only at its 300 ms limit.
        StoreHost.settle(300, () -> false);
    }

    protected float lastBalance(String currency)
    {
        // Throws IndexOutOfBoundsException if no balances update has arrived yet.
        return balanceUpdates.get(balanceUpdates.size() - 1).getBalance(currency);
    }

    /**
     * Loads a view of the server's and answers its items.
     */
    protected List<CBStoreItem> loadView(CBStore store, String view) throws InterruptedException
    {
        final List<List<CBStoreItem>> loaded = new ArrayList<List<CBStoreItem>>();
        store.subscribeToStoreView(view, (status, items, message) ->
        {
            // Other statuses are ignored. Only the first LOADED list is returned; any later ones
            // are added but never read.
            if(status == CBStore.CBStoreViewStatus.LOADED)
                loaded.add(items);
        });
        settle(() -> !loaded.isEmpty());
        return loaded.get(0);
    }

    protected static CBStoreItem item(List<CBStoreItem> items, String id)
    {
        for(CBStoreItem item : items)
        {
            // Calling equals on id means an item whose getID is null never matches. If no item
            // matches, the test fails.
            if(id.equals(item.getID()))
                return item;
        }
        throw new AssertionError("no item " + id);
    }
}

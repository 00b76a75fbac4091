/*
 * Drives StoreExampleActivity under Robolectric from start to finish. StoreHost prepares the
 * server and billing first, and then the activity is created and resumed. The test then clicks the
 * buttons and every row, and each step is followed by StoreHost.settle so that callbacks posted to
 * the main looper run before the next step.
 */
package com.example.storedemo;

import android.view.View;

import com.chartboost.sdk.Store.CBStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the example as a user would: start, tap earn and spend, tap each row to buy it, return
 * from the billing buy screen, leave. Run it with: mvn -B test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun
{
    @Test
    public void run() throws Exception
    {
        // StoreHost is built before the activity because ApiClient reads the server setting in its
        // constructor, so the setting must already point at the local server when the store's
        // client is made.
        StoreHost host = new StoreHost();
        // setup() runs onCreate, onStart and onResume, and the forwarded onResume is what starts
        // the store.
        ActivityController<StoreExampleActivity> controller = Robolectric.buildActivity(StoreExampleActivity.class).setup();
        StoreExampleActivity activity = controller.get();
        // the view loaded, and billing's product details with it
        StoreHost.settle(5000, () -> activity.adapter.getCount() > 4
                && !"--".equals(CBStore.sharedStore().getLocalizedPrice(activity.adapter.getItem(4))));

        activity.earn.performClick();
        // A condition that is never true makes settle run the main looper for the whole 300 ms,
        // which lets answers posted from ApiClient's worker be handled.
        StoreHost.settle(300, () -> false);
        activity.spend.performClick();
        for(int i = 0; i < activity.adapter.getCount(); i++)
        {
            // A fresh row view is built because performItemClick needs one, but the activity's
            // listener uses only the position.
            View row = activity.adapter.getView(i, null, activity.list);
            activity.list.performItemClick(row, i, i);
            StoreHost.settle(300, () -> false);
        }
        // This answers only the last buy screen that was started, so it answers the last row
        // tapped that opened one.
        host.finishBuyScreen(activity);
        StoreHost.settle(300, () -> false);
        controller.pause().stop().destroy();
        host.server.stop();
    }
}

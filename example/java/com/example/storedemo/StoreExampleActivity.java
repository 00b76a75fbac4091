/*
 * Acts as the host app. onCreate starts the SDK, builds two buttons over a list, and subscribes to
 * balances and to the store view "main", printing every update. Each view update refills the
 * ItemAdapter and prints every row. The lifecycle callbacks and onActivityResult are passed on to
 * Chartboost, and a tapped row is bought through CBStore.purchaseItem.
 */
package com.example.storedemo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.Store.CBStore;
import com.chartboost.sdk.Store.CBStoreItem;

/**
 * A host app's part: start the SDK in onCreate, forward the lifecycle, show a store view, earn and
 * spend with two buttons, and buy an item by tapping its row. Every update is printed.
 */
public class StoreExampleActivity extends Activity
{
    public static final String APP_ID = "example-app";
    public static final String APP_SIGNATURE = "example-signature";

    ListView list;
    Button earn;
    Button spend;
    ItemAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This must run before the store is used, because Chartboost keeps the application context
        // that the SDK reads its preferences from.
        Chartboost.sharedChartboost().onCreate(this, APP_ID, APP_SIGNATURE);
        final CBStore store = CBStore.sharedStore();

        adapter = new ItemAdapter(this);
        // With this set, an empty or loading view still shows one row, with a null item, that
        // tells the user which state the view is in.
        adapter.setShowOneRowWhenEmpty(true);
        list = new ListView(this);
        list.setAdapter(adapter);
        // The position indexes the adapter's items, and buy ignores the null placeholder and label
        // rows.
        list.setOnItemClickListener((parent, view, position, id) -> buy(adapter.getItem(position)));
        earn = new Button(this);
        earn.setText("Earn 10 gold");
        earn.setOnClickListener(v -> store.earn(10, "gold"));
        spend = new Button(this);
        spend.setText("Spend 5 gold");
        // The callback's flag is true when the spend was sent and false when the gold balance was
        // too low.
        spend.setOnClickListener(v -> store.spend(5, "gold", null, ok -> print("spend 5 gold: " + (ok ? "sent" : "balance too low"))));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(earn);
        layout.addView(spend);
        layout.addView(list);
        setContentView(layout);

        store.subscribeToBalances(balances -> print("balances " + balances));
        store.subscribeToStoreView("main", true, (status, items, message) ->
        {
            print("view main " + status + (message == null ? "" : ": " + message));
            // A null items list leaves the adapter as it was. A LOADING status marks the adapter
            // as loading, so an empty view reads "Loading..." rather than "Nothing for sale".
            if(items != null)
                adapter.update(status == CBStore.CBStoreViewStatus.LOADING, items);
            for(int i = 0; items != null && i < adapter.getCount(); i++)
            {
                // Rows are rebuilt only to print them, and the code relies on store_row being a
                // LinearLayout with the name as its first child and the price as its second.
                LinearLayout row = (LinearLayout)adapter.getView(i, null, list);
                print("  " + ((TextView)row.getChildAt(0)).getText() + "  " + ((TextView)row.getChildAt(1)).getText());
            }
        });
    }

    private void buy(final CBStoreItem item)
    {
        if(item == null || item.getType() == CBStoreItem.Type.LABEL)
            return;
        print("buying " + item.getName());
        // The lambda captures item so that the result line names the item that was bought.
        CBStore.sharedStore().purchaseItem(item, true, (result, bought) -> print("purchase " + item.getName() + ": " + result));
    }

    static void print(String text)
    {
        System.out.println("[store example] " + text);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Chartboost is told after super on the way up, and before super on pause, stop and
        // destroy.
        Chartboost.sharedChartboost().onResume(this);
    }

    @Override
    protected void onPause()
    {
        Chartboost.sharedChartboost().onPause(this);
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        Chartboost.sharedChartboost().onStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        Chartboost.sharedChartboost().onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The SDK sees the result first, and only results it does not claim go on to the default
        // handling.
        if(!Chartboost.sharedChartboost().onActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }
}

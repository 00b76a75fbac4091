/*
 * Drives ItemAdapter directly under Robolectric, using items built from JSON through CBStoreItem's
 * private static fromJSON, so no store or server is involved. One test checks that rows show an
 * item's name and price and that a recycled row is refilled through its Holder. The other checks
 * the single row shown for an empty list when asked.
 */
package com.example.storedemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;

import com.chartboost.sdk.Store.CBStoreItem;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ItemAdapterTest
{
    private static CBStoreItem item(String json) throws Exception
    {
        // Looked up by its exact parameter type; if fromJSON's signature changes, this throws
        // NoSuchMethodException.
        Method fromJSON = CBStoreItem.class.getDeclaredMethod("fromJSON", JSONObject.class);
        fromJSON.setAccessible(true);
        return (CBStoreItem)fromJSON.invoke(null, new JSONObject(json));
    }

    @Test
    public void rowsShowTheItems() throws Exception
    {
        ItemAdapter adapter = new ItemAdapter(RuntimeEnvironment.getApplication());
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // A fresh adapter reports loading before its first update.
        assertTrue(adapter.isLoading());
        // Position 0 is the label and position 1 is the currency item, so getView(1) shows the
        // sword.
        adapter.update(false, Arrays.asList(item("{\"type\": \"label\", \"text\": \"Best sellers\"}"),
                item("{\"id\": \"sword\", \"name\": \"Sword\", \"purchase\": \"currency\", \"currency\": \"gold\", \"amount\": 30}")));
        assertEquals(2, adapter.getCount());

        View row = adapter.getView(1, null, parent);
        ItemAdapter.Holder holder = (ItemAdapter.Holder)row.getTag();
        assertEquals("Sword", holder.name.getText().toString());
        // The price text is the amount followed by the currency: amount 30 and currency "gold"
        // give "30 gold".
        assertEquals("30 gold", holder.price.getText().toString());
        // a recycled row keeps its holder
        assertSame(row, adapter.getView(0, row, parent));
        // The holder taken from the first binding now shows the label, so rebinding a reused row
        // writes into the same views.
        assertEquals("Best sellers", holder.name.getText().toString());
    }

    @Test
    public void oneRowWhenEmptyIfAsked() throws Exception
    {
        ItemAdapter adapter = new ItemAdapter(RuntimeEnvironment.getApplication());
        List<CBStoreItem> none = new ArrayList<CBStoreItem>();
        adapter.update(false, none);
        assertEquals(0, adapter.getCount());
        adapter.setShowOneRowWhenEmpty(true);
        // With no items the count goes from 0 to 1 once the option is set.
        assertEquals(1, adapter.getCount());
        View row = adapter.getView(0, null, new FrameLayout(RuntimeEnvironment.getApplication()));
        assertEquals("Nothing for sale", ((ItemAdapter.Holder)row.getTag()).name.getText().toString());
    }
}

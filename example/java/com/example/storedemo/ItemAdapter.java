/*
 * Fills one list row per store item. Holder keeps the row's two TextViews from R.layout.store_row
 * after setVariables finds them. onUpdateRow then picks the row's text by case: the empty
 * placeholder, a label, or a priced item.
 */
package com.example.storedemo;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.chartboost.sdk.Store.CBStore;
import com.chartboost.sdk.Store.CBStoreItem;
import com.chartboost.sdk.Store.CBStoreViewAdapter;

/**
 * One row an item: its name and its price, in currency or from billing.
 */
public class ItemAdapter extends CBStoreViewAdapter<ItemAdapter.Holder>
{
    public static class Holder implements CBStoreViewAdapter.CBViewHolder
    {
        TextView name;
        TextView price;

        public void setVariables(View view)
        {
            name = view.findViewById(R.id.item_name);
            price = view.findViewById(R.id.item_price);
        }
    }

    public ItemAdapter(Context context)
    {
        super(context, R.layout.store_row);
    }

    public void onUpdateRow(int index, View view, Holder holder, CBStoreItem item)
    {
        // A null item is the single placeholder row that appears when the activity turns on
        // setShowOneRowWhenEmpty, and its text depends on whether the adapter is marked as
        // loading.
        if(item == null)
        {
            holder.name.setText(isLoading() ? "Loading..." : "Nothing for sale");
            holder.price.setText("");
        }
        else if(item.getType() == CBStoreItem.Type.LABEL)
        {
            holder.name.setText(item.getText());
            holder.price.setText("");
        }
        else
        {
            holder.name.setText(item.getName());
            // Items with an IAP show CBStore's localized price, which reads "--" until billing's
            // product details arrive. Other items show their amount rounded half up, so an amount
            // of 2.5 in gold shows "3 gold".
            holder.price.setText(item.getIap() != null ? CBStore.sharedStore().getLocalizedPrice(item)
                    : Math.round(item.getAmount()) + " " + item.getCurrency());
        }
    }
}

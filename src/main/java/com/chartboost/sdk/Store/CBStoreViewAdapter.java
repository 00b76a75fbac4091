/*
 * Base list adapter for store rows: a subclass names its view-holder type as the generic argument
 * and fills rows in onUpdateRow. getView inflates the layout, builds the holder by reflection and
 * caches it in the row's tag for reuse, while update swaps in a new item list and loading flag and
 * refreshes the list.
 */
package com.chartboost.sdk.Store;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

public abstract class CBStoreViewAdapter<T extends CBStoreViewAdapter.CBViewHolder> extends BaseAdapter {
    public interface CBViewHolder {
        void setVariables(View view);
    }
    
    private Context context;
    private int layoutResId;
    private boolean loading;
    private List<CBStoreItem> items;
    /**
     * When set, an empty list still reports one row so a placeholder can be drawn; that row's item
     * is null.
     */
    private boolean showOneRowWhenEmpty;
    
    public CBStoreViewAdapter(Context context, int layoutResId) {
        this.context = context;
        this.layoutResId = layoutResId;
        this.loading = true;
        this.items = new ArrayList<CBStoreItem>();
        this.showOneRowWhenEmpty = false;
    }
    
    @Override
    public int getCount() {
        int count = items == null ? 0 : items.size();
        return showOneRowWhenEmpty && count == 0 ? 1 : count;
    }
    
    @Override
    public CBStoreItem getItem(int position) {
        // Positions past the end, including the placeholder row, yield null.
        return items != null && position < items.size() ? items.get(position) : null;
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    public boolean isLoading() { return loading; }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        T holder;
        
        if (convertView != null) {
            // Recycled rows reuse the holder stored in their tag instead of repeating the
            // reflection.
            holder = (T)convertView.getTag();
        }
        else {
            convertView = LayoutInflater.from(context).inflate(layoutResId, parent, false);
            
            holder = null;
            // Works only when the subclass directly names a concrete holder class with an
            // accessible no-argument constructor; on any failure the holder stays null and
            // onUpdateRow receives null.
            try {
                // instantiate the holder class given as the subclass's type argument
                Class<T> holderClass = (Class<T>)((ParameterizedType)getClass().getGenericSuperclass()).getActualTypeArguments()[0];
                holder = holderClass.newInstance();
                holder.setVariables(convertView);
            }
            catch (Exception e) {
            }
            
            convertView.setTag(holder);
        }
        
        CBStoreItem item = items == null || position >= items.size() ? null : items.get(position);
        onUpdateRow(position, convertView, holder, item);
        
        return convertView;
    }
    
    public abstract void onUpdateRow(int index, View view, T holder, CBStoreItem item);
    
    /**
     * The list is stored as given and may be null, which counts as empty.
     */
    public void update(boolean loading, List<CBStoreItem> items) {
        this.loading = loading;
        this.items = items;
        notifyDataSetChanged();
    }
    
    public void setShowOneRowWhenEmpty(boolean showOneRowWhenEmpty) {
        this.showOneRowWhenEmpty = showOneRowWhenEmpty;
    }
}

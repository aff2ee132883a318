/*
 * Base for RecyclerView adapters that hold a context, a backing list owned by the caller and an
 * optional item-selection listener for subclasses to call.
 */
package com.teldavan.musiccutter.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.teldavan.musiccutter.activitys.ItemSelectionListener;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    protected Context context;
    protected ArrayList<T> items;
    protected ItemSelectionListener<T> listener;

    public BaseListAdapter(Context context, ArrayList<T> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Clears the constructor's list in place and copies the new items into it. Passing that same
     * list here leaves the adapter empty.
     */
    public void setItems(List<T> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void setListener(ItemSelectionListener<T> listener) {
        this.listener = listener;
    }
}

/*
 * Callback telling a listener that an item was checked or unchecked.
 */
package com.teldavan.musiccutter.activitys;

public interface ItemSelectionListener<T> {
    void onItemChecked(boolean checked, T item);
}

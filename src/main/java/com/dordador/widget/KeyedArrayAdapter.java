/*
 * Wraps an ArrayAdapter of Identifiable items and forwards every BaseAdapter query to it. It also
 * keeps a map from each item's display id to the item, so addItem and insertItem skip ids already
 * present. An observer registered on the wrapped adapter repeats its change and invalidation
 * notices, so lists bound to this wrapper refresh when the wrapped adapter changes.
 */
package com.dordador.widget;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import com.dordador.imagetalk.model.Identifiable;

import java.util.HashMap;

public class KeyedArrayAdapter extends BaseAdapter {
    protected ArrayAdapter<Identifiable> source = null;
    /**
     * Filled in the constructor and afterwards changed only by the four item methods below, so
     * items added straight to the wrapped adapter are not seen here as duplicates.
     */
    protected HashMap<String, Identifiable> itemsByKey = new HashMap<String, Identifiable>();

    public KeyedArrayAdapter(ArrayAdapter<Identifiable> theSource) {
        source = theSource;
        if (source != null) {
            for (int i = 0; i < source.getCount(); i++) {
                Identifiable item = source.getItem(i);
                if (item != null) {
                    // Null items are skipped; if two items share a display id, the later one wins
                    // in the map while both stay in the list.
                    itemsByKey.put(item.getDisplayId(), item);
                }
            }
        }
        source.registerDataSetObserver(new DataSetObserver() {

            @Override
            public final void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public final void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    @Override
    public Object getItem(int position) {
        return source.getItem(position);
    }

    @Override
    public int getCount() {
        return source.getCount();
    }

    @Override
    public int getViewTypeCount() {
        return source.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        return source.getItemViewType(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return source.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return source.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return source.getView(position, convertView, parent);
    }

    @Override
    public long getItemId(int position) {
        return source.getItemId(position);
    }

    public final ArrayAdapter<Identifiable> getSource() {
        return source;
    }

    public final void addItem(Identifiable item) {
        // HashMap.put returns null only for a new key, so a repeated id adds nothing to the list,
        // though the map now holds the newer object.
        if (source != null && itemsByKey.put(item.getDisplayId(), item) == null) {
            source.add(item);
        }
    }

    public final void insertItem(Identifiable item) {
        if (source != null && itemsByKey.put(item.getDisplayId(), item) == null) {
            // Same duplicate check as addItem, but the item goes to the front of the list.
            source.insert(item, 0);
        }
    }

    public final void removeItem(Identifiable item) {
        if (source != null) {
            itemsByKey.remove(item.getDisplayId());
            source.remove(item);
        }
    }

    public final void clearItems() {
        if (source != null) {
            itemsByKey.clear();
            source.clear();
        }
    }
}

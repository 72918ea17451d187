/*
 * Base list adapter that adds one trailing slot while more items may exist and shows a pending
 * view in it; a tap on that view starts a load defined by the subclass. getCount, getItemViewType,
 * getItemAt and getView all treat the index equal to items.size() as that trailing slot. A
 * subclass supplies onLoadMore, and addItem feeds the backing list. setHasMoreItems and
 * removePendingView reset the slot so a later tap can load again. The two flags are atomics, and
 * edits to pendingItems lock on a private object.
 */
package com.dordador.imagetalk.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dordador.imagetalk.R;
import com.dordador.imagetalk.model.Identifiable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class EndlessAdapter<T extends Identifiable> extends BaseAdapter implements View.OnClickListener {

	private Context context;
	private LayoutInflater inflater;
	private int headerCount;
	private int columnCount;
	private ArrayList<Identifiable> pendingItems;
	private View pendingView = null;
	/**
	 * While true, getCount reports one extra position, which holds the pending view.
	 */
	private AtomicBoolean hasMoreItems = new AtomicBoolean(true);
	/**
	 * Set by the first tap on the pending view and cleared only by removePendingView, so repeated
	 * taps during one load call onLoadMore once.
	 */
	private AtomicBoolean loadingPending = new AtomicBoolean(false);
	private View footerView = null;

	private List<T> items;
	private final Object lock = new Object();
	
	private int unusedCounter = 0;

	/**
	 * Set back to true by every notifyDataSetChanged call; while true, addItem and removeItem
	 * notify the list themselves.
	 */
	private boolean autoNotify = true;

	@Override
	public Object getItem(int arg0) {
		return getItemAt(arg0);
	}

	/**
	 * The list is stored, not copied, so addItem and removeItem change the caller's list too.
	 */
	public EndlessAdapter(Context context, List<T> items) {
		this.context = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		headerCount = 0;
		columnCount = 0;
		this.items = items;
		unusedCounter = 0;
	}

	/**
	 * Goes into pendingItems under the lock when that list exists, otherwise straight into the
	 * shown items.
	 */
	public final void addItem(T item) {
		if (pendingItems != null) {
            synchronized (lock) {
				pendingItems.add(item);
				if (autoNotify) {
					notifyDataSetChanged();
				}
            }
		} else {
			items.add(item);
			if (autoNotify) {
				notifyDataSetChanged();
			}
		}
	}
	
	public final void removeItem(T item) {
	    if (pendingItems != null) {
            synchronized (lock) {
                pendingItems.remove(item);
            }
        } else {
            items.remove(item);
        }
	    
        if (autoNotify) {
            notifyDataSetChanged();
        }
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		autoNotify = true;
	}

	public final Context getContext() {
		return context;
	}

	public final void setHasMoreItems(boolean hasMoreItems) {
		this.hasMoreItems.set(hasMoreItems);
	}

	public final void removePendingView() {
		pendingView = null;
		loadingPending.set(false);
	}

    @Override
    public int getCount() {
        // Example: 10 items with more to come gives 11, and position 10 is the pending slot.
        return hasMoreItems.get() ? items.size() + 1 : items.size();
    }
	
	public final int getItemCount() {
		return (items.size());
	}
	
	@Override
	public int getItemViewType(int arg0) {
		// IGNORE_ITEM_VIEW_TYPE keeps the list from recycling the pending view into a regular row.
		return (arg0 == items.size() ? IGNORE_ITEM_VIEW_TYPE : super
				.getItemViewType(arg0));
	}

	@Override
	public int getViewTypeCount() {
		return (super.getViewTypeCount() + 1);
	}
	
	/**
	 * Registers this adapter as the click listener, which is how onClick recognizes the pending
	 * view.
	 */
	protected View createPendingView(ViewGroup parent) {
		if (context == null) {
			throw new RuntimeException("You must either override getPendingView()");
		} else {
			View v = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.endless_grid_pending_item, parent, false);
			v.setOnClickListener(this);
			return v;
		}
	}

	public final T getItemAt(int arg0) {
		// Returns null for the trailing pending slot instead of indexing past the list.
		return (arg0 == items.size() ? null : items.get(arg0));
	}

	@Override
	public long getItemId(int arg0) {
		// Ids equal positions, so a row's id changes when items are inserted or removed before it.
		return (arg0);
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		View result=null;
		if (position == items.size() && hasMoreItems.get()) {
    		if (pendingView == null) {
    			pendingView=createPendingView(parent);
    		}
    		result = pendingView;
        }	    
		return result;
    }
	
    @Override
    public void onClick(View v) {
        if (v != null) {
			// Reacts only to the current pending view and only while no load is pending: it hides
			// the text, shows the progress bar, then calls onLoadMore.
			if (v == pendingView) {
				if (!loadingPending.get()) {
                    loadingPending.set(true);
                    if (v != null) {
                    	TextView text = (TextView)v.findViewById(R.id.endless_grid_pending_item_loading_text);
                    	ProgressBar bar = (ProgressBar)v.findViewById(R.id.endless_grid_pending_item_progress);
                    	if (text != null) {
                    		text.setVisibility(View.GONE);
                    	}
                    	if (bar != null) {
                    		bar.setVisibility(View.VISIBLE);
                    	}
                    }
                    onLoadMore();
				}
			}
        }
    }
    
    /**
     * Runs once per tap cycle, because loadingPending stays set until removePendingView.
     */
    protected abstract void onLoadMore();
}

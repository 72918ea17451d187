/*
 * Base for tasks that reload a paged feed from the start; onPostExecute replaces the adapter's
 * items with the returned PageResult on the UI thread.
 */
package com.dordador.imagetalk;

import android.os.AsyncTask;

import com.dordador.imagetalk.model.Identifiable;
import com.dordador.widget.PagedAdapter;

public abstract class FeedRefreshTask extends AsyncTask {

	protected PagedAdapter<Identifiable> adapter;
	protected String query;

	public FeedRefreshTask(PagedAdapter<Identifiable> adapter, String query) {
		this.adapter = adapter;
		this.query = query;
	}

	protected void replaceResults(PagedAdapter.PageResult result) {
		super.onPostExecute(result);
		if (adapter != null) {
			// Old items and links are replaced only when the result has a list; otherwise they
			// stay, yet the adapter is still notified. Null entries are not skipped here.
			if (result != null && result.items != null) {
				adapter.clearItems();
				adapter.setPageLinks(result.pageLinks);
				for (int i = 0; i < result.items.size(); i++) {
					adapter.addItem(result.items.get(i));
				}
			}
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		replaceResults((PagedAdapter.PageResult) result);
	}
}

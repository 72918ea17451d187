/*
 * Base for tasks that fetch the next page of a paged feed: the subclass does the fetch, and
 * onPostExecute appends the returned PageResult to the adapter on the UI thread.
 */
package com.dordador.imagetalk;

import android.os.AsyncTask;

import com.dordador.imagetalk.model.Identifiable;
import com.dordador.widget.PagedAdapter;

public abstract class FeedAppendTask extends AsyncTask {
	protected PagedAdapter<Identifiable> adapter;
	protected String query;

	public FeedAppendTask(PagedAdapter<Identifiable> adapter, String query) {
		this.adapter = adapter;
		this.query = query;
	}

	/**
	 * Null entries are skipped and the page links are refreshed; a null result resets the footer
	 * instead.
	 */
	protected void applyResult(PagedAdapter.PageResult result) {
		super.onPostExecute(result);
		if (adapter != null) {
			if (result != null) {
				if (result.items != null)
					for (int i = 0; i < result.items.size(); i++) {
						final Identifiable obj = result.items.get(i);
						if (obj != null)
							adapter.addItem(obj);
					}
				adapter.refreshPageLinks(result.pageLinks);
			} else {
				adapter.resetFooter();
			}
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		applyResult((PagedAdapter.PageResult) result);
	}
}

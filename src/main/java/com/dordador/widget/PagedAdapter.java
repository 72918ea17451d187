/*
 * Wraps a source adapter of Identifiable items and appends one trailing row that either loads the
 * next page or marks the end of the list. buildQuery turns the fixed PageRequest and the next
 * PageCursor of the current PagingInfo into a query string, which it hands to the subclass's
 * loadPage. In MODE_TAP a load starts when the footer row is clicked; in MODE_ROLL it starts the
 * first time the footer row is built. The loading flag and the cached footerView stop a further
 * request until refreshPageLinks or resetFooter clears both.
 */
package com.dordador.widget;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dordador.util.UrlBuilder;
import com.dordador.imagetalk.R;
import com.dordador.imagetalk.model.Identifiable;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PagedAdapter<T extends Identifiable> extends KeyedArrayAdapter implements
		View.OnClickListener {
	/**
	 * MODE_TAP waits for a click on the footer row; MODE_ROLL starts loading as soon as the footer
	 * row is first built.
	 */
	public static enum LoadMode {
		MODE_TAP, MODE_ROLL
	}

	/**
	 * Fixed parts of every page request; either list may be null and is then skipped by
	 * buildQuery.
	 */
	public static final class PageRequest {
		public ArrayList<String> pathSegments;
		public ArrayList<BasicNameValuePair> queryParams;

		public PageRequest(final ArrayList<String> pathSegments, final ArrayList<BasicNameValuePair> queryParams) {
			super();
			this.pathSegments = pathSegments;
			this.queryParams = queryParams;
		}
	}

	public static final class PageResult {
		public ArrayList<Identifiable> items;
		public PagingInfo pageLinks;

		public PageResult(final ArrayList<Identifiable> items, final PagingInfo pageLinks) {
			super();
			this.items = items;
			this.pageLinks = pageLinks;
		}
	}

	public static class PageCursor implements Parcelable {
		public int start;
		public int count;

		private PageCursor(final int start, final int count) {
			this.start = start;
			this.count = count;
		}

		public static final PageCursor fromJson(final JSONObject json) {
			// A missing cursor object gives null; missing keys default to start 0 and count 20.
			return json == null ? null : new PageCursor(json.optInt("start", 0), json.optInt("count", 20));
		}

		public final JSONObject toJson() {
			JSONObject obj = null;
			try {
				obj = new JSONObject();
				obj.put("start", start);
				obj.put("count", count);
			} catch (final JSONException e) {
				e.printStackTrace();
				obj = null;
			}
			return obj;
		}

		public final String startText() {
			return String.valueOf(start);
		}

		public final String countText() {
			return String.valueOf(count);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(final Parcel dest, final int flags) {
			// Written as start then count; the Parcel constructor reads them back in that same
			// order.
			dest.writeInt(start);
			dest.writeInt(count);
		}

		private PageCursor(final Parcel in) {
			start = in.readInt();
			count = in.readInt();
		}

		public static final Parcelable.Creator<PageCursor> CREATOR = new Creator<PageCursor>() {
			@Override
			public PageCursor createFromParcel(final Parcel source) {
				return new PageCursor(source);
			}

			@Override
			public PageCursor[] newArray(final int size) {
				return new PageCursor[size];
			}
		};

	}

	/**
	 * Cursors to the previous and next page; either is null when that page is absent.
	 */
	public static class PagingInfo implements Parcelable {
		public PageCursor prev, next;

		private PagingInfo(final PageCursor prev, final PageCursor next) {
			this.prev = prev;
			this.next = next;
		}

		public final boolean hasPrev() {
			return prev != null;
		}

		public final boolean hasNext() {
			return next != null;
		}

		public static final PagingInfo fromJson(final JSONObject json) {
			// Absent prev or next objects become null cursors, so hasPrev and hasNext read false.
			return json == null ? null : new PagingInfo(PageCursor.fromJson(json.optJSONObject("prev")), PageCursor.fromJson(json.optJSONObject("next")));
		}

		public final JSONObject toJson() {
			JSONObject obj = null;
			try {
				obj = new JSONObject();
				if (prev != null) {
					obj.put("prev", prev.toJson());
				}
				if (next != null) {
					obj.put("next", next.toJson());
				}
			} catch (final JSONException e) {
				e.printStackTrace();
				obj = null;
			}
			return obj;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(final Parcel dest, final int flags) {
			// Either cursor may be null, and readParcelable restores null the same way, in the
			// same prev-then-next order.
			dest.writeParcelable(prev, flags);
			dest.writeParcelable(next, flags);
		}

		private PagingInfo(final Parcel in) {
			prev = in.readParcelable(PageCursor.class.getClassLoader());
			next = in.readParcelable(PageCursor.class.getClassLoader());
		}

		public static final Parcelable.Creator<PagingInfo> CREATOR = new Creator<PagingInfo>() {
			@Override
			public PagingInfo createFromParcel(final Parcel source) {
				return new PagingInfo(source);
			}

			@Override
			public PagingInfo[] newArray(final int size) {
				return new PagingInfo[size];
			}
		};

	}

	protected View footerView = null;

	private Context appContext;

	/**
	 * hasMore adds the trailing row to the count, hasNext chooses the load footer over the end
	 * marker, and loading blocks a second click while a page is being fetched.
	 */
	protected AtomicBoolean hasMore = new AtomicBoolean(true), hasNext = new AtomicBoolean(true), loading = new AtomicBoolean(false);

	protected PageRequest params;

	protected PagingInfo pageLinks;

	protected View endView = null;

	protected LoadMode loadMode = LoadMode.MODE_TAP;

	public PagedAdapter(final Context context, final ArrayAdapter<Identifiable> source, final PageRequest params, final PagingInfo pageLinks) {
		super(source);
		appContext = context;
		this.params = params;
		this.pageLinks = pageLinks;
		updateHasNext();
	}

	private void updateHasNext() {
		if (pageLinks == null || !pageLinks.hasNext()) {
			hasNext.set(false);
		} else {
			hasNext.set(true);
		}
	}

	public final void setPageLinks(final PagingInfo pageLinks) {
		this.pageLinks = pageLinks;
		updateHasNext();
	}

	/**
	 * Appends the path, then the query parameters, then start and count from the next cursor; with
	 * a next cursor of start 40 and count 20, the values 40 and 20 are appended last. Without
	 * params the result is an empty string.
	 */
	private String buildQuery() {
		String query = null;
		if (params != null) {
			final UrlBuilder builder = new UrlBuilder();
			if (params.pathSegments != null) {
				for (int i = 0; i < params.pathSegments.size(); i++) {
					builder.appendPath(params.pathSegments.get(i));
				}
			}
			if (params.queryParams != null) {
				BasicNameValuePair param;
				for (int i = 0; i < params.queryParams.size(); i++) {
					param = params.queryParams.get(i);
					if (param != null) {
						builder.appendParam(param.getName(), param.getValue());
					}
				}
			}
			if (pageLinks != null && pageLinks.next != null) {
				builder.appendParam("start", pageLinks.next.startText()).appendParam("count", pageLinks.next.countText());
			}
			query = builder.toString();
		} else {
			query = "";
		}
		return query;
	}

	/**
	 * One extra row for the footer or end marker while hasMore is set.
	 */
	public int getCount() {
		int count = super.getCount();
		if (hasMore.get()) {
			count += 1;
		}
		return count;
	}

	@Override
	public int getItemViewType(final int position) {
		// The trailing row is kept out of view recycling, so it is never exchanged with ordinary
		// item rows.
		if (position == getSource().getCount()) {
			return IGNORE_ITEM_VIEW_TYPE;
		} else {
			return super.getItemViewType(position);
		}
	}

	public Object getItem(final int index) {
		// The trailing row has no item behind it.
		if (index == super.getCount()) {
			return null;
		} else {
			return super.getItem(index);
		}
	}

	public int getViewTypeCount() {
		return super.getViewTypeCount() + 1;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		View view = null;
		switch (loadMode) {
		case MODE_TAP:
			// The footer view is built once and reused until refreshPageLinks or resetFooter
			// clears it.
			if (position == super.getCount() && hasMore.get()) {
				if (hasNext.get()) {
					if (footerView == null) {
						footerView = createFooterView(parent);
					}
					view = footerView;
				} else {
					if (endView == null) {
						endView = createEndView(parent);
					}
					view = endView;
				}
			}
			break;
		case MODE_ROLL:
			if (position == super.getCount() && hasMore.get()) {
				if (hasNext.get()) {
					if (footerView == null) {
						footerView = createFooterView(parent);
						// A load starts only when the footer is newly built, so redrawing the same
						// footer row does not request the page again.
						loading.set(true);
						showLoading(footerView);
						loadPage(buildQuery());
					}
					view = footerView;
				} else {
					if (endView == null) {
						endView = createEndView(parent);
					}
					view = endView;
				}
			}
			break;
		}
		if (view != null) {
			return view;
		} else {
			return super.getView(position, convertView, parent);
		}
	}

	protected View createFooterView(final ViewGroup parent) {
		// Inflating the default layouts needs the context given to the constructor; without it a
		// subclass has to override this method.
		if (appContext == null) {
			throw new RuntimeException("You must either override getTapPendingView()");
		}
		final LayoutInflater infalInflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = infalInflater.inflate(R.layout.update_load_list_footer, parent, false);
		// The adapter itself listens for clicks, so onClick can start the next load.
		view.setOnClickListener(this);
		return view;
	}

	protected View createEndView(final ViewGroup parent) {
		if (appContext == null) {
			throw new RuntimeException("You must either override getEndIndicatorView()");
		}
		final LayoutInflater infalInflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return infalInflater.inflate(R.layout.end_indicator_layout, parent, false);
	}

	protected final Context appContext() {
		return appContext;
	}

	@Override
	public void onClick(final View view) {
		// Only clicks on the current footer start a load, and not while one is running.
		if (view != null && (view == footerView) && !loading.get()) {
			loading.set(true);
			showLoading(view);
			loadPage(buildQuery());
		}
	}

	protected void showLoading(final View view) {
		if (view != null) {
			// The progress bar is shown only when the loading label exists in the footer layout.
			final TextView label = (TextView) view.findViewById(R.id.update_load_list_footer_loading_text);
			if (label != null) {
				label.setText(appContext.getString(R.string.loading));
				final ProgressBar progress = (ProgressBar) view.findViewById(R.id.update_load_list_footer_progress_bar);
				if (progress != null) {
					progress.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Receives the string from buildQuery; until refreshPageLinks or resetFooter runs, loading
	 * stays set and the same footer is kept, so no further page is requested.
	 */
	protected abstract void loadPage(final String queryString);

	public final void refreshPageLinks(final PagingInfo links) {
		// New links update hasNext; dropping the footer makes the next getView build a fresh one,
		// which in MODE_ROLL starts the following load.
		setPageLinks(links);
		this.footerView = null;
		loading.set(false);
		notifyDataSetChanged();
	}

	public final void resetFooter() {
		// Clears loading and the footer without changing the page links, so the same page can be
		// requested again.
		footerView = null;
		loading.set(false);
		notifyDataSetChanged();
	}
}

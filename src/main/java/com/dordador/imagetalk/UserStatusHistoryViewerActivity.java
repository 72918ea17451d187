/*
 * Shows one user's status history. A background thread loads the user's profile for the title,
 * then the first ten statuses, and hands both to the main thread, which wraps a row adapter in a
 * PagedAdapter. When that adapter asks for more, loadPage starts a LoadPageTask that fetches the
 * next-page URL and turns it into a PageResult. A network failure on either path sends message 0
 * to the handler, and tapping a row opens that status.
 */
package com.dordador.imagetalk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dordador.util.ActivityLauncher;
import com.dordador.util.ImageUtils;
import com.dordador.util.NetUtils;
import com.dordador.util.ToastUtils;
import com.dordador.util.UrlBuilder;
import com.dordador.util.UserPrefs;
import com.dordador.imagetalk.model.Identifiable;
import com.dordador.imagetalk.model.Post3;
import com.dordador.imagetalk.model.UserBrief;
import com.dordador.widget.PagedAdapter;
import com.dordador.widget.PagedAdapter.PageRequest;
import com.dordador.widget.PagedAdapter.PageResult;
import com.dordador.widget.PagedAdapter.PagingInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 查看用户状态历史记录
 *
 */
public class UserStatusHistoryViewerActivity extends NetworkBaseActivity implements
		AdapterView.OnItemClickListener
{

	private ListView listView;
	private View loadingLayout;
	private TextView titleView;
	private Post3 status;
	private UserBrief userInfo;
	
	private String userId;
	private String userIdentifier;
	/**
	 * Null until BindAdapterRunnable runs; onItemClick and LoadPageTask both use it.
	 */
	private PagedAdapter<Identifiable> statusAdapter;
	/**
	 * Set true for the duration of LoadStatusesRunnable and cleared in its finally block.
	 */
	private boolean loading = false;
	
	/**
	 * Built on the main thread during construction, so the runnables posted to it can touch the
	 * views.
	 */
	private Handler handler = new UserStatusHistoryHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The user_id extra is the first path segment of both the profile URL and the statuses
		// URL.
		this.userId = getIntent().getStringExtra("user_id");
		
		setContentView(R.layout.user_status_history_viewer);
		
		this.listView = (ListView) findViewById(R.id.user_status_history_viewer_list);
		this.loadingLayout = findViewById(R.id.user_status_history_viewer_loading_layout);
		this.loadingLayout.setVisibility(View.GONE);
		this.titleView = (TextView) findViewById(R.id.user_status_history_viewer_title);
		
		this.listView.setOnItemClickListener(this);
		
		if (!loading)
			new Thread(new LoadStatusesRunnable()).start();
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		if (parent == listView)
		{
			// Header rows shift list positions; with one header, a tap at position 3 reads adapter
			// item 2.
			position -= listView.getHeaderViewsCount();
			Post3 status = (Post3) this.statusAdapter.getItem(position);
			if (status != null)
				ActivityLauncher.openStatus(this, status.id);
		}
	}
	
	/**
	 * 加载用户状态更多
	 *
	 */
	private final class LoadPageTask extends FeedAppendTask
	{
		public LoadPageTask(PagedAdapter<Identifiable> adapter, String url)
		{
			super(adapter, url);
		}
		
		@Override
		protected final Object doInBackground(Object... params)
		{
			return (loadPage());
		}
		
		/**
		 * Fetches the URL in query with the stored token. A response containing "data" yields a
		 * PageResult of the parsed Post3 items and its paging block. A null response, a response
		 * without "data" or a network error returns null, and the network error also sends message
		 * 0.
		 */
		private PageResult loadPage()
		{
			ArrayList<Identifiable> items = new ArrayList<Identifiable>();
			
			try
			{
				String accessToken = UserPrefs
						.getOauthToken(UserStatusHistoryViewerActivity.this);
				JSONObject json = NetUtils.getJson(
						UserStatusHistoryViewerActivity.this, this.query, accessToken);
				if (json != null && json.has("data"))
				{
					PagingInfo paging = PagingInfo.fromJson(json
							.optJSONObject("paging"));
					JSONArray dataJson = json.optJSONArray("data");
					if (dataJson != null)
					{
						for (int index = 0; index < dataJson
								.length(); index++)
						{
							Post3 status = Post3.fromJson(dataJson
									.optJSONObject(index));
							// Items that Post3.fromJson cannot parse are left out of the page.
							if (status != null)
								items.add(status);
						}
					}
					return (new PageResult(items, paging));
				}
			}
			catch (NetUtils.NetworkException ex)
			{
				handler.sendEmptyMessage(0);
			}
			
			return (null);
		}
	}
	
	private final class LoadStatusesRunnable implements Runnable
	{
		public final void run()
		{
			UserStatusHistoryViewerActivity context = UserStatusHistoryViewerActivity.this;
			ArrayList<Identifiable> items = new ArrayList<Identifiable>();
			
			try
			{
				loading = true;
				
				if (handler != null)
					handler.post(new ShowLoadingRunnable());
				
				// The first request fetches the user's profile, which only fills the title.
				String url = new UrlBuilder().append(userId)
						.toString();
				String accessToken = UserPrefs.getOauthToken(context);
				JSONObject json = NetUtils
						.getJson(context, url, accessToken);
				if (json != null)
				{
					// userIdentifier is set only when the profile parses and has a non-empty id.
					userInfo = UserBrief.fromJson(json);
					if (userInfo != null)
						if (!TextUtils.isEmpty(userInfo.id))
							userIdentifier = userInfo.id;
				}
				
				// The first page starts at index 0 and holds 10 statuses.
				int startIndex = 0;
				int pageSize = 10;
				accessToken = UserPrefs.getOauthToken(context);
				url = new UrlBuilder().append(userId)
						.append("statuses")
						.param("start", String.valueOf(startIndex))
						.param("count", String.valueOf(pageSize))
						.toString();
				json = NetUtils.getJson(context, url,
						accessToken);
				if (json != null && json.has("data"))
				{
					JSONArray dataJson = json.optJSONArray("data");
					if (dataJson != null)
					{
						for (int index = 0; index < dataJson
								.length(); index++)
						{
							Post3 status = Post3.fromJson(dataJson
									.optJSONObject(index));
							if (status != null)
								items.add(status);
						}
					}
				}
				// The same path segments and start/count values as the request above become the
				// PagedAdapter's PageRequest.
				ArrayList<String> params1 = new ArrayList<String>();
				params1.add(userId);
				params1.add("statuses");
				ArrayList<BasicNameValuePair> params2 = new ArrayList<BasicNameValuePair>();
				params2.add(new BasicNameValuePair("start", String.valueOf(startIndex)));
				params2.add(new BasicNameValuePair("count", String.valueOf(pageSize)));
				PageRequest pageRequest = new PageRequest(params1,
						params2);
				
				// Posted even when no statuses came back, which binds an empty list.
				handler.post(new BindAdapterRunnable(items, pageRequest, status));
			}
			catch (NetUtils.NetworkException ex)
			{
				handler.sendEmptyMessage(0);
			}
			finally
			{
				// Runs after success or failure, so the loading layout is always hidden again.
				loading = false;
				
				if (handler != null)
					handler.post(new HideLoadingRunnable());
			}
		}
	}
	
	/**
	 * 绑定适配器
	 *
	 */
	private final class BindAdapterRunnable implements Runnable
	{
		private PageRequest requestParams;
		private PagingInfo pagingInfo;
		private ArrayList<Identifiable> statuses;
		private Post3 status;
		
		public BindAdapterRunnable(ArrayList<Identifiable> statuses,
				PageRequest requestParams, Post3 status)
		{
			this.statuses = statuses;
			this.requestParams = requestParams;
			// The first response's paging block is not parsed here, so the PagedAdapter starts
			// with null paging info.
			this.pagingInfo = null;
			this.status = status;
		}
		
		public final void run()
		{
			// The title template takes the user's name; without a profile the title stays as laid
			// out.
			if (userInfo != null)
			{
				titleView.setText(getString(R.string.user_status_history_viewer_title_template, userInfo.name));
			}
			
			if (statuses != null)
			{
				StatusAdapter adapter = new StatusAdapter(
						UserStatusHistoryViewerActivity.this,
						statuses);
				statusAdapter = new PagedAdapter<Identifiable>(
						UserStatusHistoryViewerActivity.this, adapter,
						requestParams, pagingInfo)
				{
					// Called by PagedAdapter with the next page's URL; each call runs a new
					// LoadPageTask against the same adapter.
					@Override
					protected final void loadPage(String nextPageUrl)
					{
						new LoadPageTask(statusAdapter,
								nextPageUrl)
								.execute(new Void[] { });
					}
				};
				listView.setAdapter(statusAdapter);
			}
		}
	}
	
	/**
	 * 显示加载提示
	 *
	 */
	private final class ShowLoadingRunnable implements Runnable
	{
		public final void run()
		{
			loadingLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 隐藏加载提示
	 *
	 */
	private final class HideLoadingRunnable implements Runnable
	{
		public final void run()
		{
			loadingLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 展示状态
	 *
	 */
	private final class StatusAdapter extends ArrayAdapter<Identifiable>
	{
		public StatusAdapter(Context context,
				List<Identifiable> objects)
		{
			super(context, 0, objects);
		}

		public final View getView(int position, View convertView,
				ViewGroup parent)
		{
			// Recycled rows are reused, and all three fields are set again below.
			if (convertView == null)
			{
				LayoutInflater inflater = getLayoutInflater();
				convertView = inflater.inflate(
						R.layout.user_status_history_list_item, null);
			}

			Post3 status = (Post3) getItem(position);
			TextView contentText = (TextView) convertView
					.findViewById(R.id.user_status_history_list_item_content);
			TextView createdAtText = (TextView) convertView
					.findViewById(R.id.user_status_history_list_item_created_at);
			TextView commentText = (TextView) convertView
					.findViewById(R.id.user_status_history_list_item_comment);

			contentText.setText(status.content);
			// The creation time is formatted relative to the current clock.
			createdAtText.setText(ImageUtils.formatRelativeTime(this.getContext(),
					status.createdAt, System.currentTimeMillis()));
			// The comment count is shown only when above zero; otherwise the text is cleared and
			// hidden so a recycled row does not keep an old count.
			if (status.commentCount > 0)
			{
				commentText.setText(String.valueOf(status.commentCount));
				commentText.setVisibility(View.VISIBLE);
			}
			else
			{
				commentText.setText("");
				commentText.setVisibility(View.GONE);
			}

			return (convertView);
		}
	}
	
	/**
	 * Message 0: loading failed (network or server error).
	 */
	private static final class UserStatusHistoryHandler extends Handler
	{
		private final Context context;
		
		public UserStatusHistoryHandler(Context context)
		{
			this.context = context;
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == 0)
				ToastUtils.showShort(context, context.getString(R.string.network_connection_occured_error));
		}
	}
	
}

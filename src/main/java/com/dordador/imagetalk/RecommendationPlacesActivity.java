/*
 * Shows a list of recommended places fetched from the server's random_places endpoint and lets the
 * user toggle a follow mark on each one. When the user leaves with back or the done button, the
 * ids of all marked places go to the server in one background request. Network work runs on plain
 * threads, which pass results back through the handler as runnables that switch between the list,
 * a loading hint and a network-error hint. The shared loading flag keeps a new load from starting
 * while one is running.
 */
package com.dordador.imagetalk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dordador.util.NetUtils;
import com.dordador.util.NetUtils.NetworkException;
import com.dordador.util.ToastUtils;
import com.dordador.util.Transitions;
import com.dordador.util.UrlBuilder;
import com.dordador.util.UserPrefs;
import com.dordador.imagetalk.a.Place;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class RecommendationPlacesActivity extends Activity implements
		View.OnClickListener, ListView.OnItemClickListener
{

	private ListView listView;
	private TextView doneButton;
	private View loadingHint;
	private View networkErrorHint;
	private View refreshButton;
	/**
	 * Footer row that also acts as a "load again" button; the footer click turns on its progress
	 * bar and text, and ShowPlacesRunnable resets them.
	 */
	View footerView;
	/**
	 * Null until the first successful load, so the click and follow paths check it before use;
	 * each load replaces it with a new adapter.
	 */
	private PlaceAdapter adapter;

	/**
	 * When true, a failed follow request is not reported through the handler.
	 */
	boolean finishing = false;
	// 正在加载数据中...
	boolean loading = false;

	/**
	 * Created while the activity is being constructed on the main thread, so runnables and
	 * messages sent to it run where the views may be touched.
	 */
	private Handler handler = new RecommendationPlacesHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.recommendation_place_layout);

		this.listView = (ListView) findViewById(R.id.recommendation_place_layout_listview);
		this.doneButton = (TextView) findViewById(R.id.recommendation_place_layout_done);
		this.loadingHint = findViewById(R.id.recommendation_place_layout_loading_hint);
		// Both hints start hidden; the loading and error runnables decide which one is shown.
		this.loadingHint.setVisibility(View.GONE);
		this.networkErrorHint = findViewById(R.id.recommendation_place_layout_network_error_hint);
		this.networkErrorHint.setVisibility(View.GONE);
		this.refreshButton = networkErrorHint
				.findViewById(R.id.network_error_hint_refresh);

		this.footerView = getLayoutInflater().inflate(
				R.layout.recommendation_place_list_footer, null);
		this.listView.addFooterView(footerView);

		this.listView.setOnItemClickListener(this);
		this.doneButton.setOnClickListener(this);
		this.refreshButton.setOnClickListener(new View.OnClickListener()
		{
			public final void onClick(View v)
			{
				ToastUtils.showShort(RecommendationPlacesActivity.this,
						getString(R.string.trying_to_refresh));
				// Retry loads with more=false, so the full-screen loading hint replaces the error
				// hint while the request runs.
				loadPlaces(false);
			}
		});
		this.footerView.setOnClickListener(new View.OnClickListener()
		{
			public final void onClick(View v)
			{
				// While a load is running the tap does nothing; otherwise the footer shows its
				// progress bar and loading text until ShowPlacesRunnable resets them.
				if (!loading)
				{
					loadPlaces(true);
					TextView footerTextView = (TextView) footerView
							.findViewById(R.id.recommendation_place_list_footer_loading_text);
					ProgressBar footerProgressBar = (ProgressBar) footerView
							.findViewById(R.id.recommendation_place_list_footer_progress_bar);
					footerProgressBar.setVisibility(View.VISIBLE);
					footerTextView.setText(R.string.loading);
				}
			}
		});

		loadPlaces(false);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{

		// 切换当前行的选中状态
		if (adapter != null)
		{
			Place place = adapter.getItem(position);
			if (place != null)
			{
				// Flips the mark; notifyDataSetChanged rebinds the rows, so refreshItemChecked
				// redraws the button.
				place.selected = (!place.selected ? true : false);

				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Styles a row's follow button. Selected gives a centred followed label with no icon and zero
	 * padding, and unselected restores the left icon, its padding and the follow-here label. Both
	 * branches set every property because recycled rows may arrive in either state.
	 */
	public void refreshItemChecked(TextView item, boolean selected)
	{
		if (selected)
		{
			item.setBackgroundResource(R.drawable.btn_blue_selected_background);
			item.setPadding(0, 0, 0, 0);
			item.setGravity(Gravity.CENTER);
			item.setText(getResources().getString(R.string.followed));
			item.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
		else
		{
			item.setBackgroundResource(R.drawable.btn_blue_drawable);
			item.setPadding(getResources().getDimensionPixelSize(
					R.dimen.btn_base_with_drawable_left_padding_left), 0,
					getResources().getDimensionPixelSize(
							R.dimen.btn_base_with_drawable_left_padding_right),
					0);
			item.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			item.setText(getResources().getString(R.string.follow_here));
			item.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.icon_follow, 0, 0, 0);
		}
	}

	private final class PlaceAdapter extends ArrayAdapter<Place>
	{
		public PlaceAdapter(Context context, List<Place> objects)
		{
			// Resource id 0 is passed because getView inflates its own row layout.
			super(context, 0, objects);
		}

		public final View getView(int position, View convertView,
				ViewGroup parent)
		{
			// A recycled row is reused as it is, and every field below is set again for the new
			// place.
			if (convertView == null)
			{
				LayoutInflater inflater = getLayoutInflater();
				convertView = inflater.inflate(
						R.layout.recommendation_place_list_item, null);
			}

			Place place = getItem(position);
			TextView nameText = (TextView) convertView
					.findViewById(R.id.recommendation_place_list_item_name_text);
			TextView addressText = (TextView) convertView
					.findViewById(R.id.recommendation_place_list_item_address_text);
			nameText.setText(place.name);
			addressText.setText(place.address);

			TextView followTextView = (TextView) convertView
					.findViewById(R.id.recommendation_place_list_item_follow_btn);
			// onClick reads this tag for the follow button id to find which place to toggle.
			followTextView.setTag(place);

			refreshItemChecked(followTextView, place.selected);
			return (convertView);
		}
	}

	@Override
	public void onBackPressed()
	{
		// followSelected runs after finish; it reads only the adapter already in memory and sends
		// its request on a separate thread.
		setResult(RESULT_OK);
		finish();

		Transitions.playExitAnimation(this);

		// 开始关注
		followSelected();
	}

	/**
	 * The done button ends the screen the same way as back; the follow button toggles the place
	 * stored in its tag.
	 */
	public void onClick(View view)
	{
		switch (view.getId())
		{
			// 完成
			case R.id.recommendation_place_layout_done:
				setResult(RESULT_OK);
				finish();

				Transitions.playExitAnimation(this);

				// 开始关注
				followSelected();
				break;
			// 关注
			case R.id.recommendation_place_list_item_follow_btn:
				Place place = (Place) view.getTag();
				if (place != null)
				{
					if (adapter != null)
					{
						place.selected = (!place.selected ? true : false);

						adapter.notifyDataSetChanged();
					}
				}
				break;
		}
	}

	/**
	 * 关注选中的地方
	 */
	final void followSelected()
	{
		// No adapter means no load has succeeded, so there is nothing to follow.
		if (adapter == null)
			return;
		String ids = "";
		for (int index = 0; index < adapter.getCount(); index++)
		{
			Place place = adapter.getItem(index);
			// Each selected id goes in front of those found so far, so selected ids a, b, c in
			// list order become "c,b,a"; null or unselected items leave the string unchanged.
			ids = (place != null && (place.selected) ? new StringBuilder()
					.append(place.getId())
					.append(TextUtils.isEmpty(ids) ? "" : ",").append(ids)
					.toString() : ids);
		}
		// An empty string means nothing was selected, and no request is made.
		if (!TextUtils.isEmpty(ids))
		{
			new Thread(new FollowRunnable(getBaseContext(), ids)).start();
		}
	}

	/**
	 * Posts the comma-joined ids as the form field "ids" to the current user's following_objects
	 * URL with the stored token, and reports a network failure as message 1000.
	 */
	private final class FollowRunnable implements Runnable
	{

		String ids;
		Context context;

		FollowRunnable(Context c, String ids)
		{
			this.ids = ids;
			this.context = c;
		}

		public final void run()
		{
			try
			{
				String uid = UserPrefs.getUserId(context);
				String accessToken = UserPrefs.getOauthToken(context);

				String url = new UrlBuilder().append(uid).append("following_objects")
						.toString();
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("ids", ids));
				NetUtils.postJson(context, url, accessToken, params);
			}
			catch (NetworkException ex)
			{
				ex.printStackTrace();
				// 发出操作失败的消息
				if (handler != null && !finishing)
					handler.sendEmptyMessage(1000);
			}
		}
	}

	/**
	 * 加载数据线程
	 */
	final void loadPlaces(boolean more)
	{
		// Ignores the call while a load is running, so taps during a load start no extra threads.
		if (loading)
			return;
		new Thread(new LoadPlacesRunnable(more)).start();
	}

	private final class LoadPlacesRunnable implements Runnable
	{
		private boolean showLoading;

		public LoadPlacesRunnable(boolean showLoading)
		{
			this.showLoading = showLoading;
		}

		public final void run()
		{
			ArrayList<Place> places = new ArrayList<Place>();

			try
			{
				// Cleared again in finally on every outcome.
				loading = true;

				// A first load or a retry (more=false) swaps the screen to the loading hint. A
				// load started from the footer keeps the list visible and relies on the footer's
				// own progress bar.
				if (!showLoading)
				{
					handler.post(new ShowLoadingRunnable());
				}

				String url = new UrlBuilder().append("random_places").toString();
				String token = UserPrefs
						.getOauthToken(RecommendationPlacesActivity.this);
				JSONObject json = NetUtils.getJson(
						RecommendationPlacesActivity.this, url, token);
				if (json != null)
				{
					JSONArray dataJson = json.optJSONArray("data");
					if (dataJson != null)
					{
						for (int index = 0; index < dataJson.length(); index++)
						{
							JSONObject placeJson = dataJson.optJSONObject(index);
							Place place;
							// Entries that are not JSON objects are skipped.
							if (placeJson == null)
							{
								place = null;
							}
							else
							{
								String id = placeJson.optString("id");
								String name = placeJson.optString("name");
								String address = placeJson.optString("address");
								JSONObject pictureJson = placeJson
										.optJSONObject("picture");
								String smallUrl;
								String originUrl;
								if (pictureJson != null)
								{
									smallUrl = pictureJson.optString("small");
									originUrl = pictureJson.optString("origin");
								}
								else
								{
									originUrl = null;
									smallUrl = null;
								}
								// Entries without a picture object get null URLs and a photo count
								// of 0.
								int photoCount = pictureJson != null ? pictureJson
										.optInt("photo_count") : 0;
								place = new Place(id, name, address, originUrl,
										smallUrl, photoCount);
							}
							if (place != null)
								places.add(place);
						}
					}
					// Posted even when "data" is missing, which gives an empty list rather than
					// the error hint.
					handler.post(new ShowPlacesRunnable(places));
				}
				else
				{
					// A null response shows the error hint, like a network exception does.
					handler.post(new ShowErrorRunnable());
				}
			}
			catch (NetworkException ex)
			{
				// 取消loading标识
				loading = false;

				ex.printStackTrace();

				handler.post(new ShowErrorRunnable());
			}
			finally
			{
				// 将标识为loading的flag置为false
				loading = false;

				// Posted after the show or error runnable, so the main thread runs it second. It
				// removes the loading hint, and it hides the error hint only when the list is
				// visible, so an error screen stays up.
				handler.post(new HideLoadingRunnable());
			}
		}
	}

	/**
	 * 显示添加的data数据
	 */
	private final class ShowPlacesRunnable implements Runnable
	{
		private ArrayList<Place> places;

		public ShowPlacesRunnable(ArrayList<Place> places)
		{
			this.places = places;
		}

		public final void run()
		{
			// A new adapter over only the fetched places replaces the old one, so a footer load
			// shows a new set instead of adding to the list, and earlier selections are dropped.
			adapter = new PlaceAdapter(
					RecommendationPlacesActivity.this, places);
			listView.setAdapter(adapter);

			// 显示必要信息, 隐藏提示框
			listView.setVisibility(View.VISIBLE);
			loadingHint.setVisibility(View.GONE);
			networkErrorHint.setVisibility(View.GONE);

			// ListView footer
			TextView footerTextView = (TextView) footerView
					.findViewById(R.id.recommendation_place_list_footer_loading_text);
			ProgressBar footerProgressBar = (ProgressBar) footerView
					.findViewById(R.id.recommendation_place_list_footer_progress_bar);
			// Puts the footer back to its idle state so it can be tapped to load again.
			footerProgressBar.setVisibility(View.GONE);
			footerTextView.setText(R.string.requery_recommendation_place);
		}
	}

	private final class ShowLoadingRunnable implements Runnable
	{
		public final void run()
		{
			loadingHint.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			networkErrorHint.setVisibility(View.GONE);
		}
	}

	private final class HideLoadingRunnable implements Runnable
	{
		public final void run()
		{
			loadingHint.setVisibility(View.GONE);
			// The list is visible only after a successful load, and only then is the error hint
			// hidden.
			if (listView.getVisibility() == View.VISIBLE)
				networkErrorHint.setVisibility(View.GONE);
		}
	}

	private final class ShowErrorRunnable implements Runnable
	{
		public final void run()
		{
			listView.setVisibility(View.GONE);
			loadingHint.setVisibility(View.GONE);
			networkErrorHint.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * 1000: following the chosen places failed.
	 */
	private static final class RecommendationPlacesHandler extends Handler
	{
		private final Context context;

		RecommendationPlacesHandler(Context context)
		{
			this.context = context;
		}

		@Override
		public void handleMessage(android.os.Message msg)
		{
			if (msg.what == 1000)
			{
				ToastUtils.showShort(context, context.getString(R.string.follow_place_failed));
			}
		}
	}
}

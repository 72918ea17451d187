/*
 * Shows the statuses of the user given by the user_id extra and lets that list be edited to delete
 * entries. onCreate hides the state views and starts LoadStatusesTask on a worker thread. The task
 * fetches the first page, parses each data entry into a Post3 and posts runnables to the handler
 * to show the loading view, the empty hint, the network error view or the list. The editMode flag
 * is shared by the Edit button, the back key and StatusAdapter.getView, which reads it on each
 * redraw to swap the comment count for a delete button. A delete click stores the status, confirms
 * with a dialog, removes the row at once and sends the DELETE request in the background.
 */
package com.dordador.imagetalk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.dordador.widget.PagedAdapter;
import com.dordador.widget.PagedAdapter.PageRequest;
import com.dordador.widget.PagedAdapter.PagingInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyStatusHistoryViewerActivity extends NetworkBaseActivity implements OnItemClickListener {
	private String userId;
	
	private ListView listView;
	private PagedAdapter<Identifiable> listAdapter;
	private TextView editButton;
	private View loadingLayout;
	private View networkErrorLayout;
	private View emptyHintLayout;
	
	/**
	 * True while LoadStatusesTask runs; loadStatuses and the refresh button skip starting another
	 * load while it is set.
	 */
	private boolean loading = false;
	/**
	 * Read by StatusAdapter.getView, so every change is followed by notifyDataSetChanged to redraw
	 * the rows.
	 */
	private boolean editMode = false;
	
	/**
	 * Created with the activity, so its messages and posted runnables run on the UI thread; the
	 * worker tasks make every view change through it.
	 */
	private Handler handler = new MyStatusHistoryViewerHandler(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		userId = getIntent().getStringExtra("user_id");
		
		setContentView(R.layout.my_status_history_viewer);
		
		listView = (ListView)findViewById(R.id.my_status_history_viewer_list);
		loadingLayout = findViewById(R.id.my_status_history_viewer_loading_layout);
		// The state views start hidden; the load task decides which one to reveal.
		loadingLayout.setVisibility(View.GONE);
		editButton = (TextView)findViewById(R.id.my_status_history_viewer_edit);
		// Stays hidden until SetAdapterRunnable shows a non-empty list.
		editButton.setVisibility(View.GONE);
		
		networkErrorLayout = findViewById(R.id.my_status_history_viewer_network_error_hint_layout);
		networkErrorLayout.setVisibility(View.GONE);
		emptyHintLayout = findViewById(R.id.my_status_history_viewer_list_empty_hint);
		emptyHintLayout.setVisibility(View.GONE);
		
		listView.setOnItemClickListener(this);
		
		loadStatuses();
	}
	
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.my_status_history_viewer_edit:
				// The adapter is null until the first successful load, hence the checks before
				// redrawing.
				if(editMode) {
				    editMode = false;
				    if(listAdapter != null) {
				        listAdapter.notifyDataSetChanged();
                    }
				    updateEditButton();
				} else {
					editMode = true;
					if(listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
					updateEditButton();
				}
				break;
			case R.id.network_error_hint_refresh:
					// Ignored while a load is in progress, so a refresh tap cannot start a second
					// concurrent fetch.
					if(!loading) {
						ToastUtils.showShort(MyStatusHistoryViewerActivity.this,
								getString(R.string.trying_to_refresh));
						
						networkErrorLayout.setVisibility(View.GONE);
						loadStatuses();
					}
				
				break;
				
			case R.id.my_status_history_list_item_delete:
				// StatusAdapter.getView tags each delete view with its row's status.
				Post3 status = (Post3)v.getTag();
				if(status != null) {
					// Kept in a field because the dialog from onCreateDialog is built once and
					// reads the status only when OK is tapped.
					pendingDeleteStatus = status;
					showDialog(DELETE_SELECTED_STATUS_DIALOG);
				}
				break;
		}
	}
	
	private void updateEditButton() {
		if(editMode) {
			editButton.setText(R.string.done);
		} else {
			editButton.setText(R.string.edit);
		}
	}
	
	/**
	 * Starts one background load; all result handling then goes through handler posts.
	 */
	private void loadStatuses() {
		if(!loading) {
			new Thread(new LoadStatusesTask()).start();
		}
	}

	private final class ShowLoadingRunnable implements Runnable {
		@Override
		public void run() {
			loadingLayout.setVisibility(View.VISIBLE);
		}
	}
	
	private final class HideLoadingRunnable implements Runnable {
		@Override
		public void run() {
			loadingLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Empty result: hides the list, loading and error views and shows only the hint.
	 */
	private final class ShowEmptyHintRunnable implements Runnable {
		@Override
		public void run() {
			listView.setVisibility(View.GONE);
			emptyHintLayout.setVisibility(View.VISIBLE);
			loadingLayout.setVisibility(View.GONE);
			networkErrorLayout.setVisibility(View.GONE);
		}
	}

	private final class ShowNetworkErrorRunnable implements Runnable {
		@Override
		public void run() {
			listView.setVisibility(View.GONE);
			emptyHintLayout.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.GONE);
			networkErrorLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Carries the parsed page to the UI thread and builds the adapter there, since the list and
	 * its adapter must be changed on the UI thread.
	 */
	private final class SetAdapterRunnable implements Runnable {
		private ArrayList<Identifiable> statuses;
		private PageRequest cacheKey;
		private PagingInfo pagingInfo;
		
		public SetAdapterRunnable(ArrayList<Identifiable> statuses,
				PageRequest cacheKey, PagingInfo pagingInfo) {
			super();
			this.statuses = statuses;
			this.cacheKey = cacheKey;
			this.pagingInfo = pagingInfo;
		}

		@Override
		public void run() {
			editButton.setVisibility(View.VISIBLE);
			listView.setVisibility(View.VISIBLE);
			
			if(statuses != null) {
				// Wraps the plain ArrayAdapter in a PagedAdapter together with the cache key and
				// the server's paging info.
				StatusAdapter adapter = new StatusAdapter(MyStatusHistoryViewerActivity.this, statuses);
				listAdapter = new PagedAdapter<Identifiable>(MyStatusHistoryViewerActivity.this,
						adapter, cacheKey, pagingInfo) {

					@Override
					protected void loadPage(String statusId) {
					}
				};
				listView.setAdapter(listAdapter);
			}
		}
	}

	private final class LoadStatusesTask implements Runnable {
		@Override
		public void run() {
			// Stays null when the reply has no data.
			PagingInfo pagingInfo = null;
			final MyStatusHistoryViewerActivity context = MyStatusHistoryViewerActivity.this;
			ArrayList<Identifiable> statuses = new ArrayList<Identifiable>();
			
			try {
				// Set before any work, so refresh taps are ignored until the finally block clears
				// it.
				loading = true;
				if(handler != null) {
					handler.post(new ShowLoadingRunnable());
				}
				
				String oauthToken = UserPrefs.getOauthToken(context);
				
				UrlBuilder builder = new UrlBuilder();
				// Requests the first page at the path userId/statuses with start=0 and
				// count=LIST_PAGE_SIZE, that is 10.
				builder.appendPath(userId).appendPath("statuses").appendQuery("start", "0")
					.appendQuery("count", String.valueOf(LIST_PAGE_SIZE));
				String url = builder.toString();
				JSONObject json = NetUtils.getJson(context, url, oauthToken);
				
				// A null reply or one without data leaves the list empty, which shows the empty
				// hint rather than the error view.
				if(json != null && json.has("data")) {
					pagingInfo = PagingInfo.fromJson(json.optJSONObject("paging"));
					JSONArray jsonArray = json.optJSONArray("data");
					if(jsonArray != null) {
						for(int i = 0; i < jsonArray.length(); ++i) {
							// Entries that fail to parse are dropped, so a page of 10 entries may
							// show fewer rows.
							Post3 status = Post3.fromJson(jsonArray.optJSONObject(i));
							if(status != null) {
								statuses.add(status);
							}
						}
					}
				}
				
				if(statuses.size() == 0) {
					handler.post(new ShowEmptyHintRunnable());
				} else {
					ArrayList<String> cacheKeyParts = new ArrayList<String>();
					cacheKeyParts.add(userId);
					cacheKeyParts.add("statuses");
					// The cache key uses the same path parts as the request, with null as its
					// second argument.
					PageRequest cacheKey = new PageRequest(cacheKeyParts, null);
					
					handler.post(new SetAdapterRunnable(statuses, cacheKey, pagingInfo));
				}
				
			} catch(NetUtils.NetworkException e) {
				loading = false;
				// The toast comes from the handler's MSG_SERVER_EXCEPTION case; the runnable then
				// switches to the error view with its refresh button.
				handler.sendEmptyMessage(MSG_SERVER_EXCEPTION);
				handler.post(new ShowNetworkErrorRunnable());
			} finally {
				// The handler runs posts in order, so hiding the loading view here comes after
				// whichever result view was posted above.
				loading = false;
				if(handler != null) {
					handler.post(new HideLoadingRunnable());
				}
			}
			
			
		}
	}
	
	/**
	 * Each getView call rebinds every field, because a reused convertView may still show another
	 * status or the other mode.
	 */
	private final class StatusAdapter extends ArrayAdapter<Identifiable> {
		public StatusAdapter(Context context, List<Identifiable> statuses) {
			super(context, 0, statuses);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View statusView = convertView;
			
			if(statusView == null) {
				statusView = getLayoutInflater().inflate(R.layout.my_status_history_list_item,
						null);
			}
			
			Post3 status = (Post3)getItem(position);
			TextView content = (TextView)statusView.findViewById(R.id.my_status_history_list_item_content);
			content.setText(status.content);
			TextView createdAt = (TextView)statusView.findViewById(R.id.my_status_history_list_item_created_at);
			// Times are shown relative to the moment each row is bound.
			createdAt.setText(ImageUtils.formatRelativeTime(getContext(), status.createdAt,
					System.currentTimeMillis()));
			TextView comment = (TextView)statusView.findViewById(R.id.my_status_history_list_item_comment);
			View delete = statusView.findViewById(R.id.my_status_history_list_item_delete);
			delete.setTag(status);
			
			// In edit mode the delete button replaces the comment count; otherwise the count shows
			// only when above zero, e.g. 3 shows "3" and 0 hides the view.
			if(editMode) {
				delete.setVisibility(View.VISIBLE);
				comment.setVisibility(View.GONE);
			} else {
				delete.setVisibility(View.GONE);
				
				if(status.commentCount > 0) {
					comment.setText(String.valueOf(status.commentCount));
					comment.setVisibility(View.VISIBLE);
				} else {
					comment.setText("");
					comment.setVisibility(View.GONE);
				}
			}
			
			return statusView;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(parent == listView) {
			// ListView positions include header rows, so the header count is subtracted to index
			// the adapter.
			position -= listView.getHeaderViewsCount();
			Post3 status = (Post3)listAdapter.getItem(position);
			if(status != null) {
				ActivityLauncher.openStatus(this, status.id);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back leaves edit mode first; only a press outside edit mode closes the activity.
		if(editMode) {
			editMode = !editMode;
			if(listAdapter != null) {
			    listAdapter.notifyDataSetChanged();
            }
			updateEditButton();
		} else {
			super.onBackPressed();
		}
	}
	
	private Post3 pendingDeleteStatus;
	
	/**
	 * The activity builds each dialog id once through this method and shows it again later, which
	 * is why the status is read from pendingDeleteStatus at click time instead of being captured
	 * here.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch(id) {
			case DELETE_SELECTED_STATUS_DIALOG:
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.my_status_history_viewer_delete_status_dialog_title)
						.setMessage(R.string.my_status_history_viewer_delete_status_dialog_msg)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Post3 status = pendingDeleteStatus;
										if(status != null) {
											// The row is removed before the server call, so the
											// list updates at once; the DELETE result is never
											// reported to the user.
											listAdapter.removeItem(status);
											listAdapter.notifyDataSetChanged();
											String statusId = status.id;
											new Thread(new DeleteStatusTask(statusId)).start();
										}
									}
								})
						.setNegativeButton(R.string.cancel, null)
						.create();			
				break;
		}
		
		return dialog;
	}
	
	private final class DeleteStatusTask implements Runnable {
		private String statusId;
		
		public DeleteStatusTask(String statusId) {
			super();
			this.statusId = statusId;
		}

		@Override
		public void run() {
			try {
				final Context context = MyStatusHistoryViewerActivity.this;
				String oauthToken = UserPrefs.getOauthToken(context);
				
				UrlBuilder builder = new UrlBuilder();
				// The status id alone forms the URL path for the DELETE request.
				builder.appendPath(statusId);
				String url = builder.toString();
				NetUtils.deleteJson(context, url, oauthToken);
			} catch(NetUtils.NetworkException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sent as the count query parameter of the first-page request.
	 */
	private static final int LIST_PAGE_SIZE = 10;
	
	private static final int DELETE_SELECTED_STATUS_DIALOG = 100;
	
	private static final int MSG_SERVER_EXCEPTION = 0;
	
	/**
	 * MSG_SERVER_EXCEPTION: the statuses could not be loaded.
	 */
	private static final class MyStatusHistoryViewerHandler extends Handler {
		private final Context context;
		
		public MyStatusHistoryViewerHandler(Context context) {
			this.context = context;
		}
		
		@Override
		public void handleMessage(Message msg) {
			// Other codes are ignored; view changes reach the UI thread as posted runnables rather
			// than messages.
			if(msg.what == MSG_SERVER_EXCEPTION) {
				ToastUtils.showShort(context, context.getString(R.string.network_connection_occured_error));
			}
		}
	}
}

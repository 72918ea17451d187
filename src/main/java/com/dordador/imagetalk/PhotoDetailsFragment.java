/*
 * Shows one photo's detail page inside a pager: a list whose header holds the photo, author,
 * place, time, device name, like count and voice clip, and whose rows are comment threads. The
 * photo arrives through newInstance or, after recreation, from the fragment arguments read in
 * onAttach. onActivityCreated fills the header and starts a comment fetch if no comments came with
 * the photo. Network work runs off the main thread in AsyncTasks or plain threads, which report
 * back through onPostExecute or the shared handler by message code. Likes are shown before their
 * request is sent, and new comments appear under a local id that the server's id later replaces.
 */
package com.dordador.imagetalk;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.dordador.imagetalk.model.AudioPostRequest;
import com.dordador.imagetalk.model.Comment2;
import com.dordador.imagetalk.model.CommentThread;
import com.dordador.imagetalk.model.DescendingTimeComparator;
import com.dordador.imagetalk.model.Photo2;
import com.dordador.imagetalk.model.StringPair;
import com.dordador.imagetalk.model.UserBrief;
import com.dordador.imagetalk.model.VoiceRecord;
import com.dordador.imagetalk.providers.ImageTalkContract;
import com.dordador.imagetalk.view.AvatarView;
import com.dordador.imagetalk.view.PhotoView;
import com.dordador.imagetalk.view.TypedLinkSpan;
import com.dordador.speexwrapper.RecordPlayer;
import com.dordador.util.ActivityLauncher;
import com.dordador.util.DeviceNames;
import com.dordador.util.ImageFileUtils;
import com.dordador.util.ImageLoader;
import com.dordador.util.ImageSize;
import com.dordador.util.ImageUtils;
import com.dordador.util.Logger;
import com.dordador.util.NetUtils;
import com.dordador.util.PicLoader;
import com.dordador.util.ToastUtils;
import com.dordador.util.UrlBuilder;
import com.dordador.util.UserPrefs;
import com.dordador.widget.AudioItemUploadIndicator;
import com.dordador.widget.PlayerControlView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public final class PhotoDetailsFragment extends Fragment implements OnClickListener {

	/**
	 * Static, so one sort order is shared by every page; it is applied to the fetched comment list
	 * before that list is stored back on the photo.
	 */
	private static final DescendingTimeComparator COMMENT_ORDER = new DescendingTimeComparator();

	/**
	 * The photo this page shows. It is set by the private constructor or restored in onAttach,
	 * then changed in place by likes, comment loads and posts, so every view and task reads the
	 * same object.
	 */
	private Photo2 photoInfo;

	private ListView commentList;
	private CommentAdapter commentAdapter;
	private ImageView likeButton;
	/**
	 * True while the like button's scale animation runs; onClick ignores like taps until it
	 * clears.
	 */
	boolean animating;
	private Animation showAnimation;

	/**
	 * Comments posted from this page, keyed by the local id they were inserted under, so message
	 * 2000 can find the object and give it the server's id.
	 */
	private HashMap<String, Comment2> commentsById = new HashMap<String, Comment2>();

	private AvatarView authorAvatar;
	private PhotoView photoView;
	private TextView authorName;
	private TextView republishPlaceText;
	private TextView photoTitle;
	private TextView clientInfo;
	private TextView republishTime;
	private TextView likeCountText;
	private TextView commentCountText;
	private TextView showAllDetailsText;
	private PlayerControlView playerControl;
	private AudioItemUploadIndicator audioUploadIndicator;

	private View likeCountLayout;
	private View loadCommentsLayout;
	private View loadDetailsProgress;
	private View showAllDetailsLayout;
	private View detailsOperateLayout;

	private View shareButton;
	private View commentButton;
	private View moreButton;

	/**
	 * loadingComments stops a second fetch while one is running, and commentsLoaded stops any
	 * fetch after a successful one; the background task writes both.
	 */
	private boolean loadingComments;
	private boolean commentsLoaded;

	private PicLoader picLoader;

	private ImageLoader imageLoader;

	/**
	 * Page position passed to newInstance and stored as "num" in the arguments.
	 */
	private int index;

	/**
	 * Also stores num and photo in the arguments, because the fields set by the private
	 * constructor are lost when the system recreates the page through the no-argument constructor.
	 */
	public static PhotoDetailsFragment newInstance(int num, Photo2 photo) {
		Logger.logDebugTaggedAlt("XX", "NewInstance: " + photo.id);
		PhotoDetailsFragment page = new PhotoDetailsFragment(num, photo);
		Bundle args = new Bundle();
		args.putInt("num", num);
		args.putParcelable("photo_details_info", photo);
		page.setArguments(args);
		return page;
	}

	/**
	 * Used by the system when it recreates the page. onAttach then reads "num" and
	 * "photo_details_info" back from the arguments.
	 */
	public PhotoDetailsFragment() {
	}

	/**
	 * The fields are set here when the page is first created.
	 */
	private PhotoDetailsFragment(int num, Photo2 photo) {
		index = num;
		photoInfo = photo;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// On a first attach the fields are already set, so only a recreated instance has photoInfo
		// null and reads it back. The log line below and every later lifecycle log need photoInfo
		// to be non-null from here on.
		if (photoInfo == null && getArguments() != null) {
			index = getArguments().getInt("num");
			photoInfo = getArguments().getParcelable("photo_details_info");
		} // end of if
		Logger.logDebugTaggedAlt("XX", "onAttach: " + photoInfo.id);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logDebugTaggedAlt("XX", "onCreate: " + photoInfo.id);
		// The host must be HelloImageTalkWorldPageViewerActivity or this cast throws; the page
		// takes its picture loaders from that activity.
		HelloImageTalkWorldPageViewerActivity activity = (HelloImageTalkWorldPageViewerActivity) getActivity();
		if (activity != null) {
			picLoader = activity.picLoader;
			imageLoader = activity.imageLoader;
		} // end of if
		// Scales the like button from full size down to nothing about its center. With 200 ms,
		// three repeats and REVERSE mode it plays four passes (shrink, grow, shrink, grow), about
		// 800 ms in all, and ends at full size.
		Animation animation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(200);
		animation.setRepeatCount(3);
		animation.setRepeatMode(Animation.REVERSE);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
				animating = true;
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				animating = false;
			}
		});
		showAnimation = animation;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.logDebugTaggedAlt("XX", "onCreateView: " + photoInfo.id);
		// The header carries all photo details and is added as non-selectable, so comment rows
		// start at position getHeaderViewsCount().
		View v = inflater.inflate(R.layout.hello_imagetalk_world_pager, container, false);
		commentList = (ListView) v.findViewById(R.id.hello_imagetalk_world_pager_list);
		View header = inflater.inflate(R.layout.hello_imagetalk_world_pager_list_header, null);
		commentList.addHeaderView(header, null, false);
		authorAvatar = (AvatarView) header.findViewById(R.id.hello_imagetalk_world_pager_list_header_author_avatar);
		authorName = (TextView) header.findViewById(R.id.hello_imagetalk_world_pager_list_header_author_name);
		republishPlaceText = (TextView) header.findViewById(R.id.hello_imagetalk_world_pager_list_header_republish_place_text);
		photoTitle = (TextView) header.findViewById(R.id.hello_imagetalk_world_pager_list_header_photo_title);
		photoView = (PhotoView) header.findViewById(R.id.hello_imagetalk_world_pager_list_header_photo);
		// Makes the photo a square of w by w, where w is the widest image size ImageUtils allows
		// for this screen, centered in its frame.
		int w = ImageUtils.getMaxImageWidth(getActivity());
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(w, w, Gravity.CENTER_HORIZONTAL);
		photoView.setLayoutParams(layoutParams);
		clientInfo = (TextView) header.findViewById(R.id.hello_imagetalk_world_pager_list_header_photo_client_info);
		republishPlaceText = (TextView) header.findViewById(R.id.hello_imagetalk_world_pager_list_header_republish_place_text);
		republishTime = (TextView) header.findViewById(R.id.hello_imagetalk_world_pager_list_header_republish_time);
		likeCountText = (TextView) header.findViewById(R.id.hello_imagetalk_world_pager_list_header_like_count);
		likeButton = (ImageView) header.findViewById(R.id.hello_imagetalk_world_pager_list_header_like);
		detailsOperateLayout = header.findViewById(R.id.hello_imagetalk_world_pager_list_header_details_operate_layout);
		showAllDetailsLayout = header.findViewById(R.id.hello_imagetalk_world_pager_list_header_showall_details_layout);
		commentCountText = (TextView) header.findViewById(R.id.hello_imagetalk_world_pager_list_header_comment_count);
		likeCountLayout = header.findViewById(R.id.hello_imagetalk_world_pager_list_header_like_count_layout);
		loadCommentsLayout = header.findViewById(R.id.hello_imagetalk_world_pager_list_header_load_comments_layout);
		loadDetailsProgress = header.findViewById(R.id.hello_imagetalk_world_pager_list_header_load_details_progress);
		showAllDetailsText = (TextView) header.findViewById(R.id.hello_imagetalk_world_pager_list_header_show_all_details);
		shareButton = header.findViewById(R.id.hello_imagetalk_world_pager_list_header_share);
		commentButton = header.findViewById(R.id.hello_imagetalk_world_pager_list_header_comment);
		moreButton = header.findViewById(R.id.hello_imagetalk_world_pager_list_header_more);
		playerControl = (PlayerControlView) header.findViewById(R.id.hello_imagetalk_world_pager_list_header_player);
		// Both audio views start hidden; onActivityCreated decides which one to show once the
		// photo is known.
		playerControl.setVisibility(View.INVISIBLE);
		audioUploadIndicator = (AudioItemUploadIndicator) header.findViewById(R.id.hello_imagetalk_world_pager_list_header_audio_upload_indicator);
		audioUploadIndicator.setVisibility(View.GONE);
		// Only these four header views send clicks to onClick; the share, comment and more buttons
		// get an ActionTag instead.
		authorAvatar.setOnClickListener(this);
		republishPlaceText.setOnClickListener(this);
		likeCountLayout.setOnClickListener(this);
		loadCommentsLayout.setOnClickListener(this);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Logger.logDebugTaggedAlt("XX", "onActivityCreated: " + photoInfo.id);
		super.onActivityCreated(savedInstanceState);
		if (photoInfo != null) {
			// Assumes picLoader and imageLoader were set in onCreate, which only happens when the
			// host activity was present.
			authorAvatar.setPicItem(picLoader, imageLoader, photoInfo.author);
			// Loads the photo through the same loaders as the avatar.
			photoView.setPicItem(picLoader, imageLoader, photoInfo);
			authorName.setText(photoInfo.author.name);
			republishPlaceText.setText(photoInfo.placeName);
			// A title made only of whitespace and newlines counts as empty and hides the title
			// row.
			if (TextUtils.isEmpty(ImageUtils.removeNewlines(photoInfo.name).trim())) {
				photoTitle.setVisibility(View.GONE);
			} else {
				photoTitle.setVisibility(View.VISIBLE);
				photoTitle.setText(ImageUtils.removeNewlines(photoInfo.name).trim());
			}
			Context context = getActivity();
			// DeviceNames turns the photo's client info into a display name; an empty result hides
			// the device row.
			String clientText = DeviceNames.getDeviceName(context, photoInfo.clientInfo);
			if (!TextUtils.isEmpty(clientText)) {
				clientInfo.setText(clientText);
				int padding = getResources().getDimensionPixelSize(R.dimen.photo_viewer_client_info_padding);
				// With no title above it, the device line gets padding on all sides; under a
				// visible title its top padding is dropped so the two lines sit together.
				if (photoTitle.getVisibility() != View.VISIBLE) {
					clientInfo.setPadding(padding, padding, padding, padding);
				} else {
					clientInfo.setPadding(padding, 0, padding, padding);
				} // end of if
				clientInfo.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
				clientInfo.setVisibility(View.VISIBLE);
			} else {
				clientInfo.setVisibility(View.GONE);
			} // end of if
			// The relative time is worked out once per onActivityCreated against the current
			// clock.
			String relativeTime = ImageUtils.formatRelativeTime(context, photoInfo.createdAt, System.currentTimeMillis());
			republishTime.setText(relativeTime);
			commentCountText.setText(String.valueOf(photoInfo.commentCount));
			updateLikeView();
			// One tag object is shared by the comment, more and share buttons, so both this
			// fragment and the photo can be recovered from any of those views.
			ActionTag tag = new ActionTag(this, photoInfo);
			commentButton.setTag(tag);
			moreButton.setTag(tag);
			shareButton.setTag(tag);
			// Three cases: the photo already has a clip; the viewer is the author and a clip may
			// be queued for upload; or there is nothing to play.
			if (photoInfo.audio != null) {
				playerControl.setVisibility(View.VISIBLE);
				playerControl.setAudioItem(photoInfo.audio);
				audioUploadIndicator.setVisibility(View.GONE);
			} else if (photoInfo.author.id.equals(UserPrefs.getUserId(context))) {
				// the own photo's audio may still be waiting in the local upload queue
				Uri uri = Uri.withAppendedPath(ImageTalkContract.AudioPostQueue.PHOTO_ID_URI, photoInfo.id);
				// Queries the upload queue by photo id. The finally block below closes the cursor
				// whichever branch runs.
				Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
				try {
					if (ImageUtils.hasFirstRow(cursor)) {
						AudioPostRequest request = ImageUtils.readAudioRecord(cursor);
						if (request != null) {
							audioUploadIndicator.setVisibility(View.VISIBLE);
							audioUploadIndicator.setAudioPostRequest(request);
							// Builds a local clip from the queued request's spx and pcm file
							// paths, takes its duration from the pcm file, and stores it on the
							// photo so the player plays the local recording.
							VoiceRecord audio = new VoiceRecord(null, null, request.spxFilePath, request.pcmFilePath, RecordPlayer.getDuration(request.pcmFilePath), request.createdAt);
							photoInfo.audio = audio;
							playerControl.setAudioItem(audio);
							playerControl.setVisibility(View.VISIBLE);
						} else {
							playerControl.setVisibility(View.GONE);
							audioUploadIndicator.setVisibility(View.GONE);
						} // end of if
					} else {
						playerControl.setVisibility(View.GONE);
						audioUploadIndicator.setVisibility(View.GONE);
					} // end of if
				} finally {
					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
					} // end of if
				} // end of try-finally
			} else {
				playerControl.setVisibility(View.GONE);
				audioUploadIndicator.setVisibility(View.GONE);
			} // end of if-else
		} // end of if
		// buildFriendTree groups whatever comments came with the photo into threads. A fetch
		// starts only when there are no comments and no load is running or finished.
		commentAdapter = new CommentAdapter(this, ImageUtils.buildFriendTree(photoInfo.comments));
		commentList.setAdapter(commentAdapter);
		if (!loadingComments && !commentsLoaded) {
			if (photoInfo != null && (photoInfo.comments == null || photoInfo.comments.size() == 0) && getActivity() != null) {
				new LoadCommentsTask().execute(photoInfo);
			} // end of if
		} // end of if
	}

	@Override
	public void onStart() {
		super.onStart();
		Logger.logDebugTaggedAlt("XX", "onStart: " + photoInfo.id);
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.logDebugTaggedAlt("XX", "onResume: " + photoInfo.id);
	}

	@Override
	public void onPause() {
		super.onPause();
		Logger.logDebugTaggedAlt("XX", "onPause: " + photoInfo.id);
	}

	@Override
	public void onStop() {
		Logger.logDebugTaggedAlt("XX", "onStop: " + photoInfo.id);
		// Stops any photo download in progress. photoView is null if onCreateView never ran.
		if (photoView != null) {
			photoView.cancelDownloadPhoto();
		} // end of if
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		Logger.logDebugTaggedAlt("XX", "onDestroyView: " + photoInfo.id);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		Logger.logDebugTaggedAlt("XX", "onDestroy: " + photoInfo.id);
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		Logger.logDebugTaggedAlt("XX", "onDetach: " + photoInfo.id);
		super.onDetach();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Logger.logDebugTaggedAlt("XX", "onSaveInstanceState: " + photoInfo.id);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Jumps the list back to the header row and calls RecordPlayer.stopAll.
	 */
	public final void scrollToTop() {
		commentList.setSelectionFromTop(0, 0);
		RecordPlayer.stopAll();
	}

	/**
	 * Shows photoInfo.likeCount and liked in the header; it is called right after each local
	 * toggle, before the server replies.
	 */
	private void updateLikeView() {
		likeCountText.setText(String.valueOf(photoInfo.likeCount));
		if (photoInfo.liked) {
			likeButton.setImageResource(R.drawable.btn_like);
		} else {
			likeButton.setImageResource(R.drawable.btn_unlike);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.hello_imagetalk_world_pager_list_header_author_avatar:
			ActivityLauncher.openUserProfile(getActivity(), photoInfo.author);
			break;
		case R.id.hello_imagetalk_world_pager_list_header_republish_place_text:
			ActivityLauncher.openPlacePhotos(getActivity(), photoInfo.placeId);
			break;
		case R.id.hello_imagetalk_world_pager_list_header_like_count_layout:
			// The like is applied locally first, then sent. Example: liked false with likeCount 5
			// becomes liked true with 6, and LikeTask, which reads liked after the flip, sends a
			// POST. A tap during the roughly 800 ms animation is ignored.
			if (!animating && photoInfo != null) {
				if (photoInfo.liked) {
					photoInfo.likeCount--;
				} else {
					photoInfo.likeCount++;
				}
				photoInfo.liked = !photoInfo.liked;
				updateLikeView();
				likeButton.startAnimation(showAnimation);
				new LikeTask().execute(photoInfo);
			} // end of if
			break;
		case R.id.hello_imagetalk_world_pager_list_header_load_comments_layout:
			// With zero comments there is nothing to fetch, so the load entry is swapped for the
			// operate layout at once; otherwise LoadCommentsTask makes that swap when it finishes.
			if (!loadingComments && !commentsLoaded) {
				loadingComments = true;
				loadDetailsProgress.setVisibility(View.VISIBLE);
				showAllDetailsText.setText(R.string.loading);
				if (photoInfo.commentCount > 0) {
					new LoadCommentsTask().execute(photoInfo);
				} else {
					showAllDetailsLayout.setVisibility(View.GONE);
					detailsOperateLayout.setVisibility(View.VISIBLE);
				} // end of if-else
			} // end of if
			break;
		} // end of switch
	}

	/**
	 * Fetches the photo's comments, adds them to the photo's list, sorts it, and stores count and
	 * list on the same Photo2; onPostExecute then rebuilds the adapter on the main thread.
	 */
	private final class LoadCommentsTask extends AsyncTask<Photo2, Void, Photo2> {

		@Override
		protected Photo2 doInBackground(Photo2... params) {
			try {
				if (params != null && params.length > 0) {
					Photo2 photo = params[0];
					if (photo != null) {
						String url = new UrlBuilder().append(photo.id).append("comments").toString();
						Context context = getActivity();
						JSONObject json = NetUtils.getJson(context, url, UserPrefs.getOauthToken(context));
						// Fetched comments are added to the photo's existing list when it has one,
						// not to a copy.
						ArrayList<Comment2> comments = photo.comments == null ? new ArrayList<Comment2>() : photo.comments;
						if (json != null) {
							// Set as soon as any JSON comes back, even with an empty data array,
							// so the load entry is not offered again.
							commentsLoaded = true;
							// optInt turns a missing count into 0, and that value replaces the
							// local commentCount.
							int count = json.optInt("count");
							if (photo != null) {
								photo.commentCount = count;
								JSONArray data = json.optJSONArray("data");
								if (data != null && data.length() > 0) {
									for (int i = 0; i < data.length(); i++) {
										JSONObject o = data.optJSONObject(i);
										// Entries that Comment2.fromJson returns as null are
										// skipped.
										Comment2 c = Comment2.fromJson(o);
										if (c != null) {
											comments.add(c);
										} // end of if
									} // end of for
								} // end of if
								Collections.sort(comments, COMMENT_ORDER);
								photo.comments = comments;
							} // end of if
						} // end of if
					} // end of if
					return photo;
				} // end of if
			} catch (NetUtils.NetworkException e) {
				e.printStackTrace();
			} finally {
				// Cleared in finally so that after a network failure or empty input a later tap
				// can start a new load.
				loadingComments = false;
			} // end of try-catch-finally
			// Reached on a network error or when params is empty; onPostExecute then only restores
			// the load entry.
			return null;
		}

		@Override
		protected void onPostExecute(Photo2 result) {
			super.onPostExecute(result);
			// getActivity() is checked because the task may finish after the fragment has
			// detached, when its views should not be touched.
			if (result != null && getActivity() != null) {
				commentAdapter = new CommentAdapter(PhotoDetailsFragment.this, ImageUtils.buildFriendTree(result.comments));
				commentList.setAdapter(commentAdapter);
			} // end of if
			if (getActivity() != null) {
				loadDetailsProgress.setVisibility(View.GONE);
				if (commentsLoaded) {
					showAllDetailsLayout.setVisibility(View.GONE);
					detailsOperateLayout.setVisibility(View.VISIBLE);
				} else {
					// a failed load keeps the entry, so a tap can load again
					showAllDetailsText.setText("查看全部评论");
				} // end of if-else
			} // end of if
		}
	}

	/**
	 * Sends the like state that onClick has already flipped: liked true posts to the photo's likes
	 * path, and liked false sends a DELETE to its like path. Errors are only printed, and the
	 * header keeps the local state.
	 */
	private final class LikeTask extends AsyncTask<Photo2, Photo2, Void> {

		@Override
		protected Void doInBackground(Photo2... params) {
			try {
				if (params != null && params.length > 0) {
					Photo2 photo = params[0];
					if (photo != null) {
						Context context = getActivity();
						String accessToken = UserPrefs.getOauthToken(context);
						if (photo.liked) {
							String url = new UrlBuilder().append(photo.id).append("likes").toString();
							NetUtils.postJson(context, url, accessToken, null);
						} else {
							String url = new UrlBuilder().append(photo.id).append("like").toString();
							NetUtils.deleteJson(context, url, accessToken);
						} // end of if-else
					} // end of if
				} // end of if
			} catch (NetUtils.NetworkException e) {
				e.printStackTrace();
			} // end of try-catch
			return null;
		}
	}

	/**
	 * Runs the post on a new thread; its results reach the views through the handler.
	 */
	public final void postComment(String content, Comment2 replyTo) {
		new Thread(new CommentPostTask(content, replyTo)).start();
	}

	/**
	 * Posts one comment. It shows the comment at once through message 1000, then sends it and
	 * reports 2000 with the local and server ids, 8000 when the server answers not_found, 7000 for
	 * any other reply, or 0 on a network error.
	 */
	private final class CommentPostTask implements Runnable {

		private String text;
		private Comment2 replyTo;

		public CommentPostTask(String content, Comment2 reply) {
			text = content;
			replyTo = reply;
		}

		@Override
		public final void run() {
			String url = new UrlBuilder().append(photoInfo.id).append("comments").toString();
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			Context context = getActivity();
			Location location = UserPrefs.getSavedLocation(context);
			// Location is sent only when one is saved, as decimal strings under long and lat.
			if (location != null) {
				params.add(new BasicNameValuePair("long", Double.toString(location.getLongitude())));
				params.add(new BasicNameValuePair("lat", Double.toString(location.getLatitude())));
			} // end of if
			// reply_to carries the id of the comment being answered; a top-level comment leaves it
			// out.
			if (replyTo != null) {
				params.add(new BasicNameValuePair("reply_to", replyTo.id));
			} // end of if
			params.add(new BasicNameValuePair("content", text));
			// the comment is shown at once under a local id, replaced by the server id once posted
			String id = ImageUtils.newUuid();
			Comment2 comment = new Comment2(id, UserPrefs.getUserId(context), UserPrefs.getUserName(context), text, replyTo == null ? null : replyTo.id,
					(System.currentTimeMillis() + 300000) / 1000, 0);
			if (photoInfo.comments == null) {
				photoInfo.comments = new ArrayList<Comment2>();
			} // end of if
			// Inserted at the front of the photo's list; this runs on the posting thread, not on
			// the handler's thread.
			photoInfo.comments.add(0, comment);
			Message message = Message.obtain(handler, 1000);
			message.obj = comment;
			handler.sendMessage(message);
			photoInfo.commentCount++;
			try {
				JSONObject json = NetUtils.postJson(context, url, UserPrefs.getOauthToken(context), params);
				// Only a reply that has an id counts as a success.
				if (json != null && json.has("id")) {
					String commentId = json.optString("id");
					StringPair pair = new StringPair(id, commentId);
					Message msg = Message.obtain(handler, 2000);
					msg.obj = pair;
					handler.sendMessage(msg);
				} else if (json != null && "not_found".equals(json.optString("error"))) {
					handler.sendEmptyMessage(8000);
				} else {
					handler.sendEmptyMessage(7000);
				} // end of if-else
			} catch (NetUtils.NetworkException e) {
				handler.sendEmptyMessage(0);
			} // end of try-catch
		}
	}

	/**
	 * Built with the no-argument Handler constructor, so it runs messages on the looper of the
	 * thread that constructed the fragment. The comment post and photo save threads report here by
	 * message code.
	 */
	private Handler handler = new Handler() {

		@Override
		public final void handleMessage(Message msg) {
			Context context = getActivity();
			switch (msg.what) {
			case 1000:
				Comment2 comment = (Comment2) msg.obj;
				// Kept under its local id until message 2000 gives it the server's id.
				commentsById.put(comment.id, comment);
				// A top-level comment becomes a new thread at the head of the list. A reply joins
				// the thread whose first comment it answers, and that thread re-sorts; a reply
				// whose target is not a thread's first comment matches nothing and is not added.
				if (TextUtils.isEmpty(comment.replyTo)) {
					commentAdapter.insert(new CommentThread(comment), 0);
				} else if (commentAdapter != null) {
					for (int i = 0; i < commentAdapter.getCount(); i++) {
						CommentThread thread = commentAdapter.getItem(i);
						if (thread != null && thread.first.id.equals(comment.replyTo)) {
							thread.addComment(comment);
							thread.sortComments();
							break;
						} // end of if
					} // end of for
				} // end of if-else
				commentAdapter.notifyDataSetChanged();
				// Scrolls to the first comment row, just below the header, so the new comment is
				// in view.
				commentList.setSelectionFromTop(commentList.getHeaderViewsCount(), 0);
				break;
			case 0:
				ToastUtils.showLong(context, getString(R.string.network_connection_occured_error));
				break;
			case 2000:
				StringPair pair = (StringPair) msg.obj;
				// Looks the comment up by its local id and sets its id to the one the server
				// returned.
				Comment2 c = commentsById.get(pair.key);
				if (c != null) {
					c.id = pair.value;
				}
				ToastUtils.showShort(getActivity(), getString(R.string.comment_post_succeed));
				break;
			case 3000:
				String path = (String) msg.obj;
				ToastUtils.showLong(context, getString(R.string.photo_has_been_saved) + path);
				break;
			case 4000:
				ToastUtils.showLong(context, getString(R.string.photo_has_not_been_saved));
				break;
			case 5000:
				ToastUtils.showLong(context, getString(R.string.abuse_report_succeed));
				break;
			case 6000:
				ToastUtils.showLong(context, getString(R.string.abuse_report_failed));
				break;
			case 7000:
				ToastUtils.showLong(context, getString(R.string.comment_post_failed));
				break;
			case 8000:
				ToastUtils.showLong(context, getString(R.string.comment_post_failed_because_of_photo_deleted));
				break;
			} // end of switch
		}
	};

	/**
	 * Shows one row per comment thread: the first comment with its author name linked, and the
	 * thread's replies stacked beneath it.
	 */
	public final class CommentAdapter extends ArrayAdapter<CommentThread> {

		private final LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		private PhotoDetailsFragment fragment;

		public CommentAdapter(PhotoDetailsFragment fragment, List<CommentThread> objects) {
			super(fragment.getActivity(), 0, objects);
			this.fragment = fragment;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled through convertView, so every view in the row is reset below.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.photo_details_comment_item_text, null);
			}
			CommentThread item = getItem(position);
			TextView contentText = (TextView) convertView.findViewById(R.id.photo_details_comment_item_text);
			String atText = getContext().getString(R.string.colon);
			StringBuffer sb = new StringBuffer();
			// s is always 0 and e is the name's length, so the user link covers exactly the author
			// name. For a 3-character name the span is [0, 3), and the colon string and content
			// follow it unlinked.
			int s = sb.length();
			sb.append(item.first.authorName);
			int e = sb.length();
			sb.append(atText).append(ImageUtils.removeNewlines(item.first.content));
			contentText.setText(sb.toString(), BufferType.SPANNABLE);
			Spannable value = (Spannable) contentText.getText();
			Context context = fragment.getActivity();
			value.setSpan(new TypedLinkSpan(item.first.authorId, TypedLinkSpan.LinkType.User, context), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// LinkMovementMethod is what lets taps on the span reach TypedLinkSpan.
			contentText.setMovementMethod(LinkMovementMethod.getInstance());
			convertView.findViewById(R.id.photo_details_comment_item_reply).setTag(new CommentReplyTag(fragment, item));
			ViewGroup replyContainer = (ViewGroup) convertView.findViewById(R.id.photo_details_comment_item_reply_container);
			// Cleared first because a recycled row still holds the previous thread's reply views.
			replyContainer.removeAllViews();
			if (item.comments != null && item.comments.size() > 0) {
				replyContainer.setVisibility(View.VISIBLE);
				for (int i = 0, t = item.comments.size(); i < t; i++) {
					// A fresh view is inflated for each reply on every bind; reply views are not
					// recycled.
					View replyView = LayoutInflater.from(getContext()).inflate(R.layout.comment_item_text, null);
					TextView replyName = (TextView) replyView.findViewById(R.id.comment_item_text);
					Comment2 comment = item.comments.get(i);
					// Newlines are removed from the joined name, colon and content, and the result
					// is trimmed; linkUserName then links the author's name inside that text.
					String text = ImageUtils.removeNewlines(comment.authorName + context.getString(R.string.colon) + comment.content).trim();
					replyName.setText(text);
					ImageUtils.linkUserName(replyName, text, new UserBrief(comment.authorId, comment.authorName), fragment.getActivity());
					replyContainer.addView(replyView, itemParams);
				}
			} else {
				replyContainer.setVisibility(View.GONE);
			} // end of if
			return convertView;
		}
	}

	/**
	 * Bundles the fragment and its photo so both can be recovered from a button's tag.
	 */
	public static final class ActionTag {

		public PhotoDetailsFragment fragment;
		public Photo2 photoInfo;

		public ActionTag(PhotoDetailsFragment fragment, Photo2 photo2) {
			this.fragment = fragment;
			photoInfo = photo2;
		}
	}

	/**
	 * Does the same for a reply button, carrying the fragment and the thread being answered.
	 */
	public static final class CommentReplyTag {

		public PhotoDetailsFragment fragment;
		public CommentThread comment;

		public CommentReplyTag(PhotoDetailsFragment fragment, CommentThread thread) {
			this.fragment = fragment;
			comment = thread;
		}
	}

	/**
	 * Opens the report-abuse screen for this photo's id.
	 */
	public final void openPhotoPage() {
		ActivityLauncher.openReportAbuse(getActivity(), photoInfo.id);
	}

	/**
	 * Saves the photo into the system image store on a worker thread, writes longitude, latitude
	 * and device model into its EXIF data, and reports the saved path with message 3000, or 4000
	 * when saving fails.
	 */
	public final void savePhoto() {
		Context context = getActivity();
		final ContentResolver resolver = context.getContentResolver();
		// Fills the photo's full path from the local picture cache; without a path the method does
		// nothing and sends no message.
		ImageUtils.fillFullPathFromPicCache(resolver, photoInfo);
		if (photoInfo != null && !TextUtils.isEmpty(photoInfo.getFullPath())) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					Cursor cursor = null;
					try {
						String displayName = "";
						if (!TextUtils.isEmpty(photoInfo.name)) {
							displayName = photoInfo.name;
						} // end of if
						String insertedUri = null;
						int size = ImageUtils.getMaxImageWidth(context);
						String url = ImageUtils.appendSizeSuffix(photoInfo.getDisplayId(), new ImageSize(size, size));
						Bitmap bm = ImageLoader.getCachedBitmap(url);
						// the cached bitmap is only good enough when it is at least 640 pixels on each side
						if (bm != null && Math.min(bm.getHeight(), bm.getWidth()) >= Math.max(640, 640)) {
							// The cached bitmap only decides which branch runs; the image inserted
							// here is the file at getFullPath.
							insertedUri = MediaStore.Images.Media.insertImage(resolver, photoInfo.getFullPath(), displayName, displayName);
						} else {
							// Otherwise a 640-pixel version is downloaded to a temp file named
							// from the photo id, inserted, and the temp file is marked for
							// deletion when the JVM exits.
							url = new UrlBuilder().append("photos").append(photoInfo.id).append("size", String.valueOf(Math.max(640, 640))).toString();
							String filename = photoInfo.id + "_save_tmp";
							String accessToken = UserPrefs.getOauthToken(context);
							String[] filepath = new String[1];
							boolean downloadFromRemote = NetUtils.downloadImage(context, url, filename, accessToken, filepath);
							String path = filepath[0];
							if (downloadFromRemote && !TextUtils.isEmpty(path)) {
								insertedUri = MediaStore.Images.Media.insertImage(resolver, path, displayName, displayName);
								new File(path).deleteOnExit();
							}
						} // end of if-else
						if (!TextUtils.isEmpty(insertedUri)) {
							try {
								// insertImage returns the new content URI as a string; querying
								// its DATA column gives the file path that gets the EXIF data and
								// appears in the toast.
								cursor = MediaStore.Images.Media.query(resolver, Uri.parse(insertedUri), new String[] { MediaStore.Images.ImageColumns.DATA });
								if (ImageUtils.hasFirstRow(cursor)) {
									String value = cursor.getString(0);
									Message msg = Message.obtain();
									msg.what = 3000;
									msg.obj = value;
									if (photoInfo != null) {
										if (photoInfo.clientInfo != null) {
											ImageFileUtils.writeExifInfo(value, photoInfo.longitude, photoInfo.latitude, photoInfo.clientInfo.model);
										} else {
											ImageFileUtils.writeExifInfo(value, photoInfo.longitude, photoInfo.latitude, null);
										} // end of if-else
									} // end of if
									handler.sendMessage(msg);
								} // end of if
							} finally {
								if (cursor != null && !cursor.isClosed()) {
									cursor.close();
								} // end of if
							} // end of try-finally
						} else {
							handler.sendEmptyMessage(4000);
						} // end of if
					} catch (OutOfMemoryError e) {
						// Running out of memory anywhere in the save also clears the ImageLoader
						// cache before reporting failure.
						e.printStackTrace();
						handler.sendEmptyMessage(4000);
						ImageLoader.clearCache();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(4000);
					} catch (NetUtils.NetworkException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(4000);
					} // end of try-catch
				}
			}).start();
		} // end of if
	}

	/**
	 * Sends a DELETE request for the photo's own URL on a new thread, using the application
	 * context; errors are only printed and nothing is reported to the views.
	 */
	public final void sharePhoto() {
		final Context context = getActivity().getApplicationContext();
		final String accessToken = UserPrefs.getOauthToken(context);
		new Thread(new Runnable() {
			@Override
			public final void run() {
				String url = new UrlBuilder().append(photoInfo.id).toString();
				try {
					NetUtils.deleteJson(context, url, accessToken);
				} catch (NetUtils.NetworkException e) {
					e.printStackTrace();
				} // end of try-catch
			}
		}).start();
	}

}

/*
 * Shows one photo with its author, place, voice clip, likes and a threaded comment list, and lets
 * the user comment, reply, like, share, save, edit, report or delete it. Loading runs on a
 * background thread through run(), which fetches the photo and then its comments and hands the
 * result to the UI thread as posted runnables. Comment posting, liking, saving and deleting each
 * run on their own worker thread and report back through numbered handler messages. photoInfo is
 * the shared state that every path reads and that loading, editing and upload callbacks replace or
 * update. onCreate must build the views before onStart draws any photo already known from the
 * intent.
 */
package com.dordador.imagetalk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dordador.imagetalk.model.AudioPostRequest;
import com.dordador.imagetalk.model.Comment2;
import com.dordador.imagetalk.model.CommentThread;
import com.dordador.imagetalk.model.DescendingTimeComparator;
import com.dordador.imagetalk.model.Photo2;
import com.dordador.imagetalk.model.PlaceRef;
import com.dordador.imagetalk.model.Pictured;
import com.dordador.imagetalk.model.StringPair;
import com.dordador.imagetalk.model.Timeline;
import com.dordador.imagetalk.model.VoiceRecord;
import com.dordador.imagetalk.providers.ImageTalkContract;
import com.dordador.imagetalk.view.AvatarView;
import com.dordador.imagetalk.view.PhotoView;
import com.dordador.util.ActivityLauncher;
import com.dordador.util.DeviceNames;
import com.dordador.util.ImageFileUtils;
import com.dordador.util.ImageLoader;
import com.dordador.util.ImageSize;
import com.dordador.util.ImageUtils;
import com.dordador.util.NetUtils;
import com.dordador.util.PicLoader;
import com.dordador.util.ToastUtils;
import com.dordador.util.UrlBuilder;
import com.dordador.util.UserPrefs;
import com.dordador.widget.AudioItemUploadIndicator;
import com.dordador.widget.PlayerControlView;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoDetailsViewerActivity extends NetworkBaseActivity implements View.OnClickListener,
		Animation.AnimationListener, Runnable {

	/**
	 * Maximum comment length, used both by the live remaining-characters counter and by the submit
	 * check.
	 */
	private static final int MAX_COMMENT_LENGTH = 140;
	/**
	 * One shared full-screen params instance, passed to addContentView for both the details layer
	 * and the comments overlay.
	 */
	private static final FrameLayout.LayoutParams fullScreenParams = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.FILL_PARENT,
			FrameLayout.LayoutParams.FILL_PARENT);
	/**
	 * Orders the comments fetched in run() before they are grouped into threads.
	 */
	private static final DescendingTimeComparator commentComparator = new DescendingTimeComparator();

	// views
	private ListView commentList;
	/**
	 * Text box in the comments overlay; its content is checked against MAX_COMMENT_LENGTH on
	 * submit.
	 */
	private EditText commentInput;
	private ImageView likeIcon;
	private TextView likeCountText;
	private TextView imageTitleText;
	private TextView clientInfoText;
	private TextView authorNameText;
	private TextView republishText;
	private TextView bUploadTimeText;
	private TextView firstReplyToText;
	private TextView replyToText;
	private TextView commentTitle;
	private View headerView;
	private View detailsView;
	private View emptyHintView;
	private View loadingLayout;
	private View commentsView;
	private View deletedHintView;
	private AvatarView bAuthorAvatar;
	private AudioItemUploadIndicator uploadIndicator;
	PhotoView bImg;
	TextView wordsCountView;
	private PlayerControlView bPlayer;
	/**
	 * Rebuilt on each showPhoto call from photoInfo.comments; message 1000 inserts into it or
	 * updates one of its threads.
	 */
	private CommentAdapter commentAdapter;
	// load all of comments etc
	private Thread loaderThread;
	private Animation hideAnimation;
	private Animation showAnimation;
	private Animation likeAnimation;
	// photo details bundle extra
	private boolean showComments = false;
	private ContentResolver contentResolver;
	ImageLoader imageCache;
	private PicLoader picLoader;
	/**
	 * Photo currently shown; it can come from the intent, the loader thread, the edit screen or a
	 * feed item, and is null until one of them supplies it.
	 */
	Photo2 photoInfo;
	/**
	 * Id used in load URLs and abuse reports; taken from the intent, or from photoInfo when that
	 * extra is empty or a feed item is passed.
	 */
	String imageUuid;
	/**
	 * True while the comments overlay is sliding in or out; setCommentVisible ignores calls during
	 * that time.
	 */
	private boolean commentAnimating;
	/**
	 * Guards against a second post starting while one is still running. It is set on the UI thread
	 * and cleared by the posting worker.
	 */
	volatile Boolean commenting = false;
	/**
	 * First comment of the thread being replied to, or null for a new top-level comment; the
	 * posting worker reads it when it builds the request.
	 */
	Comment2 replyTarget;
	/**
	 * Maps the temporary id of a comment shown before the server answers to that comment object,
	 * so message 2000 can swap in the server id.
	 */
	private HashMap<String, Comment2> commentsById = new HashMap<String, Comment2>();
	/**
	 * Pending voice upload read from the local queue for the user's own photo.
	 */
	private AudioPostRequest audioPostRequest;
	private Timeline feedInfo = null;
	/**
	 * Written by the loader thread and read by the refresh button, so a second load is not started
	 * while one is running.
	 */
	private boolean loadingInProgress = false;
	/**
	 * Set by the like animation listener; like clicks are ignored while it is true.
	 */
	boolean likeAnimating = false;

	/**
	 * Runs on the UI thread and applies results sent by the worker threads.
	 */
	Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message message) {
			PhotoDetailsViewerActivity photoDetailsViewer = PhotoDetailsViewerActivity.this;

			// Message codes: 0 network error, 1000 show a new comment, 2000 server id received,
			// 3000 photo saved (obj is the file path), 4000 save failed, 5000 comment post failed.
			switch (message.what) {
			case 0: {
				ToastUtils.showShort(photoDetailsViewer,
						getString(R.string.network_connection_occured_error));
				break;
			}

			case 1000: {
				Comment2 comment = (Comment2) message.obj;

				// Stored under its temporary id so the later id swap can find it.
				photoDetailsViewer.commentsById.put(comment.id, comment);

				if (photoInfo.comments != null) {
					photoInfo.comments.add(comment);
				}

				// A comment with no reply target becomes a new thread at the top of the list.
				if (TextUtils.isEmpty(comment.replyTo)) {
					photoDetailsViewer.commentAdapter
							.insert(new CommentThread(comment), 0);
				} else {
					CommentAdapter adapter = photoDetailsViewer.commentAdapter;

					if (adapter != null) {
						// Linear search for the thread whose first comment is the reply target; if
						// none matches, the comment is not shown in the list.
						for (int i = 0; i < adapter.getCount(); i++) {
							CommentThread commentThread = adapter.getItem(i);

							if (commentThread != null
									&& commentThread.first.id
											.equals(comment.replyTo)) {
								commentThread.addComment(comment);
								commentThread.sortComments();

								break;
							}
						}
					}
				}

				photoDetailsViewer.commentAdapter.notifyDataSetChanged();
				// Scrolls so the first comment row sits at the top, skipping the header view.
				photoDetailsViewer.commentList.setSelectionFromTop(
						photoDetailsViewer.commentList
								.getHeaderViewsCount(), 0);
				// Clearing the box also resets the counter through the text watcher.
				photoDetailsViewer.commentInput.setText("");

				break;
			}

			case 2000: {
				StringPair idPair = (StringPair) message.obj;
				// key is the temporary UUID and value the id the server returned.
				Comment2 comment = photoDetailsViewer.commentsById
						.get(idPair.key);

				// If the temporary comment is gone, nothing is updated but the success toast is
				// still shown.
				if (comment != null) {
					comment.id = idPair.value;
				}

				ToastUtils.showLong(photoDetailsViewer,
						getString(R.string.comment_post_succeed));
				break;
			}

			case 3000: {
				String toastMsg = (String) message.obj;
				ToastUtils.showShort(photoDetailsViewer,
						getString(R.string.photo_has_been_saved) + toastMsg);
				break;
			}
			case 4000: {
				ToastUtils.showShort(photoDetailsViewer,
						getString(R.string.photo_has_not_been_saved));
				break;
			}
			case 5000: {
				ToastUtils.showShort(photoDetailsViewer,
						getString(R.string.comment_post_failed));
				break;
			}
			}
		}
	};

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Makes the volume keys adjust the media stream that the voice player uses.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		imageUuid = getIntent().getStringExtra("image_uuid");
		showComments = getIntent().getBooleanExtra(
				"photo_details_view_comments", false);
		photoInfo = (Photo2) getIntent().getParcelableExtra("photo_details_info");

		// When the intent has no explicit image id, the passed photo's id is used.
		if (photoInfo != null) {
			if (TextUtils.isEmpty(imageUuid)) {
				imageUuid = photoInfo.id;
			}
		}

		contentResolver = getContentResolver();
		// init image loader helper
		picLoader = new PicLoader(this);
		// init image cache
		imageCache = new ImageLoader();
		feedInfo = (Timeline) getIntent().getParcelableExtra("feed_info");

		// A feed item, if present, replaces both the photo from the intent and the image id,
		// because it is checked after them.
		if (feedInfo != null) {
			photoInfo = ImageUtils.toMessagePost(feedInfo);
			if (photoInfo != null) {
				imageUuid = photoInfo.id;
			}
		}

		hideAnimation = AnimationUtils.loadAnimation(this,
				R.anim.slide_down_out);
		showAnimation = AnimationUtils
				.loadAnimation(this, R.anim.slide_up_in);
		// Both slide animations report to this activity, which uses the callbacks to track
		// commentAnimating and to show or hide the overlay.
		hideAnimation.setAnimationListener(this);
		showAnimation.setAnimationListener(this);
		detailsView = getLayoutInflater().inflate(
				R.layout.photo_details_viewer, null);
		// The details layer and the comments overlay are stacked full screen; the overlay stays
		// GONE until setCommentVisible(true).
		addContentView(detailsView, fullScreenParams);
		commentsView = getLayoutInflater().inflate(
				R.layout.photo_details_viewer_comments_layout, null);
		addContentView(commentsView, fullScreenParams);
		commentsView.setVisibility(View.GONE);
		commentInput = (EditText) findViewById(R.id.photo_details_viewer_comments_content);
		wordsCountView = (TextView) findViewById(R.id.photo_details_viewer_comments_content_words_count);
		commentList = (ListView) findViewById(R.id.photo_details_viewer_list);
		headerView = getLayoutInflater().inflate(
				R.layout.photo_details_header, null);
		// The header is added as a non-selectable list header, so comment rows start at
		// getHeaderViewsCount().
		commentList.addHeaderView(headerView, null, false);
		bUploadTimeText = (TextView) headerView.findViewById(R.id.photo_details_header_upload_time);
		republishText = (TextView) headerView.findViewById(R.id.photo_details_header_republish_text);
		bAuthorAvatar = (AvatarView) headerView.findViewById(R.id.photo_details_header_creator);
		authorNameText = (TextView) headerView.findViewById(R.id.photo_details_header_author_name);
		bImg = (PhotoView) headerView.findViewById(R.id.photo_details_header_img);

		// The image area is a square whose side is the maximum image width, centred horizontally.
		int widthAndheight = ImageUtils.getMaxImageWidth(this);
		FrameLayout.LayoutParams imgBounds = new FrameLayout.LayoutParams(widthAndheight,
				widthAndheight, Gravity.CENTER_HORIZONTAL);
		bImg.setLayoutParams(imgBounds);

		imageTitleText = (TextView) headerView.findViewById(R.id.photo_details_header_img_title);
		bPlayer = (PlayerControlView) headerView.findViewById(R.id.photo_details_header_player);
		// Kept invisible until showPhoto decides whether a voice clip exists.
		bPlayer.setVisibility(View.INVISIBLE);
		uploadIndicator = (AudioItemUploadIndicator) headerView.findViewById(R.id.photo_details_header_audio_upload_indicator);
		uploadIndicator.setVisibility(View.GONE);
		likeIcon = (ImageView) headerView.findViewById(R.id.photo_details_header_like_text);
		likeCountText = (TextView) headerView.findViewById(R.id.photo_details_header_like_count);
		emptyHintView = findViewById(R.id.photo_details_viewer_list_empty_hint);
		deletedHintView = findViewById(R.id.photo_details_viewer_deleted_hint);
		loadingLayout = findViewById(R.id.photo_details_viewer_loading_layout);
		loadingLayout.setVisibility(View.GONE);
		firstReplyToText = (TextView) findViewById(R.id.photo_details_viewer_comments_first_reply_to_text);
		replyToText = (TextView) findViewById(R.id.photo_details_viewer_comments_reply_to_text);
		replyToText.setVisibility(View.GONE);
		commentTitle = (TextView) findViewById(R.id.photo_details_viewer_comment_title);
		clientInfoText = (TextView) headerView.findViewById(R.id.photo_details_header_img_title_client_info);
		// init like animation
		Animation shakeAnimation;

		// Scales from full size to zero about the centre in 200 ms. A repeat count of 3 with
		// REVERSE gives four passes (shrink, grow, shrink, grow), about 800 ms in total, ending at
		// full size.
		Animation likeAnimation = new ScaleAnimation(1, 0, 1, 0,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		likeAnimation.setDuration(200);
		likeAnimation.setRepeatCount(3);
		likeAnimation.setRepeatMode(Animation.REVERSE);
		likeAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public final void onAnimationStart(Animation animation) {
				likeAnimating = true;
			}

			@Override
			public final void onAnimationRepeat(Animation animation) {
			}

			@Override
			public final void onAnimationEnd(Animation animation) {
				likeAnimating = false;
			}
		});

		// The local animation is stored in the likeAnimation field that the like click starts.
		shakeAnimation = likeAnimation;
		this.likeAnimation = shakeAnimation;
		commentInput.addTextChangedListener(new TextWatcher() {

			@Override
			public final void onTextChanged(CharSequence s, int start,
					int before, int count) {
				// Remaining characters on the raw text, e.g. 150 typed characters show -10 in the
				// error colour and 140 show 0 in the normal colour.
				int rest_length = MAX_COMMENT_LENGTH - s.toString().length();
				wordsCountView.setText(String.valueOf(rest_length));

				if (rest_length < 0) {
					wordsCountView.setTextColor(getResources().getColor(
							R.color.words_rest_length_err_color));
				} else {
					wordsCountView.setTextColor(getResources().getColor(
							R.color.words_rest_length_color));
				}
			}

			@Override
			public final void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public final void afterTextChanged(Editable s) {
			}

		});
		// Setting the text fires the watcher once, so the counter shows 140 before anything is
		// typed.
		commentInput.setText("");
		
		// When a queued voice clip finishes uploading, the uploaded record replaces the local one
		// on the photo.
		uploadIndicator.setOnAudioItemUploadListener(new AudioItemUploadIndicator.AudioUploadListener() {
			
			@Override
			public void onAudioItemUploaded(VoiceRecord audio) {
				if (photoInfo != null) {
					photoInfo.audio = audio;
				}
			}
		});

		// Without a connection nothing is fetched; only a photo already passed in the intent is
		// shown in onStart.
		if (NetUtils.isConnected(this)) {
			loadPhoto();
		}
	}

	/**
	 * Starts the image loaders here and stops them in onStop, then draws any photo already known.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		picLoader.start();
		imageCache.start();

		if (photoInfo != null) {
			showPhoto(photoInfo);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			// Request 1000 is the edit screen launched from the more menu; it returns the edited
			// photo under the same extra key.
			if (requestCode == 1000) {
				Photo2 editedPhoto = (Photo2) data.getParcelableExtra("photo_details_info");

				if (editedPhoto != null) {
					photoInfo = editedPhoto;
					showPhoto(photoInfo);
				}
			}
		}
	}

	@Override
	protected void onPause() {
		// Stops the voice clip whenever the activity leaves the foreground.
		stopAudioPlayback();
		super.onPause();
	}

	@Override
	protected void onStop() {
		picLoader.stop();
		imageCache.stop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Fills the header and rebuilds the comment list from the given photo, or shows the empty hint
	 * when it is null. Every caller shown passes photoInfo itself, so the audio section reads
	 * photoInfo.
	 */
	private void showPhoto(Photo2 photo) {
		if (photo != null) {
			bImg.setPicItem(picLoader, imageCache, photo);
			bAuthorAvatar.setPicItem(picLoader, imageCache,
					photo.author);

			// The title is shown only if something remains after removing newlines and trimming.
			if (!TextUtils.isEmpty(ImageUtils.removeNewlines(photo.name).trim())) {
				imageTitleText.setVisibility(View.VISIBLE);
				imageTitleText.setText(ImageUtils
						.removeNewlines(photo.name).trim());
			} else {
				imageTitleText.setVisibility(View.GONE);
			}

			if (photo.author != null) {
				if (!TextUtils.isEmpty(photo.author.name)) {
					authorNameText.setText(photo.author.name);
				}

			}

			String ori_device_name = DeviceNames.getDeviceName(this,
					photo.clientInfo);

			if (!TextUtils.isEmpty(ori_device_name)) {
				clientInfoText.setText(ori_device_name);
				int padding = getResources().getDimensionPixelSize(
						R.dimen.photo_viewer_client_info_padding);
				
				// With no title above it, the device line gets padding on all sides; otherwise its
				// top padding is dropped.
				if (imageTitleText.getVisibility() == View.GONE) {
					clientInfoText.setPadding(padding, padding, padding,
							padding);
				} else {
					clientInfoText.setPadding(padding, 0, padding, padding);
				}

				clientInfoText.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
				clientInfoText.setVisibility(View.VISIBLE);

			} else {
				clientInfoText.setVisibility(View.GONE);
			}

			String update_time_text = ImageUtils.formatRelativeTime(this,
					photo.createdAt, System.currentTimeMillis());
			String republish_text = String.format(
					getString(R.string.photo_details_viewer_republish_at_template),
					photo.placeName);
			bUploadTimeText.setText(update_time_text);

			// The republish line with a place link appears only when both place id and place name
			// are present.
			if (TextUtils.isEmpty(photo.placeId)
					|| TextUtils.isEmpty(photo.placeName)) {
				republishText.setVisibility(View.GONE);
			} else {
				republishText.setVisibility(View.VISIBLE);
				ImageUtils.linkPlaceName(republishText, republish_text,
						new PlaceRef(photo.placeId, photo.placeName,
								photo.placeAddress), this);
			}

			// A new adapter replaces the old one, so any threads added to the previous adapter are
			// dropped unless they are also in photo.comments.
			ArrayList<CommentThread> buildFriendTree = ImageUtils
					.buildFriendTree(photo.comments);
			commentAdapter = new CommentAdapter(this, buildFriendTree);
			commentList.setAdapter(commentAdapter);
			// When the intent asked to open on comments, the list scrolls past the header.
			if (showComments) {
				commentList.setSelectionFromTop(
						commentList.getHeaderViewsCount(), 0);
			}
			updateLikeState(photo.liked, photo.likeCount);
			likeAnimating = false;
			commentList.setVisibility(View.VISIBLE);
			emptyHintView.setVisibility(View.GONE);

			if (photoInfo.audio != null) {
				bPlayer.setVisibility(View.VISIBLE);
				bPlayer.setAudioItem(photoInfo.audio);
				uploadIndicator.setVisibility(View.GONE);
			} else if (photoInfo.author.id.equals(UserPrefs
					.getUserId(this))) {

				Uri audioPostQueueUri = Uri.withAppendedPath(
						ImageTalkContract.AudioPostQueue.PHOTO_ID_URI,
						photoInfo.id);

				Cursor cursor = getContentResolver().query(audioPostQueueUri,
						null, null, null, null);

				try {
					if (ImageUtils.hasFirstRow(cursor)) {
						audioPostRequest = ImageUtils.readAudioRecord(cursor);

						if (audioPostRequest != null) {
							uploadIndicator.setVisibility(View.VISIBLE);
							uploadIndicator
									.setAudioPostRequest(audioPostRequest);
							// A playable record is rebuilt from the queued files, with its
							// duration read from the PCM file, so the clip can be heard before
							// upload finishes.
							VoiceRecord audio = new VoiceRecord(null, null,
									audioPostRequest.spxFilePath,
									audioPostRequest.pcmFilePath,
									com.dordador.speexwrapper.RecordPlayer
											.getDuration(audioPostRequest.pcmFilePath),
									audioPostRequest.createdAt);

							photoInfo.audio = audio;
							bPlayer.setAudioItem(audio);
							bPlayer.setVisibility(View.VISIBLE);
						} else {
							bPlayer.setVisibility(View.GONE);
							uploadIndicator.setVisibility(View.GONE);
						}
					} else {
						bPlayer.setVisibility(View.GONE);
						uploadIndicator.setVisibility(View.GONE);
					}
				} finally {
					// The cursor is closed on every path, including when reading the queued record
					// throws.
					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
					}
				}
			} else {
				bPlayer.setVisibility(View.GONE);
				uploadIndicator.setVisibility(View.GONE);
			}
		} else {
			// A null photo leaves only the empty hint with its refresh button.
			emptyHintView.setVisibility(View.VISIBLE);
			commentList.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View view) {
		// Only serves as the true value in the like toggle expression and then as the value passed
		// to the request.
		boolean liked = true;

		switch (view.getId()) {
		default:
			break;
		case R.id.photo_details_comment_item_reply:
			stopAudioPlayback();
			// Reply buttons carry their comment thread as the view tag.
			CommentThread thread = (CommentThread) view.getTag();
			showReplyTo(thread);
			break;
		case R.id.photo_details_header_creator: {
			ActivityLauncher.openUserProfile(this, photoInfo.author);
			break;
		}
		case R.id.photo_details_header_comments: {
			stopAudioPlayback();
			// A null thread opens the overlay for a new top-level comment.
			showReplyTo(null);
			break;
		}
		case R.id.photo_details_viewer_comments_done: {
			// The text is trimmed and then stripped of newlines before the empty and length
			// checks.
			String content = ImageUtils.removeNewlines(commentInput.getText()
					.toString().trim());

			if (photoInfo != null) {
				if (TextUtils.isEmpty(content)) {
					commentInput
							.setError(getString(R.string.comments_cannot_be_empty));
					ToastUtils.showShort(this,
							getString(R.string.comments_cannot_be_empty));
				} else {
					// Over 140 characters after cleaning is rejected, e.g. 141 shows the error and
					// nothing is sent.
					if (content.length() > MAX_COMMENT_LENGTH) {
						commentInput
								.setError(getString(R.string.comments_words_too_long));
						ToastUtils
								.showShort(this,
										getString(R.string.comments_words_too_long));
					} else {
						final Photo2 photo = photoInfo;

						if (!TextUtils.isEmpty(content)) {
							if (photo != null) {
								// The overlay is hidden before the post starts, even when a post
								// is already running and this one is skipped.
								setCommentVisible(false);

								// commenting is set to true here before the worker starts, and the
								// worker resets it in finally. The check skips starting a second
								// post while one is still running.
								synchronized (this) {
									if (!commenting) {
										commenting = true;
										final String finalContent = content;
										new Thread(
												new Runnable() {
													@Override
													public final void run() {
														// Comments are posted to the photo id path plus
														// "comments".
														final String comment_url = new UrlBuilder()
																.appendPath(
																		photo.id)
																.appendPath(
																		"comments")
																.toString();
														final ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
														final Location savedLocation = UserPrefs
																.getSavedLocation(PhotoDetailsViewerActivity.this);

														// Coordinates are sent only if a location has been
														// saved.
														if (savedLocation != null) {
															args.add(new BasicNameValuePair(
																	"long",
																	Double.toString(savedLocation
																			.getLongitude())));
															args.add(new BasicNameValuePair(
																	"lat",
																	Double.toString(savedLocation
																			.getLatitude())));
														}

														if (replyTarget != null) {
															args.add(new BasicNameValuePair(
																	"reply_to",
																	replyTarget.id));
														}

														args.add(new BasicNameValuePair(
																"content",
																finalContent));
														String random_uuid = ImageUtils
																.newUuid();
														// The local timestamp is set five minutes ahead and
														// then turned into seconds, e.g. 1,000,000 ms
														// becomes 1,300,000 ms and then 1300.
														long createdAt = System
																.currentTimeMillis() + 5 * 60 * 1000;
														final Comment2 pendingComment = new Comment2(
																random_uuid,
																UserPrefs
																		.getUserId(PhotoDetailsViewerActivity.this),
																UserPrefs
																		.getUserName(PhotoDetailsViewerActivity.this),
																finalContent,
																replyTarget == null ? null
																		: replyTarget.id,
																createdAt / 1000,
																0);
														// Message 1000 is sent before the network call, so
														// the comment appears at once under its temporary
														// id.
														Message msg = Message
																.obtain(
																		handler,
																		1000);
														msg.obj = pendingComment;
														handler.sendMessage(msg);

														try {
															JSONObject comment_json = NetUtils
																	.postJson(
																			PhotoDetailsViewerActivity.this,
																			comment_url,
																			ImageUtils
																					.getOauthToken(PhotoDetailsViewerActivity.this),
																			args);

															// Success needs an "id" field in the reply; any
															// other reply, including null, gives message 5000.
															if (comment_json != null
																	&& comment_json
																			.has("id")) {
																String commentId = comment_json
																		.optString("id");
																StringPair newIdPair = new StringPair(
																		random_uuid,
																		commentId);
																msg = Message
																		.obtain(
																				handler,
																				2000);
																msg.obj = newIdPair;
																handler.sendMessage(msg);
															} else {
																handler.sendEmptyMessage(5000);
															}
														} catch (NetUtils.NetworkException e) {
															handler.sendEmptyMessage(0);
														} finally {
															// Cleared on success, failure and network error
															// alike, so the next submit can post.
															commenting = false;
														}
													}
												}).start();
									}
								}
							}
						} else {
							setCommentVisible(false);
						}
					}
				}
			}

			break;
		}
		case R.id.photo_details_header_like_count_layout: {
			final Photo2 photo = photoInfo;

			// Clicks during the like animation are ignored, so one tap is applied per animation
			// run.
			if (!likeAnimating && photo != null) {
				if (photo.liked) {
					// The count is adjusted from the old state before the state is flipped, e.g.
					// liked with 5 becomes not liked with 4.
					photo.likeCount--;
				} else {
					photo.likeCount++;
				}

				// Same as negation: false becomes true (the value of liked) and true becomes
				// false.
				photo.liked = !photo.liked ? liked : false;
				updateLikeState(photo.liked, photo.likeCount);
				likeIcon.startAnimation(likeAnimation);
				liked = photo.liked;
				// The request runs in the background; a network failure only raises the message 0
				// toast.
				new Thread(new LikeRequestRunnable(handler, photo, liked))
						.start();
			}

			break;
		}
		case R.id.photo_details_header_share: {
			stopAudioPlayback();

			final String currentId = UserPrefs.getUserId(this);
			// Another user's photo with no place attached cannot be shared.
			if (TextUtils.isEmpty(photoInfo.placeId) && (photoInfo.author != null)
					&& !TextUtils.isEmpty(photoInfo.author.id)
					&& !photoInfo.author.id.equals(currentId)) {
				ToastUtils.showShort(this,
						getString(R.string.photo_has_not_been_posted_cannot_be_shared));
			} else {
				List<String> list = new ArrayList<String>();
				list.add(getString(R.string.share_photo_to_dialog_message));
				list.add(getString(R.string.share_photo_to_dialog_feeds));

				// Weibo, QQ Weibo and contact sharing are listed only for the user's own photo, so
				// dialog positions 2 to 4 exist only then and map straight to the cases below.
				if (currentId.equals(photoInfo.author.id)) {
					list.add(getString(R.string.share_photo_to_dialog_sina_weibo));
					list.add(getString(R.string.share_photo_to_dialog_qq_weibo));
					list.add(getString(R.string.share_photo_to_dialog_contact));
				}

				String[] items = new String[list.size()];
				list.toArray(items);
				new AlertDialog.Builder(this)
						.setTitle(R.string.share_photo_to_dialog_title)
						.setItems(items,
								new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(
											DialogInterface dialog, int which) {
										switch (which) {
										case 0:
											ActivityLauncher
													.shareToMessage(
															PhotoDetailsViewerActivity.this,
															photoInfo);
											break;

										case 1:
											ActivityLauncher
													.shareToFeeds(
															PhotoDetailsViewerActivity.this,
															photoInfo);
											break;

										case 2:
											ActivityLauncher
													.shareToWeibo(
															PhotoDetailsViewerActivity.this,
															photoInfo);
											break;

										case 3:
											ActivityLauncher
													.shareToQqWeibo(
															PhotoDetailsViewerActivity.this,
															photoInfo);
											break;

										case 4:
											ActivityLauncher
													.shareBySms(
															PhotoDetailsViewerActivity.this,
															photoInfo);
											break;
										}
									}
								}).show();
			}
			break;
		}
		case R.id.photo_details_header_audio_upload_indicator: {
			// state 0: the previous upload failed
			if (uploadIndicator.getState() == 0) {
				uploadIndicator.startUpload();
				ToastUtils.showShort(this, getString(R.string.audio_item_upload_failed_hint));
			}
			
			break;
		}
		case R.id.photo_details_header_more: {
			final Photo2 photo = photoInfo;

			if (photo != null) {
				stopAudioPlayback();

				if (photo != null) {
					try {
						// Menu order is save, then edit if own, report if the photo has a place,
						// then delete if own; positions therefore depend on which items were
						// added.
						final ArrayList<String> opList = new ArrayList<String>();
						opList.add(getString(R.string.save_to_library));

						if (photo.author.id.equals(UserPrefs.getUserId(this))) {
							opList.add(getString(R.string.edit_photo));
						}

						if (!TextUtils.isEmpty(photo.placeId)
								&& !TextUtils.isEmpty(photo.placeName)) {
							opList.add(getString(R.string.report_photo));
						}

						if (photo.author.id.equals(UserPrefs.getUserId(this))) {
							opList.add(getString(R.string.delete_photo));
						}

						// The item count tells which layout was built: 1 save only, 2 save and
						// report, 3 save, edit, delete, 4 save, edit, report, delete.
						final int opMode = opList.size();
						String[] ops = new String[opMode];
						opList.toArray(ops);
						final AlertDialog dialog = new AlertDialog.Builder(this)
								.setTitle(R.string.more)
								.setItems(ops,
										new DialogInterface.OnClickListener() {
											@Override
											public final void onClick(
													DialogInterface dialog,
													int which) {
												switch (which) {
												case 0:
													// The full path of the cached image is filled in
													// from the picture cache; saving starts only if a
													// path was found.
													final Pictured pictureItem = bImg
															.getPicItem();
													ImageUtils
															.fillFullPathFromPicCache(
																	contentResolver,
																	pictureItem);

													if (pictureItem != null) {
														if (!TextUtils
																.isEmpty(pictureItem
																		.getFullPath())) {
															new Thread(
																	new Runnable() {
																		@Override
																		public final void run() {
																			Cursor cursor = null;

																			try {
																				String photoTitle = TextUtils
																						.isEmpty(photoInfo.name) ? ""
																						: photoInfo.name;
																				PhotoDetailsViewerActivity activity = PhotoDetailsViewerActivity.this;
																				int maxWidth = ImageUtils
																						.getMaxImageWidth(activity);
																				ImageSize prefSize = new ImageSize(
																						maxWidth,
																						maxWidth);
																				String displayId = pictureItem
																						.getDisplayId();
																				String fileName = ImageUtils
																						.appendSizeSuffix(
																								displayId,
																								prefSize);
																				String savedUrl = null;
																				Bitmap pictureBm = ImageLoader
																						.getCachedBitmap(fileName);
																				// If the cached bitmap's shorter side is at least
																				// 640 pixels, the cached file is inserted into the
																				// gallery; otherwise a 640-pixel copy is downloaded
																				// to a temporary file and inserted.
																				int dstWidth = 640;

																				if (pictureBm != null
																						&& Math.min(pictureBm
																								.getHeight(),
																								pictureBm
																										.getWidth()) >= dstWidth) {
																					savedUrl = MediaStore.Images.Media
																							.insertImage(
																									activity.contentResolver,
																									pictureItem
																											.getFullPath(),
																									photoTitle,
																									photoTitle);
																				} else {
																					// the cached copy is too small, download a larger one
																					String downloadUrl = new UrlBuilder()
																							.appendPath(
																									"photos")
																							.appendPath(
																									pictureItem
																											.getDisplayId())
																							.appendParam(
																									"size",
																									String.valueOf(dstWidth))
																							.toString();
																					// downloadImage writes the local file path into the
																					// first slot of this array.
																					String[] paths = new String[1];
																					boolean downloaded = NetUtils
																							.downloadImage(
																									activity,
																									downloadUrl,
																									pictureItem
																											.getDisplayId()
																											+ "_sav_tmp",
																									UserPrefs
																											.getOauthToken(activity),
																									paths);
																					String localPath = paths[0];

																					if (downloaded
																							&& !TextUtils
																									.isEmpty(localPath)) {
																						savedUrl = MediaStore.Images.Media
																								.insertImage(
																										activity.contentResolver,
																										localPath,
																										photoTitle,
																										photoTitle);
																					}
																				}

																				if (!TextUtils
																						.isEmpty(savedUrl)) {
																					// The gallery entry is looked up to get its file
																					// path, which is reported in message 3000 and
																					// receives the EXIF location and device model.
																					cursor = MediaStore.Images.Media
																							.query(activity
																									.getContentResolver(),
																									Uri.parse(savedUrl),
																									new String[] { MediaStore.Images.ImageColumns.DATA });
																					if (ImageUtils
																							.hasFirstRow(cursor)) {
																						String pathFile = cursor
																								.getString(0);
																						Message msg = Message
																								.obtain();
																						msg.what = 3000;
																						msg.obj = pathFile;
																						if (photoInfo != null) {
																							if (photoInfo.clientInfo != null) {
																								ImageFileUtils
																										.writeExifInfo(
																												pathFile,
																												photoInfo.longitude,
																												photoInfo.latitude,
																												photoInfo.clientInfo.model);
																							} else {
																								ImageFileUtils
																										.writeExifInfo(
																												pathFile,
																												photoInfo.longitude,
																												photoInfo.latitude,
																												null);
																							}
																						}
																						handler.sendMessage(msg);
																					}
																				} else {
																					handler.sendEmptyMessage(4000);
																				}
																			} catch (OutOfMemoryError e) {
																				e.printStackTrace();
																				handler.sendEmptyMessage(4000);
																				ImageLoader
																						.clearCache();
																			} catch (FileNotFoundException e) {
																				e.printStackTrace();
																				handler.sendEmptyMessage(4000);
																			} catch (NetUtils.NetworkException e) {
																				e.printStackTrace();
																				handler.sendEmptyMessage(4000);
																			} finally {
																				if (cursor != null
																						&& !cursor
																								.isClosed()) {
																					cursor.close();
																				}
																			}
																		}
																	}).start();
														}
													}

													break;

												case 1:
													// Position 1 is report when the menu has only save
													// and report; in every other menu of two or more
													// items it is edit, which returns through
													// onActivityResult with request 1000.
													if (opMode == 2) {
														ActivityLauncher
																.openReportAbuse(
																		PhotoDetailsViewerActivity.this,
																		imageUuid);
													} else {
														final Intent intent = new Intent(
																PhotoDetailsViewerActivity.this,
																EditPhotoDetailsActivity.class);
														intent.putExtra(
																"photo_details_info",
																photoInfo);
														startActivityForResult(
																intent, 1000);
													}
													break;
												case 2:
													// With four items position 2 is report. With three
													// items (save, edit, delete) it falls through to
													// case 3 and opens the delete dialog.
													if (opMode != 3) {
														ActivityLauncher
																.openReportAbuse(
																		PhotoDetailsViewerActivity.this,
																		imageUuid);
														break;
													}
												case 3:
													// Dialog 2000 is built in onCreateDialog.
													showDialog(2000);
													break;
												}
											}
										}).create();

						dialog.show();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}
			break;
		}
		case R.id.photo_details_viewer_list_empty_hint_refresh: {
			// The refresh button does nothing while a load is running.
			if (!loadingInProgress) {
				ToastUtils.showShort(this,
						getString(R.string.trying_to_refresh));
				emptyHintView.setVisibility(View.GONE);
				loadPhoto();
			}

			break;
		}
		}
	}

	private void stopAudioPlayback() {
		// state 1: playing
		if (bPlayer != null && bPlayer.getState() == 1) {
			bPlayer.stop();
		}
	}

	/**
	 * Each call starts a new thread running this activity's run().
	 */
	private void loadPhoto() {
		loaderThread = new Thread(this);
		loaderThread.start();
	}

	private void updateLikeState(boolean liked, int likeCount) {
		// Counts of zero or below are shown as 0, e.g. -1 displays "0".
		if (likeCount > 0) {
			likeCountText.setText(String.valueOf(likeCount));
		} else {
			likeCountText.setText(String.valueOf(0));
		}

		if (liked) {
			likeIcon.setImageResource(R.drawable.btn_like);
		} else {
			likeIcon.setImageResource(R.drawable.btn_unlike);
		}

	}

	/**
	 * Loader thread body: fetches the photo, then its comments, and posts the UI change that
	 * matches the outcome. A JSON reply with neither "error" nor "id" leaves the screen as it was
	 * apart from hiding the spinner.
	 */
	@Override
	public void run() {
		final String photos_url = new UrlBuilder().appendPath(imageUuid)
				.toString();

		try {
			loadingInProgress = true;

			// The loading spinner is shown only when there is no photo on screen yet.
			if (handler != null && photoInfo == null) {
				handler.post(new ShowLoadingRunnable());
			}

			JSONObject photo_json = NetUtils.getJsonSmallPhoto(this, photos_url,
					ImageUtils.getOauthToken(this));

			if (photo_json == null) {
				// A null reply posts a null photo, which keeps any photo already shown and
				// otherwise shows the empty hint.
				handler.post(new ShowPhotoRunnable(null));
			} else if (photo_json.has("error")
					&& "not_found".equals(photo_json.optString("error"))) {
				handler.post(new ShowDeletedHintRunnable());
			} else if (photo_json.has("id")) {
				Photo2 photo = Photo2
						.fromJson(photo_json);
				final String comments_url = new UrlBuilder()
						.appendPath(imageUuid).appendPath("comments")
						.toString();
				// The same variable is reused for the comments reply; if that reply is null,
				// photo.comments keeps whatever Photo2.fromJson set.
				photo_json = NetUtils.getJson(this, comments_url,
						ImageUtils.getOauthToken(this));
				ArrayList<Comment2> comments = new ArrayList<Comment2>();

				if (photo_json != null) {
					int comment_count = photo_json.optInt("count");

					if (photo != null) {
						photo.commentCount = comment_count;
						JSONArray comment_array = photo_json
								.optJSONArray("data");

						if (comment_array != null
								&& comment_array.length() > 0) {
							for (int i = 0; i < comment_array.length(); i++) {
								JSONObject comment = comment_array
										.optJSONObject(i);
								Comment2 photoComment = Comment2.fromJson(comment);

								// Entries that fail to parse are skipped.
								if (photoComment != null) {
									comments.add(photoComment);
								}
							}
						}

						Collections.sort(comments, commentComparator);
						photo.comments = comments;
					}
				}

				handler.post(new ShowPhotoRunnable(photo));
			}
		} catch (NetUtils.NetworkException e) {
			// With a photo already on screen a network error only gives a toast; otherwise the
			// empty hint with its refresh button is shown.
			if (photoInfo != null) {
				handler.sendEmptyMessage(0);
			} else {
				handler.post(new ShowEmptyHintRunnable());
			}
		} finally {
			// Cleared and the spinner hidden on every outcome, so refresh works again after a
			// failure.
			loadingInProgress = false;

			if (handler != null) {
				handler.post(new HideLoadingRunnable());
			}

		}
	}

	/**
	 * Slides the comments overlay in or out; calls made while it is still animating are dropped.
	 * The overlay becomes GONE only in onAnimationEnd.
	 */
	private void setCommentVisible(final boolean visiable) {
		if (!commentAnimating) {
			if (visiable) {
				commentsView.setVisibility(View.VISIBLE);
				commentInput.setFocusable(true);
				commentsView.startAnimation(showAnimation);
				// The title says reply or new comment according to replyTarget, so showReplyTo
				// must set replyTarget before calling this.
				if (replyTarget != null) {
					commentTitle.setText(R.string.comment_reply);
				} else {
					commentTitle.setText(R.string.new_comment);
				}
			} else {
				// The keyboard is hidden before the overlay slides away.
				final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(detailsView.getWindowToken(), 0);
				commentsView.startAnimation(hideAnimation);
			}
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Only the two overlay animations report here; the like animation has its own listener.
		commentAnimating = false;

		if (animation == showAnimation) {
			final EditText commentsText = commentInput;
			final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

			// After slide-in, the keyboard is forced open and the box takes focus.
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
					InputMethodManager.HIDE_NOT_ALWAYS);
			commentsText.requestFocus();
		} else if (animation == hideAnimation) {
			commentsView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
		commentAnimating = true;
	}

	@Override
	public void onBackPressed() {
		stopAudioPlayback();
		// Back closes the comments overlay first and only leaves the screen when it is already
		// hidden.
		if (commentsView.getVisibility() == View.VISIBLE) {
			setCommentVisible(false);
		} else {
			super.onBackPressed();
		}

	}

	/**
	 * Fills the reply header from a thread: its first comment on one line, then "... ..." when the
	 * thread has more than one comment, then its last comment. For a thread of three comments the
	 * second text reads "... ..." followed on the next line by the third comment.
	 */
	private void showReplyTo(CommentThread commentThread) {
		if (commentThread != null) {
			StringBuffer sBuffer = new StringBuffer();
			replyTarget = commentThread.first;
			String first_content = replyTarget.authorName
					+ " "
					+ getString(R.string.colon)
					+ " "
					+ replyTarget.content;
			first_content = ImageUtils.removeNewlines(first_content).trim();
			firstReplyToText.setText(first_content);
			firstReplyToText.setVisibility(View.VISIBLE);

			if (commentThread.getCount() > 1) {
				String omit_text = "... ...";
				sBuffer.append(omit_text).append("\n");
			}

			Comment2 itemComment = commentThread.getLastComment();

			if (itemComment != null) {
				String last_content = itemComment.authorName
						+ " "
						+ getString(R.string.colon)
						+ " "
						+ itemComment.content;
				last_content = ImageUtils.removeNewlines(last_content)
						.trim();
				sBuffer.append(last_content);
				replyToText.setText(sBuffer.toString());
				replyToText.setVisibility(View.VISIBLE);
			} else {
				replyToText.setVisibility(View.GONE);
			}
		} else {
			// A null thread clears the reply target, so the next post is a top-level comment.
			replyTarget = null;
			firstReplyToText.setVisibility(View.GONE);
			replyToText.setVisibility(View.GONE);
		}

		setCommentVisible(true);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		// Confirmation for deleting the user's own photo, opened from the more menu.
		case 2000: {
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.delete_my_photo_title)
					.setMessage(R.string.delete_my_photo_msg)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(
										DialogInterface dialog, int which) {
									if (handler != null) {
										// The deleted hint is shown at once, and the activity
										// finishes without waiting for the worker's result.
										handler.post(new ShowDeletedHintRunnable());
									}

									final Photo2 photo = photoInfo;
									new Thread(new Runnable() {
										@Override
										public final void run() {
											final String photoUrl = new UrlBuilder()
													.appendPath(photo.id)
													.toString();
											try {
												// Local queue and audio cache rows for this photo's
												// clip are removed before the server delete request.
												if (photo.audio != null) {
													Uri uri = Uri.withAppendedPath(
															ImageTalkContract.AudioPostQueue.PHOTO_ID_URI,
															photo.id);
													ContentResolver resolver = getContentResolver();
													resolver.delete(uri, null,
															null);
													uri = Uri
															.withAppendedPath(
																	ImageTalkContract.AudioCache.UUID_URI,
																	photo.audio.id);
													resolver.delete(uri, null,
															null);
												}

												NetUtils.deleteJson(
														PhotoDetailsViewerActivity.this,
														photoUrl,
														ImageUtils
																.getOauthToken(PhotoDetailsViewerActivity.this));
											} catch (NetUtils.NetworkException e) {
												e.printStackTrace();
											}
										}
									}).start();
									PhotoDetailsViewerActivity.this.finish();
								}
							})
					.setNegativeButton(R.string.cancel, null).create();

			break;
		}
		}
		return dialog;
	}

	/**
	 * Applies a loaded photo on the UI thread; a null photo leaves any photo already shown in
	 * place.
	 */
	private final class ShowPhotoRunnable implements Runnable {
		private Photo2 photo;

		public ShowPhotoRunnable(Photo2 pic) {
			photo = pic;
		}

		@Override
		public final void run() {
			loadingLayout.setVisibility(View.GONE);
			deletedHintView.setVisibility(View.GONE);

			if (photo != null) {
				photoInfo = photo;
				showPhoto(photo);
			} else {
				if (photoInfo == null) {
					emptyHintView.setVisibility(View.VISIBLE);
					commentList.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Shown when loading fails and there is no photo on screen.
	 */
	private final class ShowEmptyHintRunnable implements Runnable {
		@Override
		public final void run() {
			emptyHintView.setVisibility(View.VISIBLE);
			deletedHintView.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.GONE);
			commentList.setVisibility(View.GONE);
		}
	}

	/**
	 * Shown when the server reports the photo as not found and when the user confirms deletion.
	 */
	private final class ShowDeletedHintRunnable implements Runnable {
		@Override
		public final void run() {
			emptyHintView.setVisibility(View.GONE);
			commentList.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.GONE);
			deletedHintView.setVisibility(View.VISIBLE);
		}
	}

	private final class HideLoadingRunnable implements Runnable {
		@Override
		public final void run() {
			loadingLayout.setVisibility(View.GONE);
		}
	}

	private final class ShowLoadingRunnable implements Runnable {
		@Override
		public final void run() {
			loadingLayout.setVisibility(View.VISIBLE);
			emptyHintView.setVisibility(View.GONE);
			deletedHintView.setVisibility(View.GONE);
		}
	}

	/**
	 * Sends one like or unlike request for a photo, using the state set by the click before the
	 * thread started.
	 */
	final class LikeRequestRunnable implements Runnable {
		private Handler handler;
		private Photo2 photo;
		private boolean liked;

		public LikeRequestRunnable(Handler handler, Photo2 photo, boolean liked) {
			this.handler = handler;
			this.photo = photo;
			this.liked = liked;
		}

		@Override
		public final void run() {
			try {
				final String oauth_token = ImageUtils
						.getOauthToken(PhotoDetailsViewerActivity.this);

				// Liking posts to the photo id plus "likes"; unliking sends a delete to the photo
				// id plus "like".
				if (liked) {
					final String like_url = new UrlBuilder()
							.appendPath(photo.id).appendPath("likes")
							.toString();
					NetUtils.postJson(PhotoDetailsViewerActivity.this, like_url,
							oauth_token, (List<NameValuePair>) null);
				} else {
					final String un_like_url = new UrlBuilder()
							.appendPath(photo.id).appendPath("like")
							.toString();
					NetUtils.deleteJson(PhotoDetailsViewerActivity.this,
							un_like_url, oauth_token);
				}
			} catch (NetUtils.NetworkException e) {
				e.printStackTrace();
				// A network failure raises the message 0 toast.
				handler.sendEmptyMessage(0);
			}
		}
	}
}

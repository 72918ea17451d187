/*
 * Shows one posted picture with its author, device name, upload time, like count and threaded
 * comments. From here the user can like it, comment or reply, save the picture to the gallery or
 * open an abuse report. onCreate first renders whatever Feed it can build from the intent's
 * Timeline extra, then LoadSplashTask fetches the post and its comments again on a worker thread.
 * Background threads for loading, liking, commenting and saving report back through
 * messageHandler, either as posted Runnables that switch between the list, loading and error
 * views, or as numbered messages that show toasts and merge new comments. The comment panel slides
 * in and out through two animations whose listener is the activity itself.
 */
package com.dordador.imagetalk;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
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

import com.dordador.util.ActivityLauncher;
import com.dordador.util.DeviceNames;
import com.dordador.util.ImageLoader;
import com.dordador.util.ImageSize;
import com.dordador.util.ImageUtils;
import com.dordador.util.NetUtils;
import com.dordador.util.PicLoader;
import com.dordador.util.ToastUtils;
import com.dordador.util.UrlBuilder;
import com.dordador.util.UserPrefs;
import com.dordador.imagetalk.model.Comment2;
import com.dordador.imagetalk.model.CommentThread;
import com.dordador.imagetalk.model.DescendingTimeComparator;
import com.dordador.imagetalk.model.Feed;
import com.dordador.imagetalk.model.FileEntry;
import com.dordador.imagetalk.model.Item2;
import com.dordador.imagetalk.model.Moment;
import com.dordador.imagetalk.model.Pictured;
import com.dordador.imagetalk.model.StringPair;
import com.dordador.imagetalk.model.Timeline;
import com.dordador.imagetalk.model.Upload;
import com.dordador.imagetalk.view.AvatarView;
import com.dordador.imagetalk.view.PhotoView;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class SplashViewerActivity extends NetworkBaseActivity implements Animation.AnimationListener {
	
	/**
	 * One layout object shared by the comment and report panels, each of which is added over the
	 * whole window.
	 */
	private final static FrameLayout.LayoutParams fullScreenParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
	/**
	 * Orders the comments fetched by LoadSplashTask before they are stored on the feed.
	 */
	private final static DescendingTimeComparator commentComparator = new DescendingTimeComparator();

	/**
	 * The post being shown. It is null until it is built from the intent or parsed by
	 * LoadSplashTask, which replaces it from the worker thread.
	 */
	private Feed splash;
	private ListView commentList;
	private CommentAdapter commentAdapter;
	
	private View rootView;
	private AvatarView authorAvatar;
	private TextView authorName;
	private TextView uploadTimeView;
	private TextView clientInfo;
	
	private ImageView likeIcon;
	private TextView likersCount;
	
	View networkErrorHint;
	private View loadingLayout;
	private View refreshButton;
	
	private View commentPanel;
	TextView commentWordsCount;
	private EditText commentInput;
	ContentResolver contentResolver;
	
	PhotoView splashView;
	
	/**
	 * The comment whose thread the next comment replies to; null means a top-level comment.
	 * showReplyTarget sets it, and the posting thread reads it when it builds both the request and
	 * the local copy.
	 */
	Comment2 replyTarget;
	/**
	 * Post id used for every fetch and for the abuse report. It comes from the Timeline post's
	 * name, or from the "splash_id" extra when that is empty.
	 */
	String splashId;
	private TextView firstReplyToText;
	private TextView replyToText;
	private TextView commentTitle;
	
	private View reportPanel;
	private EditText reportInput;
	TextView reportWordsRest;
	
	private Animation hideAnimation;
	private Animation showAnimation;
	private Animation likeAnimation;
	/**
	 * True from the start to the end of showAnimation or hideAnimation. setCommentPanelVisible
	 * ignores calls while it is set, so a panel slide cannot be restarted midway.
	 */
	private boolean animating = false;
	
	/**
	 * Locally posted comments, keyed by the temporary UUID they were created with, so message 2000
	 * can find one and give it the server id. The key stays the local id after the swap.
	 */
	private HashMap<String, Comment2> commentsById = new HashMap<String, Comment2>();
	
	/**
	 * Volatile because the main thread sets it and the posting thread resets it in its finally
	 * block.
	 */
	volatile boolean commentPosting = false;
	/**
	 * LoadSplashTask sets this on its own thread. While it is true, loadSplash and the refresh
	 * button start no new load.
	 */
	boolean fetching = false;
	/**
	 * Stays set for the whole like animation, so the like button ignores taps until the animation
	 * ends.
	 */
	boolean likeAnimating = false;
	
	ImageLoader imageLoader;
	private PicLoader picManager;
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		// Either extra can supply the id. The Timeline extra also carries enough data to render
		// the post at once, before any network call.
		Timeline timeline = getIntent().getParcelableExtra("feed_info");
		if(timeline != null) {
			splashId = timeline.post.name;
		}
		if(TextUtils.isEmpty(splashId)) {
			splashId = getIntent().getStringExtra("splash_id");
		}
		
		Item2 post = timeline != null ? timeline.post : null;
		// A Feed is built only when a post arrived. The two branches copy the same fields from two
		// post types: an Upload directly, and a FileEntry through its meta Moment. Any other type
		// leaves the feed null.
		Feed feed = post != null ? new Feed() : null;
		if( post instanceof Upload) {
			Upload upload = (Upload) post;
			feed.id = upload.name;
			feed.picture = upload.url;
			feed.createdAt = upload.createdAt;
			feed.fullpath = upload.getFullPath();
			feed.liked = timeline.liked;
			// Likers and comments are optional in the Timeline; when they are absent the feed
			// keeps its defaults.
			if(timeline.likers != null) {
				feed.likerCount = timeline.likers.total;
				feed.likers = timeline.likers.users;
			}
			if(timeline.comments != null) {
				feed.comments = timeline.comments.comments;
			}
			feed.author = timeline.author;
			feed.images = upload.images;
			feed.clientInfo = upload.clientInfo;
		} else if (post instanceof FileEntry) {
			Moment moment = ((FileEntry)post).meta;
			feed.id = moment.id;
			feed.picture = moment.picture;
			feed.createdAt = moment.createdAt;
			feed.fullpath = moment.getFullPath();
			feed.liked = timeline.liked;
			if(timeline.likers != null) {
				feed.likerCount = timeline.likers.total;
				feed.likers = timeline.likers.users;
			}
			if(timeline.comments != null) {
				feed.comments = timeline.comments.comments;
			}
			feed.author = moment.author;
			feed.images = moment.images;
			feed.clientInfo = moment.clientInfo;
		} else {
			feed = null;
		}
		
		splash = feed;
		imageLoader = new ImageLoader();
		picManager = new PicLoader(this);
		
		contentResolver = getContentResolver();
		
		hideAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_down_out);
		showAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up_in);
		// Both slides report to this activity's onAnimationStart and onAnimationEnd, which keep
		// animating in step and finish the panel's show or hide.
		hideAnimation.setAnimationListener(this);
		showAnimation.setAnimationListener(this);
		
		// Shrinks the like icon to a point about its centre. With a 200 ms duration, 3 repeats and
		// REVERSE mode it plays four times (shrink, grow, shrink, grow) and ends at full size
		// after 800 ms.
		Animation animation = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);		
		animation.setDuration(200);
		animation.setRepeatCount(3);
		animation.setRepeatMode(Animation.REVERSE);
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				likeAnimating = true;
			}
			public void onAnimationRepeat(Animation animation) {
				 
			}
			public void onAnimationEnd(Animation animation) {
				likeAnimating = false;
			}
		});
		likeAnimation = animation;
		
		rootView = getLayoutInflater().inflate(R.layout.splash_viewer, null);
		
		setContentView(rootView);
		
		commentList = (ListView) findViewById(R.id.splash_viewer_list);
		View header = getLayoutInflater().inflate(R.layout.splash_viewer_header, null);
		// Added as an unselectable header, so list position 0 is the header and comment threads
		// start at getHeaderViewsCount().
		commentList.addHeaderView(header, null, false);
		authorAvatar = (AvatarView) header.findViewById(R.id.splash_viewer_header_author_avatar);
		authorName = (TextView) header.findViewById(R.id.splash_viewer_header_author_name);
		uploadTimeView = (TextView)findViewById(R.id.splash_viewer_header_upload_time);
		
		splashView = (PhotoView)findViewById(R.id.splash_viewer_header_splash);
		
		int width = ImageUtils.getMaxImageWidth(this);
		// A square view, width by width and centred, sized from the widest image the display
		// allows.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, width, Gravity.CENTER_HORIZONTAL);
		splashView.setLayoutParams(params);
		
		likeIcon = (ImageView) findViewById(R.id.splash_viewer_header_like_text);
		likersCount = (TextView) findViewById(R.id.splash_viewer_header_likers_count);
		
		commentPanel = getLayoutInflater().inflate(R.layout.photo_details_viewer_comments_layout, null);
		// Both panels are inflated once and layered over the whole screen, hidden until they are
		// needed.
		addContentView(commentPanel, fullScreenParams);
		commentPanel.setVisibility(View.GONE);
		commentInput = (EditText) findViewById(R.id.photo_details_viewer_comments_content);
		commentWordsCount = (TextView) findViewById(R.id.photo_details_viewer_comments_content_words_count);
		firstReplyToText = (TextView) findViewById(R.id.photo_details_viewer_comments_first_reply_to_text);
		replyToText = (TextView) findViewById(R.id.photo_details_viewer_comments_reply_to_text);
		replyToText.setVisibility(View.GONE);
		commentTitle = (TextView) findViewById(R.id.photo_details_viewer_comment_title);
		
		reportPanel = getLayoutInflater().inflate(R.layout.report_abuse_editor_layout, null);
		addContentView(reportPanel, fullScreenParams);
		reportPanel.setVisibility(View.GONE);
		reportInput = (EditText) findViewById(R.id.report_abuse_editor_content);
		reportWordsRest = (TextView) findViewById(R.id.report_abuse_editor_words_rest);
		
		loadingLayout = findViewById(R.id.splash_viewer_loading_layout);
		loadingLayout.setVisibility(View.GONE);
		networkErrorHint = findViewById(R.id.splash_viewer_network_err_hint);
		networkErrorHint.setVisibility(View.GONE);
		refreshButton = networkErrorHint.findViewById(R.id.network_error_hint_refresh);
		
		clientInfo = (TextView) findViewById(R.id.splash_viewer_header_img_title_client_info);
		
		commentInput.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				// Shows how many of the 140 allowed characters remain; for example, 150 typed
				// characters show -10 in the error colour. The same 140 limit is checked when the
				// comment is sent.
				int length = 280/2 - s.toString().length();
				commentWordsCount.setText(String.valueOf(length));
				if( length < 0 )
					commentWordsCount.setTextColor(getResources().getColor(R.color.words_rest_length_err_color));
				else
					commentWordsCount.setTextColor(getResources().getColor(R.color.words_rest_length_color));
			}
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
			public void afterTextChanged(Editable s) {}
		});
		// Setting empty text fires onTextChanged, so the counter starts at 140 rather than blank.
		commentInput.setText("");
		
		reportInput.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Resources res = getResources();
				// The same kind of counter for the report text, with a 200-character limit; the
				// reset below starts it at 200.
				int length = 400/2 - s.toString().length();
				reportWordsRest.setText(String.valueOf(length));
				if( length < 0 )
					reportWordsRest.setTextColor(res.getColor(R.color.words_rest_length_err_color));
				else
					reportWordsRest.setTextColor(res.getColor(R.color.words_rest_length_color));
			}
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
			public void afterTextChanged(Editable s) {}
		});
		reportInput.setText("");
		
		refreshButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// A tap while a load is running is ignored. Otherwise the error hint is hidden and
				// a non-silent load shows the loading view again.
				if(!fetching) {
					ToastUtils.showShort(SplashViewerActivity.this, getString(R.string.trying_to_refresh));
					networkErrorHint.setVisibility(View.GONE);
					loadSplash(splashId, false);
				}
			}
		});
		
		// Renders the intent data first, then fetches again. When something was already shown the
		// load is silent, so no loading view covers it and a failed fetch leaves it in place
		// instead of showing the error hint.
		showSplash(splash);
		loadSplash(splashId, splash == null ? false : true);
	}

	
	@Override
	protected void onStart() {
		super.onStart();
		// The loaders run only between onStart and onStop, matching the time the activity is
		// visible.
		imageLoader.start();
		picManager.start();
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open comment panel; only a second press leaves the activity.
		if(commentPanel.getVisibility() == View.VISIBLE)
			setCommentPanelVisible(false);
		else
			super.onBackPressed();
	}

	@Override
	protected void onStop() {
		super.onStop();
		imageLoader.stop();
		picManager.stop();
	}
	
	/**
	 * Created while the activity is constructed, so it runs on the main thread; worker threads use
	 * it for their UI changes. Codes: 0 is a network error, 1000 and 2000 are the two stages of a
	 * comment post, 7000 is a rejected post, 3000 and 4000 are the save result, and 5000 and 6000
	 * are the report result.
	 */
	Handler messageHandler = new Handler() {
		
		 @Override
		 public final void handleMessage(Message m) {
			
			final SplashViewerActivity context = SplashViewerActivity.this;
			
			switch(m.what) {
			case 0: // network error
				ToastUtils.showShort(context, getString(R.string.network_connection_occured_error));
				break;
			case 1000: { // comment added locally
				Comment2 comment = (Comment2) m.obj;
				// Recorded under its local id so the later 2000 message can give it the server id.
				commentsById.put(comment.id, comment);
				if(splash.comments != null)
					splash.comments.add(comment);
				
				// A comment with no replyTo starts a new thread at the top. A reply joins the
				// thread whose first comment has the replyTo id, and that thread is sorted again.
				// A reply whose thread is not in the adapter is not added to any thread.
				if(TextUtils.isEmpty(comment.replyTo)) {
					commentAdapter.insert(new CommentThread(comment), 0);
				} else {
					if(commentAdapter != null)
						for(int i = 0; i < commentAdapter.getCount(); i++) {
							CommentThread thread = commentAdapter.getItem(i);
							if(thread != null && thread.first.id.equals(comment.replyTo)) {
								thread.addComment(comment);
								thread.sortComments();
								break;
							}
						}
				}
				
				commentAdapter.notifyDataSetChanged();
				// Scrolls to the first row after the header so the new comment is visible, then
				// clears the input for the next one.
				commentList.setSelectionFromTop(commentList.getHeaderViewsCount(), 0);
				commentInput.setText("");
				
				break;
			}
			case 2000: { // comment posted, local id -> server id
				StringPair pair = (StringPair) m.obj;
				// When there is no match, only the success toast is shown.
				Comment2 comment = commentsById.get(pair.key);
				if(comment!= null) {
					comment.id = pair.value;
				}
				ToastUtils.showLong(context, getString(R.string.comment_post_succeed));
				break;
			}
			case 7000: {
				ToastUtils.showShort(context, getString(R.string.comment_post_failed));
				break;
			}
			case 3000: {
				String file = (String) m.obj;
				ToastUtils.showShort(context, getString(R.string.photo_has_been_saved) + file);
				break;
			}
			case 4000: {
				ToastUtils.showShort(context, getString(R.string.photo_has_not_been_saved));
				break;
			}
			case 5000: {
				ToastUtils.showShort(context, getString(R.string.abuse_report_succeed));
				break;
			}
			case 6000: {
				ToastUtils.showShort(context, getString(R.string.abuse_report_failed));
				break;
			}
			default:
				break;
			}
		}
	};
	
	public void onClick(View v) {
		
		switch(v.getId()) {
		case R.id.splash_viewer_header_more:
			if( splash != null ) {
				ArrayList<String> menu = new ArrayList<String>();
				menu.add(getString(R.string.save_to_library));
				menu.add(getString(R.string.report_photo));
				// The item order in this list must match the which cases below: 0 saves and 1
				// reports.
				String[] items = new String[menu.size()];
				menu.toArray(items);
				
				new AlertDialog.Builder(this)
				.setTitle(R.string.more)
					.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch(which) {
							case 0: // save
							{
								final Pictured picItem = splashView.getPicItem();
								// Saving needs a file path. If the cache has none for the shown
								// picture, nothing happens.
								ImageUtils.fillFullPathFromPicCache(contentResolver, picItem);
								if( picItem != null && !TextUtils.isEmpty(picItem.getFullPath()) ) {
									// Saving runs on a worker thread because it may download and
									// it writes to the media store. The result comes back as 3000
									// with the file path, or as 4000.
									new Thread(new Runnable(){
										public void run() {
											
											Cursor cursor = null;
											final SplashViewerActivity context = SplashViewerActivity.this;
											
											try {
												final int displayWidth = ImageUtils.getMaxImageWidth(context);
												final int displayHeight = displayWidth;
												final ImageSize displaySize = new ImageSize(displayWidth, displayHeight);
												// Key of the cached display-size bitmap for this
												// picture, used to check whether the cached copy is
												// big enough to save.
												final String displayUri = ImageUtils.appendSizeSuffix(picItem.getDisplayId(), displaySize);

												String imgUri = null;
												final int MIN_SIZE = 640;
												int minSizeK = Math.max(MIN_SIZE, 640);
												// For example, a cached 720 x 720 bitmap has a
												// shorter side of 720, which is at least 640, so the
												// cached file is inserted. A 480 x 480 bitmap, or
												// none at all, leads to a download of the picture
												// requested at size 640.
												final Bitmap displayBmp = ImageLoader.getCachedBitmap(displayUri);
												String name = getString(R.string.splash);
												
												//保存的图片，其最下面的一条边的尺寸，需要大于等于640
												if(displayBmp != null && Math.min(displayBmp.getHeight(), displayBmp.getWidth()) >= minSizeK) {
													imgUri = MediaStore.Images.Media.insertImage(contentResolver, picItem.getFullPath(), name, name);
												} else { 
													//需要下载大图
													//download
													String url = new UrlBuilder().append("photos").append(picItem.getDisplayId()).param("size", String.valueOf(minSizeK)).toString();
													// Receives the downloaded file's path from
													// NetUtils.downloadImage.
													String[] holder = new String[1];
													
													boolean ok = NetUtils.downloadImage(context, url,
															picItem.getDisplayId() + "_sav_tmp",
															UserPrefs.getOauthToken(context), holder);
													
													String file = holder[0];
													if(ok && !TextUtils.isEmpty(file)) {
														imgUri = MediaStore.Images.Media.insertImage(contentResolver, file, name, name);
													}
												}
												
												if(!TextUtils.isEmpty(imgUri)) {
													try {
														// The insert returns a content URI, and its DATA
														// column gives the file path shown in the toast. If
														// that row is missing, no message is sent.
														cursor = MediaStore.Images.Media.query(getContentResolver(), Uri.parse(imgUri), new String[] { MediaStore.Images.ImageColumns.DATA });
														if(ImageUtils.hasFirstRow(cursor)) {
															String filePath = cursor.getString(0);
															Message msg = Message.obtain();
															msg.what = 3000;
															msg.obj = filePath;
															messageHandler.sendMessage(msg);
														}
														
													} finally {
														// Closed in finally so the cursor is released even
														// when reading the row throws.
														if(cursor != null && !cursor.isClosed()) {
															cursor.close();
														}
													}
												} else {
													messageHandler.sendEmptyMessage(4000);
												}
												
											} catch (OutOfMemoryError e) {
												e.printStackTrace();
												messageHandler.sendEmptyMessage(4000);
												// Clears the image cache to free memory after the
												// bitmap work ran out of it.
												imageLoader.clearCache();
											} catch (FileNotFoundException e) {
												e.printStackTrace();
												messageHandler.sendEmptyMessage(4000);
											} catch (NetUtils.NetworkException e) {
												e.printStackTrace();
												messageHandler.sendEmptyMessage(4000);
											}

										}
									}).start();
								}
								break;
							}
							case 1: // report
							{
								// The report screen gets only the post id.
								ActivityLauncher.openReportAbuse(SplashViewerActivity.this, splashId);
								break;
							}
							}
						}
					})
					.show();
			}
			break;
		case R.id.splash_viewer_header_author_avatar:
			ActivityLauncher.openUserProfile(this, splash.author);
			break;
		case R.id.splash_viewer_header_comments:
			// The comments button starts a top-level comment and clears any earlier reply target.
			showReplyTarget(null);
			break;
		case R.id.photo_details_comment_item_reply: {
			// Each reply button carries its CommentThread as the view tag, and that thread becomes
			// the reply target.
			final CommentThread thread = (CommentThread) v.getTag();
			showReplyTarget(thread);
			break;
		}
		case R.id.splash_viewer_header_likers_count_layout: {
			final Feed feed = splash;
			// Updated optimistically: the count and icon change at once (for example, 5 unliked
			// becomes 6 liked), and LikeTask sends the new state afterwards. Taps during the 800
			// ms animation are dropped.
			if(!likeAnimating && feed != null) {
				if(feed.liked) {
					feed.likerCount--;
				} else {
					feed.likerCount++;
				}
				feed.liked = feed.liked ? false : true;
				
				updateLikes(feed.liked, feed.likerCount);
				
				likeIcon.startAnimation(likeAnimation);
				
				final boolean userLiked = feed.liked;
				new Thread(new LikeTask(messageHandler, feed, userLiked)).start();
			}
			break;
		}
		case R.id.photo_details_viewer_comments_done: {
			if(splash != null) {
				// The text is trimmed and its newlines removed before both checks, so the 140
				// limit applies to the text that is actually sent.
				final String commentContent = commentInput.getText().toString().trim();
				final String commentStr = ImageUtils.removeNewlines(commentContent);
				
				if(TextUtils.isEmpty(commentStr)) {
					commentInput.setError(getString(R.string.comments_cannot_be_empty));
					ToastUtils.showShort(this, getString(R.string.comments_cannot_be_empty));
					break;
				}
				
				if(commentStr.length() > 280/2) {
					commentInput.setError(getString(R.string.comments_words_too_long));
					ToastUtils.showShort(this, getString(R.string.comments_words_too_long));
					break;
				}
				
				final Feed feed = splash;
				
				if(TextUtils.isEmpty(commentStr)) {
					setCommentPanelVisible(false);
					break;
				}
				
				if(feed != null) {
					setCommentPanelVisible(false);
				} else {
					break;
				}
				
				// Skips a second post while one is in flight. The flag is set here, before the
				// thread starts, so a second quick tap is caught.
				if(!commentPosting) {
					commentPosting = true;
					new Thread(new Runnable() {
						public void run() {
								// Posts to "<post id>/comments" with the saved location if there
								// is one, the reply target's id if set, and the content.
								final String url = new UrlBuilder().append(feed.id).append("comments").toString();
										ArrayList<BasicNameValuePair> values = new ArrayList<BasicNameValuePair>();
										final Location location = UserPrefs.getSavedLocation(SplashViewerActivity.this);
										if(location != null) {
											values.add(new BasicNameValuePair("long", Double.toString(location.getLongitude())));
											values.add(new BasicNameValuePair("lat", Double.toString(location.getLatitude())));
										}
										if(replyTarget != null) {
											values.add(new BasicNameValuePair("reply_to", replyTarget.id));
										}
										values.add(new BasicNameValuePair("content", commentStr));
										
										//本地的
										final String localId = ImageUtils.newUuid();
										// The timestamp is in seconds, taken 300000 ms (five
										// minutes) past the current time; for example, a clock of
										// 1,000,000,000 ms gives 1,000,300,000 / 1000 = 1,000,300.
										final Comment2 comment = new Comment2(
												localId, UserPrefs.getUserId(SplashViewerActivity.this), UserPrefs.getUserName(SplashViewerActivity.this),
												commentStr, replyTarget == null ? null : replyTarget.id, (System.currentTimeMillis() + 300000) / 1000, 0);
										
										Message localMsg = Message.obtain(messageHandler, 1000);
										localMsg.obj = comment;
										messageHandler.sendMessage(localMsg);
										
										try {
											final JSONObject json = NetUtils.postJson(SplashViewerActivity.this, url, ImageUtils.getOauthToken(SplashViewerActivity.this), values);
											// A reply without an id counts as a rejected post
											// (7000); a network failure sends 0 instead.
											if(json != null && json.has("id")) {
												final String serverId = json.optString("id");
												final StringPair pair = new StringPair(localId, serverId);
												
												Message msg = Message.obtain(messageHandler, 2000);
												msg.obj = pair;
												messageHandler.sendMessage(msg);
											} else {
												messageHandler.sendEmptyMessage(7000);
											}
										} catch (NetUtils.NetworkException nex) {
											messageHandler.sendEmptyMessage(0);
											
											
										} finally {
											// Reset on every outcome, so more comments can be
											// posted after a failure.
											commentPosting = false;
										}
						}
					}).start();
				}
			}
			break;
		}
		}
	}
	
	/**
	 * Fills the panel header for a reply, then opens the panel. The thread's first comment becomes
	 * the target and is shown as "name : text"; the last comment follows, after a "... ..." line
	 * when the thread holds more than one comment. For example, a thread of three comments shows
	 * the first, then "... ...", then the third. A null thread clears the target and hides both
	 * lines for a top-level comment.
	 */
	private void showReplyTarget(CommentThread target) {
		if(target != null) {
			StringBuffer headerText = new StringBuffer();
			replyTarget = target.first;
			final String firstReplyText = 
				(ImageUtils.removeNewlines(
					replyTarget.authorName +
					" " + getString(R.string.colon) + " " + 
					replyTarget.content)).trim();
			
			firstReplyToText.setText(firstReplyText);
			firstReplyToText.setVisibility(View.VISIBLE);
			
			if(target.getCount() > 1) {
				headerText.append("... ...");
				headerText.append("\n");
			}
			Comment2 secondReplyTarget = target.getLastComment();
			if(secondReplyTarget != null) {
				headerText.append(
					ImageUtils.removeNewlines(
						secondReplyTarget.authorName +
						" " + getString(R.string.colon) + " " + secondReplyTarget.content)
					.trim());
				replyToText.setText(headerText.toString());
				replyToText.setVisibility(View.VISIBLE);
			} else {
				replyToText.setVisibility(View.GONE);
			}
		} else {
			replyTarget = null;
			firstReplyToText.setVisibility(View.GONE);
			replyToText.setVisibility(View.GONE);
		}
		setCommentPanelVisible(true);
	}
	
	/**
	 * Switches the views back to the list. For a non-null feed it fills the header and replaces
	 * the adapter with threads built from the feed's comments, using an empty list when none can
	 * be built. A null feed only switches views and leaves the earlier content.
	 */
	private void showSplash(Feed feed) {
		commentList.setVisibility(View.VISIBLE);
		networkErrorHint.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.GONE);
		if(feed != null) {
			
			if(feed.author != null) {
				authorName.setText(feed.author.name);
				authorAvatar.setPicItem(picManager, imageLoader, splash.author);
			}
			
			// The device line is hidden when no name is found for the client info.
			final String clientName = DeviceNames.getDeviceName(this, feed.clientInfo);
			if(TextUtils.isEmpty(clientName)) {
				clientInfo.setVisibility(View.GONE);
			} else {
				clientInfo.setText(clientName);
				clientInfo.setGravity(Gravity.RIGHT);
				clientInfo.setVisibility(View.VISIBLE);
			}
			
			final String waitTime = ImageUtils.formatRelativeTime(this, feed.createdAt, System.currentTimeMillis());
			uploadTimeView.setText(waitTime);
			
			splashView.setPicItem(picManager, imageLoader, feed);
			
			
			List<CommentThread> result = ImageUtils.buildFriendTree(feed.comments);
			if(result == null)
				result = new ArrayList<CommentThread>();
			
			commentAdapter = new CommentAdapter(this, result);
			
			commentList.setAdapter(commentAdapter);
			
			updateLikes(feed.liked, feed.likerCount);
			
		}
	}

	private void updateLikes(boolean liked, int likerCount) {
		
		// Zero or negative counts show 0; for example, -1 after an unlike from 0 shows 0.
		if(likerCount > 0) {
			likersCount.setText(String.valueOf(likerCount));
		} else {
			likersCount.setText(String.valueOf(0));
		}
		
		if(liked) {
			likeIcon.setImageResource(R.drawable.btn_like);
		} else {
			likeIcon.setImageResource(R.drawable.btn_unlike);
		}
	}
	
	/**
	 * Ignored while a slide is running. Showing makes the panel visible before the slide and picks
	 * the title from replyTarget. Hiding closes the keyboard first and leaves the panel visible
	 * until onAnimationEnd sets it to GONE.
	 */
	private void setCommentPanelVisible(boolean visible) {
		if(!animating) {
			if(visible) {
				
				commentPanel.setVisibility(View.VISIBLE);
				commentInput.setFocusable(true);
				commentPanel.startAnimation(showAnimation);
				
				if(replyTarget != null)
					commentTitle.setText(R.string.comment_reply);
				else
					commentTitle.setText(R.string.new_comment);
				
			} else {
				final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
				
				commentPanel.startAnimation(hideAnimation);
			}
		}
	}

	/**
	 * Completes the panel slides. After the show slide the keyboard is forced open and the input
	 * takes focus; after the hide slide the panel is removed from the layout.
	 */
	public void onAnimationEnd(Animation a) {
		animating = false;
		
		if(a == showAnimation) {
			//自动弹出键盘
			final EditText text = commentInput;
			
			final InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
			inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
			
			text.requestFocus();
		} else if (a == hideAnimation) {
			commentPanel.setVisibility(View.GONE);
		}
	}

	public void onAnimationRepeat(Animation animation) {
	}

	public void onAnimationStart(Animation animation) {
		animating = true;
	}
	
	/**
	 * Does nothing while fetching is set. silent suppresses the loading view and the error hint.
	 */
	private void loadSplash(String id, boolean silent) {
		if(!fetching) {
			new Thread(new LoadSplashTask(id, silent)).start();
		}
	}
	
	private final class LoadSplashTask implements Runnable {
		
		private String splashId;
		/**
		 * Holds the silent flag: when it is true, neither the loading view nor the error hint is
		 * shown.
		 */
		private boolean forceRefresh;
		
		public LoadSplashTask(String id, boolean silent) {
			splashId = id;
			forceRefresh = silent;
		}

		public final void run() {
			try {
				fetching = true;
				if(!forceRefresh) {
					messageHandler.post(new ShowLoadingTask());
				}
				
				final String url = new UrlBuilder().append(splashId).toString();
				final JSONObject json = NetUtils.getJson(SplashViewerActivity.this, url,
						UserPrefs.getOauthToken(SplashViewerActivity.this));
				
				if(json != null) {
					// A parsed feed replaces splash. If parsing fails during a silent load, the
					// old splash stays and the steps below run with a null feed, so no comments
					// are stored and ShowSplashTask only restores the list view.
					final Feed feed = Feed.fromJson(json);
					
					if(feed != null) {
						splash = feed;
					} else if(!forceRefresh) {
						messageHandler.post(new ShowErrorTask());
						return;
					}
					
					// Comments come from a second request to "<id>/comments"; entries that do not
					// parse are skipped.
					final String comUrl = new UrlBuilder().append(splashId).append("comments").toString();
					final JSONObject comments = NetUtils.getJsonSmallPhoto(SplashViewerActivity.this, comUrl,
							ImageUtils.getOauthToken(SplashViewerActivity.this));
					ArrayList<Comment2> coms = new ArrayList<Comment2>();
					if(comments != null && feed != null) {
						final JSONArray arr = comments.optJSONArray("data");
						if(arr != null && arr.length() > 0 ) {
							for(int i = 0;i < arr.length(); i++) {
								final Comment2 comment = Comment2.fromJson(arr.optJSONObject(i));
								if(comment != null) {
									coms.add(comment);
								}
							}
						}
						Collections.sort(coms, commentComparator);
						feed.comments = coms;	
					}
					
					// Cleared before the render task is posted. The finally block clears it again
					// and hides the loading view on every path, including the early return.
					fetching = false;
					messageHandler.post(new ShowSplashTask(feed));
					
				} else if(!forceRefresh) {
					messageHandler.post(new ShowErrorTask());
				}
			} catch (NetUtils.NetworkException e) {
				fetching = false;
				e.printStackTrace();
				messageHandler.sendEmptyMessage(0);
				// The error hint replaces the content only when nothing has been shown and the
				// load is not silent.
				if(splash == null && !forceRefresh) {
					messageHandler.post(new ShowErrorTask());
				}
			} finally {
				fetching = false;
				messageHandler.post(new HideLoadingTask());
			}
		}
	}
	
	private final class ShowSplashTask implements Runnable {
		
		/**
		 * The feed to render, kept here because this task runs later on the main thread.
		 */
		private Feed splash;
		
		public ShowSplashTask(Feed splash) {
			this.splash = splash;
		}
		
		public final void run() {
			showSplash(splash);
		}
	}
	
	/**
	 * Posted to messageHandler so the loading view is hidden on the main thread.
	 */
	private final class HideLoadingTask implements Runnable {
		
		public final void run() {
			
			loadingLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Replaces the list and loading view with the network error hint, on the main thread.
	 */
	private final class ShowErrorTask implements Runnable {

		public final void run() {
			commentList.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.GONE);
			networkErrorHint.setVisibility(View.VISIBLE);
		}
		
	}
	
	/**
	 * Hides the list behind the loading view while a non-silent fetch runs.
	 */
	private final class ShowLoadingTask implements Runnable {
		
		public final void run() {
			commentList.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sends a like or an unlike for the given post on a worker thread: a like POSTs to
	 * "<id>/likes", and an unlike DELETEs "<id>/like". A network failure only shows the error
	 * toast through message 0, and the count already shown stays as it is.
	 */
	final class LikeTask implements Runnable {
		private Handler handler;
		private Feed splash;
		private boolean liked;
		
		public LikeTask(Handler handler, Feed splash, boolean liked) {
			this.handler = handler;
			this.splash = splash;
			this.liked = liked;
		}
		
		public final void run() {
			try {
				final String oauthToken = ImageUtils.getOauthToken(SplashViewerActivity.this);
				if(liked) {
					String url = new UrlBuilder().append(splash.id).append("likes").toString();
					NetUtils.postJson(SplashViewerActivity.this, url, oauthToken, null);
				} else {
					String url = new UrlBuilder().append(splash.id).append("like").toString();
					NetUtils.deleteJson(SplashViewerActivity.this, url, oauthToken);
				}
			} catch (NetUtils.NetworkException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(0);
			}
		}
	}
}

/*
 * A small view that shows an audio clip's upload status and also runs the upload. startUpload
 * moves uploadState from STATE_INIT to STATE_UPLOADING and starts UploadTask, which checks the
 * recorded file, posts it and records the result through the content resolver. Back on the UI
 * thread the task sets STATE_SUCCEED and notifies the AudioUploadListener, or drops back to
 * STATE_INIT. onDraw reads uploadState: the failed icon for STATE_INIT, an icon stepped through
 * six vertical offsets while uploading, and nothing once succeeded. The uploading animation keeps
 * itself going by posting this Runnable, whose run only invalidates.
 */
package com.dordador.widget;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;

import com.dordador.util.ImageUtils;
import com.dordador.util.NetUtils;
import com.dordador.util.UrlBuilder;
import com.dordador.util.UserPrefs;
import com.dordador.imagetalk.R;
import com.dordador.imagetalk.model.AudioPostRequest;
import com.dordador.imagetalk.model.VoiceRecord;
import com.dordador.imagetalk.providers.ImageTalkContract;
import com.dordador.speexwrapper.RecordPlayer;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class AudioItemUploadIndicator extends View implements Runnable {

	public interface AudioUploadListener {
		public void onAudioItemUploaded(final VoiceRecord record);
	}

	private Drawable uploadingIcon;

	private Drawable uploadFailedIcon;

	public AudioItemUploadIndicator(Context context) {
		super(context);
		init(context);
	}

	public AudioItemUploadIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public AudioItemUploadIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		Resources res = context.getResources();
		uploadFailedIcon = res.getDrawable(R.drawable.icon_upload_failed);
		uploadingIcon = res.getDrawable(R.drawable.icon_uploading);
		// onMeasure always reports this intrinsic size of the failed icon and ignores the parent's
		// measure specs.
		iconWidth = uploadFailedIcon.getIntrinsicWidth();
		iconHeight = uploadFailedIcon.getIntrinsicHeight();
	}
	
	private int frameOffset;// 帧偏相量
	private int iconWidth;// 图标宽
	private int iconHeight;// 图标高
	private int iconCenterY;// 图标垂直中心

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int height = bottom - top;
		bounds.set(0, 0, right - left, height);
		// Each frame moves the uploading icon up by a third of the height; e.g. height 30 gives
		// frameOffset 10 and iconCenterY 15, so frames 0..5 draw it at offsets 15, 5, -5, -15, -25
		// and -35.
		frameOffset = (2 * height) / 6;
		iconCenterY = height / 2;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(iconWidth, iconHeight);
	}

	/**
	 * Shared draw rectangle sized to the view in onLayout; the uploading branch moves it with
	 * offsetTo, so the STATE_INIT branch moves it back to 0,0 before drawing.
	 */
	private Rect bounds = new Rect();

	private int uploadState = STATE_INIT;

	private static final int STATE_INIT = 0;

	private static final int STATE_UPLOADING = 1;

	private static final int STATE_SUCCEED = 2;

	private static final int FRAME_COUNT = 6;

	private int frameIndex = 0;

	private long lastFrameTime = -1L;

	private static final long ANIM_FRAME_DURATION = 100;

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Leaving the uploading state cancels any posted redraw and rewinds the frame counter.
		if (uploadState == STATE_INIT) {
			removeCallbacks(this);
			frameIndex = 0;
			bounds.offsetTo(0, 0);
			uploadFailedIcon.setBounds(bounds);
			uploadFailedIcon.draw(canvas);
		} else if (uploadState == STATE_UPLOADING) {
			long now = getDrawingTime();
			long dif = now - lastFrameTime;
			if (frameIndex >= FRAME_COUNT) {
				frameIndex = 0;
			}
			int offsetY = iconCenterY - frameIndex * frameOffset;
			bounds.offsetTo(0, offsetY);
			uploadingIcon.setBounds(bounds);
			uploadingIcon.draw(canvas);
			// Reschedules run on each draw in this state, which keeps the view redrawing about
			// every 100 ms until the state changes.
			postDelayed(this, 100);

			// Frames advance by drawing time, not by redraw count; lastFrameTime starts at -1, so
			// the very first draw already moves on to frame 1.
			if (dif >= ANIM_FRAME_DURATION) {
				frameIndex++;
				lastFrameTime = now;
			}
		} else if (uploadState == STATE_SUCCEED) {
			removeCallbacks(this);
			frameIndex = 0;
		}
	}

	@Override
	public void run() {
		invalidate();
	}

	private AudioUploadListener listener;

	/** Sets the listener for audio upload succeed. */
	public void setOnAudioItemUploadListener(AudioUploadListener listener) {
		this.listener = listener;
	}

	private VoiceRecord audioItem;

	private AudioPostRequest audioPostRequest;

	/**
	 * Assigning a request always returns to STATE_INIT, which lets startUpload run again.
	 */
	public void setAudioPostRequest(AudioPostRequest request) {
		this.audioPostRequest = request;
		uploadState = STATE_INIT;
		invalidate();
	}

	public int getState() {
		return uploadState;
	}

	public VoiceRecord getAudioItem() {
		return audioItem;
	}

	/**
	 * Ignored unless in STATE_INIT, so repeated calls during or after an upload start no second
	 * task.
	 */
	public void startUpload() {
		if (uploadState == STATE_INIT) {
			uploadState = STATE_UPLOADING;
			invalidate();
			// The typed array is passed as the whole varargs array, which is why doInBackground
			// can cast params to AudioPostRequest[].
			new UploadTask(getContext(), this).execute(new AudioPostRequest[] { audioPostRequest });
		}
	}

	public final class UploadTask extends AsyncTask {

		AudioItemUploadIndicator indicator;

		Context context;

		public UploadTask(Context context, AudioItemUploadIndicator indicator) {
			this.context = context;
			this.indicator = indicator;
		}

		@Override
		protected final Object doInBackground(Object... params) {
			return uploadAudioItem((AudioPostRequest[]) params);
		}

		/**
		 * Runs on the UI thread: a record means success, so it is stored and the listener is told;
		 * a null result returns to STATE_INIT, so the failed icon shows again and startUpload may
		 * be retried.
		 */
		@Override
		protected final void onPostExecute(Object o) {
			VoiceRecord record = (VoiceRecord) o;
			super.onPostExecute(record);
			if (record != null) {
				uploadState = STATE_SUCCEED;
				audioItem = record;
				if (listener != null) {
					listener.onAudioItemUploaded(record);
				}
			} else {
				uploadState = STATE_INIT;
			}
			indicator.invalidate();
		}

		/**
		 * Returns a VoiceRecord only when the server reply carries both id and audio; every other
		 * outcome gives null.
		 */
		private VoiceRecord uploadAudioItem(AudioPostRequest... request) {
			if (request.length > 0 && request[0] != null) {
				AudioPostRequest needUploadItem = request[0];

				ContentResolver cr = context.getContentResolver();
				Uri audioPostUri = Uri.withAppendedPath(ImageTalkContract.AudioPostQueue.PHOTO_ID_URI, needUploadItem.objectId);

				try {
					// check file exists && Md5
					File file = new File(needUploadItem.spxFilePath);
					String token = UserPrefs.getOauthToken(context);
					// A missing file or an MD5 that no longer matches deletes the queued post for
					// this object id before giving up.
					if (!file.exists() || !needUploadItem.md5.equals(ImageUtils.getFileMd5(file))) {
						cr.delete(audioPostUri, null, null);
						return null;
					} else {
						String url = new UrlBuilder().appendPath("audioes").toString();
						ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
						params.add(new BasicNameValuePair("object_id", needUploadItem.objectId));
						params.add(new BasicNameValuePair("object_type", "photo"));
						JSONObject audioInfo = NetUtils.postAudio(context, url, token, file, params);
						if (audioInfo != null && audioInfo.has("id") && audioInfo.has("audio")) {

							String audioId = audioInfo.optString("id");
							String audioUrl = audioInfo.optString("audio");

							ContentValues values = new ContentValues();
							values.put("object_id", audioId);
							values.put("url", audioUrl);
							values.put("pcm_file_path", needUploadItem.pcmFilePath);
							values.put("spx_file_path", needUploadItem.spxFilePath);
							cr.insert(ImageTalkContract.AudioCache.CONTENT_URI, values);
							// The queued post is deleted only after its cache row is inserted; a
							// reply without id or audio leaves it queued.
							cr.delete(audioPostUri, null, null);
							return new VoiceRecord(audioId, audioUrl, needUploadItem.spxFilePath, needUploadItem.pcmFilePath, RecordPlayer.getDuration(needUploadItem.pcmFilePath),needUploadItem.createdAt);
						}
					}
				} catch (NetUtils.NetworkException e) {
					// Only network errors are caught; they are printed and the method falls
					// through to return null.
					e.printStackTrace();
				}
			}
			return null;
		}

	}

}

/*
 * A round play/stop button for one voice record: it plays the record through RecordPlayer,
 * downloading and decoding the audio first when no Speex file is present. The int state chooses
 * both what onDraw paints and what a tap does. Taps move between the states, player callbacks
 * return it to idle or paused, and DownloadTask runs off the UI thread, then calls play only if
 * the view is still in the downloading state. While downloading, onDraw spins a ring using this
 * view as a Runnable to schedule redraws; while playing, it draws a progress ring cut out of a
 * filled pie. setAudioItem should be called before the first tap, because play and download both
 * use the record it stores.
 */
package com.dordador.widget;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.dordador.imagetalk.R;
import com.dordador.imagetalk.model.VoiceRecord;
import com.dordador.imagetalk.providers.ImageTalkContract;
import com.dordador.speexwrapper.RecordPlayer;
import com.dordador.speexwrapper.Speex;
import com.dordador.util.ImageUtils;
import com.dordador.util.NetUtils;

import java.io.File;

/**
 * 录音消息的语音试听控制面板按钮。
 *
 * 状态：0 空闲，1 播放中，2 暂停，3 下载中，4 下载未能取消。
 */
public class PlayerControlView extends View implements RecordPlayer.PlayListener, Runnable {
	
	/**
	 * The eight-digit color string carries an alpha byte, so the progress ring is drawn partly
	 * transparent.
	 */
	private static int ringColor = Color.parseColor("#CC1F77FF");
	
	private Drawable playIcon;

	/**
	 * The play icon's intrinsic size is also the view's measured size.
	 */
	private int iconWidth, iconHeight;
	
	private Rect iconBounds = new Rect();
	
	private Rect ringBounds = new Rect();
	
	/**
	 * Given in dp here and converted to pixels in init; it sets how thick the progress ring is.
	 */
	private float ringStrokeWidth = 2;
	
	private int state = 0;
	
	private VoiceRecord audioItem;
	
	private RecordPlayer player;
	
	private Drawable ringDrawable;
	
	private Drawable stopIcon;
	
	/**
	 * A fraction of a full turn, from 0 to 1, applied to the spinning ring while downloading.
	 */
	private float rotation;
	
	private Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	private RectF ringOval = new RectF();
	
	private int centerX, centerY;
	
	private float ringRadius;
	
	/**
	 * Drawing transparent with SRC_OUT clears the inner disc from the pie on the layer, leaving
	 * only a ring.
	 */
	private PorterDuffXfermode clearXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT);
	
	private boolean pressed = false;
	
	private float progress = 0;
	
	private int playPosition = 0;
	
	private int playDuration = 0;
	
	/**
	 * Non-null while a download task exists; it blocks a second task and is cleared in
	 * onPostExecute or after a successful cancel.
	 */
	private DownloadTask downloadTask;
	
	/**
	 * Starting at -1 makes the first buffering frame count as overdue, so rotation advances right
	 * away.
	 */
	private long lastFrameTime = -1;
	
	public PlayerControlView(Context context) {
		super(context);
		init(context);
	}
	
	public PlayerControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public PlayerControlView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		playIcon = context.getResources().getDrawable(R.drawable.btn_play);
		iconWidth = playIcon.getIntrinsicWidth();
		iconHeight = playIcon.getIntrinsicHeight();
		
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		
		// At density 2 the stroke becomes 4 px.
		ringStrokeWidth = ringStrokeWidth * metrics.density;
		ringPaint.setColor(ringColor);
		ringPaint.setStyle(Paint.Style.FILL);
		
		ringDrawable = getResources().getDrawable(R.drawable.record_download_ring_shape_drawable);
		stopIcon = getResources().getDrawable(R.drawable.btn_stop);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int w = right - left;
		int h = bottom - top;
		
		centerX = w / 2;
		centerY = h / 2;
		
		// Centers the icon; with w 100 and an icon 60 wide, l is 20 and r is 80.
		int l = (w - iconWidth) / 2;
		int r = l + iconWidth;
		int t = (h - iconHeight) / 2;
		int b = t + iconHeight;
		iconBounds.set(l, t, r, b);
		// The spinning ring is inset 1 px from the icon on each side.
		ringBounds.set(l + 1, t + 1, r - 1, b - 1);
		
		ringOval.set(iconBounds);
		// With a 60 px oval and a 4 px stroke, the cleared disc has radius 26, leaving a 4 px
		// ring.
		ringRadius = ringOval.width() / 2 - ringStrokeWidth;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measure specs are ignored; the view is always exactly the icon's intrinsic size.
		setMeasuredDimension(iconWidth, iconHeight);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (state == 0) {
			drawPlayIcon(canvas);
			// Drops any pending spin redraw left over from the downloading state.
			removeCallbacks(this);
		} else if (state == 3) {// buffer
			long frameTime = getDrawingTime();
			long duration = frameTime - lastFrameTime;
			
			stopIcon.setBounds(iconBounds);
			stopIcon.draw(canvas);
			
			canvas.save();
			
			// Wraps back to zero after a full turn.
			if(rotation > 1.0f) {
				rotation = 0;
			}
			
			canvas.rotate(rotation * 360.0f, centerX, centerY);
			
			ringDrawable.setBounds(ringBounds);
			ringDrawable.draw(canvas);
			
			canvas.restore();
			
			// A redraw is posted every 800 ms, but rotation only advances by 0.1 (36 degrees) once
			// at least 800 ms have passed since the last step.
			postDelayed(this, 800);
			
			if (duration >= 800) {
				rotation += 0.1f;
				lastFrameTime = frameTime;
			}
		} else if (state == 1) {// play
			stopIcon.setBounds(iconBounds);
			stopIcon.draw(canvas);
			
			// The sweep starts at 180 degrees (9 o'clock) and runs clockwise; progress 0.25 gives
			// 90 degrees, covering 9 to 12 o'clock.
			float sweepAngle = progress * 360;
			// An offscreen layer keeps the SRC_OUT clear confined to the pie, so pixels beneath
			// the view are not erased.
			int saveCount = canvas.saveLayer(ringOval, null, Canvas.ALL_SAVE_FLAG);
			ringPaint.setColor(ringColor);
			canvas.drawArc(ringOval, 180, sweepAngle, true, ringPaint);
			
			ringPaint.setXfermode(clearXfermode);
			ringPaint.setColor(Color.TRANSPARENT);
			canvas.drawCircle(centerX, centerY, ringRadius, ringPaint);
			// The paint is reused on every frame, so the transfer mode is removed again after the
			// cut.
			ringPaint.setXfermode(null);
			canvas.restoreToCount(saveCount);
			
			removeCallbacks(this);
		} else if ((state == 2) || (state == 4)) {
			drawPlayIcon(canvas);
			removeCallbacks(this);
		}
	}
	
	private void drawPlayIcon(Canvas canvas) {
		playIcon.setBounds(iconBounds);
		playIcon.draw(canvas);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			pressed = true;
			invalidate();
			break;
		case MotionEvent.ACTION_CANCEL:
			pressed = false;
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			if (pressed) {
				// State 4 is treated like idle, so a tap after a refused cancel tries again.
				if ((state == 0) || (state == 4)) {// 空闲，启动下载和试听
					if (audioItem.hasSpxFile()) {
						play();
					} else {
						startDownload();
					}
				} else if (state == 1) {// 正在播放，暂停
					stop();
				} else if (state == 2) {// 播放暂停，恢复播放
					if (audioItem.hasSpxFile()) {
						play();
					} else {
						startDownload();
					}
				} else if (state == 3) {// 正在下载，取消下载
					stopDownload();
				}
			}
			break;
		}
		
		// The event is always passed on as well, so the default View press and click handling
		// still runs.
		return super.onTouchEvent(event);
	}
	
	/**
	 * 开始下载音频。
	 */
	public void startDownload() {
		// The state is set before the task check, so a tap while a task already exists only
		// redraws.
		state = 3;
		invalidate();
		if (downloadTask == null) {
			downloadTask = new DownloadTask(getContext(), this);
			downloadTask.execute(audioItem);
		}
	}
	
	/**
	 * 停止下载音频。
	 */
	public void stopDownload() {
		boolean canceled = true;
		if (downloadTask != null) {
			// cancel(false) does not interrupt the worker. If it returns false, the task could not
			// be cancelled and the state becomes 4, while downloadTask stays set until
			// onPostExecute clears it.
			canceled = downloadTask.cancel(false);
		}
		if (canceled) {
			state = 0;
			downloadTask = null;
		} else {
			state = 4;
		}
		invalidate();
	}
	
	public int getState() {
		return state;
	}
	
	/**
	 * 播放语音。
	 */
	public void play() {
		// A player is created here only if setAudioItem did not already make one.
		if ((player == null) && (audioItem != null)) {
			player = RecordPlayer.create(this.audioItem);
			player.setListener(this);
		}
		player.play();
		state = 1;
		invalidate();
	}
	
	/**
	 * 停止语音。
	 */
	public void stop() {
		if (player != null){
			player.stop();
		}
		// Stopping moves to the paused state, and the next tap calls play again.
		state = 2;
		invalidate();
	}
	
	public void setAudioItem(VoiceRecord item) {
		this.audioItem = item;
		if (this.audioItem != null) {
			player = RecordPlayer.create(this.audioItem);
			player.setListener(this);
		}
		state = 0;
		
		// The cache is queried only when the PCM or the Speex file is missing.
		if ((audioItem != null) && ((!audioItem.hasPcmFile() || !audioItem.hasSpxFile()))) {
			ContentResolver resolver = getContext().getContentResolver();
			String[] projection = new String[] {
					"pcm_file_path",
					"spx_file_path"
			};
			// The row is looked up by the record id appended to UUID_URI, and columns are read by
			// their index in the projection order.
			Cursor cr = resolver.query(Uri.withAppendedPath(ImageTalkContract.AudioCache.UUID_URI, this.audioItem.id), projection, null, null, null);
			try {
				if (ImageUtils.hasFirstRow(cr)) {
					String pcmPath = cr.getString(0);
					String spxPath = cr.getString(1);
					if (!TextUtils.isEmpty(pcmPath)) {
						this.audioItem.setPcmPath(pcmPath);
						// The record length is taken from the PCM file, so it is set only when a
						// PCM path is found.
						this.audioItem.recordLength = RecordPlayer.getDuration(pcmPath);
					}
					if (!TextUtils.isEmpty(spxPath)) {
						this.audioItem.setSpxPath(spxPath);
					}
				}
			} finally {
				// The cursor is closed in finally even if reading a column throws.
				if (cr != null && !cr.isClosed()) {
					cr.close();
				}
			}
		}
	}

	@Override
	public void onRecordPlay(int playPos, int duration, float percent) {
		// postInvalidate is used so that a callback on any thread can request a redraw.
		this.progress = percent;
		this.playPosition = playPos;
		this.playDuration = duration;
		
		postInvalidate();
	}

	@Override
	public void onRecordPlayFinish() {
		// A finished playback returns to idle and clears the press, so the play icon is drawn
		// again.
		state = 0;
		pressed = false;
		postInvalidate();
	}

	@Override
	public void onRecordPlayStop() {
		state = 2;
		postInvalidate();
	}

	@Override
	public void onRecordPlayError(int errorCode) {
		state = 0;
		pressed = false;
		postInvalidate();
	}

	@Override
	public void run() {
		// Scheduled by postDelayed in the downloading state to drive the spinning ring.
		invalidate();
	}
	
	/**
	 * 下载给定语音消息的音频并解码。返回解码后的语音消息，或失败时返回null。
	 */
	public static final class DownloadTask extends AsyncTask<VoiceRecord, Void, VoiceRecord> {
		
		private Context context;
		
		private PlayerControlView owner;
		
		public DownloadTask(Context context, PlayerControlView player) {
			this.context = context;
			this.owner = player;
		}
		
		@Override
		protected final VoiceRecord doInBackground(VoiceRecord... params) {
			// Runs on a background thread; the result is handed to onPostExecute on the UI thread.
			return downloadAndDecode(params);
		}
		
		@Override
		protected final void onPostExecute(VoiceRecord result) {
			super.onPostExecute(result);
			if (result != null) {
				// Plays only if the view is still downloading; after a refused cancel (state 4),
				// the downloaded audio is kept but not played.
				if (owner.state == 3) {
					owner.play();
				}
			} else {
				owner.state = 0;
				owner.invalidate();
			}
			// Clearing this lets the next startDownload create a new task.
			owner.downloadTask = null;
		}
		
		private VoiceRecord downloadAndDecode(VoiceRecord... params) {
			VoiceRecord result = null;
			
			if (params.length > 0) {
				result = params[0];
				if (result != null) {
					String[] outSavedName = new String[1];
					// The file is saved under the record id with a .spx suffix, and the saved path
					// comes back through the one-element array.
					String downloadTo = result.id + ".spx";
					try {
						if (NetUtils.downloadAudio(context, result.url, downloadTo, outSavedName)) {
							result.setSpxPath(outSavedName[0]);
							if (new File(result.spxPath).exists()) {
								// The extension is swapped, so "/a/b.spx" becomes "/a/b.pcm".
								String pcmPath = result.spxPath.substring(0, result.spxPath.lastIndexOf('.')) + ".pcm";
								// A return value of 1 is the only result taken as a successful
								// decode; otherwise pcmPath and recordLength are left as they
								// were.
								if (Speex.getInstance().decodeFile(result.spxPath, pcmPath) == 1) {
									result.pcmPath = pcmPath;
									result.recordLength = RecordPlayer.getDuration(pcmPath);
								}
							}
							
							// 写入数据库
							ContentValues values = new ContentValues();
							values.put("object_id", result.id);
							values.put("url", result.url);
							if (result.hasSpxFile()) {
								values.put("spx_file_path", result.spxPath);
							}
							if (result.hasPcmFile()) {
								values.put("pcm_file_path", result.pcmPath);
							}
							context.getContentResolver().insert(ImageTalkContract.AudioCache.CONTENT_URI, values);
							// The record is returned after any successful download, decoded or
							// not, so onPostExecute goes on to play; a network exception instead
							// falls through to null.
							return result;
						}
					} catch (NetUtils.NetworkException e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}
		
	}

}

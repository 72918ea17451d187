/*
 * Lets the user change a photo's title and voice recording, then sends the changes to the server.
 * onCreate reads a Photo2 from the intent extra, keeps its title and audio as the baseline, and
 * fills the views. onClick handles every tap: it opens a sliding full-screen text panel for the
 * title and drives the recording player, its popup menu and the record dialog. Tapping done
 * compares the edits with the baseline and, if anything differs, starts UpdatePhotoTask on a new
 * thread. That task renames the photo, uploads or deletes audio, changes the shared photoDetails
 * object and reports through numbered handler messages; the success message returns the updated
 * Photo2 as the activity result.
 */
package com.dordador.imagetalk;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dordador.imagetalk.model.Photo2;
import com.dordador.imagetalk.model.VoiceRecord;
import com.dordador.imagetalk.providers.ImageTalkContract;
import com.dordador.imagetalk.view.AvatarView;
import com.dordador.imagetalk.view.PhotoView;
import com.dordador.speexwrapper.RecordPlayer;
import com.dordador.util.ImageUtils;
import com.dordador.util.NetUtils;
import com.dordador.util.ToastUtils;
import com.dordador.util.UrlBuilder;
import com.dordador.util.UserPrefs;
import com.dordador.widget.RecordControlDialog;
import com.dordador.widget.RecordingPlayerCompound;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class EditPhotoDetailsActivity extends NetworkBaseActivity 
                                      implements Animation.AnimationListener, RecordControlDialog.RecordListener{
	
	/**
	 * Shared by every instance; used only to add the title-editing panel over the whole content
	 * area.
	 */
	private static final FrameLayout.LayoutParams FULL_SCREEN_PARAMS = 
			new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	
	private PhotoView photoView;
	private AvatarView authorAvatar;
	private TextView authorName;
	private TextView placeName;
	private TextView uploadTime;
	private TextView titleView;
	private RecordingPlayerCompound recordingPlayer;
	
	private PopupWindow popupWindow;
	/**
	 * Measured once, when the popup is first built, and used to place the popup just above the
	 * recording player's top right corner.
	 */
	private int popupWidth;
	private int popupHeight;
	
	private View commentsView;
	private EditText talkInput;
	//留言数目变化
	TextView restWordsCount;
	private RecordControlDialog recordDialog;
	
	private ProgressDialog progressDialog;
	
	private Animation slideDownAnim;
	private Animation slideUpAnim;
	
	/**
	 * True from the start to the end of a slide animation; toggleCommentPanel ignores calls while
	 * it is set, so a second slide cannot start halfway through the first.
	 */
	private boolean animating;
	
	private Photo2 photoDetails;
	/**
	 * Baseline kept from the intent; done compares the player's current audio with it by
	 * reference, not by content.
	 */
	private VoiceRecord originalAudio;
	private String originalTitle;
	
	/**
	 * Set and cleared by UpdatePhotoTask on its worker thread; while true, done only shows a hint,
	 * so a second update thread is not started.
	 */
	private boolean updating = false;
	
	/**
	 * Built on the thread that creates the activity, so the worker thread's sendEmptyMessage calls
	 * are handled on the UI thread, where dialogs and finish may be used.
	 */
	private Handler handler = new Handler(){
		
		public final void handleMessage(Message msg) {
			
			EditPhotoDetailsActivity context = EditPhotoDetailsActivity.this; 
			
			switch(msg.what){
			
			// Network exception in UpdatePhotoTask; its finally block then also sends 3, because
			// succeeded is still false.
			case 0:
				ToastUtils.showShort(context,
						getString(R.string.network_connection_occured_error));
				progressDialog.dismiss();
				break;
				
			// Sent just before the rename request goes out.
			case 1:
				progressDialog.setTitle(
						R.string.update_photo_details);
				
				progressDialog.setMessage(
						getString(R.string.updating_photo_details_hint));
				progressDialog.show();
				break;
				
			// Returns the same photoDetails object the task changed, so the caller receives the
			// new name and audio.
			case 2:
				progressDialog.setTitle(
						R.string.update_photo_details);
				
				progressDialog.setMessage(
						getString(R.string.update_photo_details_succeed));
				progressDialog.dismiss();
				
				//更新列表
				Intent result = new Intent();
				result.putExtra("photo_details_info", photoDetails);
				setResult(RESULT_OK, result);
				finish();
				break;
				
			// Any other outcome: an early return, a rejected rename, a failed audio upload or
			// delete, or an exception.
			case 3:
				progressDialog.setTitle(
						R.string.update_photo_details);
				
				progressDialog.setMessage(
						getString(R.string.update_photo_details_failed));
				progressDialog.dismiss();
				break;
			}
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// photoDetails may be null if the extra is missing; the fill-in block below and the update
		// task both check for that.
		photoDetails = getIntent().getParcelableExtra("photo_details_info");
		if(photoDetails != null){
			originalTitle = photoDetails.name;
			originalAudio = photoDetails.audio;
		}
		
		// An empty string instead of null lets the done handler call originalTitle.equals without
		// a null check.
		if(originalTitle == null){
			originalTitle = "";
		}
		
		slideDownAnim = AnimationUtils.loadAnimation(this, R.anim.slide_down_out);
		slideUpAnim = AnimationUtils.loadAnimation(this, R.anim.slide_up_in);
		
		slideDownAnim.setAnimationListener(this);
		slideUpAnim.setAnimationListener(this);
		
		setContentView(R.layout.edit_photo_details);
		photoView = (PhotoView)findViewById(R.id.edit_photo_details_photo);
		authorAvatar = (AvatarView)findViewById(R.id.edit_photo_details_author_avatar);
		authorName = (TextView)findViewById(R.id.edit_photo_details_author_name);
		placeName = (TextView)findViewById(R.id.edit_photo_details_place_name);
		uploadTime = (TextView)findViewById(R.id.edit_photo_details_upload_time);
		titleView = (TextView)findViewById(R.id.edit_photo_details_title);
		recordingPlayer = (RecordingPlayerCompound)findViewById(R.id.edit_photo_details_recording);
		
		// Inflated without a parent and added over the layout; it starts hidden and is shown only
		// by toggleCommentPanel.
		commentsView = getLayoutInflater().inflate(R.layout.post_photo_comments, null);
		addContentView(commentsView, FULL_SCREEN_PARAMS);
		commentsView.setVisibility(View.GONE);
		talkInput = (EditText)findViewById(R.id.post_photo_talk);
		restWordsCount = (TextView)findViewById(R.id.post_photo_talk_rest_words_count);
		
		
		// The photo view is made square, using the maximum image width for both sides, and centred
		// horizontally.
		int photoSize = ImageUtils.getMaxImageWidth(this);
		FrameLayout.LayoutParams params = new 
				FrameLayout.LayoutParams(photoSize, photoSize, Gravity.CENTER_HORIZONTAL);
		photoView.setLayoutParams(params);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(
				ProgressDialog.STYLE_SPINNER);
		
		// 设置用户输入的字数
		talkInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Counts down from 120 characters; for example 125 typed characters shows -5 in
				// the error colour, while 120 shows 0 in the normal colour.
				int restWords = 120 - s.toString().length();
				restWordsCount.setText(String.valueOf(restWords));
				if (restWords < 0) {
					restWordsCount.setTextColor(getResources().getColor(
							R.color.words_rest_length_err_color));
				} else {
					restWordsCount.setTextColor(getResources().getColor(
							R.color.words_rest_length_color));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		// Setting empty text fires the watcher once, so the counter starts at 120.
		talkInput.setText("");
		
		if(photoDetails != null){
			if(photoDetails.author != null){
				authorName.setText(photoDetails.author.name);
				authorAvatar.setPicItem(picLoader, imageLoader, photoDetails.author);
			}
			if(!TextUtils.isEmpty(photoDetails.placeId) && 
					!TextUtils.isEmpty(photoDetails.placeName)){
				placeName.setText(photoDetails.placeName);
			}
			photoView.setPicItem(picLoader, imageLoader, photoDetails);
			if(!TextUtils.isEmpty(photoDetails.name)){
				titleView.setText(photoDetails.name);
			}
			
			// The duration is read from the PCM file and stored on the audio item before the
			// player gets it.
			if(photoDetails.audio != null){
				photoDetails.audio.recordLength =
						RecordPlayer.getDuration(photoDetails.audio.pcmPath);
				recordingPlayer.setAudioItem(photoDetails.audio);
			}else{
				recordingPlayer.reset();
			}
			
			String timeFormat = ImageUtils.formatRelativeTime(this, photoDetails.createdAt, System.currentTimeMillis());
			uploadTime.setText(timeFormat);
		}
	}


	@Override
	protected void onPause() {
		stopPlayIfNeeded();
		// The popup is closed through dismissPopupAndReset, which also resets the recording
		// player.
		if(popupWindow != null && popupWindow.isShowing()){
			dismissPopupAndReset();
		}
		super.onPause();
	}
	
	
	public void onClick(View v) {
        switch (v.getId()) {
        case R.id.edit_photo_details_done:
        	stopPlayIfNeeded();
        	if(updating){
        		ToastUtils.showShort(this, 
        				getString(R.string.updating_photo_details_hint));
        		return;
        	}
        	
        	// Read from the title view, so it is never null and holds whatever the comment panel
        	// last applied.
        	String newName = titleView.getText().toString();
        	VoiceRecord audio = recordingPlayer.getAudioItem();
        	
        	// Nothing changed when the title is equal, the player still holds the original audio
        	// object, and that audio is either absent or complete; the activity then closes
        	// without setting a result.
        	if(originalTitle.equals(newName) && 
        			originalAudio == audio && 
        				(audio == null || audio.isComplete())){
        		finish();
        		break;
        	}
        	
        	// Audio is removed only when there was original audio and the player now holds none; a
        	// recording that never existed has nothing to delete.
        	boolean deleteOriginalAudio = originalAudio != null && 
        			(recordingPlayer.getAudioItem() == null); 
        	
        	Thread th = new Thread(new UpdatePhotoTask(
        			photoDetails, audio, deleteOriginalAudio, newName, this));
        	th.start();
            break;
            
        case R.id.edit_photo_details_cancel:
        	stopPlayIfNeeded();
            finish();
            break;
        
        case R.id.edit_photo_details_title_layout:
        	stopPlayIfNeeded();
            toggleCommentPanel(true);
        	break;
        	
        case R.id.edit_photo_details_recording:
        	// act according to the player's current state
        	if(recordingPlayer.getState() == 0){
        		showRecordDialog();
        	}else if(recordingPlayer.getState() == 1 || 
        			recordingPlayer.getState() == 6){
        		if(popupWindow == null){
        			View innerView = LayoutInflater.from(this).inflate(
        					R.layout.recording_operate_popup_window, null);
        			popupWindow = new PopupWindow(innerView);
        			popupWindow.setWidth(LayoutParams.WRAP_CONTENT);
        			popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
        			popupWindow.setOutsideTouchable(false);
        			
        			popupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)));  
        			popupWindow.setFocusable(true);
        			
        			// measure(0, 0) uses unspecified size specs, so the width and height come from
        			// the popup content's own wrap size.
        			innerView.measure(0, 0);
        			popupWidth = innerView.getMeasuredWidth();
        			popupHeight = innerView.getMeasuredHeight();
        		}
        		
        		if(!popupWindow.isShowing()){
        			Rect outRect = new Rect();
        			recordingPlayer.getGlobalVisibleRect(outRect);
        			// Places the popup's right edge on the player's right edge, 5 pixels above its
        			// top; for example, a player rect with right 700 and top 900 and a 300x120
        			// popup gives x 400 and y 775.
        			int x = outRect.right - popupWidth;
        			int y = outRect.top - popupHeight - 5;
            		popupWindow.showAtLocation(recordingPlayer, Gravity.LEFT | Gravity.TOP, x, y);
        		}else{
        			popupWindow.dismiss();
        		}
        	}else if(recordingPlayer.getState() == 2){
        		recordingPlayer.stopPlay();
        	}else if(recordingPlayer.getState() == 3){
        		recordingPlayer.startDownload();
        	}else if(recordingPlayer.getState() == 4){
        		recordingPlayer.stopDownload();
        	}else if(recordingPlayer.getState() == 5){
        		VoiceRecord audioItem = recordingPlayer.getAudioItem();
        		if(audioItem != null){
        			if(audioItem.hasSpxFile()){
        				recordingPlayer.startPlay();
        			}else{
        				recordingPlayer.startDownload();
        			}
        		}
        	}
        	break;
        	
        case R.id.post_photo_comments_done:
        	// Trims the text and removes newlines before checking the length, so the limit applies
        	// to the single-line text that becomes the title.
        	final String talkText = ImageUtils.removeNewlines(talkInput.getText().toString().trim());
        	
        	// Too long: the error is shown and the panel stays open, so the title view keeps its
        	// old text.
        	if(talkText.length() > 120){
        		talkInput.setError(getString(R.string.comments_words_too_long));
	        	ToastUtils.showShort(this, getString(R.string.comments_words_too_long));
	        	break;
        	}
        	
        	titleView.setText(talkText);
			toggleCommentPanel(false);
        	break;
        	
        case R.id.recording_operate_popup_window_delete:
        	dismissPopupAndReset();
        	break;
        	
        case R.id.recording_operate_popup_window_play:
        	popupWindow.dismiss();
    		recordingPlayer.startPlay();
        	break;
        	
        case R.id.recording_operate_popup_window_re_recording:
        	dismissPopupAndReset();
    		showRecordDialog();
        	break;
        }
    }
	
	private void stopPlayIfNeeded(){
		if(recordingPlayer != null && 
    			recordingPlayer.getState() == 2){
    		recordingPlayer.stopPlay();
    	}
	}
	
	/**
	 * Closes the popup and clears the player, which drops its current recording from what done
	 * will send.
	 */
	private void dismissPopupAndReset(){
		popupWindow.dismiss();
		recordingPlayer.reset(); 
	}


	private void showRecordDialog(){
		if(recordDialog == null){
			recordDialog = new RecordControlDialog(this);
			recordDialog.setRecordListener(this);
		}
		
		// The dialog is created once and reused; it is reset before each show, so an earlier take
		// is not carried over.
		recordDialog.resetRecord();
		recordDialog.show();
		recordDialog.startRecord();
	}
	
	/**
	 * On open, the panel starts with the current title and the cursor at its end; on close, the
	 * keyboard is hidden first. The view is made GONE only when the slide-down animation ends.
	 */
	private void toggleCommentPanel(boolean toVisible){
		if(animating){
    		return;
    	}
		
		if(toVisible){
			commentsView.setVisibility(View.VISIBLE);
			
			CharSequence text = titleView.getText();
			if(!TextUtils.isEmpty(text)){
				talkInput.setText(text);
				talkInput.setSelection(text.length());
			}
			
			talkInput.setFocusable(true);
			commentsView.startAnimation(slideUpAnim);
		}else{
			InputMethodManager imm = 
					(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(talkInput.getWindowToken(), 0);
			// It must stay visible while it slides out, or the animation would not be seen.
			commentsView.setVisibility(View.VISIBLE);
			commentsView.startAnimation(slideDownAnim);
		}
	}
	
	
	@Override
	public void onAnimationEnd(Animation animation) {
		//完成滑动结束后的事件
		animating = false;
		
		// The keyboard is forced open and the input focused only after the panel has fully slid
		// in.
		if(animation == slideUpAnim){
			InputMethodManager imm = 
					(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
    		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
			talkInput.requestFocus();
			
		}else if(animation == slideDownAnim){
			commentsView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

	@Override
	public void onAnimationStart(Animation animation) {
		//动画开始事件
		animating = true;
	}
	
	@Override
	public void onBackPressed() {
		// Back closes, in order, the popup (which also resets the recording) and then the title
		// panel; only when neither is showing does it leave the activity.
		stopPlayIfNeeded();
		if(popupWindow != null && popupWindow.isShowing()){
			dismissPopupAndReset();
		}else if(commentsView.getVisibility() == View.VISIBLE){
			toggleCommentPanel(false);
		}else{
			super.onBackPressed();
		}
	}

	/**
	 * Runs off the UI thread and reaches the activity through its fields: handler, updating,
	 * originalAudio and the shared photoDetails.
	 */
	private final class UpdatePhotoTask implements Runnable {
		
		private Photo2 photoDetails;
		private VoiceRecord audioItem;
		private boolean removeAudio;
		private String newName;
		private Context context;

		public UpdatePhotoTask(Photo2 photoDetails, VoiceRecord audioItem,
				boolean removeAudio, String newName, Context context) {
			
			this.photoDetails = photoDetails;
			this.audioItem = audioItem;
			this.removeAudio = removeAudio;
			this.newName = newName;
			this.context = context;
		}

		@Override
		public final void run() {
			ContentResolver resolver = context.getContentResolver();
			boolean audioResult = true;
			// decides whether the success or the failure message is sent at the end
			boolean succeeded = false;
			try {
				updating = true;
				
				if(photoDetails == null){
					return;
				}
				
				String userId = UserPrefs.getUserId(context);
				String token = UserPrefs.getOauthToken(context);
				
				if(TextUtils.isEmpty(userId) || TextUtils.isEmpty(token)){
					return;
				}
				//更新
				if(newName != null){
					// The click handler always passes a non-null string, so the rename request is
					// sent on every update, even when only the audio changed.
					handler.sendEmptyMessage(1);
					String updateUrl = new UrlBuilder().append(userId).
							append("update_photo").toString();
					ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
					params.add(new BasicNameValuePair("photo_id", EditPhotoDetailsActivity.this.photoDetails.id));
					params.add(new BasicNameValuePair("name", newName));
					JSONObject response = NetUtils.putJson(context, updateUrl, token, params);
					// A missing response or any status other than "ok" ends the task before any
					// audio work is done.
					if(response == null || !"ok".equals(response.optString("status"))){
						return;
					}else{
						photoDetails.name = newName;
					}
				}
				
				if(!removeAudio){
					// Uploads only when there is audio and it is not the unchanged, already
					// complete original.
					if(audioItem != null && 
							!(audioItem == originalAudio && audioItem.isComplete())){
						Uri uri = Uri.withAppendedPath(
								ImageTalkContract.AudioPostQueue.PHOTO_ID_URI,
								EditPhotoDetailsActivity.this.photoDetails.id);
						// The spx file is the one uploaded; if it is gone, the photo's queue entry
						// is deleted and the audio step still counts as successful.
						File pcmFile = new File(audioItem.spxPath);
						if(pcmFile.exists()){//发送到服务器去
							String url = new UrlBuilder().append("audioes").toString();
							ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
							params.add(new BasicNameValuePair("object_id", photoDetails.id));
							params.add(new BasicNameValuePair("object_type", "photo"));
							
							JSONObject response = NetUtils.postAudio(context, url, token, pcmFile, params);
							
							// The upload counts only if the response has both an id and an audio
							// URL; these go into the audio cache row and onto the item, and then
							// the queued post for the photo is deleted.
							if (response != null && response.has("id")
									&& response.has("audio")) {
								String audioId = response.optString("id");
								String audioPath = response.optString("audio");
								
								// 更新缓存
								ContentValues values = new ContentValues();
								values.put("object_id", audioId);
								values.put("url", audioPath);
								values.put("pcm_file_path", audioItem.pcmPath);
								values.put("spx_file_path", audioItem.spxPath);
								resolver.insert(ImageTalkContract.AudioCache.CONTENT_URI, values);
								
								//更新缓存
								audioItem.id = audioId;
								audioItem.url = audioPath;
								photoDetails.audio = audioItem;
								
								//更新队列
								resolver.delete(uri, null, null);
							}else{
								audioResult = false;
							}
						}else{
							resolver.delete(uri, null, null);
						}
					}
					
				}else{
					// Complete original audio is deleted on the server first, and its local files
					// are removed only after a "deleted" status comes back.
					if(originalAudio != null && originalAudio.isComplete()){
						//从服务器上删除
						String deleteUrl = new UrlBuilder().append("audioes").append(originalAudio.id).toString();
						JSONObject response = NetUtils.deleteJson(context, deleteUrl, token);
						if(response == null || !"deleted".equals(response.optString("status"))){
							audioResult = false;
						}else{
							succeeded = true;
							photoDetails.audio = null;
							originalAudio.deleteFiles();
						}
					}else{
						// Audio that was never complete is removed locally, along with its queued
						// upload for this photo, with no server call.
						succeeded = true;
						photoDetails.audio = null;
						if(originalAudio != null){
							//如果正在发送则从列表中删除
							Uri uri = Uri.withAppendedPath(
									ImageTalkContract.AudioPostQueue.PHOTO_ID_URI,
									EditPhotoDetailsActivity.this.photoDetails.id);
							resolver.delete(uri, null, null);
							originalAudio.deleteFiles();
						}
					}
				}
				
				// The overall result follows audioResult, which is still true when no audio step
				// ran or every audio step succeeded.
				succeeded = audioResult;
				
			}catch(NetUtils.NetworkException e){
				// Besides the toast sent here, the finally block also sends the failure message.
				e.printStackTrace();
				handler.sendEmptyMessage(0);
			}finally{
				// Cleared on every path, so done works again after a failure.
				updating = false;
				if(succeeded){
					handler.sendEmptyMessage(2);
				}else{
					handler.sendEmptyMessage(3);
				}
			}
		}
	}

	@Override
	public void onRecordCancel() {
		// A cancelled recording leaves the player empty, as if no audio had been chosen.
		recordingPlayer.reset();
	}


	@Override
	public void onRecordDone(VoiceRecord v) {
		// The new recording is not the original object, so done will treat the audio as changed
		// and upload it.
		recordingPlayer.setAudioItem(v);
	}
}

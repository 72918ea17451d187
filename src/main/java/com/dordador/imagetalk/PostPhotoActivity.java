/*
 * Lets the user finish and queue a captured photo for posting: onCreate loads the image from the
 * intent's content Uri and reads its taken time, coordinates and file path from the media store,
 * then builds a main panel and a hidden comment panel. The user can rotate the image, write a
 * caption of up to 120 characters, attach a voice recording, pick a place and album through other
 * activities, and toggle SinaWeibo and QQWeibo sharing. On confirm, the state kept in fields is
 * written into the PhotoPostQueue provider, plus an SnsPostQueue row when the share flag is set,
 * and the upload service is started when the network is connected. Binding a new SNS account runs
 * on a worker thread that reports back through the handler's numbered messages.
 */
package com.dordador.imagetalk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dordador.util.AppUtils;
import com.dordador.util.FileCache;
import com.dordador.util.NetUtils;
import com.dordador.util.ImageUtils;
import com.dordador.util.ToastUtils;
import com.dordador.util.UrlBuilder;
import com.dordador.util.UserPrefs;
import com.dordador.imagetalk.model.Album;
import com.dordador.imagetalk.model.LocalImage;
import com.dordador.imagetalk.model.PhotoPostItem;
import com.dordador.imagetalk.model.PlaceRef;
import com.dordador.imagetalk.model.VoiceRecord;
import com.dordador.imagetalk.providers.ImageTalkContract.PhotoPostQueue;
import com.dordador.imagetalk.providers.ImageTalkContract.SnsPostQueue;
import com.dordador.sns.connection.SnsAccount;
import com.dordador.sns.connection.SnsAccountHelper;
import com.dordador.sns.connection.SnsConnectionHelper;
import com.dordador.sns.connection.SnsConnectionHelper.SnsType;
import com.dordador.widget.RecordControlDialog;
import com.dordador.widget.RecordingPlayerCompound;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class PostPhotoActivity extends NetworkBaseActivity implements Animation.AnimationListener, RecordControlDialog.RecordListener {
    /**
     * One shared params object, used for both panels so that each fills the whole content area
     * when added with addContentView.
     */
    private static final FrameLayout.LayoutParams FILL_PARAMS = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    private View mainView;
    private View commentsView;
    private ImageView photoImage;
    private FrameLayout rotateLayout;
    private EditText talkEdit;
    private Uri photoUri;
    private Bitmap bitmap;
    private ContentResolver resolver;
    private TextView titleText;
    private TextView poiText;
    private TextView albumText;
    private TextView nextButton;
    private View poiLayout;
    private TextView poiIndicatorText;
    private View poiIndicator;
    private View albumLayout;
    private ImageView sinaWeiboSwitch;
    private ImageView qqWeiboSwitch;
    private TextView retryButton;
    private RecordingPlayerCompound recordingPlayer;
    private PopupWindow recordingPopup;
    private int popupWidth;
    private int popupHeight;
    private File photoFile;
    private long takenAt;
    private double longitude;
    private double latitude;
    private String photoPath;
    /**
     * Caption accepted from the comment panel; it is stored as the queued post's name and is null
     * if the panel was never confirmed.
     */
    private String comments;
    private Animation slideDownOut;
    private Animation slideUpIn;
    /**
     * Set in onAnimationStart and cleared in onAnimationEnd, so showComments ignores taps while a
     * panel slide is running.
     */
    private boolean animating;
    TextView restWordsCount;
    private PlaceRef placeItem = null;
    private Album albumInfo = null;
    private boolean hasPresetPlace = false;
    /**
     * Raw POI list string returned by the place chooser; it is only queued when the chosen place
     * is POI based.
     */
    private String poiItems = null;
    /**
     * Degrees of rotation applied to the bitmap so far, in steps of 90; any multiple of 360 means
     * the file on disk still matches what is shown.
     */
    private float rotation = 0;
    private boolean binding = false;
    /**
     * Set when the photo came from a crop; discarding then also removes the original image's media
     * row and file, and the retry button reads Cancel rather than Back.
     */
    private LocalImage croppedImage = null;
    private RecordControlDialog recordingDialog;
    private ProgressDialog progressDialog;
    /**
     * Created while the activity is being constructed, so its messages run on the UI thread; the
     * bind worker thread posts codes here because dialogs and toasts must be touched only from
     * that thread.
     */
    private Handler handler = new Handler() {

        @Override
        public final void handleMessage(android.os.Message message) {
            PostPhotoActivity activity = PostPhotoActivity.this;
            switch (message.what) {
                
                // Code 0 comes from bindAccount when the network call throws NetworkException.
                case 0: {
                    PostPhotoActivity.this.progressDialog.dismiss();
                    ToastUtils.showShort(activity, getString(R.string.network_connection_occured_error));
                    return;
                }
                // Code 4000 is sent first by the bind thread, to show the spinner before the
                // request starts.
                case 4000: {
                    PostPhotoActivity.this.progressDialog.setTitle(R.string.binding_account_activity_label);
                    PostPhotoActivity.this.progressDialog.setMessage(getString(R.string.binding_account));
                    PostPhotoActivity.this.progressDialog.show();
                    return;
                }
                // Code 5000 means the server returned a user_id for the binding; the account is
                // saved, its binding prefs written and sharing turned on, then the matching switch
                // icon is refreshed.
                case 5000: {
                    SnsAccount account = (SnsAccount) message.obj;
                    activity.progressDialog.dismiss();
                    ToastUtils.showShort(activity, getString(R.string.binding_account_succeed));
                    if (account != null) {
                        SnsType snsType = SnsType.valueOf(account.snsType);
                        SnsAccountHelper.saveAccount(activity, account, snsType);
                        SnsAccountHelper.saveBindingPrefs(activity, account);
                        SnsAccountHelper.setSnsEnabled(activity, snsType, true);
                        switch (snsType) {
                            case SinaWeibo: {
                                activity.updateSinaWeiboSwitch();
                                return;
                            }
                            case QQWeibo: {
                                activity.updateQqWeiboSwitch();
                                return;
                            }
                        }
                        return;
                    }
                    return;
                }
                // Code 6000 covers both a null response and a response with neither user_id nor a
                // known error code.
                case 6000: {
                    PostPhotoActivity.this.progressDialog.dismiss();
                    ToastUtils.showShort(activity, getString(R.string.binding_account_failed));
                    return;
                }
                // Code 7000 is sent when the server answers with the thirdparty_account_bound
                // error; the toast names which SNS account it was.
                case 7000: {
                    PostPhotoActivity.this.progressDialog.dismiss();
                    SnsAccount acc = (SnsAccount) message.obj;
                    if (acc != null) {
                        SnsType sns = SnsType.valueOf(acc.snsType);
                        if (SnsType.SinaWeibo.equals(sns)) {
                            ToastUtils.showLong(activity, getString(R.string.sina_weibo_account_bound));
                            return;
                        }
                        if (SnsType.QQWeibo.equals(sns)) {
                            ToastUtils.showLong(activity, getString(R.string.qq_weibo_account_bound));
                            return;
                        }
                    }
                    return;
                }
                // Code 8000 is the other account-bound error code from the server, again with a
                // toast chosen by SNS type.
                case 8000: {
                    PostPhotoActivity.this.progressDialog.dismiss();
                    SnsAccount acc = (SnsAccount) message.obj;
                    if (acc != null) {
                        SnsType sns = SnsType.valueOf(acc.snsType);
                        if (SnsType.SinaWeibo.equals(sns)) {
                            ToastUtils.showLong(activity, getString(R.string.dordador_account_bound_sina_weibo));
                            return;
                        }
                        if (SnsType.QQWeibo.equals(sns)) {
                            ToastUtils.showLong(activity, getString(R.string.dordador_account_bound_qq_weibo));
                            return;
                        }
                    }
                    return;
                }
                default: {
                    return;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Volume keys then adjust the music stream, which voice playback on this screen uses.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        resolver = getContentResolver();
        Intent intent = getIntent();
        // A place passed in by the caller is fixed for this post: hasPresetPlace later hides the
        // place picker and shows the name as a plain label.
        placeItem = intent.getParcelableExtra("place_item");
        if (placeItem != null) {
            hasPresetPlace = true;
        }

        photoUri = intent.getData();
        // The intent extra key is read exactly as spelled here; callers must use the same key.
        croppedImage = intent.getParcelableExtra("croped_original_image");
        if (photoUri == null) {
            ToastUtils.showShort(this, getString(R.string.camera_photo_error));
            finish();
        } else {
            try {
                // If loading fails the bitmap stays null; onResume then skips setting the image
                // and rotation will throw and be rolled back.
                bitmap = MediaStore.Images.Media.getBitmap(resolver, photoUri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The media store row supplies the capture time, coordinates and file path; without a
            // first row photoFile stays null and the confirm button does nothing beyond its toast.
            Cursor cursor = MediaStore.Images.Media.query(resolver, photoUri, null);
            try {
                if (ImageUtils.hasFirstRow(cursor)) {
                    takenAt = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN));
                    longitude = cursor.getDouble(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.LONGITUDE));
                    latitude = cursor.getDouble(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.LATITUDE));
                    photoPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                    photoFile = new File(photoPath);
                }
            } finally {
                // The cursor is closed in finally so it is released even when a column lookup
                // throws.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        slideDownOut = AnimationUtils.loadAnimation(this, R.anim.slide_down_out);
        slideUpIn = AnimationUtils.loadAnimation(this, R.anim.slide_up_in);
        slideDownOut.setAnimationListener(this);
        slideUpIn.setAnimationListener(this);

        // Both panels are stacked in the same content frame; only the main one is visible at
        // first, and showComments swaps them with slide animations.
        mainView = getLayoutInflater().inflate(R.layout.post_photo, null);
        addContentView(mainView, FILL_PARAMS);
        commentsView = getLayoutInflater().inflate(R.layout.post_photo_comments, null);
        addContentView(commentsView, FILL_PARAMS);
        commentsView.setVisibility(View.GONE);

        photoImage = (ImageView) findViewById(R.id.post_photo_img);
        // The photo view is made a square as wide as the screen, for example 720 by 720 pixels on
        // a 720 pixel wide screen.
        int m_photo_total_width_1 = AppUtils.getScreenWidth(this);
        FrameLayout.LayoutParams img_layout_params = new FrameLayout.LayoutParams(
                m_photo_total_width_1, m_photo_total_width_1, Gravity.CENTER_HORIZONTAL);
        photoImage.setLayoutParams(img_layout_params);

        rotateLayout = (FrameLayout) findViewById(R.id.post_photo_rotate_layout);
        FrameLayout.LayoutParams rotate_layout_params = new FrameLayout.LayoutParams(
                m_photo_total_width_1, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        // The rotate bar keeps the screen width but gets the same margin on all four sides, and
        // sits at the bottom of its frame.
        int margin_left_right = getResources().getDimensionPixelSize(
                R.dimen.post_photo_margin_15dip);
        rotate_layout_params.setMargins(margin_left_right, margin_left_right, margin_left_right,
                margin_left_right);
        rotateLayout.setLayoutParams(rotate_layout_params);

        talkEdit = (EditText) findViewById(R.id.post_photo_talk);
        restWordsCount = (TextView) findViewById(R.id.post_photo_talk_rest_words_count);
        titleText = (TextView) findViewById(R.id.post_photo_title);
        poiText = (TextView) findViewById(R.id.post_photo_poi_text);
        nextButton = (TextView) findViewById(R.id.post_photo_next);

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        albumLayout = findViewById(R.id.post_photo_album_layout);
        albumText = (TextView) findViewById(R.id.post_photo_album_text);
        albumText.setText(getString(R.string.post_photo_album_template, getString(R.string.default_album)));

        poiLayout = findViewById(R.id.post_photo_poi_layout);
        poiIndicator = findViewById(R.id.post_photo_poi_indicator);
        poiIndicatorText = (TextView) findViewById(R.id.post_photo_poi_indicator_text);
        // With a preset place the picker row is hidden, the indicator shows the place name, and
        // the album row gets the grey background instead of the bottom-row one.
        if (hasPresetPlace) {
            poiLayout.setVisibility(View.GONE);
            poiIndicator.setVisibility(View.VISIBLE);
            poiIndicatorText.setText(getString(R.string.post_photo_poi_template, placeItem.name));
            albumLayout.setBackgroundResource(R.drawable.btn_grey_alpha_drawable);
        } else {
            // A coordinate of 0 or NaN from the photo is replaced by the last saved location, so a
            // photo without GPS tags can still offer place selection.
            Location loc = UserPrefs.getSavedLocation(this);
            if ((Double.isNaN(longitude) || longitude == 0) && loc != null) {
                longitude = loc.getLongitude();
            }
            if ((Double.isNaN(latitude) || latitude == 0) && loc != null) {
                latitude = loc.getLatitude();
            }
            // If either coordinate is still 0, NaN or infinite after the fallback, place selection
            // is hidden; for example, a photo with latitude 0 and no saved location shows the
            // cannot-get-location label.
            if (latitude == 0 || longitude == 0 || Double.isInfinite(latitude)
                    || Double.isNaN(latitude) || Double.isInfinite(longitude) || Double.isNaN(longitude)) {
                poiLayout.setVisibility(View.GONE);
                poiIndicator.setVisibility(View.VISIBLE);
                poiIndicatorText.setText(R.string.cannot_get_location_info);
                albumLayout.setBackgroundResource(R.drawable.btn_grey_alpha_drawable);
            } else {
                poiLayout.setVisibility(View.VISIBLE);
                poiIndicator.setVisibility(View.GONE);
                albumLayout.setBackgroundResource(R.drawable.btn_bottom_drawable);
            }
        }

        sinaWeiboSwitch = (ImageView) findViewById(R.id.post_photo_sina_weibo_swith_img);
        qqWeiboSwitch = (ImageView) findViewById(R.id.post_photo_qq_weibo_swith_img);
        retryButton = (TextView) findViewById(R.id.post_photo_retry);

        recordingPlayer = (RecordingPlayerCompound) findViewById(R.id.post_photo_recording);

        // Live counter of characters left out of 120; only the colour warns here, while the length
        // limit itself is enforced when the comment panel is confirmed.
        talkEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public final void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }

            @Override
            public final void onTextChanged(CharSequence s, int start,
                    int before, int count) {
                int len = s.toString().length();
                // For example, 125 typed characters give -5, shown in the error colour; 100
                // characters give 20 in the normal colour.
                int rest = 120 - len;
                restWordsCount.setText(String.valueOf(rest));
                if (rest < 0) {
                    restWordsCount.setTextColor(getResources().getColor(
                            R.color.words_rest_length_err_color));
                } else {
                    restWordsCount.setTextColor(getResources().getColor(
                            R.color.words_rest_length_color));
                }
            }

            @Override
            public final void afterTextChanged(Editable s) {
            }
        });
        // Setting empty text fires onTextChanged once so the counter starts at 120.
        talkEdit.setText("");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Place label, switch icons and retry label are refreshed on every resume, since binding
        // or returning from another screen may have changed them.
        if (bitmap != null) {
            photoImage.setImageBitmap(bitmap);
        }
        if (placeItem != null && !TextUtils.isEmpty(placeItem.name)) {
            poiText.setText(getString(R.string.post_photo_poi_template, placeItem.name));
        } else {
            poiText.setText(R.string.post_photo_poi_hint);
        }
        nextButton.setText(R.string.ok);
        updateSinaWeiboSwitch();
        updateQqWeiboSwitch();
        // A cropped photo offers Cancel, a direct one offers Back; both run discardPhotoAndFinish.
        if (croppedImage != null) {
            retryButton.setText(R.string.cancel);
        } else {
            retryButton.setText(R.string.back);
        }
    }

    @Override
    protected void onPause() {
        // Playback is stopped and the recording popup closed so neither stays active while the
        // screen is not in front.
        stopPlayback();
        if (recordingPopup != null && recordingPopup.isShowing()) {
            recordingPopup.dismiss();
        }
        super.onPause();
    }

    private void stopPlayback() {
        // state 2: the recording is playing
        if (recordingPlayer != null && recordingPlayer.getState() == 2) {
            recordingPlayer.stopPlay();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The bitmap is recycled only once; it is nulled so a later check does not touch the
        // recycled object.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any cancelled or failed result is ignored, leaving the current place, album and account
        // state unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            
            // Request code 1000 simply passes success back to this screen's caller and closes it.
            case 1000: {
                setResult(RESULT_OK);
                finish();
                break;
            }
            // Request code 2000 is the place chooser; both the place and its POI list are
            // replaced, even with null, and the label falls back to the hint when no name is
            // given.
            case 2000: {
                placeItem = (PlaceRef) data.getParcelableExtra("place_item");
                poiItems = data.getStringExtra("poi_items");
                if (placeItem != null && !TextUtils.isEmpty(placeItem.name)) {
                    poiText.setText(getString(R.string.post_photo_poi_template, placeItem.name));
                } else {
                    poiText.setText(R.string.post_photo_poi_hint);
                }
                break;
            }
            // Request code 3000 is the album chooser; the label only changes when the returned
            // album has a name, otherwise the previous text stays.
            case 3000:
                albumInfo = data.getParcelableExtra("album_info");
                if (albumInfo != null && !TextUtils.isEmpty(albumInfo.name)) {
                    albumText.setText(getString(R.string.post_photo_album_template, albumInfo.name));
                }
                break;
            // result of the SNS authorization screen
            case SnsConnectionHelper.REQUEST_AUTHORIZE:
                SnsAccount parcelableExtra = (SnsAccount) data.getParcelableExtra("sns");
                // Only SinaWeibo and QQWeibo are handled; other SNS types fall through without
                // effect.
                SnsType snsType = SnsType.valueOf(parcelableExtra.snsType);
                if (SnsType.SinaWeibo.equals(snsType)) {
                    // When an account of this type is already bound, the new authorization is
                    // accepted only if its SNS user id matches the stored one; then just the token
                    // is saved locally, without a server call.
                    if (UserPrefs.isSinaBound(PostPhotoActivity.this)) {
                        String str = UserPrefs.getSinaUserId(this);
                        if (str.equals(parcelableExtra.snsUserId)) {
                            applyAuthorizedAccount(parcelableExtra);
                        } else {
                            ToastUtils.showLong(this, getString(R.string.authorize_account_is_not_as_same_as_binding_sina_weibo_account_hint));
                        }
                    } else {
                        // No bound account yet, so the server binding runs on a background thread
                        // and reports through the handler.
                        bindAccount(parcelableExtra);
                    }
                } else if (SnsType.QQWeibo.equals(snsType)) {
                    if (UserPrefs.isQqBound(PostPhotoActivity.this)) {
                        String str = UserPrefs.getQqUserId(PostPhotoActivity.this);
                        if (str.equals(parcelableExtra.snsUserId)) {
                            applyAuthorizedAccount(parcelableExtra);
                        } else {
                            ToastUtils.showLong(this, getString(R.string.authorize_account_is_not_as_same_as_binding_qq_weibo_account_hint));
                        }
                    } else {
                        bindAccount(parcelableExtra);
                    }
                }
                    break;
        }
    }

    /**
     * Saves the newly authorized token, turns sharing on for its SNS type and refreshes that
     * switch; unlike handler code 5000 it does not write binding prefs.
     */
    private void applyAuthorizedAccount(SnsAccount sns) {
        if (sns != null) {
            SnsType snsType = SnsType.valueOf(sns.snsType);
            SnsAccountHelper.saveAccount(this, sns, snsType);
            SnsAccountHelper.setSnsEnabled(this, snsType, true);
            switch (snsType) {
                case SinaWeibo: {
                    updateSinaWeiboSwitch();
                    break;
                }
                case QQWeibo: {
                    updateQqWeiboSwitch();
                    break;
                }
            }
        }
    }

    /**
     * Click handler for every button on both panels and the recording popup, dispatched by view
     * id.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            
            case R.id.post_photo_rotate_right: {
                try {
                    // The counter is raised before the bitmap is rebuilt so the catch block can
                    // undo it if createBitmap throws, keeping rotation in step with the bitmap
                    // shown.
                    rotation = rotation + 90;
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    int w = bitmap.getWidth();
                    int h = bitmap.getHeight();
                    // Each tap replaces the bitmap with a copy turned 90 degrees clockwise, so
                    // width and height swap on every turn.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
                    photoImage.setImageBitmap(bitmap);
                } catch (Exception e) {
                    rotation = rotation - 90;
                }
                break;
            }
            case R.id.post_photo_comment: {
                stopPlayback();
                showComments(true);
                break;
            }
            case R.id.post_photo_recording: {
                // states: 0 nothing recorded, 1 recorded and stopped, 2 playing
                if (recordingPlayer.getState() == 0) {
                    showRecordingDialog();
                } else if (recordingPlayer.getState() == 1) {
                    // The popup is built once and measured with unspecified specs, because a
                    // WRAP_CONTENT popup has no size before it is shown and the size is needed to
                    // place it.
                    if (recordingPopup == null) {
                        View view = LayoutInflater.from(this).inflate(
                                R.layout.recording_operate_popup_window, null);
                        recordingPopup = new PopupWindow(view);
                        recordingPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                        recordingPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                        recordingPopup.setOutsideTouchable(false);
                        recordingPopup.setBackgroundDrawable(new ColorDrawable(0));
                        recordingPopup.setFocusable(true);
                        view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                        popupWidth = view.getMeasuredWidth();
                        popupHeight = view.getMeasuredHeight();
                    }
                    // A second tap while the popup is showing closes it, so the recording view
                    // toggles the menu.
                    if (!recordingPopup.isShowing()) {
                        Rect rect = new Rect();
                        recordingPlayer.getGlobalVisibleRect(rect);
                        // Right edges are aligned and the popup sits 5 pixels above the player;
                        // for example, right 700, top 900 and a 200 by 120 popup give x 500 and y
                        // 775.
                        int x = rect.right - popupWidth;
                        int y = rect.top - popupHeight - 5;
                        recordingPopup.showAtLocation(recordingPlayer, Gravity.LEFT | Gravity.TOP, x, y);
                    } else {
                        recordingPopup.dismiss();
                    }
                } else if (recordingPlayer.getState() == 2) {
                    recordingPlayer.stopPlay();
                }
                break;
            }
            // The current place is passed in so the chooser can preselect it; the result comes
            // back as request 2000.
            case R.id.post_photo_poi_layout: {
                Intent intent = new Intent(this, PlaceChooserActivity.class);
                intent.putExtra("place_item", placeItem);
                intent.putExtra("post_photo", false);
                startActivityForResult(intent, 2000);
                break;
            }
            // The chosen album returns as request 3000.
            case R.id.post_photo_album_layout: {
                Intent intent = new Intent(this, AlbumChooserActivity.class);
                intent.putExtra("pre_selected_album", albumInfo);
                startActivityForResult(intent, 3000);
                break;
            }
            case R.id.post_photo_sina_weibo_swith_layout: {
                // A bound account only flips its enabled flag; an unbound one starts
                // authorization, whose result arrives in onActivityResult as REQUEST_AUTHORIZE.
                if (SnsAccountHelper.isSnsBound(this, SnsType.SinaWeibo)) {
                    if (SnsAccountHelper.isSnsEnabled(this, SnsType.SinaWeibo)) {
                        SnsAccountHelper.setSnsEnabled(this, SnsType.SinaWeibo, false);
                    } else {
                        SnsAccountHelper.setSnsEnabled(this, SnsType.SinaWeibo, true);
                    }
                    updateSinaWeiboSwitch();
                } else {
                    SnsConnectionHelper.startAuthorization(this, SnsType.SinaWeibo, false);
                }
                break;
            }
            case R.id.post_photo_qq_weibo_swith_layout: {
                // Same toggle-or-authorize rule as the SinaWeibo switch, for QQWeibo.
                if (SnsAccountHelper.isSnsBound(this, SnsType.QQWeibo)) {
                    if (SnsAccountHelper.isSnsEnabled(this, SnsType.QQWeibo)) {
                        SnsAccountHelper.setSnsEnabled(this, SnsType.QQWeibo, false);
                    } else {
                        SnsAccountHelper.setSnsEnabled(this, SnsType.QQWeibo, true);
                    }
                    updateQqWeiboSwitch();
                } else {
                    SnsConnectionHelper.startAuthorization(this, SnsType.QQWeibo, false);
                }
                break;
            }
            // Retry deletes the captured photo and leaves the screen, just like Back on the main
            // panel.
            case R.id.post_photo_retry: {
                stopPlayback();
                discardPhotoAndFinish();
                break;
            }
            case R.id.post_photo_next: {
                stopPlayback();
                // write the rotated bitmap back over the original file
                if (!(rotation == 0 || rotation % 360 == 0)) {
                    FileOutputStream fos = null;
                    // The JPEG at quality 75 is written to a temporary file first and then renamed
                    // over the original, so a failed compress never overwrites the original file.
                    File tmpFile = new File(photoPath + ".tmp");
                    try {
                        fos = new FileOutputStream(tmpFile);
                        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos)) {
                            throw new IOException("compress failed");
                        }
                        fos.close();
                        if (!tmpFile.renameTo(new File(photoPath))) {
                            throw new IOException("rename failed");
                        }
                        // Cleared after a successful write so pressing confirm again does not
                        // re-encode the already rotated file.
                        rotation = 0;
                    } catch (Exception e) {
                        // On failure the temporary file is removed and posting continues with the
                        // file as it was on disk.
                        e.printStackTrace();
                        tmpFile.delete();
                    } finally {
                        ImageUtils.closeQuietly(fos);
                    }
                }
                ToastUtils.showShort(this, getString(R.string.post_photo_hint));
                Location location = UserPrefs.getSavedLocation(this);
                // Queuing needs the file path read in onCreate; without it the screen stays open
                // after the toast.
                if (photoFile != null) {
                    ContentValues values = new ContentValues();
                    String talk = comments;
                    // The MD5 is computed after any rotation has been written, so it matches the
                    // file that is queued; it also keys the POI cache file and the SNS queue row.
                    String md5 = ImageUtils.getFileMd5(photoFile);
                    String poiId = null;
                    String poiName = null;
                    String poiAddress = null;
                    String pois_fullpath = null;
                    boolean placeNotCreated = false;
                    if (placeItem != null) {
                        // Stored as poi_has_not_created.
                        placeNotCreated = placeItem.newPlace;
                        poiId = placeItem.id;
                        poiName = placeItem.name;
                        poiAddress = placeItem.address;
                        // POI data is kept only for POI-based places with a non-empty list; it is
                        // saved to a cache file named by the MD5, and both the path and the raw
                        // string are queued.
                        if (placeItem.poiBased && !TextUtils.isEmpty(poiItems)) {
                            pois_fullpath = FileCache.savePois(md5, poiItems);
                            if (!TextUtils.isEmpty(pois_fullpath)) {
                                values.put("pois_fullpath",
                                        pois_fullpath);
                            }
                            values.put("pois", poiItems);
                        }
                    }
                    String albumId = null;
                    String albumName = null;
                    if (albumInfo != null) {
                        albumId = albumInfo.id;
                        albumName = albumInfo.name;
                    }
                    String full_path = photoFile.getAbsolutePath();
                    float accuracy = 0;
                    if (location != null) {
                        accuracy = location.getAccuracy();
                    }

                    // Same coordinate fallback as in onCreate, repeated in case the saved location
                    // changed while the screen was open.
                    if ((Double.isNaN(longitude) || longitude == 0) && location != null) {
                        longitude = location.getLongitude();
                    }
                    if ((Double.isNaN(latitude) || latitude == 0) && location != null) {
                        latitude = location.getLatitude();
                    }
                    long taken_at = takenAt;
                    long created_at = System.currentTimeMillis();
                    String camera_params = null;
                    // Camera parameters are queued once and then deleted from the cache so a later
                    // post does not reuse them.
                    JSONObject camera_params_json = FileCache.getCameraParam();
                    if (camera_params_json != null) {
                        camera_params = camera_params_json.toString();
                    }
                    if (!TextUtils.isEmpty(camera_params)) {
                        values.put("camera_params", camera_params);
                        FileCache.deleteCameraParam();
                    }
                    values.put("name", talk);
                    values.put("full_path", full_path);
                    values.put("md5", md5);
                    if (!TextUtils.isEmpty(poiId)) {
                        values.put("poi_id", poiId);
                    }
                    if (!TextUtils.isEmpty(poiName)) {
                        values.put("poi_name", poiName);
                    }
                    if (!TextUtils.isEmpty(poiAddress)) {
                        values.put("poi_address", poiAddress);
                    }
                    values.put("poi_has_not_created", placeNotCreated ? 1 : 0);
                    if (!TextUtils.isEmpty(albumId)) {
                        values.put("album_id", albumId);
                    }
                    if (!TextUtils.isEmpty(albumName)) {
                        values.put("album_name", albumName);
                    }
                    // The column created_at receives the photo's taken time, while updated_at gets
                    // the current time.
                    values.put("created_at", taken_at);
                    values.put("updated_at", created_at);
                    values.put("longitude", longitude);
                    values.put("latitude", latitude);
                    values.put("loc_accuracy", accuracy);
                    String userId = UserPrefs.getUserId(this);
                    values.put("user_id", userId);
                    String extra = ImageUtils.encryptLocationPayload(this);
                    if (!TextUtils.isEmpty(extra)) {
                        values.put("extra", extra);
                    }
                    VoiceRecord audio_item = recordingPlayer.getAudioItem();
                    if (audio_item != null) {
                        if (audio_item.hasSpxFile()) {
                            values.put("audio_spx_file", audio_item.spxPath);
                        }
                        if (audio_item.hasPcmFile()) {
                            values.put("audio_pcm_file", audio_item.pcmPath);
                        }
                    }
                    // The queue row is always inserted, so a post made offline stays queued even
                    // though the service below is not started.
                    resolver.insert(PhotoPostQueue.CONTENT_URI, values);
                    // A positive sns_switch_flag read from default preferences adds a second queue
                    // row linking this photo's MD5 and user to that flag.
                    int sns_flag = PreferenceManager.getDefaultSharedPreferences(this)
                            .getInt("sns_switch_flag", 0);
                    if (sns_flag > 0) {
                        values = new ContentValues();
                        values.put("md5", md5);
                        values.put("user_id", userId);
                        values.put("sns_switch_flag", sns_flag);
                        resolver.insert(SnsPostQueue.CONTENT_URI, values);
                    }
                    // With a connection the upload service is started right away with the same
                    // data as the queue row.
                    boolean bindService = NetUtils.isConnected(this);
                    if (bindService) {
                        Intent intent = new Intent("com.dordador.imagetalk.PostPhotoService");
                        String pois = null;
                        if (placeItem != null && placeItem.poiBased && !TextUtils.isEmpty(poiItems)) {
                            pois = poiItems;
                        }
                        String audio_spx = null;
                        String audio_pcm = null;
                        if (audio_item != null) {
                            audio_spx = audio_item.spxPath;
                            audio_pcm = audio_item.pcmPath;
                        }
                        PhotoPostItem post_photo = new PhotoPostItem(
                                talk, md5, full_path, 0, 2, taken_at, created_at,
                                poiId, poiName, albumId, albumName, longitude,
                                latitude, pois_fullpath, camera_params, null, poiAddress,
                                placeNotCreated, accuracy, pois, extra, audio_spx, audio_pcm);
                        intent.putExtra("photo_post_request", post_photo);
                        startService(intent);
                    }
                    // RESULT_OK tells the caller the photo was queued.
                    setResult(Activity.RESULT_OK);
                    finish();
                }
                break;
            }
            case R.id.post_photo_comments_done: {
                // Surrounding whitespace is trimmed and newlines removed before the length check,
                // so the caption is stored as a single line.
                String comments = ImageUtils.removeNewlines(talkEdit.getText().toString().trim());
                // Over 120 characters keeps the panel open with an error; otherwise the text is
                // saved, shown in the title and the panel slides away.
                if (comments.length() > 120) {
                    talkEdit.setError(getString(R.string.comments_words_too_long));
                    ToastUtils.showShort(this, getString(R.string.comments_words_too_long));
                } else {
                    this.comments = comments;
                    titleText.setText(this.comments);
                    showComments(false);
                }
                break;
            }
            case R.id.recording_operate_popup_window_play: {
                // Play closes the menu without resetting, so the recorded clip is kept.
                recordingPopup.dismiss();
                recordingPlayer.startPlay();
                break;
            }
            case R.id.recording_operate_popup_window_re_recording: {
                // Re-recording clears the current clip before the recording dialog starts a new
                // one.
                dismissRecordingPopup();
                showRecordingDialog();
                break;
            }
            case R.id.recording_operate_popup_window_delete: {
                dismissRecordingPopup();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Closes the popup and clears the player's clip; used by delete, re-record and Back while the
     * popup shows.
     */
    private void dismissRecordingPopup() {
        recordingPopup.dismiss();
        recordingPlayer.reset();
    }

    /**
     * The dialog is created once and reused; each call clears its previous take and starts
     * recording right after showing it.
     */
    private void showRecordingDialog() {
        if (recordingDialog == null) {
            recordingDialog = new RecordControlDialog(this);
            recordingDialog.setRecordListener(this);
        }
        recordingDialog.resetRecord();
        recordingDialog.show();
        recordingDialog.startRecord();
    }

    /**
     * The icon is checked only when an account is bound and enabled; an unbound account always
     * shows unchecked.
     */
    private void updateSinaWeiboSwitch() {
        if (SnsAccountHelper.isSnsBound(this, SnsType.SinaWeibo)) {
            if (SnsAccountHelper.isSnsEnabled(this, SnsType.SinaWeibo)) {
                sinaWeiboSwitch.setImageResource(R.drawable.icon_checked);
            } else {
                sinaWeiboSwitch.setImageResource(R.drawable.icon_unchecked);
            }
        } else {
            sinaWeiboSwitch.setImageResource(R.drawable.icon_unchecked);
        }
    }

    private void updateQqWeiboSwitch() {
        if (SnsAccountHelper.isSnsBound(this, SnsType.QQWeibo)) {
            if (SnsAccountHelper.isSnsEnabled(this, SnsType.QQWeibo)) {
                qqWeiboSwitch.setImageResource(R.drawable.icon_checked);
            } else {
                qqWeiboSwitch.setImageResource(R.drawable.icon_unchecked);
            }
        } else {
            qqWeiboSwitch.setImageResource(R.drawable.icon_unchecked);
        }
    }

    /**
     * Removes the photo's media store row and file, plus the crop source's row and file when
     * present, then closes the screen.
     */
    private void discardPhotoAndFinish() {
        try {
            if (resolver != null && photoUri != null) {
                resolver.delete(photoUri, null, null);
            }
            if (photoFile != null) {
                photoFile.delete();
            }
            if (croppedImage != null) {
                if (croppedImage.uri != null) {
                    int writes = resolver.delete(croppedImage.uri, null, null);
                    Log.e("XX", "Delete Uri: " + croppedImage.uri.toString() + ", Result: " + writes);
                }
                if (!TextUtils.isEmpty(croppedImage.name)) {
                    // The crop source's name field is used as a file path here.
                    new File(croppedImage.name).delete();
                }
            }
        } catch (Exception e) {
            // Any deletion error is only logged so finish still runs and the user can always
            // leave.
            e.printStackTrace();
        }
        finish();
    }

    /**
     * Shows or hides the caption panel with a slide; taps during a running slide are ignored, and
     * the rest of each switch happens in onAnimationEnd.
     */
    private void showComments(boolean show) {
        if (animating) {
            return;
        }
        if (show) {
            commentsView.setVisibility(View.VISIBLE);
            // The edit box is preloaded with the current caption and the cursor placed at its end.
            CharSequence comment_txt = titleText.getText();
            if (!TextUtils.isEmpty(comment_txt)) {
                talkEdit.setText(comment_txt);
                talkEdit.setSelection(comment_txt.length());
            }
            talkEdit.setFocusable(true);
            commentsView.startAnimation(slideUpIn);
        } else {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(talkEdit.getWindowToken(), 0);
            // The main panel is made visible before the slide starts so it is already behind the
            // comment panel as it slides down.
            mainView.setVisibility(View.VISIBLE);
            commentsView.startAnimation(slideDownOut);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        animating = false;
        // After sliding up, the main panel is hidden and the keyboard forced open on the caption
        // box.
        if (animation == slideUpIn) {
            mainView.setVisibility(View.GONE);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
            talkEdit.requestFocus();
        } else if (animation == slideDownOut) {
            commentsView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation arg0) {
    }

    @Override
    public void onAnimationStart(Animation arg0) {
        animating = true;
    }

    /**
     * Back first closes an open recording popup, then closes the comment panel if shown, and
     * otherwise discards the photo and leaves.
     */
    @Override
    public void onBackPressed() {
        if (recordingPopup != null && recordingPopup.isShowing()) {
            dismissRecordingPopup();
            return;
        }
        stopPlayback();
        if (commentsView.getVisibility() == View.VISIBLE) {
            showComments(false);
        } else {
            discardPhotoAndFinish();
        }
    }

    /**
     * Sends the authorized SNS account to the server on a new thread; every outcome is reported as
     * a handler message, so no UI is touched from the worker.
     */
    private void bindAccount(SnsAccount account) {
        final SnsAccount accountCopy = account;
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                try {
                    // Shows the spinner through the handler before the blocking request begins.
                    handler.sendEmptyMessage(4000);
                    PostPhotoActivity activity = PostPhotoActivity.this;
                    binding = true;
                    String userId = UserPrefs.getUserId(activity);
                    String url = new UrlBuilder().appendPath("account").appendPath("bind").toString();
                    ArrayList<BasicNameValuePair> rules = new ArrayList<BasicNameValuePair>();
                    rules.add(new BasicNameValuePair("user_id", userId));
                    rules.add(new BasicNameValuePair("type", SnsConnectionHelper.getSnsName(SnsType.valueOf(accountCopy.snsType))));
                    rules.add(new BasicNameValuePair("thirdparty_uid", accountCopy.snsUserId));
                    rules.add(new BasicNameValuePair("tp_oauth_token", accountCopy.accessToken));
                    rules.add(new BasicNameValuePair("tp_oauth_token_secret", accountCopy.tokenSecret));
                    rules.add(new BasicNameValuePair("oauth_version", accountCopy.oauthVersion));

                    // The request is authorized with the app's own OAuth token and carries the SNS
                    // user id, token, secret and OAuth version.
                    JSONObject json = NetUtils.postJson(activity, url, UserPrefs.getOauthToken(activity), rules);
                    if (json != null) {
                        // A user_id in the reply means success; it is copied into the account
                        // before the account is sent with code 5000.
                        if (json.has("user_id")) {
                            accountCopy.userId = json.optString("user_id");
                            Message msg = Message.obtain(handler, 5000, accountCopy);
                            handler.sendMessage(msg);
                        } else if ("thirdparty_account_bound".equals(json.optString("error"))) {
                            Message msg = Message.obtain(handler, 7000,
                                    accountCopy);
                            handler.sendMessage(msg);
                        } else if ("dordador_account_bound".equals(json.optString("error"))) {
                            Message msg = Message.obtain(handler, 8000,
                                    accountCopy);
                            handler.sendMessage(msg);
                        } else {
                            Message msg = Message.obtain(handler, 6000,
                                    accountCopy);
                            handler.sendMessage(msg);
                        }
                    } else {
                        Message msg = Message.obtain(handler, 6000, accountCopy);
                        handler.sendMessage(msg);
                    }
                } catch (NetUtils.NetworkException e) {
                    // A network failure hides the spinner through code 0 and shows the connection
                    // error toast.
                    binding = false;
                    handler.sendEmptyMessage(0);
                } finally {
                    binding = false;
                }
            }
        }).start();
    }

    /**
     * A cancelled recording clears the player so the next tap opens a new recording.
     */
    @Override
    public void onRecordCancel() {
        recordingPlayer.reset();
    }

    /**
     * A finished recording becomes the player's clip; its file paths are queued when the photo is
     * confirmed.
     */
    @Override
    public void onRecordDone(VoiceRecord item) {
        recordingPlayer.setAudioItem(item);
    }
}

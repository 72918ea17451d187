/*
 * Lets the user share one photo, place or user profile to the feed, to private messages, or to one
 * of two social network accounts. onCreate picks the item and the destination from the intent
 * extras and sets up two stacked layouts. onResume loads a preview bitmap on a worker thread, and
 * onClick checks the input and starts a worker that posts the share. Workers never touch views:
 * they send numbered codes to the handler, which runs on the main thread, drives one shared
 * progress dialog and shows toasts. A sliding panel edits the text held in shareContent. For the
 * social targets, an unbound account brings up a dialog that starts authorization, and
 * onActivityResult then saves the account or binds it on the server.
 */
package com.dordador.imagetalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.mapapi.CoordinateConvert;
import com.baidu.mapapi.GeoPoint;
import com.dordador.imagetalk.model.Photo2;
import com.dordador.imagetalk.model.Place2;
import com.dordador.imagetalk.model.UserBrief;
import com.dordador.sns.connection.QQWeiboConnection;
import com.dordador.sns.connection.SinaWeiboAccount;
import com.dordador.sns.connection.SnsAccount;
import com.dordador.sns.connection.SnsAccountHelper;
import com.dordador.sns.connection.SnsConnectionHelper;
import com.dordador.sns.connection.SnsConnectionHelper.SnsType;
import com.dordador.util.ImageLoader;
import com.dordador.util.ImageUtils;
import com.dordador.util.NetUtils;
import com.dordador.util.NetUtils.NetworkException;
import com.dordador.util.ToastUtils;
import com.dordador.util.UrlBuilder;
import com.dordador.util.UserPrefs;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ShareActivity extends NetworkBaseActivity implements Animation.AnimationListener {
    /**
     * Used for both inflated layouts so each fills the whole content frame; addContentView stacks
     * them, which lets the edit panel cover the share view.
     */
    private static final FrameLayout.LayoutParams fullScreenParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);

    /**
     * Which item is shared; onCreate derives it from which parcelable extras are present, and it
     * selects the preview loader in onResume and the share id in each worker.
     */
    public enum ShareKind {
        Photo, Place, Profile
    }

    /**
     * Where the item goes; read from the share_target extra, it picks the title suffix, which
     * widgets show, and which posting path onClick runs.
     */
    public enum ShareTarget {
        Feeds, Message, SinaWeibo, QQWeibo
    }

    /**
     * Started in onStart and stopped in onStop, so its work follows the visible lifecycle.
     */
    private ImageLoader imageLoader;

    private View shareView;

    ScrollView contentScroll;

    TextView restWordsText;

    /**
     * Editor inside the sliding panel; its text becomes shareContent only when share_content_done
     * accepts it.
     */
    private EditText contentEdit;

    /**
     * Guards against overlapping posts: onClick sets it on the main thread and each worker clears
     * it in its finally block, so the field is volatile and the next tap sees the reset.
     */
    volatile boolean sharing = false;

    /**
     * One dialog is reused for every phase; each start code in the handler retitles and shows it,
     * and each result code dismisses it.
     */
    private ProgressDialog progressDialog;

    /**
     * Text attached to the share. For the two social targets it starts as the photo name, and text
     * accepted in the panel replaces it. It may be null or empty, in which case the feed and
     * message workers leave out the text parameter.
     */
    String shareContent;

    /**
     * Photo stays the kind when the intent carries none of the three item extras.
     */
    ShareKind shareKind = ShareKind.Photo;

    Photo2 photoInfo;

    Place2 placeInfo;

    UserBrief userInfo;

    /**
     * Recipients for the Message target, filled only from the friend chooser result; an empty list
     * blocks sharing to messages.
     */
    ArrayList<UserBrief> receivers = new ArrayList<UserBrief>();

    private TextView titleText;

    private ImageView contentImage;

    private View shareToLayout;

    private TextView shareToText;

    /**
     * Null only until onCreate resolves it, with Message as the fallback.
     */
    private ShareTarget shareTarget = null;

    private View placeTextLayout;

    private TextView placeNameText;

    private TextView placeAddressText;

    private TextView contentText;

    /**
     * Keeps bindSnsAccount from starting a second request while one is running; the worker sets it
     * and clears it in its finally block.
     */
    private boolean bindingInProgress = false;

    /**
     * Preview image written by the onResume worker and read by the handler after the matching
     * success code; null or recycled makes onResume load it again.
     */
    Bitmap shareBitmap;

    /**
     * Place coordinates after conversion to the map library's system. They stay NaN when the kind
     * is not Place or the conversion returns null, and are passed to getMapShareBitmap next to the
     * raw coordinates.
     */
    double placeLongitude = Double.NaN;

    double placeLatitude = Double.NaN;

    /**
     * Built as a field initializer while the activity is created on the main thread, so
     * handleMessage runs there and may update views. Worker threads report progress only through
     * these codes: start codes show the dialog, and result codes dismiss it and toast.
     */
    Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            ShareActivity activity = ShareActivity.this;
            switch (msg.what) {
                // Sent by any worker whose network call threw NetworkException, and by shareToSns
                // for any exception.
                case 0:
                    progressDialog.dismiss();
                    ToastUtils.showShort(activity, getString(R.string.network_connection_occured_error));
                    break;
                // Codes 1000, 2000 and 3000 bracket the photo load in onResume: start, success and
                // failure.
                case 1000:
                    progressDialog.setTitle(R.string.load_photo);
                    progressDialog.setMessage(getString(R.string.loading_photo));
                    progressDialog.show();
                    break;
                case 2000:
                    progressDialog.dismiss();
                    // The worker assigned shareBitmap before it sent this code, so the bitmap is
                    // ready here; the scroll moves the view to the bottom of the content.
                    contentImage.setImageBitmap(shareBitmap);
                    contentScroll.pageScroll(ScrollView.FOCUS_DOWN);
                    ToastUtils.showShort(activity, getString(R.string.load_photo_succeed));
                    break;
                case 3000:
                    progressDialog.dismiss();
                    ToastUtils.showShort(activity, getString(R.string.load_photo_failed));
                    break;
                // Codes 4000, 5000 and 6000 bracket the static map load for a place, in the same
                // pattern as the photo codes.
                case 4000:
                    progressDialog.setTitle(R.string.load_place_static_map);
                    progressDialog.setMessage(getString(R.string.loading_place_static_map));
                    progressDialog.show();
                    break;
                case 5000:
                    progressDialog.dismiss();
                    contentImage.setImageBitmap(shareBitmap);
                    contentScroll.pageScroll(ScrollView.FOCUS_DOWN);
                    ToastUtils.showShort(activity, getString(R.string.load_place_static_map_succeed));
                    break;
                case 6000:
                    progressDialog.dismiss();
                    ToastUtils.showShort(activity, getString(R.string.load_place_static_map_failed));
                    break;
                // Start code shared by the feed, message and social posting workers.
                case 7000:
                    progressDialog.setTitle(R.string.share_content);
                    progressDialog.setMessage(getString(R.string.sharing_content));
                    progressDialog.show();
                    break;
                // Success of any posting path; the wording depends on whether a profile was
                // shared, and the activity then closes.
                case 8000:
                    progressDialog.dismiss();
                    if (ShareKind.Profile.equals(shareKind)) {
                        ToastUtils.showShort(activity, getString(R.string.share_user_succeed));
                    } else {
                        ToastUtils.showShort(activity, getString(R.string.share_content_succeed));
                    }
                    ShareActivity.this.finish();
                    break;
                // Failure keeps the activity open so the user can try again; the worker's finally
                // block clears the sharing flag.
                case 9000:
                    progressDialog.dismiss();
                    ToastUtils.showShort(activity, getString(R.string.share_content_failed));
                    break;
                // Codes 10000, 11000 and 12000 bracket the avatar load for a profile share; unlike
                // the photo and map cases, success does not scroll.
                case 10000:
                    progressDialog.setTitle(R.string.load_avatar);
                    progressDialog.setMessage(getString(R.string.loading_avatar));
                    progressDialog.show();
                    break;
                case 11000:
                    progressDialog.dismiss();
                    contentImage.setImageBitmap(shareBitmap);
                    ToastUtils.showShort(activity, getString(R.string.load_avatar_succeed));
                    break;
                case 12000:
                    progressDialog.setMessage(getString(R.string.load_avatar_failed));
                    progressDialog.dismiss();
                    ToastUtils.showShort(activity, getString(R.string.load_avatar_failed));
                    break;
                // Codes 40000, 50000 and 60000 bracket bindSnsAccount: start, bound and failed.
                case 40000:
                    progressDialog.setTitle(R.string.binding_account_activity_label);
                    progressDialog.setMessage(getString(R.string.binding_account));
                    progressDialog.show();
                    break;
                case 50000: {
                    // The account arrives with the server's user_id already stored in it by
                    // bindSnsAccount.
                    SnsAccount account = (SnsAccount) msg.obj;
                    progressDialog.dismiss();
                    ToastUtils.showShort(activity, activity.getString(R.string.binding_account_succeed));
                    if (null != account) {
                        // SnsType.valueOf throws IllegalArgumentException if snsType is not
                        // exactly one of the enum constant names.
                        SnsType sns = SnsType.valueOf(account.snsType);
                        SnsAccountHelper.saveAccount(activity, account, sns);
                        SnsAccountHelper.saveBindingPrefs(activity, account);
                        SnsAccountHelper.setSnsEnabled(activity, sns, true);
                    }
                    break;
                }
                case 60000:
                    progressDialog.dismiss();
                    ToastUtils.showShort(activity, getString(R.string.binding_account_failed));
                    break;
                // The server reported the thirdparty_account_bound error; a long toast names the
                // network, and nothing is saved.
                case 70000: {
                    progressDialog.dismiss();
                    SnsAccount sna = (SnsAccount) msg.obj;
                    if (null != sna) {
                        SnsType sns = SnsType.valueOf(sna.snsType);
                        if (SnsType.SinaWeibo.equals(sns)) {
                            ToastUtils.showLong(activity, getString(R.string.sina_weibo_account_bound));
                        } else if (SnsType.QQWeibo.equals(sns)) {
                            ToastUtils.showLong(activity, getString(R.string.qq_weibo_account_bound));
                        }
                    }
                    break;
                }
                // The server reported its other bound error; again only a toast is shown. As the
                // last case it needs no break.
                case 80000: {
                    progressDialog.dismiss();
                    SnsAccount sna = (SnsAccount) msg.obj;
                    if (null != sna) {
                        SnsType sns = SnsType.valueOf(sna.snsType);
                        if (SnsType.SinaWeibo.equals(sns)) {
                            ToastUtils.showLong(activity, getString(R.string.dordador_account_bound_sina_weibo));
                        } else if (SnsType.QQWeibo.equals(sns)) {
                            ToastUtils.showLong(activity, getString(R.string.dordador_account_bound_qq_weibo));
                        }
                    }
                }
            }
        }
    };

    private View contentLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        imageLoader = new ImageLoader();

        // Extras are read by fixed keys, and any combination of them may be present.
        photoInfo = (Photo2) getIntent().getParcelableExtra("photo_details_info");
        placeInfo = (Place2) getIntent().getParcelableExtra("place_info");
        userInfo = (UserBrief) getIntent().getParcelableExtra("user_info");

        // The checks run Place, Photo, Profile and each overrides the one before, so Profile beats
        // Photo and Photo beats Place; for example, a photo and a place together share the photo.
        if (null != placeInfo) {
            shareKind = ShareKind.Place;
        }
        if (null != photoInfo) {
            shareKind = ShareKind.Photo;
        }
        if (null != userInfo) {
            shareKind = ShareKind.Profile;
        }

        String target = getIntent().getStringExtra("share_target");
        // valueOf throws NullPointerException when the extra is missing and
        // IllegalArgumentException for an unknown name. Both are RuntimeExceptions, so either case
        // falls back to Message.
        try {
            shareTarget = ShareTarget.valueOf(target);
        } catch (RuntimeException e) {
            shareTarget = null;
        }
        if (null == shareTarget) {
            shareTarget = ShareTarget.Message;
        }

        slideDownAnim = AnimationUtils.loadAnimation(this, R.anim.slide_down_out);
        slideUpAnim = AnimationUtils.loadAnimation(this, R.anim.slide_up_in);
        // Both animations report to this activity, which tracks the animating flag and finishes
        // each panel transition in onAnimationEnd.
        slideDownAnim.setAnimationListener(this);
        slideUpAnim.setAnimationListener(this);

        // The share view is added first and the edit panel over it, hidden until toggled; every
        // findViewById below comes after both adds, so it can find views in either layout.
        shareView = getLayoutInflater().inflate(R.layout.share, null);
        addContentView(shareView, fullScreenParams);
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        contentImage = (ImageView) findViewById(R.id.share_content);

        shareToLayout = findViewById(R.id.share_to_layout);
        shareToText = (TextView) findViewById(R.id.share_to);
        contentText = (TextView) findViewById(R.id.share_content_text);

        contentLayout = getLayoutInflater().inflate(R.layout.share_content_layout, null);
        addContentView(contentLayout, fullScreenParams);
        contentLayout.setVisibility(View.GONE);

        contentEdit = (EditText) findViewById(R.id.share_content_edit);
        restWordsText = (TextView) findViewById(R.id.share_content_rest_words_count);

        placeTextLayout = findViewById(R.id.share_place_text_layout);
        placeAddressText = (TextView) findViewById(R.id.share_place_address);
        placeNameText = (TextView) findViewById(R.id.share_place_name);

        titleText = (TextView) findViewById(R.id.share_title);

        contentScroll = (ScrollView) findViewById(R.id.share_scroll_content);

        // Sets the title from kind plus target, and shows only the detail rows that apply to the
        // kind.
        switch (shareKind) {
            case Photo:
                switch (shareTarget) {
                    case Feeds:
                        titleText.setText(getString(R.string.share_photo_title) + getString(R.string.share_title_target_feeds_suffix));
                        break;
                    case Message:
                        titleText.setText(getString(R.string.share_photo_title) + getString(R.string.share_title_target_message_suffix));
                        break;
                    case SinaWeibo:
                        // Only the social targets prefill the text with the photo name, both in
                        // shareContent and in the visible summary. The editor copy is cleared
                        // again further down, but toggleContentPanel puts it back from
                        // shareContent.
                        shareContent = photoInfo.name;
                        if (!TextUtils.isEmpty(shareContent)) {
                            contentText.setText(shareContent);
                            contentEdit.setText(shareContent);
                        }
                        titleText.setText(getString(R.string.share_photo_title)
                                + getString(R.string.share_title_target_sina_weibo_suffix));
                        break;
                    case QQWeibo:
                        shareContent = photoInfo.name;
                        if (!TextUtils.isEmpty(shareContent)) {
                            contentText.setText(shareContent);
                            contentEdit.setText(shareContent);
                        }
                        titleText.setText(getString(R.string.share_photo_title)
                                + getString(R.string.share_title_target_qq_weibo_suffix));
                        break;
                    default:
                        break;
                }
                // A photo share has no place name or address, so that block is hidden.
                placeTextLayout.setVisibility(View.GONE);
                break;
            case Place:
                switch (shareTarget) {
                    case Feeds:
                        titleText.setText(getString(R.string.share_place_title) + getString(R.string.share_title_target_feeds_suffix));
                        break;
                    case Message:
                        titleText.setText(getString(R.string.share_place_title) + getString(R.string.share_title_target_message_suffix));
                        break;
                    case SinaWeibo:
                        titleText.setText(getString(R.string.share_place_title)
                                + getString(R.string.share_title_target_sina_weibo_suffix));
                        break;
                    case QQWeibo:
                        titleText.setText(getString(R.string.share_place_title)
                                + getString(R.string.share_title_target_qq_weibo_suffix));
                        break;
                    default:
                        break;
                }
                // The place name and the address are each hidden when empty, so a place with only
                // an address shows one line.
                if (null != placeInfo) {
                    placeTextLayout.setVisibility(View.VISIBLE);
                    if (TextUtils.isEmpty(placeInfo.name)) {
                        placeNameText.setVisibility(View.GONE);
                    } else {
                        placeNameText.setText(placeInfo.name);
                        placeNameText.setVisibility(View.VISIBLE);
                    }
                    if (TextUtils.isEmpty(placeInfo.address)) {
                        placeAddressText.setVisibility(View.GONE);
                    } else {
                        placeAddressText.setText(placeInfo.address);
                        placeAddressText.setVisibility(View.VISIBLE);
                    }
                } else {
                    placeTextLayout.setVisibility(View.GONE);
                }
                break;
            // A profile title does not depend on the target; the recipient line introduces the
            // user until updateShareToText rebuilds it.
            case Profile:
                placeTextLayout.setVisibility(View.GONE);
                titleText.setText(R.string.share_profile_title);
                if (null != userInfo) {
                    shareToText.setText(getString(R.string.introduce_friend_to, userInfo.name));
                } else {
                    shareToText.setText(R.string.introduce_friend_to_without_user);
                }
                break;
        }

        // Message shows the recipient row and hides the counter; the other targets have the
        // 120-character limit, so they show the counter instead.
        switch (shareTarget) {
            case Feeds:
            case SinaWeibo:
            case QQWeibo:
                shareToLayout.setVisibility(View.GONE);
                restWordsText.setVisibility(View.VISIBLE);
                break;
            case Message:
                shareToLayout.setVisibility(View.VISIBLE);
                restWordsText.setVisibility(View.GONE);
                break;
            default:
                break;
        }

        // Posted through the handler 100 ms later, so the scroll runs after onCreate returns and
        // the views have been laid out.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                contentScroll.pageScroll(ScrollView.FOCUS_DOWN);
            }
        }, 100);

        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // remaining characters out of 120
                int len = 120 - s.toString().length();
                // Example: 125 characters give -5, drawn in the error colour. The limit itself is
                // enforced only in share_content_done, after trimming.
                restWordsText.setText(String.valueOf(len));
                if (len < 0) {
                    restWordsText.setTextColor(getResources().getColor(R.color.words_rest_length_err_color));
                } else {
                    restWordsText.setTextColor(getResources().getColor(R.color.words_rest_length_color));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });
        // Clearing the editor fires onTextChanged, so the counter starts at 120 rather than blank.
        contentEdit.setText("");

        checkSnsAuthorized();
    }

    /**
     * Asks for authorization right away when the target is a social network whose account is not
     * yet bound. Dialog 100 is for SinaWeibo and 200 for QQWeibo, both built in onCreateDialog;
     * other targets do nothing.
     */
    public void checkSnsAuthorized() {
        if (ShareTarget.SinaWeibo.equals(shareTarget)) {
            if (!SnsAccountHelper.isSnsBound(this, SnsType.SinaWeibo)) {
                try {
                    // An exception from showing the dialog is only printed, so the share screen
                    // still opens without the prompt.
                    showDialog(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (ShareTarget.QQWeibo.equals(shareTarget)) {
            if (!SnsAccountHelper.isSnsBound(this, SnsType.QQWeibo)) {
                try {
                    showDialog(200);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        imageLoader.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loads only when there is no usable bitmap, so coming back from the friend chooser or
        // from authorization keeps the current preview.
        if (null == shareBitmap || shareBitmap.isRecycled()) {
            contentImage.setImageBitmap(null);
            if (ShareKind.Place.equals(shareKind) && null != placeInfo) {
                // Degrees are scaled to integer microdegrees with truncation, latitude first: a
                // latitude of 39.9087654 becomes 39908765.
                GeoPoint pt = CoordinateConvert.fromWgs84ToBaidu(new GeoPoint((int) (placeInfo.latitude * 1E6),
                        (int) (placeInfo.longitude * 1E6)));
                // The decoded point is turned back into degrees below by dividing by 1E6; if it is
                // null, both fields keep their NaN.
                GeoPoint gpt = CoordinateConvert.bundleDecode(pt);
                if (null != gpt) {
                    placeLongitude = gpt.getLongitudeE6() / 1E6;
                    placeLatitude = gpt.getLatitudeE6() / 1E6;
                }
            }
            // Sizes are read on the main thread and captured as finals for the worker.
            final int mapWidth = getResources().getDimensionPixelSize(R.dimen.share_content_width);
            final int mapHeight = getResources().getDimensionPixelSize(R.dimen.share_content_height);
            // The worker sets shareBitmap and then sends a code; the handler reads the bitmap only
            // after that code, so the assignment always comes before the read.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    switch (shareKind) {
                        case Photo:
                            handler.sendEmptyMessage(1000);
                            try {
                                // Looks up a cached local file for the photo first; the network is
                                // used only when that path is empty or the file no longer exists.
                                ImageUtils.fillFullPathFromPicCache(getContentResolver(), photoInfo);
                                if (!TextUtils.isEmpty(photoInfo.getFullPath())
                                        && ImageUtils.fileExists(photoInfo.getFullPath())) {
                                    shareBitmap = BitmapFactory.decodeFile(photoInfo.getFullPath());
                                } else {
                                    // The one-element array is an out parameter: downloadImage
                                    // fills slot 0 with the saved file path, and an empty slot
                                    // leaves shareBitmap null.
                                    String[] filePath = new String[1];
                                    try {
                                        NetUtils.downloadImage(ShareActivity.this, photoInfo.getPicture(),
                                                null, photoInfo.getDisplayId(), filePath);
                                        if (!TextUtils.isEmpty(filePath[0])) {
                                            shareBitmap = BitmapFactory.decodeFile(filePath[0]);
                                        }
                                    } catch (NetworkException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                            }
                            if (null == shareBitmap) {
                                handler.sendEmptyMessage(3000);
                            } else {
                                handler.sendEmptyMessage(2000);
                            }
                            break;
                        case Place:
                            handler.sendEmptyMessage(4000);
                            try {
                                // Gets both the raw and the converted coordinates, plus the
                                // preview size in pixels.
                                shareBitmap = ImageUtils.getMapShareBitmap(ShareActivity.this, placeInfo.id, mapWidth, mapHeight,
                                        placeInfo.longitude, placeInfo.latitude, placeLongitude, placeLatitude);
                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                            }
                            if (null != shareBitmap) {
                                handler.sendEmptyMessage(5000);
                            } else {
                                handler.sendEmptyMessage(6000);
                            }
                            break;
                        case Profile:
                            handler.sendEmptyMessage(10000);
                            try {
                                // The avatar follows the same cache-then-download path as the
                                // photo, keyed by the user's display id.
                                ImageUtils.fillFullPathFromAvatarCache(getContentResolver(), userInfo);
                                if (!TextUtils.isEmpty(userInfo.getFullPath()) && ImageUtils.fileExists(userInfo.getFullPath())) {
                                    shareBitmap = BitmapFactory.decodeFile(userInfo.getFullPath());
                                } else {
                                    String[] filePath = new String[1];
                                    try {
                                        NetUtils.downloadImage(ShareActivity.this, userInfo.getPicture(), null,
                                                userInfo.getDisplayId(), filePath);
                                        if (!TextUtils.isEmpty(filePath[0])) {
                                            shareBitmap = BitmapFactory.decodeFile(filePath[0]);
                                        }
                                    } catch (NetworkException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                            }
                            if (null == shareBitmap) {
                                handler.sendEmptyMessage(12000);
                            } else {
                                handler.sendEmptyMessage(11000);
                            }
                            break;
                    }
                }
            }).start();
        }
    }

    @Override
    protected void onStop() {
        // The loader stops before super.onStop, the reverse of the order in onStart.
        imageLoader.stop();
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored, so the receivers and the accounts stay as they were.
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                // Friend chooser result, started from share_add with this request code. A null
                // list changes nothing and an empty list clears the receivers; otherwise the
                // non-null entries replace the receivers.
                case 100:
                    ArrayList<UserBrief> ubs = data.getParcelableArrayListExtra("choosed_friends");
                    if (null != ubs) {
                        if (0 == ubs.size()) {
                            receivers.clear();
                            updateShareToText();
                        } else {
                            receivers.clear();
                            for (int i = 0; i < ubs.size(); i++) {
                                UserBrief ub = ubs.get(i);
                                if (null != ub) {
                                    receivers.add(ub);
                                }
                            }
                            updateShareToText();
                        }
                    }
                    break;
                // If the network is already bound for this user, the newly authorized account is
                // saved only when it is the same third-party user; a different one only gets a
                // toast. If it is not yet bound, the account is bound on the server first.
                case SnsConnectionHelper.REQUEST_AUTHORIZE:
                    SnsAccount sna = (SnsAccount) data.getParcelableExtra("sns");
                    SnsType sns = SnsType.valueOf(sna.snsType);
                    if (SnsType.SinaWeibo.equals(sns)) {
                        if (UserPrefs.isSinaBound(this)) {
                            if (UserPrefs.getSinaUserId(this).equals(sna.snsUserId)) {
                                onAuthorizeSucceeded(sna);
                            } else {
                                ToastUtils.showLong(this,
                                        getString(R.string.authorize_account_is_not_as_same_as_binding_sina_weibo_account_hint));
                            }
                        } else {
                            bindSnsAccount(sna);
                        }
                    } else if (SnsType.QQWeibo.equals(sns)) {
                        if (UserPrefs.isQqBound(this)) {
                            if (UserPrefs.getQqUserId(this).equals(sna.snsUserId)) {
                                onAuthorizeSucceeded(sna);
                            } else {
                                ToastUtils.showLong(this,
                                        getString(R.string.authorize_account_is_not_as_same_as_binding_qq_weibo_account_hint));
                            }
                        } else {
                            bindSnsAccount(sna);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sorts clicks by view id: share_ok posts, share_add opens the friend chooser,
     * share_content_layout opens the edit panel, and share_content_done accepts its text.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.share_ok:
                // Sharing to messages needs at least one recipient.
                if (ShareTarget.Message.equals(shareTarget)) {
                    if (null == receivers || 0 == receivers.size()) {
                        ToastUtils.showShort(this, getString(R.string.please_choose_receiver));
                        return;
                    }
                } else {
                    // The social targets check the binding again, since the prompt from onCreate
                    // can be cancelled. Returning here leaves the sharing flag unset.
                    if (ShareTarget.SinaWeibo.equals(shareTarget)) {
                        if (!SnsAccountHelper.isSnsBound(this, SnsType.SinaWeibo)) {
                            try {
                                showDialog(100);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return;
                        }
                    } else if (ShareTarget.QQWeibo.equals(shareTarget)) {
                        if (!SnsAccountHelper.isSnsBound(this, SnsType.QQWeibo)) {
                            try {
                                showDialog(200);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return;
                        }
                    }
                }
                // The flag is set here, before the worker starts, so a second tap is caught.
                if (sharing) {
                    ToastUtils.showShort(this, getString(R.string.sharing_content));
                } else {
                    sharing = true;
                    switch (shareTarget) {
                        // The feed share runs on a worker thread, so the network call stays off
                        // the main thread.
                        case Feeds:
                            // share to feeds
                            new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        handler.sendEmptyMessage(7000);

                                        String oauthToken = ImageUtils.getOauthToken(ShareActivity.this);

                                        ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                                        if (!TextUtils.isEmpty(shareContent)) {
                                            params.add(new BasicNameValuePair("message", shareContent));
                                        }
                                        // The id comes from whichever item matches shareKind; a
                                        // missing item leaves it null.
                                        String shareId = null;
                                        switch (shareKind) {
                                            case Photo:
                                                if (null != photoInfo) {
                                                    shareId = photoInfo.id;
                                                }
                                                break;
                                            case Place:
                                                if (null != placeInfo) {
                                                    shareId = placeInfo.id;
                                                }
                                                break;
                                            case Profile:
                                                if (null != userInfo) {
                                                    shareId = userInfo.id;
                                                }
                                                break;
                                        }
                                        // Posts to the path shareId then forward; for example, a
                                        // photo id p1 gives the segments p1 and forward. A reply
                                        // that carries an id counts as success, and an empty
                                        // shareId fails without a request.
                                        if (!TextUtils.isEmpty(shareId)) {
                                            String url = new UrlBuilder().segment(shareId).segment("forward").toString();
                                            JSONObject json = NetUtils.postJson(ShareActivity.this, url, oauthToken, params);
                                            if (null != json && json.has("id")) {
                                                handler.sendEmptyMessage(8000);
                                            } else {
                                                handler.sendEmptyMessage(9000);
                                            }
                                        } else {
                                            handler.sendEmptyMessage(9000);
                                        }
                                    } catch (NetworkException e) {
                                        e.printStackTrace();
                                        handler.sendEmptyMessage(0);
                                    } finally {
                                        // Runs on every exit, so a failed share still allows
                                        // another tap.
                                        sharing = false;
                                    }
                                }
                            }).start();
                            break;
                        case Message:
                            // share to message
                            new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        handler.sendEmptyMessage(7000);

                                        String oauthToken = ImageUtils.getOauthToken(ShareActivity.this);

                                        // The message share sends content, a type for the kind,
                                        // share_id and the comma-joined receiver ids to
                                        // messages/inbox.
                                        ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                                        if (!TextUtils.isEmpty(shareContent)) {
                                            params.add(new BasicNameValuePair("content", shareContent));
                                        }
                                        String shareId = null;
                                        // Type follows the kind: 2 for Photo, 3 for Place, 4 for
                                        // Profile.
                                        int type = 1;
                                        switch (shareKind) {
                                            case Photo:
                                                type = 2;
                                                if (null != photoInfo) {
                                                    shareId = photoInfo.id;
                                                }
                                                break;
                                            case Place:
                                                type = 3;
                                                if (null != placeInfo) {
                                                    shareId = placeInfo.id;
                                                }
                                                break;
                                            case Profile:
                                                type = 4;
                                                if (null != userInfo) {
                                                    shareId = userInfo.id;
                                                }
                                                break;
                                        }
                                        params.add(new BasicNameValuePair("type", String.valueOf(type)));
                                        if (!TextUtils.isEmpty(shareId)) {
                                            params.add(new BasicNameValuePair("share_id", shareId));
                                        } else {
                                            handler.sendEmptyMessage(9000);
                                        }
                                        // With no usable receiver ids the worker reports failure
                                        // and returns; the finally block still runs and clears the
                                        // sharing flag.
                                        String ids = ImageUtils.joinUserIds(receivers);
                                        if (TextUtils.isEmpty(ids)) {
                                            handler.sendEmptyMessage(9000);
                                            return;
                                        }
                                        params.add(new BasicNameValuePair("ids", ids));
                                        String url = new UrlBuilder().segment("messages")
                                                .segment("inbox").toString();
                                        JSONObject json = NetUtils.postJson(ShareActivity.this, url, oauthToken, params);
                                        // Only a reply whose status is ok counts as success.
                                        if (null != json && "ok".equals(json.optString("status"))) {
                                            handler.sendEmptyMessage(8000);
                                        } else {
                                            handler.sendEmptyMessage(9000);
                                        }
                                    } catch (NetworkException e) {
                                        e.printStackTrace();
                                        handler.sendEmptyMessage(0);
                                    } finally {
                                        sharing = false;
                                    }
                                }
                            }).start();
                            break;
                        case SinaWeibo:
                            // Both social targets share one posting method, which is given the
                            // network type.
                            shareToSns(SnsType.SinaWeibo);
                            break;
                        case QQWeibo:
                            shareToSns(SnsType.QQWeibo);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case R.id.share_add:
                // Passes a copy of the current receivers, without nulls, as the preselection; the
                // result comes back in onActivityResult under request code 100.
                Intent intent = new Intent(this, FriendChooserActivity.class);
                ArrayList<UserBrief> selectedFriends = new ArrayList<UserBrief>();
                if (null != receivers) {
                    for (int i = 0; i < receivers.size(); i++) {
                        UserBrief ub = receivers.get(i);
                        if (null != ub) {
                            selectedFriends.add(ub);
                        }
                    }
                }
                intent.putExtra("choosed_friends", selectedFriends);
                startActivityForResult(intent, 100);
                break;
            case R.id.share_content_layout:
                toggleContentPanel(true);
                break;
            case R.id.share_content_done:
                // For Feeds and the social targets the text is trimmed and loses its newlines
                // before the 120 limit is checked, so a negative counter can still pass. For
                // example, 118 letters plus 4 trailing spaces show -2 but are accepted as 118.
                // Message text is kept as typed, with no limit.
                String tmp = contentEdit.getText().toString();
                if (ShareTarget.Feeds.equals(shareTarget) || ShareTarget.SinaWeibo.equals(shareTarget)
                        || ShareTarget.QQWeibo.equals(shareTarget)) {
                    tmp = contentEdit.getText().toString().trim();
                    tmp = ImageUtils.removeNewlines(tmp);
                }
                if (tmp.length() > 120
                        && (ShareTarget.Feeds.equals(shareTarget) || ShareTarget.SinaWeibo.equals(shareTarget) || ShareTarget.QQWeibo
                                .equals(shareTarget))) {
                    contentEdit.setError(getString(R.string.comments_words_too_long));
                    ToastUtils.showShort(this, getString(R.string.comments_words_too_long));
                } else {
                    // Accepted text replaces shareContent; empty text shows the placeholder prompt
                    // in the summary instead.
                    shareContent = tmp;
                    if (!TextUtils.isEmpty(shareContent)) {
                        contentText.setText(shareContent);
                    } else {
                        contentText.setText(R.string.say_something);
                    }
                    toggleContentPanel(false);
                }
                break;
        }
    }

    /**
     * Opens or closes the edit panel with a slide. Calls made while an animation runs are dropped,
     * so a new transition never starts over a running one.
     */
    private void toggleContentPanel(boolean show) {
        if (!animating) {
            if (show) {
                contentLayout.setVisibility(View.VISIBLE);
                contentEdit.setFocusable(true);
                // Refills the editor from shareContent and puts the cursor at the end.
                if (!TextUtils.isEmpty(shareContent)) {
                    contentEdit.setTextKeepState(shareContent);
                    contentEdit.setSelection(shareContent.length());
                }
                // The share view is hidden only when this slide ends, in onAnimationEnd.
                contentLayout.startAnimation(slideUpAnim);
            } else {
                // The keyboard is hidden and the share view made visible before the panel slides
                // down, so the view is already there under the panel.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
                shareView.setVisibility(View.VISIBLE);
                contentLayout.startAnimation(slideDownAnim);
            }
        }
    }

    /**
     * Posts to a social account on a worker thread. Only the Photo kind is handled; Place and
     * Profile report failure at once. The stored account is loaded for the current user and
     * network, and its concrete class picks the upload call.
     */
    private void shareToSns(final SnsType snsType) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    handler.sendEmptyMessage(7000);

                    String userId = UserPrefs.getUserId(ShareActivity.this);
                    ContentResolver resolver = getContentResolver();

                    JSONObject json = null;
                    switch (shareKind) {
                        case Photo:
                            if (null != photoInfo) {
                                SnsAccount snsAccount = SnsAccountHelper.loadAccount(resolver, userId, snsType);
                                // The status is built from the text and the photo id, and the
                                // image is read from the local full path; a top-level id in the
                                // reply means success.
                                if (snsAccount instanceof SinaWeiboAccount) {
                                    SinaWeiboAccount sinaAccount = (SinaWeiboAccount) snsAccount;
                                    String status = SnsConnectionHelper.buildPhotoStatus(ShareActivity.this, shareContent, photoInfo.id);
                                    json = sinaAccount.postStatusWithImage(ShareActivity.this, photoInfo.getFullPath(), status);
                                    if (null != json && json.has("id")) {
                                        handler.sendEmptyMessage(8000);
                                    } else {
                                        Log.e("ShareActivity", json.toString());
                                        handler.sendEmptyMessage(9000);
                                    }
                                } else if (snsAccount instanceof QQWeiboConnection) {
                                    // The photo link is appended to the status. A local file is
                                    // uploaded when the picture field is empty; otherwise the post
                                    // refers to the picture URL. Success is an id inside the data
                                    // object.
                                    QQWeiboConnection qqAccount = (QQWeiboConnection) snsAccount;
                                    String status = SnsConnectionHelper.appendPhotoUrl(shareContent, photoInfo.id);
                                    if (TextUtils.isEmpty(photoInfo.picture)) {
                                        json = qqAccount.uploadPic(ShareActivity.this, photoInfo.getFullPath(), status);
                                    } else {
                                        json = qqAccount.postPicUrl(ShareActivity.this, status, photoInfo.picture);
                                    }
                                    if (null != json && null != json.optJSONObject("data") && json.optJSONObject("data").has("id")) {
                                        handler.sendEmptyMessage(8000);
                                    } else {
                                        Log.e("ShareActivity", json.toString());
                                        handler.sendEmptyMessage(9000);
                                    }
                                } else {
                                    handler.sendEmptyMessage(9000);
                                }
                            }
                            break;
                        default:
                            handler.sendEmptyMessage(9000);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    sharing = false;
                    handler.sendEmptyMessage(0);
                } finally {
                    sharing = false;
                }
            }
        }).start();
    }

    private Animation slideUpAnim;
    private Animation slideDownAnim;
    /**
     * Set in onAnimationStart and cleared in onAnimationEnd; toggleContentPanel reads it to drop
     * overlapping toggles.
     */
    private boolean animating = false;

    /**
     * After the slide up, the share view is hidden behind the panel, the keyboard is forced open
     * and the editor takes focus. After the slide down, the panel itself leaves the layout.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        animating = false;
        if (animation == slideUpAnim) {
            shareView.setVisibility(View.GONE);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
            contentEdit.requestFocus();
        } else if (animation == slideDownAnim) {
            contentLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
        animating = true;
    }

    /**
     * Back closes an open edit panel first and leaves the activity only when the panel is already
     * hidden.
     */
    @Override
    public void onBackPressed() {
        if (contentLayout.getVisibility() == View.VISIBLE) {
            toggleContentPanel(false);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Rebuilds the recipient line from receivers, joining names with the comma resource and
     * skipping null or unnamed entries; receivers A, B and C give the three names separated by
     * commas. A profile share wraps the list in the introduce-friend strings, and an empty list
     * brings back the default text.
     */
    private void updateShareToText() {
        if (null == receivers || 0 == receivers.size()) {
            if (shareKind == ShareKind.Profile) {
                if (null != userInfo) {
                    shareToText.setText(getString(R.string.introduce_friend_to, userInfo.name));
                } else {
                    shareToText.setText(R.string.introduce_friend_to_without_user);
                }
            } else {
                shareToText.setText(R.string.share_to);
            }
        } else {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < receivers.size(); i++) {
                UserBrief ub = receivers.get(i);
                if (null != ub && !TextUtils.isEmpty(ub.name)) {
                    sb.append(ub.name);
                    // The separator is left out only after the last index, so no comma follows the
                    // final name.
                    if (i != receivers.size() - 1) {
                        sb.append(getString(R.string.comma));
                    }
                }
            }
            if (shareKind == ShareKind.Profile) {
                if (null != userInfo) {
                    shareToText.setText(getString(R.string.introduce_friend_to_extra, userInfo.name, sb.toString()));
                } else {
                    shareToText.setText(getString(R.string.introduce_friend_to_without_user_extra, sb.toString()));
                }
            } else {
                shareToText.setText(sb.toString());
            }
        }
    }

    /**
     * Reached only when the network is already bound with the same third-party id; the account is
     * saved and enabled, but the binding preferences are not written again.
     */
    private void onAuthorizeSucceeded(SnsAccount sna) {
        ToastUtils.showShort(this, getString(R.string.authorize_succeed));
        if (null != sna) {
            SnsType sns = SnsType.valueOf(sna.snsType);
            SnsAccountHelper.saveAccount(this, sna, sns);
            SnsAccountHelper.setSnsEnabled(this, sns, true);
        }
    }

    /**
     * Registers the authorized third-party account with the server for the current user. It sends
     * the user id, network name, third-party user id, token, secret and OAuth version to
     * account/bind, signed with the user's own token. A user_id in the reply means bound, and two
     * named errors mean an account was already bound.
     */
    private void bindSnsAccount(final SnsAccount account) {
        if (!bindingInProgress) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        handler.sendEmptyMessage(40000);
                        bindingInProgress = true;
                        String userId = UserPrefs.getUserId(ShareActivity.this);
                        String url = new UrlBuilder().segment("account").segment("bind").toString();
                        ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                        params.add(new BasicNameValuePair("user_id", userId));
                        params.add(new BasicNameValuePair("type", SnsConnectionHelper.getSnsName(SnsType.valueOf(account.snsType))));
                        params.add(new BasicNameValuePair("thirdparty_uid", account.snsUserId));
                        params.add(new BasicNameValuePair("tp_oauth_token", account.accessToken));
                        params.add(new BasicNameValuePair("tp_oauth_token_secret", account.tokenSecret));
                        params.add(new BasicNameValuePair("oauth_version", account.oauthVersion));
                        JSONObject json = NetUtils.postJson(ShareActivity.this, url, UserPrefs.getOauthToken(ShareActivity.this), params);
                        Message msg = null;
                        if (null != json) {
                            if (json.has("user_id")) {
                                // The server's user id is stored on the account before the handler
                                // saves it.
                                account.userId = json.optString("user_id");
                                msg = Message.obtain(handler, 50000, account);
                                handler.sendMessage(msg);
                            } else if ("thirdparty_account_bound".equals(json.optString("error"))) {
                                msg = Message.obtain(handler, 70000, account);
                                handler.sendMessage(msg);
                            } else if ("dordador_account_bound".equals(json.optString("error"))) {
                                msg = Message.obtain(handler, 80000, account);
                                handler.sendMessage(msg);
                            } else {
                                // A reply with no user_id and no known error counts as a failed
                                // binding.
                                handler.sendEmptyMessage(60000);
                            }
                        } else {
                            handler.sendEmptyMessage(60000);
                        }
                    } catch (NetworkException e) {
                        // A network error clears the flag and is reported as a connection error;
                        // finally clears it again on every other exit.
                        bindingInProgress = false;
                        handler.sendEmptyMessage(0);
                    } finally {
                        bindingInProgress = false;
                    }
                }
            }).start();
        }
    }

    /**
     * Builds the authorization prompts shown through showDialog: 100 for SinaWeibo and 200 for
     * QQWeibo. OK starts authorization for that network and Cancel just closes; other ids return
     * null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 100:
                dialog = new AlertDialog.Builder(this).setTitle(R.string.prompt).setMessage(R.string.has_not_authorized_with_sina_weibo_hint)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SnsConnectionHelper.startAuthorization(ShareActivity.this, SnsType.SinaWeibo, false);
                            }
                        }).setNegativeButton(R.string.cancel, null).create();
                break;
            case 200:
                dialog = new AlertDialog.Builder(this).setTitle(R.string.prompt).setMessage(R.string.has_not_authorized_with_qq_weibo_hint)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SnsConnectionHelper.startAuthorization(ShareActivity.this, SnsType.QQWeibo, false);
                            }
                        }).setNegativeButton(R.string.cancel, null).create();
                break;
            default:
                break;
        }
        return dialog;
    }

}

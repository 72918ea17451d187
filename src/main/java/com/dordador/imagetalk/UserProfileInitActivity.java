/*
 * Lets a newly signed-in user choose a nickname and avatar and submits them to the server as the
 * first profile. The avatar comes from the camera (request 1000), from a gallery pick sent through
 * cropping (2000 then 3000), from an SNS account given in the "sns" extra, or from a picture
 * already stored for the user. Tapping done validates the input on the UI thread, then starts this
 * activity as a Runnable on a worker thread that reports back through numbered messages to
 * handler. The running flag ties the two: it blocks a second submit and, once cleared by
 * cancelling the progress dialog, makes the worker drop its result.
 */
package com.dordador.imagetalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.dordador.imagetalk.model.Pictured;
import com.dordador.imagetalk.model.SimpleIdentity;
import com.dordador.imagetalk.model.UserBrief;
import com.dordador.sns.connection.SnsAccount;
import com.dordador.util.ActivityLauncher;
import com.dordador.util.FileCache;
import com.dordador.util.ImageLoader;
import com.dordador.util.ImageUtils;
import com.dordador.util.NameChecker;
import com.dordador.util.NetUtils;
import com.dordador.util.PicLoader;
import com.dordador.util.ToastUtils;
import com.dordador.util.UrlBuilder;
import com.dordador.util.UserPrefs;
import com.dordador.widget.CircleAvatarView;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用户资料初始化的Activity
 */
public class UserProfileInitActivity extends Activity implements Runnable {

    /**
     * Applied as the last nickname check, after the emptiness, Chinese-only and length checks.
     */
    private NameChecker nameValidator;

    /** 用户输入的昵称 */
    EditText nicknameEdit;
    /** 头像选择的UI控件 */
    private CircleAvatarView avatarView;

    /**
     * Local file path of the chosen avatar; when empty no new file is uploaded.
     */
    private String avatarPath;
    /** 对话进度对话框 */
    ProgressDialog progressDialog;

    private ImageLoader imageLoader;
    private PicLoader avatarCache;

    /** 工作线程，用于将初始化的信息提交给服务器 */
    Thread workerThread;
    /**
     * Set on the UI thread before the worker starts and cleared when the worker ends or when the
     * progress dialog is cancelled; the same plain field is read and written by both threads.
     */
    boolean running = false;
    /** 标记用户点击完成头像设置时，头像是否是拍照获得 */
    private boolean fromCamera = false;
    /**
     * When present, the avatar and nickname start from it, and success leads to the friend finder
     * instead of the main screen.
     */
    private SnsAccount snsAccount;
    /** 用户之前已设有头像 */
    private boolean hasAvatar = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        imageLoader = new ImageLoader();
        avatarCache = new PicLoader(this);
        nameValidator = new NameChecker(this);
        snsAccount = getIntent().getParcelableExtra("sns");
        // 设置布局
        setContentView(R.layout.user_profile_init);
        avatarView = (CircleAvatarView) findViewById(R.id.user_profile_init_avatar);
        avatarView.setDefaultDrawable(getResources().getDrawable(R.drawable.default_avatar_set));
        nicknameEdit = (EditText) findViewById(R.id.user_profile_init_nickname);

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        String userId = UserPrefs.getUserId(this);
        // A stored "picture" value together with a user id counts as an existing avatar, which
        // lets done pass without choosing a new one.
        String picItem = PreferenceManager.getDefaultSharedPreferences(this).getString("picture",
                null);
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(picItem)) {
            hasAvatar = true;
            avatarView.setPicItem(avatarCache, imageLoader, new UserBrief(userId, "tempname"));
        }

        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                // 用户点击取消按钮的时候中断工作线程，隐藏进度框
                progressDialog.dismiss();
                // Clearing running first makes the worker skip both its result and its error
                // messages, even if the request still completes.
                running = false;
                workerThread.interrupt();
            }
        });

        // 当用户没有输入文字时，将EditView文本位置居于左边
        nicknameEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
                // The text is read from the field itself rather than from s; both hold the same
                // content here.
                if (nicknameEdit.getText().length() <= 0) {
                    nicknameEdit.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                } else {
                    nicknameEdit.setGravity(Gravity.CENTER);
                }
            }

            @Override
            public final void beforeTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public final void afterTextChanged(Editable s) {
            }
        });

        // 触发一次nicknameEdit文字位置的调整
        nicknameEdit.setText("");

        if (snsAccount != null) {
            // Applied after the stored avatar, so the SNS account's picture and name take
            // precedence.
            avatarView.setPicItem(avatarCache, imageLoader, snsAccount);
            nicknameEdit.setText(snsAccount.name);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The loaders are started here and stopped in onStop, so images only load while the
        // activity is visible; the image cache is emptied on each start.
        imageLoader.start();
        avatarCache.start();
        imageLoader.clearCache();
    }

    @Override
    protected void onStop() {
        imageLoader.stop();
        avatarCache.stop();
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case 3000:
                // The cropped file's path replaces any earlier choice; if showing it throws, the
                // path is cleared so done will not upload an unreadable file.
                String avatar = data.getStringExtra("crop_img_file");
                if (!TextUtils.isEmpty(avatar)) {
                    try {
                        avatarPath = avatar;
                        avatarView.setPicItem(avatarCache, imageLoader, new SimpleIdentity(
                                avatarPath));
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtils.showShort(UserProfileInitActivity.this,
                                getString(R.string.picture_format_error));
                        imageLoader.clearCache();
                        avatarPath = null;
                    }
                }
                break;
            case 1000:
                // Set before the path is read, so the camera upload variant is used on submit even
                // if the returned path is empty.
                fromCamera = true;
                avatar = data.getStringExtra("crop_img_file");
                if (!TextUtils.isEmpty(avatar)) {
                    try {
                        avatarPath = avatar;
                        avatarView.setPicItem(avatarCache, imageLoader, new SimpleIdentity(
                                avatarPath));
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtils.showShort(UserProfileInitActivity.this,
                                getString(R.string.picture_format_error));
                        imageLoader.clearCache();
                        avatarPath = null;
                    }
                }
                break;
            case 2000:
                fromCamera = false;
                // Gallery picks are not used as they are: the returned Uri goes to
                // CropImageActivity and the cropped file comes back under request 3000, with
                // fromCamera already reset to false.
                Uri origUri = data.getData();
                Intent intent = new Intent(UserProfileInitActivity.this, CropImageActivity.class);
                intent.setData(origUri);
                startActivityForResult(intent, 3000);
                break;
            case 789456:
                // Result of the friend finder opened after success; this activity then finishes
                // with RESULT_OK as well.
                setResult(RESULT_OK);
                finish();
                break;
            }
        }
    }

    // 响应用户点击事件，包括：头像设置，完成和取消
    public void onClick(View v) {
        boolean ready = false;
        switch (v.getId()) {
        case R.id.user_profile_init_cancel:
            // Cancelling clears every default shared preference before closing.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.clear();
            editor.commit();
            finish();
            break;
        case R.id.user_profile_init_set_avatar:
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.choose_avatar)
                    .setItems(R.array.choose_avatar_type_array,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                    case 0:
                                        // Item 0 opens the in-app camera in avatar mode; item 1
                                        // opens the system content picker for any image type.
                                        Intent intent = new Intent(UserProfileInitActivity.this,
                                                CameraActivity.class);
                                        intent.putExtra("take_avatar", true);
                                        startActivityForResult(intent, 1000);
                                        break;
                                    case 1:
                                        Intent chooseAvatarIntent = new Intent(
                                                Intent.ACTION_GET_CONTENT);
                                        chooseAvatarIntent.setType("image/*");
                                        chooseAvatarIntent.addCategory(Intent.CATEGORY_OPENABLE);
                                        startActivityForResult(chooseAvatarIntent, 2000);
                                        break;
                                    }
                                }
                            });
            AlertDialog dialog = builder.create();
            dialog.show();
            break;
        case R.id.user_profile_init_done:
            // With no picked file and no stored avatar, the view's current item, for example one
            // set from the SNS account, can supply the path.
            if (TextUtils.isEmpty(avatarPath) && !hasAvatar) {
                Pictured avatar = avatarView.getPicItem();
                if (avatar != null) {
                    avatarPath = avatar.getFullPath();
                }
            }
            if (TextUtils.isEmpty(avatarPath) && !hasAvatar) {
                ToastUtils.showShort(this, getString(R.string.user_avatar_cannot_be_empty));
            } else {
                // Checks run in order and stop at the first failure: empty, not all Chinese,
                // length outside 2..8, then nameValidator. For example "张" fails only the length
                // check, while "张三" goes on to nameValidator.
                String username = nicknameEdit.getText().toString().trim();
                if (TextUtils.isEmpty(username)) {
                    nicknameEdit.setError(getString(R.string.username_cannot_be_empty));
                    ToastUtils.showShort(this, getString(R.string.username_cannot_be_empty));
                } else if (!ImageUtils.isAllChinese(username)) {
                    nicknameEdit.setError(getString(R.string.username_do_not_match_rule_hint));
                    ToastUtils.showShort(this, getString(R.string.username_do_not_match_rule_hint));
                } else if (username.length() < 2 || username.length() > 8) {
                    // 用户名长度不符合规定友好提示ui
                    nicknameEdit.setError(getString(R.string.username_length_error_hint));
                    ToastUtils.showShort(this, getString(R.string.username_length_error_hint));
                } else if (nameValidator != null && !nameValidator.isValidName(username)) {
                    // 用户名不是合法的中文名字
                    nicknameEdit.setError(getString(R.string.username_is_not_valid_chinese_name));
                    ToastUtils.showShort(this,
                            getString(R.string.username_is_not_valid_chinese_name));
                } else {
                    ready = true;
                }
            }
            // Prevents a second worker while one is running; running is set here, before the
            // thread starts, so a second quick click is caught.
            if (ready && !running) {
                running = true;
                workerThread = new Thread(this);
                workerThread.start();
            }
            break;
        }
    }

    /**
     * 检查用户名是否属于当前用户的Profile
     * 
     * @throws NetUtils.NetworkException
     */
    private boolean isProfileOwnedBy(String userId, String username) throws NetUtils.NetworkException {
        // Searches profiles by exact name without a token and returns true as soon as any result's
        // id equals userId; a missing or empty data array gives false.
        boolean haveProfile = false;
        String uri = new UrlBuilder().appendPath("search").appendPath("profile").appendParam("exactly", "1")
                .appendParam("name", username).toString();
        JSONObject response = NetUtils.getJson(this, uri, null);
        if (response != null && response.has("data")) {
            JSONArray data = response.optJSONArray("data");
            if (data != null && data.length() > 0) {
                JSONObject profile;
                for (int i = 0; i < data.length(); i++) {
                    profile = data.optJSONObject(i);
                    if (profile.optString("id").equals(userId)) {
                        haveProfile = true;
                        return haveProfile;
                    }
                }
            }
        }
        return haveProfile;
    }

    @Override
    public void run() {
        // Runs on workerThread. Message 2 shows the progress dialog before any network call; the
        // nickname is read once here, so later edits do not change what is sent.
        String oauthToken = UserPrefs.getOauthToken(this);
        handler.sendEmptyMessage(2);
        running = true;
        // 构建POST请求的参数
        ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        String username = nicknameEdit.getText().toString().trim();

        try {
            String userId = UserPrefs.getUserId(this);
            // 如果有用户登录，并且能在系统中查找到用户Profile
            if (!TextUtils.isEmpty(userId) && isProfileOwnedBy(userId, username)) {
                // 此时需要结束InitAcitivity，转到主界面
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                editor.putBoolean("app_activated", true);
                editor.commit();
                // The user already owns a profile with this name, so none is posted: the app is
                // marked activated and the full profile is fetched and cached, or only the name is
                // stored when nothing comes back. A failed fetch is only printed and success (3)
                // is still reported.
                String u = new UrlBuilder().appendPath(userId).toString();
                try {
                    JSONObject profile = NetUtils.getJson(this, u, oauthToken);
                    if (profile != null) {
                        FileCache.setUserCache(userId, profile);
                        ImageUtils.saveUserProfile(this, profile);
                    } else {
                        saveName(username);
                    }
                } catch (NetUtils.NetworkException e) {
                    e.printStackTrace();
                }
                handler.sendEmptyMessage(3);
                return;
            }
            // The request carries the name as a form field plus the avatar file, or a null file
            // when only a stored avatar exists.
            params.add(new BasicNameValuePair("name", username));
            File file = null;
            if (!TextUtils.isEmpty(avatarPath)) {
                file = new File(avatarPath);
            }

            String uri = new UrlBuilder().appendPath("profiles").toString();
            // 提交
            JSONObject responseText;
            // fromCamera chooses between the two upload variants; only a camera result sets it to
            // true.
            if (fromCamera) {
                responseText = NetUtils.postPicture(this, uri, oauthToken, file, params);
            } else {
                responseText = NetUtils.postPictureNoDefaults(this, uri, oauthToken, file, params);
            }
            // If the dialog was cancelled in the meantime, running is false and the response is
            // dropped without any message.
            if (running) {
                if (responseText != null && !responseText.has("error")) {
                    // Success means a non-null response without an "error" key; the name is stored
                    // and the app marked activated before the profile is saved.
                    saveName(username);

                    // 一切正常，可以关闭应用的初始化界面，转为主界面
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                    editor.putBoolean("app_activated", true);
                    editor.commit();
                    // 成功
                    if (responseText != null) {
                        ImageUtils.saveUserProfile(this, responseText);
                        // The picture URL from the response is recorded together with the local
                        // avatar path under the current user id, but only when a local file was
                        // uploaded.
                        String picUrl = responseText.optString("picture");
                        if (!TextUtils.isEmpty(avatarPath)) {
                            ImageUtils.insertAvatarCacheRecord(this, UserPrefs.getUserId(this), picUrl,
                                    avatarPath);
                        }
                    }
                    handler.sendEmptyMessage(3);
                } else {
                    // 出错
                    handler.sendEmptyMessage(4);
                }
            }// end of if(running)
        } catch (NetUtils.NetworkException e) {
            // A network failure is reported (code 1) only when the user has not cancelled.
            if (running) {
                handler.sendEmptyMessage(1);
            }
        } finally {
            // Always cleared, also after the early return above, so done can start a new worker.
            running = false;
        }// end of try-catch
    }

    /**
     * 保存用户名
     */
    private void saveName(String username) {
        // Stores the trimmed nickname under "name" in the default preferences.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString("name", username);
        editor.commit();
    }

    /** 响应线程处理消息，包括：显示网络错误，取消对话框等。 */
    private Handler handler = new Handler() {

        // Runs on the UI thread for the worker's codes: 1 network error, 2 show progress, 3
        // success, 4 server rejected the profile, 5 name taken. Every code except 2 dismisses the
        // progress dialog.
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                progressDialog.dismiss();
                ToastUtils.showShort(UserProfileInitActivity.this,
                        getString(R.string.network_connection_occured_error));
                break;
            case 2:
                progressDialog.setTitle(R.string.initialize_user_profile);
                progressDialog.setMessage(getString(R.string.initializing_user_profile));
                progressDialog.show();
                break;
            case 5:
                progressDialog.dismiss();
                ToastUtils.showShort(UserProfileInitActivity.this,
                        getString(R.string.username_was_token_by_someone));
                break;
            case 3:// 初始化用户信息成功，再对话框消失之后打开好友寻找页面
                progressDialog.dismiss();
                ToastUtils.showShort(UserProfileInitActivity.this,
                        getString(R.string.initialize_user_profile_succeed));
                // With an SNS account the friend finder opens under request 789456, and its
                // RESULT_OK closes this activity; without one this activity finishes and the main
                // screen opens.
                if (snsAccount != null) {
                    Intent intent = new Intent(UserProfileInitActivity.this,
                            InstantFindFriendsActivity.class);
                    intent.putExtra("sns", snsAccount);
                    startActivityForResult(intent, 789456);
                } else {
                    setResult(RESULT_OK);
                    finish();
                    ActivityLauncher.openMainScreen(UserProfileInitActivity.this);
                }
                break;
            case 4:
                progressDialog.dismiss();
                ToastUtils.showShort(UserProfileInitActivity.this,
                        getString(R.string.initialize_user_profile_failed));
                break;
            }
        }// end of handleMessage
    };
}

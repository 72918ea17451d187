/*
 * Runs a two-step sign-up screen: the first step picks a splash picture and an avatar, and the
 * second collects an email, a password and its confirmation. submitRegistration checks the form on
 * the UI thread and then starts a worker thread. That thread checks whether the email is taken,
 * creates the account, logs in for an OAuth token, uploads the avatar and splash, and fetches the
 * profile. The worker never touches views directly; it posts integer codes to messageHandler,
 * which updates the progress dialog, shows toasts and finally leaves the screen. Picture picking
 * goes through onActivityResult, with pickTarget remembering which image the returned file belongs
 * to.
 */
package com.dordador.imagetalk;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.dordador.imagetalk.model.SimpleIdentity;
import com.dordador.sns.connection.SnsAccount;
import com.dordador.util.ActivityLauncher;
import com.dordador.util.AppConfig;
import com.dordador.util.Analytics;
import com.dordador.util.FileCache;
import com.dordador.util.ImageLoader;
import com.dordador.util.ImageUtils;
import com.dordador.util.NetUtils;
import com.dordador.util.NetUtils.NetworkException;
import com.dordador.util.PicLoader;
import com.dordador.util.ToastUtils;
import com.dordador.util.UrlBuilder;
import com.dordador.util.UserPrefs;
import com.dordador.widget.CircleAvatarView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Serves as the click listener for layout buttons, matched by id in onClick, and as the view
 * factory that supplies the splash ImageSwitcher's children.
 */
public class RegisterActivity extends Activity implements View.OnClickListener, ViewSwitcher.ViewFactory {
    
    /**
     * Records which image a pending camera, gallery or crop result should replace; NONE means any
     * result is ignored.
     */
    public enum PictureTarget {
        AVATAR, SPLASH, NONE
    }

    private TextView titleView;

    private CircleAvatarView avatarView;

    /**
     * The first step, holding the splash picker; it and contentLayout are toggled so that exactly
     * one step is visible.
     */
    LinearLayout  splashLayout;

    /**
     * The second step, holding the email, password and confirmation fields.
     */
    LinearLayout  contentLayout;

    EditText      emailField;

    EditText      passwordField;

    EditText      confirmField;

    ImageSwitcher splashSwitcher;

    private ImageView termCheckIcon;

    private ProgressDialog progressDialog;

    /**
     * Set by the worker thread while the OAuth login request runs and cleared in its finally
     * block; the handler's network-error case reads it.
     */
    boolean         loginActive;

    /**
     * Set when the worker starts and cleared when it ends or when the progress dialog is
     * cancelled; after the sign-up POST returns, a false value makes the worker skip all result
     * handling.
     */
    boolean         registerActive;

    /**
     * Set right after each camera or gallery request is launched; it is read when the result comes
     * back, later on the same thread.
     */
    PictureTarget   pickTarget       = PictureTarget.NONE;

    /**
     * Local file of the chosen avatar; it stays null unless a crop or camera result succeeded, and
     * then no avatar is uploaded.
     */
    String          avatarPath;

    /**
     * Local file of the splash to upload; when empty at submit time, the worker renders the
     * current built-in splash to a JPEG and stores its path here.
     */
    String          splashPath;

    /**
     * True after a camera capture and false after a gallery pick; it selects NetUtils.postPicture
     * or postPictureNoDefaults for the avatar upload.
     */
    boolean         avatarUpdated    = false;

    /**
     * Same role as avatarUpdated, for the splash upload.
     */
    boolean         splashUpdated    = false;

    /**
     * Starts true, so the form passes the terms check unless the user presses disagree in the
     * terms dialog.
     */
    private boolean termsAccepted    = true;

    /**
     * Built-in splash choices cycled by the change-splash button; splashIndex always stays a valid
     * index into this array.
     */
    Integer[]       splashImages     = { R.drawable.splash_0, R.drawable.splash_1, R.drawable.splash_2 };

    int             splashIndex      = 0;

    /**
     * Text of the terms dialog, read from an asset in onCreate; it stays null if that read fails.
     */
    private String  termsText;

    private PicLoader picLoader;

    private ImageLoader imageLoader;
    
    private Dialog networkDialog;
    
    /**
     * Dialog id passed to showDialog and matched in onCreateDialog.
     */
    private static final int DIALOG_NETWORK_INVALID = 2012226;

    /**
     * Builds the loaders and the views and installs the listeners; the loaders themselves are
     * started in onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        imageLoader = new ImageLoader();
        picLoader = new PicLoader(this);

        // Reads the terms asset line by line, adding a newline after each line; an IOException is
        // only logged and leaves termsText null.
        try {
            StringBuffer sb = new StringBuffer();
            InputStream is = getAssets().open("dordador_term.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            termsText = sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }

        setContentView(R.layout.register);
        splashLayout = (LinearLayout) findViewById(R.id.register_splash_contect);
        contentLayout = (LinearLayout) findViewById(R.id.register_contect);
        // The screen always opens on the splash step.
        splashLayout.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);

        titleView = (TextView) findViewById(R.id.register_title);

        emailField = (EditText) findViewById(R.id.welcome_register_email);
        emailField.setBackgroundDrawable(null);
        emailField.setTypeface(Typeface.DEFAULT);

        passwordField = (EditText) findViewById(R.id.welcome_register_password);
        passwordField.setBackgroundDrawable(null);
        passwordField.setTypeface(Typeface.DEFAULT);
        passwordField.setTransformationMethod(new PasswordTransformationMethod());

        confirmField = (EditText) findViewById(R.id.welcome_register_password_makesure);
        confirmField.setBackgroundDrawable(null);
        confirmField.setTypeface(Typeface.DEFAULT);
        confirmField.setTransformationMethod(new PasswordTransformationMethod());

        termCheckIcon = (ImageView) findViewById(R.id.welcome_register_check_term);

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        splashSwitcher = (ImageSwitcher) findViewById(R.id.register_splash_img);
        // Makes the splash area a square whose side is the screen width; makeView gives each child
        // the same size.
        int screenWidth = this.getWindow().getWindowManager().getDefaultDisplay()
                .getWidth();
        FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(screenWidth, screenWidth);
        splashSwitcher.setLayoutParams(imgParams); 
        // setFactory calls makeView to create the switcher's children, so it must run before
        // setImageResource.
        splashSwitcher.setFactory(this);
        splashSwitcher.setImageResource(splashImages[splashIndex]);
        
        // One-second fades, so each splash change cross-fades the old image out and the new one
        // in.
        Animation inAnim = new AlphaAnimation(0, 1);
        inAnim.setDuration(1000);
        splashSwitcher.setInAnimation(inAnim);
        Animation outAnim = new AlphaAnimation(1, 0);
        outAnim.setDuration(1000);
        splashSwitcher.setOutAnimation(outAnim);

        avatarView = (CircleAvatarView) findViewById(R.id.register_avatar_set);
        avatarView.setDefaultDrawable(getResources().getDrawable(
                R.drawable.default_avatar_set));

        // Cancelling the progress dialog clears registerActive; the worker checks that flag after
        // the sign-up POST returns and then drops the result.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                registerActive = false;
            }
        });

        // Pressing Done on the keyboard in the confirmation field submits just as the second press
        // of the next button does; other editor actions fall through to the default handling.
        confirmField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId != EditorInfo.IME_ACTION_DONE) {
                    return false;
                }
                submitRegistration();
                return true;
            }
        });
    }

    /**
     * Starts both loaders each time the screen becomes visible and empties the image cache, so
     * avatar previews are loaded afresh.
     */
    @Override
    protected void onStart() {
        super.onStart();
        
        imageLoader.start();
        picLoader.start();
        
        imageLoader.clearCache();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stops the loaders started in onStart; the two methods must stay paired.
     */
    @Override
    protected void onStop() {
        super.onStop();
        
        imageLoader.stop();
        picLoader.stop();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Dispatches button clicks by view id; an unmatched id does nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // Agree and disagree set termsAccepted and the check icon together, so the icon always
        // shows the state submitRegistration will check.
        case R.id.welcome_register_user_term:
        	new AlertDialog.Builder(this)
            .setTitle(R.string.register_dordador_term)
            .setMessage(termsText)
            .setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    termCheckIcon.setImageResource(R.drawable.icon_checked);
                    termsAccepted = true;
                }
            })
            .setNegativeButton(R.string.disagree, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    termsAccepted = false;
                    termCheckIcon.setImageResource(R.drawable.icon_unchecked);
                }
            })
            .show();
            return;
        // Item 0 launches the in-app camera and item 1 the system content picker; both record
        // AVATAR so the returned file goes to the avatar.
        case R.id.register_avatar_set_layout:
            new AlertDialog.Builder(this)
            .setTitle(R.string.choose_avatar)
            .setItems(R.array.choose_avatar_type_array,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case 0:
                        // Request code 1000 returns a path in the "crop_img_file" extra, which
                        // onActivityResult reads directly.
                        Intent picIntent = new Intent(RegisterActivity.this, CameraActivity.class);
                        picIntent.putExtra("take_avatar", true);
                        startActivityForResult(picIntent, 1000);
                        pickTarget = PictureTarget.AVATAR;
                        break;
                    case 1:
                        // Request code 2000 returns only a content Uri, which onActivityResult
                        // forwards to the cropper under code 3000.
                        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        galleryIntent.setType("image/*");
                        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
                        startActivityForResult(galleryIntent, 2000);
                        pickTarget = PictureTarget.AVATAR;
                        break;
                    default:
                        break;
                    }
                }
            }).create().show();
            break;

        // Moves to the next built-in splash and drops any custom splash path.
        case R.id.register_change_splash_btn:
            // Clearing the path makes the worker render the built-in image shown here rather than
            // upload an earlier custom pick.
            splashPath = null;
            splashIndex ++;
            // Wraps around: with three images, index 2 becomes 3 and is reset to 0.
            if (splashIndex >= splashImages.length)
                splashIndex = 0;
            splashSwitcher.setImageResource(splashImages[splashIndex]);
            break;
        // Same chooser as the avatar, but the result is routed to the splash through
        // PictureTarget.SPLASH.
        case R.id.register_custom_splash_btn:
            new AlertDialog.Builder(this)
            .setTitle(R.string.set_personal_splash)
            .setItems(R.array.choose_avatar_type_array,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case 0:
                        Intent picIntent = new Intent(RegisterActivity.this, CameraActivity.class);
                        picIntent.putExtra("take_avatar", true);
                        startActivityForResult(picIntent, 1000);
                        pickTarget = PictureTarget.SPLASH;
                        break;
                    case 1:
                        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        galleryIntent.setType("image/*");
                        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
                        startActivityForResult(galleryIntent, 2000);
                        pickTarget = PictureTarget.SPLASH;
                        break;
                    default:
                        break;
                    }
                }
            }).create().show();
            break;
        // While the splash step is visible, the button moves to the form step; once the form is
        // showing, it submits.
        case R.id.register_next:
            if (splashLayout.getVisibility()  == View.VISIBLE) {
                splashLayout.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
                titleView.setText(getResources().getString(R.string.register_title_step2_hint));
                final EditText email = emailField;
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
                // Focus is requested 100 ms later, after the layout change and the forced keyboard
                // toggle; messageHandler runs the runnable on the UI thread.
                messageHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        email.requestFocus();
                    }
                }, 100);
            } else
                submitRegistration();
            break;
        }
    }

    /**
     * Runs every check before stopping, so each bad field shows its own error at once; only a
     * fully valid form reaches the network.
     */
    final void submitRegistration() {
        boolean valid = true;
        final String password = passwordField.getText().toString();

        // An empty email or one rejected by ImageUtils.isValidEmail flags the email field.
        if (TextUtils.isEmpty(emailField.getText())
                || !ImageUtils.isValidEmail(emailField.getText().toString())) {
            emailField.setError(getText(R.string.register_email_error));
            valid = false;
        }

        // Accepted lengths are 6 through 25 inclusive; for example "abc12" (5 characters) fails
        // and "abc123" passes.
        if (TextUtils.isEmpty(password) || password.length() < 6
                || password.length() > 25) {
            passwordField.setError(getText(R.string.register_password_error));
            valid = false;
        }

        // Compared with the exact password text, so an empty confirmation passes only when the
        // password is also empty, and that case already failed above.
        if (!confirmField.getText().toString().equals(password)) {
            confirmField.setError(getText(R.string.register_password_makesure_error));
            valid = false;
        }

        // Uses a toast because the terms have no input field to carry an error.
        if (!termsAccepted) {
            Toast.makeText(this, R.string.register_disgree_dordador_register_term, Toast.LENGTH_SHORT).show();
            valid = false;
        }

        if (valid) {
            hideKeyboard();
            // Without a connection, code 6000 makes the handler show the network dialog and no
            // thread is started.
            if (!NetUtils.isConnected(this)) {
                messageHandler.sendEmptyMessage(6000);
            } else {
                // All network calls run on this worker; every UI effect is posted to
                // messageHandler as a numeric code.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Code 1000 shows the "registering" progress dialog; registerActive is set
                        // right after, so a cancel before this point is overwritten.
                        messageHandler.sendEmptyMessage(1000);
                        registerActive = true;
                        try {
                            //save the photo in local path
                            if (null != splashSwitcher && TextUtils.isEmpty(splashPath)) {
                                FileOutputStream out = null;
                                try {
                                    Bitmap b = BitmapFactory.decodeResource(getResources(), splashImages[splashIndex]);
                                    File filePath = new File(AppConfig.tmpDirectory);
                                    if (!filePath.exists()) {
                                        filePath.mkdir();
                                    }
                                    // mkdir creates only the last directory level; if the file
                                    // cannot be opened, the FileNotFoundException is logged and
                                    // splashPath stays empty, so no splash is uploaded.
                                    File file = new File(AppConfig.tmpDirectory, new StringBuilder(ImageUtils.generateUniquePhotoName(RegisterActivity.this)).append(".jpg").toString());
                                    out = new FileOutputStream(file);
                                    b.compress(Bitmap.CompressFormat.JPEG, 75, out);
                                    splashPath = file.getAbsolutePath();
                                } catch (Resources.NotFoundException e) {
                                    e.printStackTrace();
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } finally {
                                    ImageUtils.closeQuietly(out);
                                }
                            }
                            
                            JSONObject json = null;
                            // Searches profiles by the typed email; only a response with "count"
                            // equal to 0 continues to sign-up.
                            json = NetUtils.getJson(RegisterActivity.this, new UrlBuilder().append("search").append("profile").appendQuery("email", emailField
                                    .getText().toString()).toString(), null);
                            // A null response or one without "count" is reported with code 12000,
                            // the same "email registered" toast as a count above zero.
                            if (null != json && json.has("count")) {
                                int count = json.optInt("count");
                                if (count == 0) {
                                    List<BasicNameValuePair> paramsList = new ArrayList<BasicNameValuePair>();
                                    final String email = emailField.getText()
                                            .toString();
                                    paramsList.add(new BasicNameValuePair("email",
                                            email));
                                    paramsList.add(new BasicNameValuePair("password",
                                            passwordField.getText().toString()));
                                    final String confirm = confirmField.getText()
                                            .toString();
                                    paramsList.add(new BasicNameValuePair("confirm",
                                            confirm));
                                    paramsList.add(new BasicNameValuePair("app_name",
                                            "com.dordador.imagetalk"));
                                    
                                    // Posts email, password, confirmation and the fixed app name
                                    // to create the account.
                                    String url = new UrlBuilder().append("account").append("users")
                                            .toString();
                                    JSONObject resultJson = NetUtils.postJson(RegisterActivity.this, url, null,
                                            paramsList);
                                    // A false flag here means the dialog was cancelled during the
                                    // POST; no message is sent, and finally clears the flag.
                                    if (registerActive) {
                                        if (resultJson != null) {      
                                            // A "user_id" field marks success; code 3000 only
                                            // toasts, while the progress dialog stays open for the
                                            // login that follows.
                                            if (resultJson.has("user_id")) {
                                                String userId = resultJson.optString("user_id");
                                                Analytics.reportRegister(RegisterActivity.this, userId);
                                                messageHandler.sendEmptyMessage(3000);
                                                
                                                // call login action
                                                if (!NetUtils.isConnected(RegisterActivity.this)) {
                                                    messageHandler.sendEmptyMessage(6000);
                                                } else {
                                                    messageHandler.sendEmptyMessage(4000);
                                                    loginActive = true;
                                                    List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                                                    params.add(new BasicNameValuePair("username", email));
                                                    // The confirmation is sent as the password;
                                                    // validation already made it equal to the password
                                                    // field.
                                                    params.add(new BasicNameValuePair("password", confirm));
                                                    params.add(new BasicNameValuePair("client_id", "imagetalk.android"));
                                                    params.add(new BasicNameValuePair("grant_type", "password"));

                                                    try {
                                                        url = new UrlBuilder().append("oauth").append("token").toString();
                                                        JSONObject loginJson = NetUtils.postJson(RegisterActivity.this, url, null, params);

                                                        // loginActive is not cleared by any dialog cancel,
                                                        // so this check passes whenever the POST returns
                                                        // normally.
                                                        if (loginActive) {
                                                        // Success means a non-null response without "error";
                                                        // missing numeric or boolean fields read as 0 or
                                                        // false through optInt and optBoolean.
                                                        if (loginJson != null && !loginJson.has("error")) {
                                                            String token = loginJson.optString("access_token");
                                                            int expires_in = loginJson.optInt("expires_in");
                                                            String u_id = loginJson.optString("user_id");
                                                            Analytics.reportLogin(RegisterActivity.this, u_id);

                                                            boolean activated = loginJson.optBoolean("activated");
                                                            boolean activeApp = loginJson.optBoolean("app_activated");

                                                            // Stores the session in default shared preferences
                                                            // with commit, so the values are written before the
                                                            // uploads and the profile fetch read them.
                                                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RegisterActivity.this).edit();
                                                            editor.putString("email", email);
                                                            editor.putString("oauth_token", token);
                                                            editor.putInt("expires_in", expires_in);
                                                            editor.putString("user_id", u_id);
                                                            editor.putBoolean("activated", activated);
                                                            editor.putBoolean("app_activated", activeApp);

                                                            editor.commit();

                                                            File avatarFile = null;
                                                            // The avatar is uploaded only when a picked file
                                                            // still exists and both the user id and token are
                                                            // non-empty.
                                                            if (!TextUtils.isEmpty(avatarPath))
                                                                avatarFile = new File(avatarPath);
                                                            if (avatarFile != null && avatarFile.exists()
                                                                    && !TextUtils.isEmpty(u_id)
                                                                    && !TextUtils.isEmpty(token)) {
                                                                try {
                                                                    JSONObject result = null;
                                                                    url = new UrlBuilder()
                                                                            .append(u_id)
                                                                            .append("picture").toString();
                                                                    
                                                                    // Camera captures use postPicture and gallery picks
                                                                    // use postPictureNoDefaults, as chosen by
                                                                    // avatarUpdated in onActivityResult.
                                                                    if (avatarUpdated) {
                                                                        result = NetUtils.postPicture(RegisterActivity.this, url,
                                                                                token, avatarFile, null);
                                                                    } else {
                                                                        result = NetUtils.postPictureNoDefaults(RegisterActivity.this, url,
                                                                                token, avatarFile, null);
                                                                    }
                                                                    
                                                                    if (result != null) {
                                                                        if (!result.has("error")) {
                                                                            String picRemoteUrl = result.optString("url");
                                                                            // On success, the local avatar file is recorded
                                                                            // against the returned remote url for this user; a
                                                                            // null or error reply sends code 15000, a toast that
                                                                            // does not stop the flow.
                                                                            if (!TextUtils.isEmpty(avatarPath)) {
                                                                                    ImageUtils.insertAvatarCacheRecord(RegisterActivity.this, u_id, picRemoteUrl, avatarPath);
                                                                            }
                                                                        } else {
                                                                            messageHandler.sendEmptyMessage(15000);
                                                                        }
                                                                    } else {
                                                                        messageHandler.sendEmptyMessage(15000);
                                                                    }
                                                                } catch (NetworkException e) {
                                                                    messageHandler.sendEmptyMessage(0);
                                                                }
                                                            }
                                                            
                                                            File splashFile = null;
                                                            // Uses the path chosen earlier or the rendered
                                                            // built-in JPEG; a failed upload only toasts (code
                                                            // 16000) and the flow continues.
                                                            if (!TextUtils.isEmpty(splashPath)) {
                                                                splashFile = new File(splashPath);
                                                            }
                                                            if (splashFile != null && splashFile.exists()
                                                                    && !TextUtils.isEmpty(u_id)
                                                                    && !TextUtils.isEmpty(token)) {
                                                                try {
                                                                    JSONObject result = null;
                                                                    url = new UrlBuilder()
                                                                            .append("me")
                                                                            .append("splash").toString();
                                                                    
                                                                    if (splashUpdated) {
                                                                        result = NetUtils.postPicture(RegisterActivity.this, url,
                                                                                token, splashFile, null);
                                                                    } else {
                                                                        result = NetUtils.postPictureNoDefaults(RegisterActivity.this, url,
                                                                                token, splashFile, null);
                                                                    }
                                                                    
                                                                    if (result == null || result.has("error")) {
                                                                        messageHandler.sendEmptyMessage(16000);
                                                                    }
                                                                } catch (NetworkException e) {
                                                                    messageHandler.sendEmptyMessage(0);
                                                                }
                                                            }

                                                            // For an activated app, the profile must download to
                                                            // finish (8000); otherwise it ends with the
                                                            // login-failed code 5000. When not activated, the
                                                            // fetch result is ignored and 8000 is always sent.
                                                            if (activeApp) {
                                                                if (fetchUserProfile(u_id, token)) {
                                                                    messageHandler.sendEmptyMessage(8000);
                                                                } else {
                                                                    messageHandler.sendEmptyMessage(5000);
                                                                }
                                                            } else {
                                                                fetchUserProfile(u_id, token);
                                                                messageHandler.sendEmptyMessage(8000);
                                                            }
                                                        } else {
                                                            // "invalid_grant" gives the wrong-credentials toast
                                                            // (7000); any other error or a null reply gives
                                                            // 5000, which closes the screen.
                                                            if (null != loginJson && "invalid_grant".equals(loginJson.optString("error"))) {
                                                                messageHandler.sendEmptyMessage(7000);
                                                            } else {
                                                                messageHandler.sendEmptyMessage(5000);
                                                            }
                                                        }
                                                        }
                                                    } catch (NetworkException e) {
                                                        messageHandler.sendEmptyMessage(0);
                                                    } finally {
                                                        // Cleared on every exit from the login step,
                                                        // including a NetworkException.
                                                        loginActive = false;
                                                    }
                                                }
                                            } else {
                                                // "email_duplicate" reuses the already-registered
                                                // toast; any other failure without a user id gives
                                                // the generic sign-up failure (2000).
                                                if (null != resultJson && "email_duplicate".equals(resultJson.optString("error"))) {
                                                    messageHandler.sendEmptyMessage(12000);
                                                } else {
                                                    messageHandler.sendEmptyMessage(2000);
                                                }
                                            }
                                        } else {
                                            messageHandler.sendEmptyMessage(2000);
                                        }
                                    }
                                } else {
                                    // Reached when the search found one or more accounts with this
                                    // email.
                                    messageHandler.sendEmptyMessage(12000);
                                }
                            } else {
                                messageHandler.sendEmptyMessage(12000);
                            }
                        } catch (NetworkException e) {
                            // A NetworkException from the search or the sign-up POST ends the
                            // worker with code 0, the network-error toast.
                            messageHandler.sendEmptyMessage(0);
                        } finally {
                            // Clears the flag whether the worker succeeds, fails or throws.
                            registerActive = false;
                        }
                    }

                }).start();
            }
        }
    }
    
    /**
     * Hides the soft keyboard using the form layout's window token.
     */
    private void hideKeyboard() {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(contentLayout.getWindowToken(), 0);
    }

    /**
     * Created from a field initializer, so it is bound to the thread that builds the activity; the
     * worker thread uses it to run UI changes there, one per message code.
     */
    Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // The login was rejected as wrong credentials; the user stays on the form to retry.
            case 7000:
                progressDialog.dismiss();
                Toast.makeText(RegisterActivity.this,
                        getText(R.string.username_or_password_error),
                        Toast.LENGTH_SHORT).show();
                break;
            case 4000:
                // Reuses the same dialog object and switches it from registering to logging in.
                progressDialog.setTitle(R.string.login);
                progressDialog.setMessage(getResources()
                        .getString(R.string.logining_please_wait));
                progressDialog.show();
                break;
            // Codes 9000, 10000 and 11000 only change the message while fetchUserProfile runs;
            // they never close the dialog.
            case 11000:
                progressDialog.setMessage(getResources().getString(R.string.download_user_profile_failed));
                break;
            case 9000:
                progressDialog.setMessage(getResources()
                        .getString(R.string.downloading_user_profile));
                break;
            case 10000:
                progressDialog.setMessage(getResources().getString(R.string.download_user_profile_succeed));
                break;
            // Final success path: closes the dialog, cancels and stops the "CheckAll" service,
            // starts the photo queue service when a session exists, and then leaves the screen.
            case 8000:
                progressDialog.dismiss();
                // The PendingIntent must match the one used when the alarm was set, or cancel has
                // no effect; the service is also stopped in case it is running now.
                AlarmManager am = (AlarmManager) RegisterActivity.this.getSystemService(ALARM_SERVICE);
                PendingIntent pi = PendingIntent.getService(RegisterActivity.this, 0, new Intent("com.dordador.imagetalk.CheckAll"), 0);
                am.cancel(pi);
                stopService(new Intent("com.dordador.imagetalk.CheckAll"));
                
                // Writes the "app_active" key; the login step earlier wrote "app_activated".
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RegisterActivity.this).edit();
                editor.putBoolean("app_active", true);
                editor.commit();
                
                String oauth_token = ImageUtils.getOauthToken(RegisterActivity.this);
                String user_id = UserPrefs.getUserId(RegisterActivity.this);
                // The queue service starts only with a non-empty token and user id and an
                // activated app, as reported by UserPrefs.
                if (!TextUtils.isEmpty(oauth_token) && !TextUtils.isEmpty(user_id) && UserPrefs.isAppActivated(RegisterActivity.this)) {
                	startService(new Intent("com.dordador.imagetalk.PostPhotoQueueManageService"));
                }
                
                // Activated accounts go to MainActivity with CLEAR_TOP; others finish and open the
                // profile setup screen with no SNS account.
                if (UserPrefs.isAppActivated(RegisterActivity.this)) { 
                    Intent i = new Intent(RegisterActivity.this, MainActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    RegisterActivity.this.setResult(RESULT_OK);
                    finish();
                }
                else {
                    RegisterActivity.this.setResult(RESULT_OK);
                    finish();
                    ActivityLauncher.openProfileInit(RegisterActivity.this, (SnsAccount) null);
                }
                break;
            // showDialog creates the dialog once through onCreateDialog and reuses it on later
            // calls.
            case 6000:
                showDialog(DIALOG_NETWORK_INVALID);
                break;
            case 12000:
                progressDialog.dismiss();
                Toast.makeText(RegisterActivity.this,
                        getText(R.string.email_has_registered), Toast.LENGTH_SHORT)
                        .show();
                break;
            // Ends the screen even though the account may already exist, for example when login
            // failed after a successful sign-up.
            case 5000:
                progressDialog.hide();
                Toast.makeText(RegisterActivity.this, R.string.login_failed,
                        Toast.LENGTH_SHORT).show();
                finish();
                break;
            // Codes 15000 and 16000 only toast; the worker keeps going to the profile fetch.
            case 15000:
                Toast.makeText(RegisterActivity.this,
                        getText(R.string.register_post_avatar_error),
                        Toast.LENGTH_SHORT).show();
                break;
            case 16000:
                Toast.makeText(RegisterActivity.this,
                		getText(R.string.register_post_splash_error),
                        Toast.LENGTH_SHORT).show();
                break;
            // hide keeps the dialog object so a retry can show it again; the user stays on the
            // form.
            case 2000:
                progressDialog.hide();
                Toast.makeText(RegisterActivity.this, R.string.register_failed,
                        Toast.LENGTH_SHORT).show();
                break;
            case 1000:
                progressDialog.setTitle(R.string.register);
                progressDialog.setMessage(getResources()
                        .getString(R.string.registering_please_wait));
                progressDialog.show();
                break;
            case 3000:
                Toast.makeText(RegisterActivity.this, R.string.register_successed,
                        Toast.LENGTH_SHORT).show();
                break;
            // Network errors from the worker; the toast appears only while a login or registration
            // flag is still set when the message is handled.
            case 0:
                progressDialog.hide();
                if (loginActive || registerActive)
                    Toast.makeText(RegisterActivity.this,
                            R.string.network_connection_occured_error,
                            Toast.LENGTH_SHORT).show();
                break;
            }
        }
    };

    /**
     * From the form step, Back returns to the splash step and restores its title instead of
     * leaving the screen.
     */
    @Override
    public void onBackPressed() {
        if (splashLayout.getVisibility() != View.VISIBLE) {
            splashLayout.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
            titleView.setText(getResources().getString(R.string.register_title_splash_hint));
            hideKeyboard();
            return;
        }

        super.onBackPressed();
    }
    
    /**
     * @param userId     the id of current account
     * @param accessToken   access token used to fetch the user profile
     */
    final boolean fetchUserProfile(String userId, String accessToken) {
        // Called on the worker thread after login; it reports progress through the handler (9000
        // to start, then 10000 or 11000). The profile JSON is stored through FileCache and
        // ImageUtils before true is returned. A null reply or a NetworkException returns false,
        // and the caller then decides between codes 8000 and 5000.
        messageHandler.sendEmptyMessage(9000);
        JSONObject json = null;
        String url = new UrlBuilder().append(userId).toString();
        try {
            json = NetUtils.getJson(RegisterActivity.this, url, accessToken);
            if (json != null) {
                FileCache.setUserCache(userId, json);
                ImageUtils.saveUserProfile(RegisterActivity.this, json);
                messageHandler.sendEmptyMessage(10000);
                return true;
            }
        } catch (NetworkException e) {
            e.printStackTrace();
        }
        messageHandler.sendEmptyMessage(11000);
        return false;
    }

    /**
     * Handles the camera (1000), gallery (2000) and crop (3000) results for whichever image
     * pickTarget names; the three other request codes only finish with RESULT_OK. Cancelled
     * results are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            // The camera activity returns an already cropped file path, so it is applied directly
            // without the crop step.
            case 1000:
                switch (pickTarget) {
                case AVATAR:
                    // Set before the path is checked, so the camera upload method is used even if
                    // this result carried no path.
                    avatarUpdated = true;
                    String cropedPath = data.getStringExtra("crop_img_file");
                    if (!TextUtils.isEmpty(cropedPath)) {
                        try {
                            avatarPath = cropedPath;
                            avatarView.setPicItem(picLoader, imageLoader, new SimpleIdentity(avatarPath));
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastUtils.showShort(RegisterActivity.this, getString(R.string.picture_format_error));
                            imageLoader.clearCache();
                            // A preview failure shows a format toast, clears the cache and drops
                            // the path, so no avatar is uploaded.
                            avatarPath = null;
                        }
                    }
                    break;
                case SPLASH:
                    // The splash preview is decoded straight from the file and shown without a
                    // fade factory change.
                    splashUpdated = true;
                    cropedPath = data.getStringExtra("crop_img_file");
                    if (!TextUtils.isEmpty(cropedPath)) {
                        try {
                            splashPath = cropedPath;
                            Bitmap bmp = BitmapFactory.decodeFile(splashPath);
                            BitmapDrawable bd = new BitmapDrawable(bmp);
                            splashSwitcher.setImageDrawable(bd);
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastUtils.showShort(RegisterActivity.this, getString(R.string.picture_format_error));
                        }
                    }
                    break;
                default:
                    break;
                }
                
                break;
            // Gallery picks mark the image as not camera-taken and send the Uri to
            // CropImageActivity; its result returns under code 3000.
            case 2000:
                switch (pickTarget) {
                case AVATAR:
                    avatarUpdated = false;
                    Uri uri = data.getData();
                    data = new Intent(this,
                            CropImageActivity.class);
                    data.setData(uri);
                    startActivityForResult(data, 3000);
                    break;
                case SPLASH:
                    splashUpdated = false;
                    uri = data.getData();
                    data = new Intent(this,
                            CropImageActivity.class);
                    data.setData(uri);
                    startActivityForResult(data, 3000);
                    break;
                default:
                    break;
                }
                
                break;
            // Crop results are applied exactly as camera results, but the updated flags keep the
            // false value set by the gallery step.
            case 3000:
                switch (pickTarget) {
                case AVATAR:
                    String cropedPath = data.getStringExtra("crop_img_file");
                    if (!TextUtils.isEmpty(cropedPath)) {
                        try{
                            avatarPath = cropedPath;
                            avatarView.setPicItem(picLoader, imageLoader, new SimpleIdentity(avatarPath));
                        } catch(Exception e){
                            e.printStackTrace();
                            ToastUtils.showShort(RegisterActivity.this, getString(R.string.picture_format_error));
                            imageLoader.clearCache();
                            avatarPath = null;
                        }
                    }
                    break;
                case SPLASH:
                    cropedPath = data.getStringExtra("crop_img_file");
                    if (!TextUtils.isEmpty(cropedPath)) {
                        try {
                            splashPath = cropedPath;
                            Bitmap bmp = BitmapFactory.decodeFile(splashPath);
                            BitmapDrawable bd = new BitmapDrawable(bmp);
                            splashSwitcher.setImageDrawable(bd);
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastUtils.showShort(RegisterActivity.this, getString(R.string.picture_format_error));
                        }
                    }
                    break;
                default:
                    break;
                }
                
                break;
            // These request codes are not launched in this class; each simply closes the screen
            // with RESULT_OK.
            case 789456:
                setResult(Activity.RESULT_OK);
                finish();
                break;
            case 2012227:
                setResult(Activity.RESULT_OK);
                finish();
                break;
            case 2012228:
                setResult(Activity.RESULT_OK);
                finish();
                break;
            }
        }
    }
    
    /**
     * Only the network dialog id builds a dialog, whose positive button opens the system wireless
     * settings; any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_NETWORK_INVALID:
                networkDialog = new AlertDialog.Builder(this).setTitle(R.string.network_error).setMessage(R.string.has_no_available_network_connection)
                .setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int which) {
                        Intent intent =  new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                        startActivity(intent);
                    }
                }).setNegativeButton(
                        R.string.cancel, null).create();
                dialog = networkDialog;
                break;
        }
        return dialog;
    }
    
    /**
     * Called by the ImageSwitcher for each child it holds; every child is a square of the screen
     * width, matching the switcher's own size.
     */
    @Override
    public View makeView() {
        ImageView img = new ImageView(this);
        int screenWidth = this.getWindow().getWindowManager().getDefaultDisplay()
                .getWidth();
        FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(screenWidth, screenWidth);
        img.setLayoutParams(imgParams);
        return img;
    }
}

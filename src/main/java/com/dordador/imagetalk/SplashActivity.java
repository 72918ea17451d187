/*
 * Decides where the app starts: onCreate forwards a user with both a stored user id and token to
 * the main screen and closes, unless the relogin extra is set; otherwise it shows the splash
 * layout, whose login and sign-up views open those screens for a result.
 */
package com.dordador.imagetalk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.dordador.util.ActivityLauncher;
import com.dordador.util.UserPrefs;

/**
 * The app's first screen. A signed-in user goes straight on to MainActivity; anyone else, or a
 * user sent back here with "relogin" (missing or rejected token), chooses to log in or sign up.
 */
public class SplashActivity extends Activity implements View.OnClickListener {

    private static final int REQUEST_LOGIN = 1;
    private static final int REQUEST_REGISTER = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean relogin = getIntent().getBooleanExtra("relogin", false);
        // The same check as MainActivity.checkLoginState, which then decides between the main
        // screen and the first-run profile.
        if (!relogin && !TextUtils.isEmpty(UserPrefs.getUserId(this))
                && !TextUtils.isEmpty(UserPrefs.getOauthToken(this))) {
            ActivityLauncher.openMainScreen(this);
            // Finishing right after the launch keeps the splash out of the back stack, and the
            // return skips setContentView for a screen that is closing.
            finish();
            return;
        }

        setContentView(R.layout.splash);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.splash_login:
            startActivityForResult(new Intent(this, LoginActivity.class), REQUEST_LOGIN);
            break;
        case R.id.splash_register:
            startActivityForResult(new Intent(this, RegisterActivity.class), REQUEST_REGISTER);
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Login and sign-up open the next screen themselves before they return OK.
        if (resultCode == RESULT_OK) {
            finish();
        }
    }
}

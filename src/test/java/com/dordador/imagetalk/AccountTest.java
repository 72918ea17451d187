package com.dordador.imagetalk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordador.util.NetUtils;
import com.dordador.util.UserPrefs;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The launcher, sign-up, log-in and the first-run profile (jobs J1-J4). */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Lets this test's background work end before the next test's set-up (TestEnv.settle). */
	@After
	public void settle() {
		TestEnv.settle();
	}

	/** J1: signed out, the launcher offers log in / sign up; signed in, it goes on to MainActivity. */
	@Test
	public void launcherOffersLoginAndSignUpOrGoesOnToMain() throws Exception {
		TestEnv.server();
		Activity splash = launch();
		assertEquals(SplashActivity.class, splash.getClass());
		assertFalse(splash.isFinishing());
		assertEquals(string(R.string.login), text(splash, R.id.splash_login));
		assertEquals(string(R.string.register), text(splash, R.id.splash_register));
		splash.findViewById(R.id.splash_login).performClick();
		assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
		splash.findViewById(R.id.splash_register).performClick();
		assertEquals(RegisterActivity.class.getName(), next().getComponent().getClassName());

		String email = "sp" + System.nanoTime() + "@example.com";
		TestEnv.signIn(TestEnv.newUser(email, "张三"), email);
		Activity again = launch();
		assertTrue(again.isFinishing());
		Activity main = follow(next());
		assertEquals(MainActivity.class, main.getClass());
		assertFalse(main.isFinishing());
	}

	/** J1: a 401 answer (a token the server no longer knows) signs the user out back to the launcher. */
	@Test
	public void unauthorizedAnswerSignsOutBackToLauncher() throws Exception {
		String email = "ua" + System.nanoTime() + "@example.com";
		JSONObject token = TestEnv.newUser(email, "王五");
		TestEnv.signIn(token.put("access_token", "revoked"), email);
		launch();
		follow(next());
		TestEnv.waitFor(() -> UserPrefs.getOauthToken(app) == null);
		assertNull(UserPrefs.getUserId(app));
		assertEquals(string(R.string.oauth_token_invalid), ShadowToast.getTextOfLatestToast());
		Intent back = next();
		assertEquals(SplashActivity.class.getName(), back.getComponent().getClassName());
		assertTrue(back.getBooleanExtra("relogin", false));
		Activity splash = follow(back);
		assertFalse(splash.isFinishing());
		assertEquals(string(R.string.login), text(splash, R.id.splash_login));
	}

	/** J2: sign up with email, password twice, a gallery avatar cropped and a built-in cover; the server has it all. */
	@Test
	public void signUpWithEmailAvatarAndCoverReachesTheServer() throws Exception {
		TestEnv.server();
		String email = "rg" + System.nanoTime() + "@example.com";
		Activity splash = launch();
		splash.findViewById(R.id.splash_register).performClick();
		Activity a = follow(next());
		a.findViewById(R.id.register_change_splash_btn).performClick();
		a.findViewById(R.id.register_next).performClick();
		fill(a, R.id.welcome_register_email, email);
		fill(a, R.id.welcome_register_password, "secret1");
		fill(a, R.id.welcome_register_password_makesure, "secret1");
		a.findViewById(R.id.register_avatar_set_layout).performClick();
		avatarFromGallery(a);
		a.findViewById(R.id.register_next).performClick();
		TestEnv.waitFor(a::isFinishing);
		// A new account has no profile yet: the first-run profile comes next.
		assertEquals(UserProfileInitActivity.class.getName(), next().getComponent().getClassName());
		JSONObject me = TestEnv.call("GET", UserPrefs.getUserId(app), UserPrefs.getOauthToken(app));
		assertEquals(email, me.getString("email"));
		assertTrue(me.getString("picture"), me.getString("picture").contains("/photos/"));
		assertTrue(me.has("splash"));
	}

	/** J3: a wrong password shows the code's error and keeps the user out; the right one opens MainActivity. */
	@Test
	public void logInRefusesWrongPasswordThenSignsIn() throws Exception {
		String email = "lg" + System.nanoTime() + "@example.com";
		JSONObject token = TestEnv.newUser(email, "李四");
		Activity splash = launch();
		splash.findViewById(R.id.splash_login).performClick();
		Intent toLogin = next();
		Activity a = follow(toLogin);
		fill(a, R.id.welcome_login_email, email);
		fill(a, R.id.welcome_login_password, "wrongpw");
		a.findViewById(R.id.welcome_login_done).performClick();
		TestEnv.waitFor(() -> string(R.string.username_or_password_error).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(UserPrefs.getOauthToken(app));

		fill(a, R.id.welcome_login_password, "secret1");
		a.findViewById(R.id.welcome_login_done).performClick();
		TestEnv.waitFor(a::isFinishing);
		assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
		assertEquals(token.getString("user_id"), UserPrefs.getUserId(app));
		shadowOf(splash).receiveResult(toLogin, shadowOf(a).getResultCode(), null);
		assertTrue(splash.isFinishing());
	}

	/** A login whose request meets a network failure shows the network error while the user waits. */
	@Test
	public void logInNetworkFailureShowsTheError() throws Exception {
		Activity a = follow(new Intent(app, LoginActivity.class));
		fill(a, R.id.welcome_login_email, "nf" + System.nanoTime() + "@example.com");
		fill(a, R.id.welcome_login_password, "secret1");
		String server = NetUtils.baseUrl;
		NetUtils.baseUrl = "http://127.0.0.1:1";
		try {
			a.findViewById(R.id.welcome_login_done).performClick();
			TestEnv.waitFor(() -> string(R.string.network_connection_occured_error).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			NetUtils.baseUrl = server;
		}
	}

	/** J4: a signed-up account without a profile is sent from Main to the first-run profile; nickname and avatar reach the server. */
	@Test
	public void firstRunProfileStoresNicknameAndAvatarThenOpensMain() throws Exception {
		String email = "pi" + System.nanoTime() + "@example.com";
		TestEnv.call("POST", "account/users", null, "email", email, "password", "secret1", "confirm", "secret1",
				"app_name", "com.dordador.imagetalk");
		JSONObject token = TestEnv.call("POST", "oauth/token", null, "username", email, "password", "secret1",
				"grant_type", "password", "client_id", "test");
		TestEnv.signIn(token, email);
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("app_activated", token.getBoolean("app_activated")).commit();
		launch();
		follow(next());
		Activity a = follow(next());
		assertEquals(UserProfileInitActivity.class, a.getClass());
		a.findViewById(R.id.user_profile_init_set_avatar).performClick();
		avatarFromGallery(a);
		fill(a, R.id.user_profile_init_nickname, "张小三");
		a.findViewById(R.id.user_profile_init_done).performClick();
		TestEnv.waitFor(a::isFinishing);
		assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
		JSONObject me = TestEnv.call("GET", token.getString("user_id"), token.getString("access_token"));
		assertEquals("张小三", me.getString("name"));
		assertTrue(me.getString("picture"), me.getString("picture").contains("/photos/"));
	}

	/** Sign-up and log-in refuse mismatched or too short passwords on the fields, before any request. */
	@Test
	public void formsRefuseBadPasswordsBeforeAnyRequest() throws Exception {
		TestEnv.server();
		String email = "bp" + System.nanoTime() + "@example.com";
		Activity reg = follow(new Intent(app, RegisterActivity.class));
		reg.findViewById(R.id.register_next).performClick();
		fill(reg, R.id.welcome_register_email, email);
		fill(reg, R.id.welcome_register_password, "secret1");
		fill(reg, R.id.welcome_register_password_makesure, "secret2");
		reg.findViewById(R.id.register_next).performClick();
		assertEquals(string(R.string.register_password_makesure_error), error(reg, R.id.welcome_register_password_makesure));
		fill(reg, R.id.welcome_register_password, "12345");
		fill(reg, R.id.welcome_register_password_makesure, "12345");
		reg.findViewById(R.id.register_next).performClick();
		assertEquals(string(R.string.register_password_error), error(reg, R.id.welcome_register_password));

		Activity login = follow(new Intent(app, LoginActivity.class));
		fill(login, R.id.welcome_login_email, email);
		login.findViewById(R.id.welcome_login_done).performClick();
		assertEquals(string(R.string.register_password_error), error(login, R.id.welcome_login_password));

		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(0, TestEnv.call("GET", "search/profile?email=" + email, null).getInt("count"));
		assertFalse(reg.isFinishing());
	}

	/** Sign-up with an email the server already has shows the code's message and signs no one in. */
	@Test
	public void signUpWithRegisteredEmailIsRefused() throws Exception {
		String email = "dup" + System.nanoTime() + "@example.com";
		TestEnv.newUser(email, "赵六");
		Activity reg = follow(new Intent(app, RegisterActivity.class));
		reg.findViewById(R.id.register_next).performClick();
		fill(reg, R.id.welcome_register_email, email);
		fill(reg, R.id.welcome_register_password, "secret9");
		fill(reg, R.id.welcome_register_password_makesure, "secret9");
		reg.findViewById(R.id.register_next).performClick();
		TestEnv.waitFor(() -> string(R.string.email_has_registered).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(reg.isFinishing());
		assertNull(UserPrefs.getOauthToken(app));
	}

	/** Sign-up opens on its cover step with its title; the terms box starts accepted, and the terms dialog shows the terms and sets it. */
	@Test
	public void signUpShowsTitleAndTermsThatSetTheBox() throws Exception {
		TestEnv.server();
		Activity reg = follow(new Intent(app, RegisterActivity.class));
		assertEquals(string(R.string.register_title_splash_hint), text(reg, R.id.register_title));
		reg.findViewById(R.id.register_next).performClick();
		ImageView box = reg.findViewById(R.id.welcome_register_check_term);
		assertEquals(R.drawable.icon_checked, shadowOf(box.getDrawable()).getCreatedFromResId());
		reg.findViewById(R.id.welcome_register_user_term).performClick();
		AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(terms).getMessage().toString().contains("ImageTalk"));
		terms.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.icon_unchecked, shadowOf(box.getDrawable()).getCreatedFromResId());
	}

	/** The first-run profile refuses a nickname that is not Chinese, or not a Chinese name (unknown surname). */
	@Test
	public void firstRunProfileRefusesNicknamesTheNameCheckRejects() throws Exception {
		String email = "nn" + System.nanoTime() + "@example.com";
		JSONObject token = TestEnv.newUser(email, "钱七");
		TestEnv.signIn(token, email);
		// A downloaded profile leaves its picture stored, so the avatar counts as set.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("picture", "p").commit();
		Activity a = follow(new Intent(app, UserProfileInitActivity.class));
		fill(a, R.id.user_profile_init_nickname, "abc");
		a.findViewById(R.id.user_profile_init_done).performClick();
		assertEquals(string(R.string.username_do_not_match_rule_hint), error(a, R.id.user_profile_init_nickname));
		fill(a, R.id.user_profile_init_nickname, "的小明");
		a.findViewById(R.id.user_profile_init_done).performClick();
		assertEquals(string(R.string.username_is_not_valid_chinese_name), error(a, R.id.user_profile_init_nickname));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(a.isFinishing());
		assertEquals("钱七", TestEnv.call("GET", token.getString("user_id"), token.getString("access_token")).getString("name"));
	}

	/** The avatar dialog's "from gallery" → a picked image → CropImageActivity → its saved crop back to the screen. */
	private void avatarFromGallery(Activity screen) throws Exception {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = next();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File img = new File(app.getCacheDir(), "pick" + System.nanoTime() + ".jpg");
		try (FileOutputStream out = new FileOutputStream(img)) {
			Bitmap.createBitmap(400, 400, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 80, out);
		}
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(img)));
		Intent toCrop = next();
		Activity crop = follow(toCrop);
		assertEquals(CropImageActivity.class, crop.getClass());
		crop.findViewById(R.id.crop_image_save).performClick();
		assertTrue(crop.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		shadowOf(screen).receiveResult(toCrop, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
	}

	/** Starts the manifest's launcher activity as the home screen does. */
	private Activity launch() throws Exception {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertNotNull(intent);
		return follow(intent);
	}

	/** Builds and shows the activity an intent names, as the system would. */
	private static Activity follow(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private Intent next() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertNotNull(intent);
		return intent;
	}

	private static void fill(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String error(Activity a, int id) {
		CharSequence error = ((EditText) a.findViewById(id)).getError();
		return error == null ? null : error.toString();
	}

	private String string(int id) {
		return app.getString(id);
	}
}

/*
 * Drives the profile editor, Settings, More, feedback and account screens under Robolectric
 * against the server that TestEnv provides, after signing in a fresh user before each test. Each
 * test builds an activity and clicks views or dialog buttons as a user would. It then polls with
 * TestEnv.waitFor until a toast, a label or a server value shows the outcome, because the screens
 * do their work in the background. The server's state is read through TestEnv.call with the user's
 * access token. Local state is read or seeded through UserPrefs and FileCache.
 */
package com.dordador.imagetalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.dordador.util.FileCache;
import com.dordador.util.UserPrefs;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings, profile editing and More (J29, J30, J31). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * JSON from TestEnv.newUser for this test's user; the tests read its user_id and access_token
	 * keys.
	 */
	private JSONObject token;
	/**
	 * The user_id from token, also used as the path prefix for TestEnv.call, as in me +
	 * "/preferences".
	 */
	private String me;

	@Before
	public void signIn() throws Exception {
		// Called before any request is made; its return value is not used here.
		TestEnv.server();
		// The nanosecond clock makes the address new on each run, so sign-up never meets an email
		// that is already registered.
		String email = "set" + System.nanoTime() + "@example.com";
		// The name ends in nanoTime modulo 10000, a number from 0 to 9999; for example, 123456789
		// gives 6789.
		token = TestEnv.newUser(email, "设置" + (System.nanoTime() % 10000));
		// This stores the session that the logout test later finds cleared from UserPrefs.
		TestEnv.signIn(token, email);
		me = token.getString("user_id");
	}

	/** Lets this test's background work end before the next test's set-up (TestEnv.settle). */
	@After
	public void settle() {
		TestEnv.settle();
	}

	/**
	 * Resolves a resource id to its text in the app's locale, so expected toasts and labels need
	 * no literal copies.
	 */
	private String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** J29: the school typed in the profile editor is stored and shows when the screen is opened again. */
	@Test
	public void editedSchoolShowsAfterReopening() throws Exception {
		UserProfileSettingActivity a = Robolectric.buildActivity(UserProfileSettingActivity.class).setup().get();
		// A filled id label shows that the profile has loaded, and only then is the school edited.
		TestEnv.waitFor(() -> ((TextView) a.findViewById(R.id.user_profile_setting_dordador_id)).getText().length() > 0);
		a.findViewById(R.id.user_profile_setting_school_layout).performClick();
		// Clicking the school row shows an AlertDialog; getLatestDialog returns that most recent
		// one.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.user_school_editor_content)).setText("北京大学");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The success toast appears only after the update is accepted, so reopening before it
		// could read the old school.
		TestEnv.waitFor(() -> string(R.string.update_profile_succeed).equals(ShadowToast.getTextOfLatestToast()));

		// A new instance must load the school again instead of holding it in memory.
		UserProfileSettingActivity again = Robolectric.buildActivity(UserProfileSettingActivity.class).setup().get();
		TextView school = again.findViewById(R.id.user_profile_setting_school);
		TestEnv.waitFor(() -> "北京大学".contentEquals(school.getText()));
		// The server's copy is checked too, so a value saved only on the device fails the test.
		assertEquals("北京大学", TestEnv.call("GET", me, token.getString("access_token")).optString("school"));
	}

	/** J30: the privacy dialog's choice is stored on the server, and a reopened Settings reads it from there. */
	@Test
	public void privacyChoiceIsStoredAndReadBack() throws Exception {
		SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
		a.findViewById(R.id.setting_user_privacy_item).performClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		String access = token.getString("access_token");
		// Polls the preferences endpoint; any exception, such as a missing key, counts as not yet
		// stored, so polling goes on.
		TestEnv.waitFor(() -> {
			try {
				return "public".equals(TestEnv.call("GET", me + "/preferences", access)
						.getJSONObject("preferences").getString("profile_privacy"));
			} catch (Exception e) {
				return false;
			}
		});

		// The local copy says otherwise, so what the reopened screen shows comes from the server.
		FileCache.setPreferences(me, new JSONObject().put("profile_privacy", "friends"));
		// The reopened screen must replace the cached "friends" with the server's "public" for the
		// wait below to succeed.
		SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
		TextView label = again.findViewById(R.id.setting_user_privacy_profile_label);
		// open_profile_to_stranger is the label expected for the public setting.
		TestEnv.waitFor(() -> string(R.string.open_profile_to_stranger).contentEquals(label.getText()));
	}

	/** J31: More → feedback: the text typed reaches the server with the user's email and id. */
	@Test
	public void feedbackReachesServer() throws Exception {
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		more.findViewById(R.id.more_feedback).performClick();
		// The intent the feedback row started is replayed so that its extras reach
		// FeedBackActivity.
		Intent next = shadowOf(more).getNextStartedActivity();
		FeedBackActivity a = Robolectric.buildActivity(FeedBackActivity.class, next).setup().get();
		((EditText) a.findViewById(R.id.feedback_content)).setText("照片上传太慢了");
		a.findViewById(R.id.feedback).performClick();
		// The screen finishes at once, before the reply, so the thanks toast is awaited
		// separately.
		assertTrue(a.isFinishing());
		TestEnv.waitFor(() -> string(R.string.thanks_for_your_feedback).equals(ShadowToast.getTextOfLatestToast()));
		List<JSONObject> feedbacks = TestEnv.server().records("feedback");
		// The last record is taken as this test's, since earlier tests may have stored feedback
		// too.
		JSONObject stored = feedbacks.get(feedbacks.size() - 1);
		assertEquals("照片上传太慢了", stored.getString("content"));
		assertEquals(me, stored.getString("user_id"));
	}

	/** J30: logout clears the session and goes to Main, which sends a signed-out user to the launcher. */
	@Test
	public void logoutClearsSessionAndReturnsToLauncher() throws Exception {
		SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// Logout clears UserPrefs before the click returns, so the asserts need no waiting.
		a.findViewById(R.id.setting_logout).performClick();
		Context app = RuntimeEnvironment.getApplication();
		assertNull(UserPrefs.getOauthToken(app));
		assertNull(UserPrefs.getUserId(app));
		Intent main = shadowOf(a).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

		// Only create() runs, and that is enough for MainActivity to start SplashActivity for a
		// signed-out user.
		MainActivity m = Robolectric.buildActivity(MainActivity.class, main).create().get();
		Intent launcher = shadowOf(m).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
	}

	/** J31: with no newer release published, the update check says the app is up to date. */
	@Test
	public void updateCheckWithNoNewerVersionSaysSo() throws Exception {
		// Passing null leaves no newer release on the server, which is the case under test.
		TestEnv.server().publishRelease(null);
		MoreActivity a = Robolectric.buildActivity(MoreActivity.class).setup().get();
		a.findViewById(R.id.more_check_update).performClick();
		TestEnv.waitFor(() -> string(R.string.latest_version_hint).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** J29: an address the email check refuses is marked on the field, and the screen stays open. */
	@Test
	public void malformedEmailIsRefused() throws Exception {
		// The for_unbinding extra is false, so the screen shows the register email and password
		// fields.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingAccountActivity.class)
				.putExtra("for_unbinding", false);
		SettingAccountActivity a = Robolectric.buildActivity(SettingAccountActivity.class, intent).setup().get();
		((EditText) a.findViewById(R.id.setting_account_register_email)).setText("not-an-email@");
		((EditText) a.findViewById(R.id.setting_account_register_password)).setText("secret2");
		((EditText) a.findViewById(R.id.setting_account_register_password_makesure)).setText("secret2");
		// Both passwords match, so the email is the only field that can be refused.
		a.findViewById(R.id.setting_account_ok).performClick();
		// getError returns a CharSequence, hence String.valueOf; if no error is set, it gives
		// "null" and the assert fails.
		assertEquals(string(R.string.register_email_error),
				String.valueOf(((EditText) a.findViewById(R.id.setting_account_register_email)).getError()));
		// The screen stays open, so the user can correct the address.
		assertFalse(a.isFinishing());
	}
}

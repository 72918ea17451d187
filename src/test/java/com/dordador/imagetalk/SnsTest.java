/*
 * Drives Sina and QQ Weibo authorization, sign-in, binding, friend listing and invitation screens
 * against the TestEnv server. Before each test that server is pointed at the Weibo services of an
 * SnsServer. The authorize helper plays the user's side of each OAuth step and passes the outcome
 * back to the host activity, which then goes on as it would after a real authorization. Each test
 * first adds users and friendships on the services, suffixed with n so runs don't clash. It then
 * checks UserPrefs, shared preferences, the account_status endpoint or the posts the service
 * keeps.
 */
package com.dordador.imagetalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.dordador.sns.connection.SnsAccount;
import com.dordador.sns.connection.SnsAccountHelper;
import com.dordador.sns.connection.SnsAuthorizeActivity;
import com.dordador.sns.connection.SnsConnectionHelper;
import com.dordador.sns.connection.SnsConnectionHelper.SnsType;
import com.dordador.util.UserPrefs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.sns.SnsServer;
import stubs.sns.WeiboService;

/** Sina and QQ Weibo sign-in, binding, friends and invitations (J5, J26, J28). */
@RunWith(RobolectricTestRunner.class)
public class SnsTest {
	/**
	 * Static, reassigned in each Before from TestEnv.sns(), and read by authorize to pick the
	 * service.
	 */
	private static SnsServer sns;
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Nanosecond clock modulo one billion, appended to every uid, screen name and email so each
	 * test's accounts are new, as in "31" + n for a Sina uid.
	 */
	private final String n = String.valueOf(System.nanoTime() % 1000000000L);

	@Before
	public void servers() throws Exception {
		TestEnv.server();
		sns = TestEnv.sns();
		// The app server then asks these services, so binding and friend lookups see the users
		// each test adds.
		TestEnv.server().useWeibo(sns);
		// Clears default shared preferences, which hold keys such as bind_sina_user_name, so no
		// earlier binding carries over.
		PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
	}

	/** Lets this test's background work end before the next test's set-up (TestEnv.settle). */
	@After
	public void settle() {
		TestEnv.settle();
	}

	/**
	 * Creates and signs in a user whose email and name carry n, and returns its token JSON.
	 */
	private JSONObject signedInUser() throws Exception {
		String email = "sns" + n + "@example.com";
		JSONObject token = TestEnv.newUser(email, "微博" + n);
		TestEnv.signIn(token, email);
		return token;
	}

	/**
	 * The user's part of the OAuth step: the authorization screen the host started loads the service's
	 * authorize page, the named user approves it (null: refuses), and its result goes back to the host.
	 */
	private Intent authorize(Activity host, String snsUser) {
		// Runs pending main-thread tasks so the host's request to start authorization is recorded
		// before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
		// The request code must be REQUEST_AUTHORIZE, because receiveResult below hands it back
		// with the result.
		assertEquals(SnsConnectionHelper.REQUEST_AUTHORIZE, started.requestCode);
		SnsAuthorizeActivity a = Robolectric.buildActivity(SnsAuthorizeActivity.class, started.intent).setup().get();
		// The WebView is the first child of the authorize screen's content view.
		WebView web = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		TestEnv.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		// The service needs the request token to approve or deny, and it is read from the
		// oauth_token parameter of the loaded URL.
		String requestToken = Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("oauth_token");
		// The sns_type extra chooses the service; any value other than QQWeibo is treated as Sina.
		WeiboService service = "QQWeibo".equals(started.intent.getStringExtra("sns_type")) ? sns.qq : sns.sina;
		// Both calls return the callback URL the service would redirect the browser to.
		String back = snsUser == null ? service.deny(requestToken) : service.approve(requestToken, snsUser);
		// Passing that URL to the WebViewClient imitates the redirect, so the activity's own
		// callback handling runs.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, back);
		TestEnv.waitFor(a::isFinishing);
		// On refusal this is null, as the refused-authorization test asserts.
		Intent result = shadowOf(a).getResultIntent();
		// Delivering the result runs the host's onActivityResult, as after a real authorization.
		shadowOf(host).receiveResult(started.intent, shadowOf(a).getResultCode(), result);
		return result;
	}

	/** J5: authorizing Sina and choosing "create an account" signs in; the friend finder lists Sina friends on the app. */
	@Test
	public void sinaSignInCreatesAccountAndListsFriendsOnTheApp() throws Exception {
		sns.sina.addUser("31" + n, "sa" + n, "新浪甲" + n);
		sns.sina.addUser("32" + n, "sb" + n, "新浪乙" + n);
		// The friend also gets an app account bound to Sina uid "32" + n, so the finder should
		// list them as a user of the app.
		sns.sina.befriend("31" + n, "32" + n);
		JSONObject friend = TestEnv.newUser("sb" + n + "@example.com", "乙" + n);
		TestEnv.call("POST", "account/bind", friend.getString("access_token"), "type", "sina",
				"thirdparty_uid", "32" + n, "thirdparty_name", "sb" + n);

		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		SnsConnectionHelper.startAuthorization(host, SnsType.SinaWeibo, false);
		SnsAccount account = authorize(host, "sa" + n).getParcelableExtra("sns");

		Intent login = new Intent(app, LoginWithSnsActivity.class).putExtra("sns", account);
		LoginWithSnsActivity a = Robolectric.buildActivity(LoginWithSnsActivity.class, login).setup().get();
		// Creates a new app account for the Sina identity and signs it in.
		a.findViewById(R.id.login_with_sns_create_new_account).performClick();
		TestEnv.waitFor(a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		String me = UserPrefs.getUserId(app);
		// account_status should list the Sina binding that the new account received.
		JSONObject status = TestEnv.call("GET", me + "/account_status", UserPrefs.getOauthToken(app));
		assertEquals("31" + n, status.getJSONObject("thirdparty_bound").getJSONObject("sina").getString("thirdparty_uid"));

		SnsAccount signedIn = shadowOf(a).getResultIntent().getParcelableExtra("sns");
		Intent find = new Intent(app, InstantFindFriendsActivity.class).putExtra("sns", signedIn);
		InstantFindFriendsActivity f = Robolectric.buildActivity(InstantFindFriendsActivity.class, find).setup().get();
		ListView list = f.findViewById(R.id.instant_find_friends_list);
		TestEnv.waitFor(() -> list.getAdapter() != null);
		// The first row is built directly from the adapter, so no layout pass is needed.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("乙" + n, ((TextView) row.findViewById(R.id.instant_find_friends_list_item_name)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.instant_find_friends_list_item_add_friend).getVisibility());
	}

	/** J28: Settings binds QQ Weibo after authorization and stores the account; unbinding removes it again. */
	@Test
	public void qqBoundFromSettingsAndUnbound() throws Exception {
		JSONObject token = signedInUser();
		String access = token.getString("access_token");
		sns.qq.addUser("qq" + n, "qc" + n, "腾讯丙" + n);
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// Clicks start only after Settings' background load has set the email flag in UserPrefs.
		TestEnv.waitFor(() -> UserPrefs.isEmailSetByUser(app));
		settings.findViewById(R.id.setting_sync_qq_weibo_item).performClick();
		authorize(settings, "qc" + n);
		// Polled because the binding request ends in the background after the result arrives.
		TestEnv.waitFor(() -> SnsAccountHelper.isSnsBound(app, SnsType.QQWeibo));
		assertTrue(UserPrefs.isQqBound(app));
		JSONObject bound = TestEnv.call("GET", token.getString("user_id") + "/account_status", access);
		// Under thirdparty_bound, the server keys QQ Weibo as tencent.
		assertEquals("qq" + n, bound.getJSONObject("thirdparty_bound").getJSONObject("tencent").getString("thirdparty_uid"));

		// Now that QQ is bound, the same row starts UnbindingAccountActivity instead of
		// authorization.
		settings.findViewById(R.id.setting_sync_qq_weibo_item).performClick();
		Intent next = shadowOf(settings).getNextStartedActivity();
		UnbindingAccountActivity u = Robolectric.buildActivity(UnbindingAccountActivity.class, next).setup().get();
		u.findViewById(R.id.unbinding_account_unbinding).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestEnv.waitFor(u::isFinishing);
		assertFalse(SnsAccountHelper.isSnsBound(app, SnsType.QQWeibo));
		assertFalse(UserPrefs.isQqBound(app));
		JSONObject after = TestEnv.call("GET", token.getString("user_id") + "/account_status", access);
		// The tencent key is removed entirely, not left empty.
		assertFalse(after.getJSONObject("thirdparty_bound").has("tencent"));
	}

	/** A Sina account bound in Settings stays bound after Settings' own refresh from account_status. */
	@Test
	public void sinaBindingSurvivesSettingsRefresh() throws Exception {
		signedInUser();
		sns.sina.addUser("35" + n, "sf" + n, "新浪己" + n);
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		TestEnv.waitFor(() -> UserPrefs.isEmailSetByUser(app));
		settings.findViewById(R.id.setting_sync_sina_weibo_item).performClick();
		authorize(settings, "sf" + n);
		TestEnv.waitFor(() -> UserPrefs.isSinaBound(app));

		// The new instance refreshes from account_status, and settle waits for that work so the
		// checks below see its result.
		SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
		TestEnv.settle();
		assertTrue(UserPrefs.isSinaBound(app));
		// The label is the template filled with the Sina screen name, so the binding kept its name
		// through the refresh.
		assertEquals(app.getString(R.string.sync_sina_weibo_template, "sf" + n),
				((TextView) again.findViewById(R.id.setting_sync_sina_weibo_item_label)).getText().toString());
	}

	/** J26: a Sina friend not on the app is invited; leaving the screen posts the @mention status on Sina. */
	@Test
	public void invitingSinaFriendPostsInvitationStatus() throws Exception {
		signedInUser();
		sns.sina.addUser("33" + n, "sd" + n, "新浪丁" + n);
		sns.sina.addUser("34" + n, "se" + n, "新浪戊" + n);
		sns.sina.befriend("33" + n, "34" + n);
		// The controller is kept so the lifecycle can be run to destroy later.
		ActivityController<SinaWeiboFriendsActivity> c = Robolectric.buildActivity(SinaWeiboFriendsActivity.class).setup();
		SinaWeiboFriendsActivity a = c.get();
		String prompt = app.getString(R.string.sina_weibo_authorize_hint_dialog_title);
		// With no Sina binding, the screen shows a prompt; only the AlertDialog with that title is
		// confirmed, and this starts authorization.
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && prompt.contentEquals(shadowOf((AlertDialog) d).getTitle())) {
				((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			}
		}
		authorize(a, "sd" + n);
		ListView list = a.findViewById(R.id.sina_weibo_friends_list);
		// Waits until the list holds exactly one row: the single Sina friend added above.
		TestEnv.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		// Authorization stored the Sina screen name under bind_sina_user_name.
		assertEquals("sd" + n, PreferenceManager.getDefaultSharedPreferences(app).getString("bind_sina_user_name", null));
		row.findViewById(R.id.sina_weibo_friends_list_item_invite).performClick();

		// The invitation status is posted only as the screen goes away, so pause, stop and destroy
		// are run.
		c.pause().stop().destroy();
		TestEnv.waitFor(() -> {
			for (WeiboService.Post p : sns.sina.posts()) {
				// An invitation is a post by the inviter, "33" + n, whose text starts with @, the
				// friend's display name and a space.
				if (p.userId.equals("33" + n) && p.text.startsWith("@新浪戊" + n + " ")) {
					return true;
				}
			}
			return false;
		});
	}

	/** J5: a refused authorization returns no account and stores no session: the user stays signed out. */
	@Test
	public void refusedAuthorizationLeavesUserSignedOut() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		SnsConnectionHelper.startAuthorization(host, SnsType.SinaWeibo, false);
		// Passing null makes authorize deny the request.
		Intent result = authorize(host, null);
		assertNull(result);
		// The toast is compared with a literal text, not with a resource id.
		assertEquals("授权失败，请稍后再试", ShadowToast.getTextOfLatestToast());
		assertNull(UserPrefs.getUserId(app));
		assertNull(UserPrefs.getOauthToken(app));
	}
}

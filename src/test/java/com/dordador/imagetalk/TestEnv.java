/*
 * Holds the servers and helpers that the Robolectric tests share. The servers sit in static
 * fields, so each starts once per JVM and outlives individual tests, while server() resets
 * NetUtils.baseUrl on every call. Tests call server(), newUser and signIn in set-up, talk to the
 * server directly through call, and keep pace with the app's background threads through waitFor
 * and settle.
 */
package com.dordador.imagetalk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dordador.util.NetUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import stubs.server.ApiServer;
import stubs.sns.SnsServer;

/** Shared test helpers: the API stand-in server, accounts made through its API, and waiting on the app's background work. */
public final class TestEnv {
	private static ApiServer server;
	private static SnsServer sns;

	/** Starts the API stand-in once per JVM and points the app at it, as the app's api_base_url setting does. */
	public static ApiServer server() throws Exception {
		if (server == null) {
			server = ApiServer.start(0);
		}
		// Set on every call, not only at start, so each test begins with the app pointed at this
		// server even if an earlier test changed baseUrl and failed before restoring it.
		NetUtils.baseUrl = server.baseUrl();
		return server;
	}

	/** Starts the port-80 stand-in once (Weibo services, static map images): the code's URLs name these hosts on port 80. */
	public static SnsServer sns() throws Exception {
		if (sns == null) {
			// If start throws, sns stays null and the next call tries again.
			sns = SnsServer.start(80);
		}
		return sns;
	}

	/** Calls the stand-in directly (form POST when form != null, else GET); returns the parsed JSON answer. */
	public static JSONObject call(String method, String path, String token, String... form) throws Exception {
		// Goes through server(), so every direct call also makes sure the server runs and resets
		// NetUtils.baseUrl.
		HttpURLConnection c = (HttpURLConnection) new URL(server().baseUrl() + "/" + path).openConnection();
		c.setRequestMethod(method);
		// Sign-up and oauth/token calls pass a null token and so send no Authorization header.
		if (token != null) {
			c.setRequestProperty("Authorization", "Token token=\"" + token + "\"");
		}
		// Varargs give an empty array when no pairs are passed, so with no pairs the request has
		// no body, whatever the method.
		if (form.length > 0) {
			StringBuilder body = new StringBuilder();
			// form alternates names and values, and only values are URL-encoded; for example
			// ("lat", "39.99", "long", "116.27") becomes lat=39.99&long=116.27. An odd count
			// throws on the last name.
			for (int i = 0; i < form.length; i += 2) {
				body.append(i == 0 ? "" : "&").append(form[i]).append('=')
						.append(URLEncoder.encode(form[i + 1], "UTF-8"));
			}
			// getOutputStream throws unless doOutput is set first.
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		// Statuses of 400 and up are read from the error stream, so a refused call returns the
		// server's JSON instead of throwing.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		in.transferTo(bytes);
		// The answer must be a JSON object; an array or an empty body makes the constructor throw.
		return new JSONObject(bytes.toString("UTF-8"));
	}

	/** Signs up a user with email and password through the API and returns its oauth/token answer (access_token, user_id). */
	public static JSONObject newUser(String email, String name) throws Exception {
		// The sign-up answer isn't checked; a failed sign-up surfaces when getString below finds
		// no access_token and throws JSONException.
		call("POST", "account/users", null, "email", email, "password", "secret1", "confirm", "secret1",
				"app_name", "com.dordador.imagetalk");
		JSONObject token = call("POST", "oauth/token", null, "username", email, "password", "secret1",
				"grant_type", "password", "client_id", "test");
		// This name is what screens show for the user, for example 张三 in the splash viewer header.
		call("POST", "profiles", token.getString("access_token"), "name", name);
		return token;
	}

	/** Stores the session the way LoginActivity does, so the app starts signed in as this user. */
	public static void signIn(JSONObject token, String email) {
		Context context = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the values are stored before the next activity is built.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("email", email)
				.putString("oauth_token", token.optString("access_token"))
				.putString("user_id", token.optString("user_id")).putBoolean("activated", true)
				.putBoolean("app_activated", true).commit();
	}

	/**
	 * Waits until the app's worker threads are idle and the main looper is empty, so that no late
	 * report of one test (an avatar download's, say) runs while Robolectric sets up the next.
	 */
	public static void settle() {
		waitFor(() -> {
			// Busy means a thread with a default pool, Thread or AsyncTask name that is RUNNABLE;
			// a thread with another name, or one blocked or waiting, counts as idle.
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				String name = t.getName();
				if ((name.startsWith("pool-") || name.startsWith("Thread-") || name.startsWith("AsyncTask"))
						&& t.getState() == Thread.State.RUNNABLE) {
					return false;
				}
			}
			// Reached only when no such worker is running; an empty main looper then means no
			// queued result is still waiting.
			return shadowOf(Looper.getMainLooper()).isIdle();
		});
	}

	/** Runs the main looper until the condition holds (background threads answer meanwhile); fails after 10 s. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Background threads post their results to the main looper, and idle() runs them here
			// on the test thread before the condition is read.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in 10 s");
			}
			try {
				// The short sleep gives worker threads time between polls: about 500 polls fit in
				// the 10 s if each is quick.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}

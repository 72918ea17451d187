/*
 * Checks shared utilities under Robolectric with fixed inputs and exact expected outputs. The
 * areas covered are the upload-queue provider reached through the content resolver, URL building,
 * avatar download into the image cache, OAuth signing, RC4, lunar date text and pinyin sorting.
 * Only the URL and avatar tests call TestEnv.server(), and only the avatar test waits for
 * background loading. The hex helper turns cipher bytes into upper-case pairs so they can be
 * compared as strings.
 */
package com.dordador.imagetalk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.dordador.imagetalk.model.PhotoPostItem;
import com.dordador.imagetalk.model.UserBrief;
import com.dordador.imagetalk.model.UserDetail;
import com.dordador.imagetalk.providers.ImageTalkContract.AvatarCache;
import com.dordador.imagetalk.providers.ImageTalkContract.PhotoPostQueue;
import com.dordador.imagetalk.view.AvatarView;
import com.dordador.sns.connection.SnsConnectionHelper;
import com.dordador.sns.connection.oauth1.OAuthParam;
import com.dordador.util.ContactComparator;
import com.dordador.util.ImageLoader;
import com.dordador.util.ImageUtils;
import com.dordador.util.NetUtils;
import com.dordador.util.PicLoader;
import com.dordador.util.PinyinUtils;
import com.dordador.util.PostQueueHelper;
import com.dordador.util.Rc4Cipher;
import com.dordador.util.UrlBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The provider's upload queue, URLs, picture loading, and the rules of the classes written for the core gaps. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Lets this test's background work end before the next test's set-up (TestEnv.settle). */
	@After
	public void settle() {
		TestEnv.settle();
	}

	/** The manifest's provider keeps a queued photo row as PostPhotoActivity writes it; posted rows stop being pending. */
	@Test
	public void photoQueueRowIsStoredAndReadBackThroughTheResolver() {
		// The stored user id matches the row's user_id below.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("user_id", "queue-owner").commit();
		ContentValues values = new ContentValues();
		values.put("name", "西湖晨雾");
		values.put("full_path", "/sdcard/DCIM/west_lake.jpg");
		values.put("md5", "0cc175b9c0f1b6a831c399e269772661");
		values.put("album_id", "7");
		values.put("album_name", "杭州");
		values.put("created_at", 1355400000L);
		values.put("updated_at", 1355400060L);
		values.put("longitude", 120.15);
		values.put("latitude", 30.25);
		values.put("user_id", "queue-owner");
		// No status is put, yet item.status reads back as 2 below, so the insert path supplies it.
		app.getContentResolver().insert(PhotoPostQueue.CONTENT_URI, values);

		// The md5 is the key for both the query and the update.
		Cursor c = PhotoPostQueue.queryByMd5(app.getContentResolver(), "0cc175b9c0f1b6a831c399e269772661");
		assertTrue(c.moveToFirst());
		PhotoPostItem item = ImageUtils.readPhotoRecord(c);
		c.close();
		assertEquals("西湖晨雾", item.name);
		assertEquals("/sdcard/DCIM/west_lake.jpg", item.fullPath);
		// album_name comes back as item.album.
		assertEquals("杭州", item.album);
		assertEquals(2, item.status);
		assertEquals(1355400000L, item.createdAt);
		assertEquals(30.25, item.latitude, 1e-9);
		assertTrue(PostQueueHelper.hasPendingPosts(app));

		ContentValues posted = new ContentValues();
		posted.put("post_status", 4);
		// Setting post_status to 4 takes the row out of the pending set.
		PhotoPostQueue.updateByMd5(app.getContentResolver(), "0cc175b9c0f1b6a831c399e269772661", posted);
		assertFalse(PostQueueHelper.hasPendingPosts(app));
	}

	/** Path segments and query values are UTF-8 percent-encoded after NetUtils.baseUrl. */
	@Test
	public void urlEncodesChineseSpacesAndCommasAfterTheApiRoot() throws Exception {
		TestEnv.server();
		String url = new UrlBuilder().appendPath("search").appendPath("profile").appendParam("exactly", "1")
				.appendParam("name", "王 小明,Li").toString();
		// Chinese is percent-encoded as UTF-8 bytes, the space becomes "+" and the comma %2C, as
		// form encoding does. Plain ASCII such as "Li" and "1" stays as it is.
		assertEquals(NetUtils.baseUrl + "/search/profile?exactly=1&name=%E7%8E%8B+%E5%B0%8F%E6%98%8E%2CLi", url);
	}

	/** A user's picture is downloaded from the API, recorded in the avatar cache and decoded for the view to draw. */
	@Test
	public void avatarViewGetsTheUsersPictureFromTheServer() throws Exception {
		TestEnv.server();
		// Mounted external storage with free blocks is faked, since the picture is saved to a file
		// that the cache row points at.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		String uid = TestEnv.newUser("avatar" + System.nanoTime() + "@example.com", "画像").getString("user_id");
		UserBrief user = new UserBrief(uid, "画像");
		AvatarView view = new AvatarView(app);
		ImageLoader imageLoader = new ImageLoader();
		view.setPicItem(new PicLoader(app), imageLoader, user);

		// The memory-cache key is the user id plus a suffix taken from the view.
		String key = ImageUtils.appendViewSuffix(uid, view);
		// Download and decode run in the background; the bitmap appearing in the memory cache
		// marks them done.
		TestEnv.waitFor(() -> ImageLoader.getCachedBitmap(key) != null);
		Cursor row = AvatarCache.queryByUuid(app.getContentResolver(), uid);
		assertTrue(row.moveToFirst());
		// The cache row records which picture URL was fetched, and its file must be non-empty.
		assertEquals(user.getPicture(), row.getString(row.getColumnIndexOrThrow("picture")));
		assertTrue(new File(row.getString(row.getColumnIndexOrThrow("full_path"))).length() > 0);
		row.close();
		// Stops the loader so its work does not run on into the next test.
		imageLoader.stop();
	}

	/** OAuth 1.0 HMAC-SHA1 signing, checked against the spec's example (OAuth Core 1.0, appendix A.5). */
	@Test
	public void oauthSignatureMatchesThePublishedExample() throws Exception {
		// Fixed inputs only, with no clock or random value, so the signature is deterministic and
		// one exact base64 value can be compared.
		ArrayList<OAuthParam> params = SnsConnectionHelper.buildOAuthParams("dpf43f3p2l4k3l03", "nnch734d00sl2jdk",
				"kllo9940pd9333jh", "1191242096");
		// Request parameters are added to the OAuth ones because OAuth 1.0 signs them as part of
		// the base string.
		params.add(new OAuthParam("file", "vacation.jpg"));
		params.add(new OAuthParam("size", "original"));
		// The last two arguments are the secrets that form the HMAC key.
		assertEquals("tR3+Ty81lMeYAr/Fid0kMTYa/WM=", SnsConnectionHelper.signGetRequest(
				"http://photos.example.net/photos", params, "kd94hf93k423kf44", "pfkkdhi9sl3r4s00"));
	}

	/** RC4 against the common test vectors; the key stream continues across calls. */
	@Test
	public void rc4MatchesKnownVectors() {
		Rc4Cipher rc4 = new Rc4Cipher("Secret".getBytes());
		byte[] out = rc4.crypt("Attack at dawn".getBytes());
		assertEquals("45A01F645FC35B383552544B9BF5", hex(out));
		Rc4Cipher split = new Rc4Cipher("Key".getBytes());
		// Encrypting two pieces in turn on one instance must equal a single run over the joined
		// text, so the key stream state carries over between calls.
		assertEquals("BBF316E8D940AF0AD3", hex(split.crypt("Plain".getBytes())) + hex(split.crypt("text".getBytes())));
		// A fresh cipher with the same key decrypts the output, since RC4 applies the same
		// operation both ways.
		assertArrayEquals("Attack at dawn".getBytes(), new Rc4Cipher("Secret".getBytes()).crypt(out));
	}

	/** The weather line starts with the lunar date (leap months marked) and ends with the lunar festival. */
	@Test
	public void lunarDateAndFestivalOfKnownDays() {
		Calendar dragonBoat = Calendar.getInstance();
		// Noon keeps the instant well inside the day in any local time zone.
		dragonBoat.set(2012, Calendar.JUNE, 23, 12, 0, 0);
		// With null weather parts only the lunar date and the festival remain, joined by spaces.
		assertEquals("农历五月初五    端午节", ImageUtils.buildWeatherDescription(app, dragonBoat.getTimeInMillis(), null, null));
		Calendar leap = Calendar.getInstance();
		leap.set(2012, Calendar.MAY, 21, 12, 0, 0);
		// A day with no festival leaves only trailing spaces after the date.
		assertEquals("农历闰四月初一  ", ImageUtils.buildWeatherDescription(app, leap.getTimeInMillis(), null, null));
	}

	/** Friends are sorted by the pinyin of their names, Latin names among them by letter. */
	@Test
	public void chineseNamesSortByPinyin() {
		List<UserDetail> friends = new ArrayList<UserDetail>();
		for (String name : new String[] { "张伟", "Wendy", "李娜", "阿明" }) {
			UserDetail friend = new UserDetail(name, name);
			// Each friend's pinyin is set before sorting, since the comparator is given that
			// field.
			friend.pinyin = PinyinUtils.toPinyin(name);
			friends.add(friend);
		}
		Collections.sort(friends, new ContactComparator());
		List<String> names = new ArrayList<String>();
		for (UserDetail friend : friends) {
			names.add(friend.name);
		}
		// Latin "Wendy" sorts by its letter W among the pinyin initials A, L and Z.
		assertEquals(Arrays.asList("阿明", "李娜", "Wendy", "张伟"), names);
		// Pinyin comes out in upper case, with no tone marks or spaces.
		assertEquals("ZHANGWEI", friends.get(3).pinyin);
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// %02X gives two upper-case digits per byte; a negative byte prints as its low eight
			// bits, so -1 becomes FF.
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}
}

package com.dordador.imagetalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dordador.imagetalk.model.PhotoGroup;
import com.dordador.imagetalk.service.PlaceAddressUpdateService;
import com.dordador.imagetalk.service.RequestLocationWithCellIdService;
import com.dordador.util.CellIdLocator;
import com.dordador.util.NetUtils;
import com.dordador.util.UrlBuilder;
import com.dordador.util.UserPrefs;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.sns.SnsServer;

/** J16, J17, J18: nearby places, a place page with its photos and comments, following places. */
@RunWith(RobolectricTestRunner.class)
public class PlacesTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private String token;
	private String uid;
	private String placeId;
	private String name;

	@Before
	public void setUp() throws Exception {
		TestEnv.server();
		String email = "places" + System.nanoTime() + "@example.com";
		JSONObject t = TestEnv.newUser(email, "阿强");
		TestEnv.signIn(t, email);
		token = t.getString("access_token");
		uid = t.getString("user_id");
		name = "天坛公园" + System.nanoTime() % 1000;
		placeId = TestEnv.call("POST", "places", token, "name", name, "address", "天坛东里甲1号",
				"long", "116.4107", "lat", "39.8822").getString("id");
		postPhoto("祈年殿");
	}

	/** Lets this test's background work end before the next test's set-up (TestEnv.settle). */
	@After
	public void settle() {
		TestEnv.settle();
	}

	/** Uploads a photo taken at the place (multipart POST {uid}/photos with place_id), as the upload queue does. */
	private void postPhoto(String name) throws Exception {
		File png = File.createTempFile("place", ".png");
		ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "png", png);
		ArrayList<BasicNameValuePair> form = new ArrayList<BasicNameValuePair>();
		form.add(new BasicNameValuePair("name", name));
		form.add(new BasicNameValuePair("place_id", placeId));
		NetUtils.postPicture(app, new UrlBuilder().append(uid).append("photos").toString(), token, png, form);
	}

	/** Opens an entry of the home screen's left menu and returns the intent it starts. */
	private static Intent fromHomeMenu(int itemId) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// the home screen starts its background services (and sets app_active) a second after it opens
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		main.findViewById(itemId).performClick();
		return shadowOf(main).getNextStartedActivity();
	}

	/** The index of the first row holding the given place, or -1. */
	private static int rowOf(ListView list, String placeName) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof PhotoGroup && placeName.equals(((PhotoGroup) item).name)) {
				return i;
			}
		}
		return -1;
	}

	/** J16: a location fix from the location manager runs through the address service and lists the place nearby. */
	@Test
	public void nearbyPlacesAreListedForTheLocationGiven() throws Exception {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Intent intent = fromHomeMenu(R.id.left_navigation_place_item);
		assertEquals(PlaceActivity.class.getName(), intent.getComponent().getClassName());
		PlaceActivity places = Robolectric.buildActivity(PlaceActivity.class, intent).setup().get();

		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(39.8830);
		here.setLongitude(116.4100);
		here.setAccuracy(30);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(here);
		// the host runs the address updates that the location broadcasts started
		final List<Intent> updates = new ArrayList<Intent>();
		TestEnv.waitFor(() -> {
			for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app)
					.getNextStartedService()) {
				if (started.getComponent() != null
						&& PlaceAddressUpdateService.class.getName().equals(started.getComponent().getClassName())) {
					updates.add(started);
				}
			}
			return !updates.isEmpty();
		});
		for (Intent update : updates) {
			Robolectric.buildService(PlaceAddressUpdateService.class, update).create().startCommand(0, 1);
		}

		final ListView list = (ListView) places.findViewById(R.id.neighborhood_content_list);
		TestEnv.waitFor(() -> rowOf(list, name) >= 0);
		assertEquals(39.8830, UserPrefs.getSavedLocation(app).getLatitude(), 1e-6);
		// Once the one-shot update's PlaceUpdated is handled, no further update starts
		TestEnv.waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(sent -> "com.dordador.imagetalk.PlaceUpdated".equals(sent.getAction())));
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app)
				.getNextStartedService()) {
			assertFalse(PlaceAddressUpdateService.class.getName().equals(started.getComponent().getClassName()));
		}
	}

	/** The phone's Wi-Fi reports this access point. */
	private void hearWifi(String mac) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress(mac);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	/** The next started PlaceAddressUpdateService with this one-shot flag: the location it was handed. */
	private Intent nextAddressUpdate(boolean oneShot) {
		final Intent[] found = new Intent[1];
		TestEnv.waitFor(() -> {
			for (Intent started = shadowOf(app).getNextStartedService(); found[0] == null && started != null; started = shadowOf(app)
					.getNextStartedService()) {
				if (started.getComponent() != null
						&& PlaceAddressUpdateService.class.getName().equals(started.getComponent().getClassName())
						&& started.getBooleanExtra("extra_key_update_oneshot", !oneShot) == oneShot) {
					found[0] = started;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/**
	 * With no location fix, the access point heard gives the position, from the home screen's cell-id
	 * request and from the cell-id service; outside China the location API gives its address; an unknown one gives none.
	 */
	@Test
	public void positionAndAddressAreFoundByWifiWithoutGps() throws Exception {
		SnsServer sns = TestEnv.sns();
		sns.location.addPlace(new JSONObject("{latitude:39.9087,longitude:116.3975,accuracy:80,"
				+ "wifi_towers:[{mac_address:'00:1a:2b:3c:4d:01'}],address:{country_code:CN,country:中国,region:北京市,city:北京}}"));
		sns.location.addPlace(new JSONObject("{latitude:48.8584,longitude:2.2945,accuracy:80,wifi_towers:[{mac_address:'00:1a:2b:3c:4d:02'}],"
				+ "address:{country_code:FR,country:France,region:Île-de-France,county:Paris,city:Paris,street:'Avenue Anatole France',street_number:5}}"));
		hearWifi("00:1a:2b:3c:4d:02");
		Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // app_active
		Intent update = nextAddressUpdate(true);
		assertEquals(48.8584, UserPrefs.getSavedLocation(app).getLatitude(), 1e-6);
		Robolectric.buildService(PlaceAddressUpdateService.class, update).create().startCommand(0, 1);
		TestEnv.waitFor(() -> "France Île-de-France Paris ParisAvenue Anatole France5".equals(UserPrefs.getAddress(app)));

		hearWifi("00:1A:2B:3C:4D:01");
		Robolectric.buildService(RequestLocationWithCellIdService.class).create().startCommand(0, 1);
		Location found = nextAddressUpdate(false).getParcelableExtra("extrac_key_location");
		assertEquals(116.3975, found.getLongitude(), 1e-6);

		hearWifi("00:1a:2b:3c:4d:ff");
		assertNull(CellIdLocator.locate(app));
		// a failed lookup while the app is active still schedules the next one
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		alarms.cancel(PendingIntent.getService(app, 0, new Intent("com.dordador.imagetalk.RequestLocationWithCellId"), 0));
		Robolectric.buildService(RequestLocationWithCellIdService.class).create().startCommand(0, 1);
		TestEnv.waitFor(() -> shadowOf(alarms).getNextScheduledAlarm() != null);
	}

	/** Three address lookups in China that meet while the first runs are each answered, one after another. */
	@Test
	public void queuedAddressLookupsAreAllAnswered() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("app_active", true).commit();
		ImageTalkApplication.requests.clear(); // as MainActivity leaves it
		ServiceController<PlaceAddressUpdateService> service = Robolectric.buildService(PlaceAddressUpdateService.class)
				.create();
		for (int i = 0; i < 3; i++) {
			Location fix = new Location(LocationManager.NETWORK_PROVIDER);
			fix.setLatitude(39.88 + i / 100.0);
			fix.setLongitude(116.41);
			fix.setAccuracy(30);
			fix.setTime(System.currentTimeMillis());
			service.withIntent(new Intent(app, PlaceAddressUpdateService.class).putExtra("extrac_key_location", fix)
					.putExtra("extra_key_update_oneshot", true)).startCommand(0, i + 1);
		}
		// all three lookups wait on the main thread before it runs the first
		long end = System.currentTimeMillis() + 10000;
		while (queuedOnMainThread("ReverseGeocodeTask") < 3) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		TestEnv.waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
				.filter(sent -> "com.dordador.imagetalk.PlaceUpdated".equals(sent.getAction())).count() == 3);
	}

	/** The number of messages on the main thread's queue whose callback is of the named class. */
	private static int queuedOnMainThread(String callbackClass) throws Exception {
		MessageQueue queue = Looper.getMainLooper().getQueue();
		Field head = MessageQueue.class.getDeclaredField("mMessages");
		Field next = Message.class.getDeclaredField("next");
		head.setAccessible(true);
		next.setAccessible(true);
		int count = 0;
		synchronized (queue) {
			for (Message m = (Message) head.get(queue); m != null; m = (Message) next.get(m)) {
				if (m.getCallback() != null && callbackClass.equals(m.getCallback().getClass().getSimpleName())) {
					count++;
				}
			}
		}
		return count;
	}

	/** J17: the nearby place opens its page, which shows its photo and posts a comment on the place. */
	@Test
	public void placePageShowsItsPhotosAndTakesAComment() throws Exception {
		Location saved = new Location(LocationManager.NETWORK_PROVIDER);
		saved.setLatitude(39.8830);
		saved.setLongitude(116.4100);
		UserPrefs.saveLocation(app, saved);
		PlaceActivity places = Robolectric.buildActivity(PlaceActivity.class, fromHomeMenu(R.id.left_navigation_place_item))
				.setup().get();
		final ListView list = (ListView) places.findViewById(R.id.neighborhood_content_list);
		TestEnv.waitFor(() -> rowOf(list, name) >= 0);
		View row = list.getAdapter().getView(rowOf(list, name), null, list);
		row.findViewById(R.id.neighborhood_photos_list_item_place_layout).performClick();

		final PlacePhotosViewerActivity page = Robolectric
				.buildActivity(PlacePhotosViewerActivity.class, shadowOf(places).getNextStartedActivity()).setup().get();
		assertEquals(name, ((TextView) page.findViewById(R.id.place_photos_viewer_title)).getText().toString());
		TestEnv.waitFor(() -> page.photoAdapter.getCount() == 1);
		assertEquals("祈年殿", page.photoAdapter.getItem(0).name);

		((EditText) page.findViewById(R.id.place_photos_viewer_comment_input)).setText("人好多");
		page.findViewById(R.id.place_photos_viewer_comment_send).performClick();
		TestEnv.waitFor(() -> "评论发表成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		JSONArray comments = TestEnv.call("GET", placeId + "/comments", token).getJSONArray("data");
		assertEquals("人好多", comments.getJSONObject(0).getString("content"));
		assertEquals(uid, comments.getJSONObject(0).getJSONObject("author").getString("id"));
	}

	/** A place forwarded to the feed opens its page with its static map, drawn at the page's width. */
	@Test
	public void forwardedPlaceOpensWithItsMap() throws Exception {
		TestEnv.sns();
		PhotosTest.mountSdCard(); // the map is kept in the picture cache
		TestEnv.call("POST", placeId + "/forward", token, "message", "周末去");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView feeds = main.findViewById(R.id.main_feeds_list);
		TestEnv.waitFor(() -> main.feedsAdapter != null && main.feedsAdapter.getSource().getCount() > 0
				&& main.feedsAdapter.getView(0, null, feeds).findViewById(R.id.forward_place_feed_item_photo_layout) != null);
		main.feedsAdapter.getView(0, null, feeds).findViewById(R.id.forward_place_feed_item_photo_layout).performClick();

		PlacePhotosViewerActivity page = Robolectric.buildActivity(PlacePhotosViewerActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		TestEnv.waitFor(() -> page.mapPhotoBitmap != null); // else the page says 地图加载失败
		assertEquals(View.VISIBLE, page.findViewById(R.id.place_photos_viewer_map).getVisibility());
		int width = page.getResources().getDisplayMetrics().widthPixels;
		assertEquals(width, page.mapPhotoBitmap.getWidth());
		assertEquals(width / 2, page.mapPhotoBitmap.getHeight());
	}

	/** J18: a place picked among the recommended ones is followed, and the places screen (on a 480x800 screen) lists it as followed. */
	@Test
	@Config(qualifiers = "w480dp-h800dp")
	public void followedPlaceShowsInFollowedTab() throws Exception {
		final RecommendationPlacesActivity picker = Robolectric.buildActivity(RecommendationPlacesActivity.class).setup().get();
		final ListView choices = (ListView) picker.findViewById(R.id.recommendation_place_layout_listview);
		TestEnv.waitFor(() -> choices.getAdapter() != null && choices.getAdapter().getCount() > 1);
		for (int i = 0; i < choices.getAdapter().getCount() - 1; i++) {
			View row = choices.getAdapter().getView(i, null, choices);
			if (name.equals(((TextView) row.findViewById(R.id.recommendation_place_list_item_name_text)).getText().toString())) {
				row.findViewById(R.id.recommendation_place_list_item_follow_btn).performClick();
			}
		}
		picker.findViewById(R.id.recommendation_place_layout_done).performClick();
		assertTrue(picker.isFinishing());
		TestEnv.waitFor(() -> following().length() == 1);

		PlaceActivity places = Robolectric.buildActivity(PlaceActivity.class, fromHomeMenu(R.id.left_navigation_place_item))
				.setup().get();
		places.findViewById(R.id.place_operatepage_tab_followplace_indicator).performClick();
		final ListView followed = (ListView) places.findViewById(R.id.my_following_place_list);
		TestEnv.waitFor(() -> followed.getAdapter() != null && followed.getAdapter().getCount() > 1);
		View row = followed.getAdapter().getView(followed.getHeaderViewsCount(), null, followed);
		assertEquals(name, ((TextView) row.findViewById(R.id.my_following_place_list_item_name)).getText().toString());
	}

	/** A place of the hot tab (the app's own list) opens its page from the stand-in. */
	@Test
	public void hotPlaceOpensItsPage() throws Exception {
		PlaceActivity places = Robolectric.buildActivity(PlaceActivity.class, fromHomeMenu(R.id.left_navigation_place_item))
				.setup().get();
		places.findViewById(R.id.place_operatepage_tab_hotplace_indicator).performClick();
		ListView hot = (ListView) places.findViewById(R.id.hot_place_list);
		hot.getAdapter().getView(0, null, hot).findViewById(R.id.hot_place_list_item_cover_layout).performClick();
		final PlacePhotosViewerActivity page = Robolectric
				.buildActivity(PlacePhotosViewerActivity.class, shadowOf(places).getNextStartedActivity()).setup().get();
		TextView title = (TextView) page.findViewById(R.id.place_photos_viewer_title);
		TestEnv.waitFor(() -> "天安门广场".contentEquals(title.getText()));
	}

	private JSONArray following() {
		try {
			return TestEnv.call("GET", uid + "/following/places", token).getJSONArray("data");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** A place comment longer than 140 characters shows how far over it is, in the error colour. */
	@Test
	public void overlongCommentCountsBelowZero() throws Exception {
		Intent intent = new Intent(app, PlacePhotosViewerActivity.class).putExtra("image_event_location_uuid", placeId);
		PlacePhotosViewerActivity page = Robolectric.buildActivity(PlacePhotosViewerActivity.class, intent).setup().get();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 150; i++) {
			text.append('好');
		}
		((EditText) page.findViewById(R.id.place_photos_viewer_comment_input)).setText(text);
		TextView left = (TextView) page.findViewById(R.id.place_photos_viewer_comment_count);
		assertEquals("-10", left.getText().toString());
		assertEquals(page.getResources().getColor(R.color.words_rest_length_err_color), left.getCurrentTextColor());
	}
}

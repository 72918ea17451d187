/*
 * Robolectric tests of the My albums screens, run against the test server that TestEnv provides.
 * Before each test, setUp signs in a fresh user and keeps its token and id. Helpers upload photos
 * directly through NetUtils.postPicture and read album state back from the server's album list.
 * Each screen is opened by building the activity from the intent the previous screen recorded, and
 * chooser results are handed back with receiveResult. Each test checks both the adapter contents
 * on screen and the server's JSON, polling with TestEnv.waitFor while background requests run.
 */
package com.dordador.imagetalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dordador.imagetalk.model.Album;
import com.dordador.imagetalk.view.EndlessAdapter;
import com.dordador.util.NetUtils;
import com.dordador.util.UrlBuilder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J19: my albums: create, rename, privacy, cover, moving photos, and the name rule. */
@RunWith(RobolectricTestRunner.class)
public class AlbumsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set anew by setUp for each test; the user id also serves as the first path segment of every
	 * URL these tests call.
	 */
	private String token;
	private String uid;

	@Before
	public void setUp() throws Exception {
		TestEnv.server();
		// nanoTime makes each test sign up a new account, so earlier runs on the same server do
		// not collide with it.
		String email = "albums" + System.nanoTime() + "@example.com";
		JSONObject t = TestEnv.newUser(email, "小丽");
		// Signing in here makes the screens opened below act as this user, with no trip through
		// the login screen.
		TestEnv.signIn(t, email);
		token = t.getString("access_token");
		uid = t.getString("user_id");
	}

	/** Lets this test's background work end before the next test's set-up (TestEnv.settle). */
	@After
	public void settle() {
		TestEnv.settle();
	}

	/** Uploads a photo into an album (the default one when null) by multipart POST {uid}/photos, as the upload queue does. */
	private String postPhoto(String name, String albumId) throws Exception {
		// A blank 32×32 PNG in a temp file gives the multipart upload a real image to send.
		File png = File.createTempFile("album", ".png");
		ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "png", png);
		ArrayList<BasicNameValuePair> form = new ArrayList<BasicNameValuePair>();
		form.add(new BasicNameValuePair("name", name));
		// Without album_id the photo lands in the default album, which
		// movedPhotosLeaveTheFirstAlbum opens by its type "default".
		if (albumId != null) {
			form.add(new BasicNameValuePair("album_id", albumId));
		}
		// The uploaded photo's id is read from the upload response.
		return NetUtils.postPicture(app, new UrlBuilder().append(uid).append("photos").toString(), token, png, form)
				.getString("id");
	}

	/**
	 * Scans the server's album list for the id and returns null when it is not listed; callers
	 * chain getString on the result, so a missing album ends the test with an exception.
	 */
	private JSONObject serverAlbum(String id) throws Exception {
		JSONArray albums = TestEnv.call("GET", uid + "/albums", token).getJSONArray("data");
		for (int i = 0; i < albums.length(); i++) {
			if (id.equals(albums.getJSONObject(i).getString("id"))) {
				return albums.getJSONObject(i);
			}
		}
		return null;
	}

	/** Opens My albums from the home screen's left menu and waits for its list. */
	private static MyAlbumsActivity openMyAlbums() {
		// Each step builds the next activity from the intent the previous one recorded, as the
		// system would have started it.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.left_navigation_album_item).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		MyAlbumsActivity albums = Robolectric.buildActivity(MyAlbumsActivity.class, intent).setup().get();
		final ListView list = (ListView) albums.findViewById(R.id.my_albums_viewer_list);
		// The rows are only read once the list has its adapter.
		TestEnv.waitFor(() -> list.getAdapter() != null);
		return albums;
	}

	/** The position of the album with the given name (or type) in a list, or -1. */
	private static int rowOf(ListView list, String nameOrType) {
		ListAdapter adapter = list.getAdapter();
		// The adapter null check yields -1 before loading finishes; entries that are not Album,
		// such as the create footer, are skipped. Matching the type as well lets "default" find
		// the default album, whatever its name.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Album && (nameOrType.equals(((Album) item).name) || nameOrType.equals(((Album) item).type))) {
				return i;
			}
		}
		return -1;
	}

	private static View row(ListView list, String nameOrType) {
		// Builds a new view of that row from the adapter instead of searching the ListView's
		// laid-out children; clicks on its buttons reach the listeners that getView attached.
		return list.getAdapter().getView(rowOf(list, nameOrType), null, list);
	}

	/** J19: an album is created public, renamed and made friends-only, and the list and server show so. */
	@Test
	public void albumCreatedRenamedAndMadePrivateShowsSo() throws Exception {
		MyAlbumsActivity a = openMyAlbums();
		final ListView viewer = (ListView) a.findViewById(R.id.my_albums_viewer_list);
		// The last adapter entry is the footer that opens the create-album dialog.
		int footer = viewer.getAdapter().getCount() - 1;
		viewer.performItemClick(viewer.getAdapter().getView(footer, null, viewer), footer, 0);
		AlertDialog create = ShadowAlertDialog.getLatestAlertDialog();
		assertNull(create.findViewById(R.id.create_new_album_create)); // no control that opens a second, empty dialog
		((EditText) create.findViewById(R.id.create_new_album_name)).setText("旅行");
		((RadioGroup) create.findViewById(R.id.create_new_album_radiogroup)).check(R.id.create_new_album_radiobutton_public);
		// In this dialog the negative button is the one that creates the album.
		create.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The row appears only after the server has created the album and the list has been
		// refreshed.
		TestEnv.waitFor(() -> rowOf(viewer, "旅行") >= 0);
		String id = ((Album) viewer.getAdapter().getItem(rowOf(viewer, "旅行"))).id;
		assertEquals("public", serverAlbum(id).getString("privacy"));

		// The edit control swaps the viewer list for the editor list; the click further down swaps
		// it back.
		a.findViewById(R.id.my_albums_edit_layout).performClick();
		final ListView editor = (ListView) a.findViewById(R.id.my_albums_editor_list);
		row(editor, "旅行").findViewById(R.id.my_albums_editor_list_item_rename).performClick();
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) rename.findViewById(R.id.create_new_album_name)).setText("云南旅行");
		rename.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestEnv.waitFor(() -> rowOf(editor, "云南旅行") >= 0);
		row(editor, "云南旅行").findViewById(R.id.my_albums_editor_list_item_privacy).performClick();
		// The privacy dialog's item 1 is the friends-only choice, as the server check below
		// confirms.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

		a.findViewById(R.id.my_albums_edit_layout).performClick();
		View shown = row(viewer, "云南旅行");
		// The privacy icon shows on the viewer row for an album that is no longer public.
		assertEquals(View.VISIBLE, shown.findViewById(R.id.my_albums_viewer_list_item_privacy).getVisibility());
		// A failing server call inside the condition is rethrown unchecked, so the wait ends with
		// the error instead of a false.
		TestEnv.waitFor(() -> {
			try {
				return "friends".equals(serverAlbum(id).getString("privacy"));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertEquals("云南旅行", serverAlbum(id).getString("name"));
	}

	/** Opens the named album from My albums and waits until its grid holds this many photos. */
	private static MyAlbumViewerActivity openAlbum(String nameOrType, int count) {
		MyAlbumsActivity albums = openMyAlbums();
		ListView list = (ListView) albums.findViewById(R.id.my_albums_viewer_list);
		int pos = rowOf(list, nameOrType);
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, 0);
		MyAlbumViewerActivity viewer = Robolectric
				.buildActivity(MyAlbumViewerActivity.class, shadowOf(albums).getNextStartedActivity()).setup().get();
		final GridView grid = (GridView) viewer.findViewById(R.id.my_album_viewer_grid);
		// getItemCount counts only loaded photos, leaving out the trailing load-more view, so the
		// wait ends when exactly count photos are shown.
		TestEnv.waitFor(() -> grid.getAdapter() != null && ((EndlessAdapter<?>) grid.getAdapter()).getItemCount() == count);
		return viewer;
	}

	/** J19: after a photo on an album's first page is deleted, its next page still brings every photo left. */
	@Test
	public void nextPageAfterDeleteSkipsNoPhoto() throws Exception {
		// Worked case: 21 photos with a first page of 20. Deleting one leaves 19 on screen and 20
		// on the server, so the next page must bring the one photo left to reach 20.
		String trip = TestEnv.call("POST", uid + "/albums", token, "name", "旅行", "privacy", "public").getString("id");
		for (int i = 0; i < 21; i++) {
			postPhoto("照片" + i, trip);
		}
		MyAlbumViewerActivity viewer = openAlbum("旅行", 20);
		GridView grid = (GridView) viewer.findViewById(R.id.my_album_viewer_grid);
		final EndlessAdapter<?> photos = (EndlessAdapter<?>) grid.getAdapter();
		viewer.findViewById(R.id.my_album_viewer_edit_layout).performClick();
		// In edit mode an item click selects the photo; position 0 is on the first page.
		grid.performItemClick(photos.getView(0, null, grid), 0, 0);
		viewer.findViewById(R.id.my_album_viewer_operate_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestEnv.waitFor(() -> {
			try {
				// The delete is confirmed once the server's count falls from 21 to 20.
				return TestEnv.call("GET", uid + "/albums/" + trip + "/photos", token).getInt("count") == 20;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// The view at index getItemCount() is the load-more view just past the last photo;
		// clicking it asks for the next page.
		photos.getView(photos.getItemCount(), null, grid).performClick();
		TestEnv.waitFor(() -> photos.getItemCount() == 20);
	}

	/** J19: a long press on a photo in the album offers it as the album's cover, and the server takes it. */
	@Test
	public void longPressedPhotoBecomesCover() throws Exception {
		String family = TestEnv.call("POST", uid + "/albums", token, "name", "家人", "privacy", "public").getString("id");
		String first = postPhoto("第一张", family);
		postPhoto("第二张", family);
		MyAlbumViewerActivity viewer = openAlbum("家人", 2);
		GridView grid = (GridView) viewer.findViewById(R.id.my_album_viewer_grid);
		// Runs main-looper work due within 100 ms, so the grid has laid-out children for
		// getChildAt.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		EndlessAdapter<?> photos = (EndlessAdapter<?>) grid.getAdapter();
		// The grid order is not assumed: with two photos, the first one sits at 0 or else at 1.
		int pos = first.equals(photos.getItemAt(0).getDisplayId()) ? 0 : 1;
		grid.getChildAt(pos).performLongClick();
		// Item 0 of the long-press dialog sets the photo as the album cover.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		TestEnv.waitFor(() -> {
			try {
				return first.equals(serverAlbum(family).getString("cover_photo_id"));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/** J19: photos selected in an album and moved to another album through the album chooser leave the first. */
	@Test
	public void movedPhotosLeaveTheFirstAlbum() throws Exception {
		// Both photos go to the default album; only the second is moved.
		postPhoto("早餐", null);
		String moved = postPhoto("晚霞", null);
		String target = TestEnv.call("POST", uid + "/albums", token, "name", "风景", "privacy", "public").getString("id");
		MyAlbumViewerActivity viewer = openAlbum("default", 2);
		// The default album's id is known only from the extra that My albums passed to the viewer.
		String from = ((Album) viewer.getIntent().getParcelableExtra("album_info")).id;
		GridView grid = (GridView) viewer.findViewById(R.id.my_album_viewer_grid);
		viewer.findViewById(R.id.my_album_viewer_edit_layout).performClick();
		EndlessAdapter<?> photos = (EndlessAdapter<?>) grid.getAdapter();
		// Only the photo being moved is selected, so the other stays behind.
		for (int i = 0; i < photos.getItemCount(); i++) {
			if (moved.equals(photos.getItemAt(i).getDisplayId())) {
				grid.performItemClick(photos.getView(i, null, grid), i, 0);
			}
		}
		viewer.findViewById(R.id.my_album_viewer_operate_move).performClick();

		// The chooser was started for a result; keeping this intent lets receiveResult below match
		// the request.
		Intent choose = shadowOf(viewer).getNextStartedActivityForResult().intent;
		assertEquals(AlbumChooserActivity.class.getName(), choose.getComponent().getClassName());
		AlbumChooserActivity chooser = Robolectric.buildActivity(AlbumChooserActivity.class, choose).setup().get();
		final ListView targets = (ListView) chooser.findViewById(R.id.album_chooser_list);
		// The search for the target row starts only once more than two rows are listed.
		TestEnv.waitFor(() -> targets.getAdapter() != null && targets.getAdapter().getCount() > 2);
		for (int i = 0; i < targets.getAdapter().getCount(); i++) {
			View item = targets.getAdapter().getView(i, null, targets);
			TextView name = (TextView) item.findViewById(R.id.album_chooser_list_item_name);
			// Rows without the name view are skipped.
			if (name != null && "风景".equals(name.getText().toString())) {
				targets.performItemClick(item, i, 0);
			}
		}
		chooser.findViewById(R.id.album_chooser_ok).performClick();
		TestEnv.waitFor(chooser::isFinishing);
		// The chooser's result is handed to the viewer by hand, as the system would deliver it.
		shadowOf(viewer).receiveResult(choose, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());

		// The grid has already dropped the moved photo by the time the result is handled, with no
		// wait.
		assertEquals(1, photos.getItemCount());
		JSONArray left = TestEnv.call("GET", uid + "/albums/" + from + "/photos", token).getJSONArray("data");
		assertEquals(1, left.length());
		assertEquals("早餐", left.getJSONObject(0).getString("name"));
		assertEquals(moved, TestEnv.call("GET", uid + "/albums/" + target + "/photos", token).getJSONArray("data")
				.getJSONObject(0).getString("id"));
	}

	/** J19: a photo chosen as cover through the cover chooser becomes the album's cover on screen and on the server. */
	@Test
	public void chosenCoverShowsOnTheAlbum() throws Exception {
		String family = TestEnv.call("POST", uid + "/albums", token, "name", "家人", "privacy", "public").getString("id");
		String first = postPhoto("第一张", family);
		postPhoto("第二张", family);
		// The cover starts as some other photo, so the check at the end proves a change.
		assertNotEquals(first, serverAlbum(family).getString("cover_photo_id"));
		MyAlbumsActivity albums = openMyAlbums();
		chooseCover(albums, "家人", first);

		ListView viewer = (ListView) albums.findViewById(R.id.my_albums_viewer_list);
		Album shown = (Album) viewer.getAdapter().getItem(rowOf(viewer, "家人"));
		// On screen the album's coverPhotoId holds the id of the photo's "normal" image, while the
		// server stores the photo's own id as cover_photo_id.
		String normal = TestEnv.call("GET", first, token).getJSONObject("images").getJSONObject("normal").getString("id");
		assertEquals(normal, shown.coverPhotoId);
		assertEquals(first, serverAlbum(family).getString("cover_photo_id"));
	}

	/** Picks the photo as cover of the named album through the album editor's cover chooser (two photos in it). */
	private static void chooseCover(MyAlbumsActivity albums, String name, String photoId) {
		albums.findViewById(R.id.my_albums_edit_layout).performClick();
		ListView editor = (ListView) albums.findViewById(R.id.my_albums_editor_list);
		row(editor, name).findViewById(R.id.my_albums_editor_list_item_set_cover).performClick();

		// Started for a result, so receiveResult at the end can answer this request.
		Intent choose = shadowOf(albums).getNextStartedActivityForResult().intent;
		AlbumCoverChooserActivity chooser = Robolectric.buildActivity(AlbumCoverChooserActivity.class, choose).setup().get();
		final GridView grid = (GridView) chooser.findViewById(R.id.album_cover_chooser_grid);
		// The wait expects exactly two photos; callers must put two photos in the album before
		// calling.
		TestEnv.waitFor(() -> grid.getAdapter() != null && ((EndlessAdapter<?>) grid.getAdapter()).getItemCount() == 2);
		EndlessAdapter<?> photos = (EndlessAdapter<?>) grid.getAdapter();
		for (int i = 0; i < photos.getItemCount(); i++) {
			if (photoId.equals(photos.getItemAt(i).getDisplayId())) {
				grid.performItemClick(photos.getView(i, null, grid), i, 0);
			}
		}
		chooser.findViewById(R.id.album_cover_chooser_ok).performClick();
		TestEnv.waitFor(chooser::isFinishing);
		// Hands the cover chooser's result back to My albums, which updates the album on screen
		// and on the server.
		shadowOf(albums).receiveResult(choose, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
	}

	/** An album created on this screen has no cover id yet; photos put in it afterwards can still be chosen as its cover. */
	@Test
	public void coverOfNewAlbumIsChosen() throws Exception {
		MyAlbumsActivity albums = openMyAlbums();
		ListView viewer = (ListView) albums.findViewById(R.id.my_albums_viewer_list);
		int footer = viewer.getAdapter().getCount() - 1;
		viewer.performItemClick(viewer.getAdapter().getView(footer, null, viewer), footer, 0);
		AlertDialog create = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) create.findViewById(R.id.create_new_album_name)).setText("旅行");
		create.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestEnv.waitFor(() -> rowOf(viewer, "旅行") >= 0);
		// The new album's id is read from the list row, since the dialog created it and this test
		// has no response of its own to read it from.
		String trip = ((Album) viewer.getAdapter().getItem(rowOf(viewer, "旅行"))).id;
		postPhoto("第一张", trip);
		String second = postPhoto("第二张", trip);
		chooseCover(albums, "旅行", second);
		// Checked right after chooseCover returns, with no further wait.
		assertEquals(second, serverAlbum(trip).getString("cover_photo_id"));
	}

	/** The create dialog refuses a name that is empty once trimmed, and no album is made. */
	@Test
	public void blankAlbumNameIsRefused() throws Exception {
		MyAlbumsActivity a = openMyAlbums();
		ListView viewer = (ListView) a.findViewById(R.id.my_albums_viewer_list);
		// The album count before the attempt, which must not change.
		int before = TestEnv.call("GET", uid + "/albums", token).getJSONArray("data").length();
		int footer = viewer.getAdapter().getCount() - 1;
		viewer.performItemClick(viewer.getAdapter().getView(footer, null, viewer), footer, 0);
		AlertDialog create = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) create.findViewById(R.id.create_new_album_name)).setText("   ");
		create.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		String hint = a.getString(R.string.album_name_length_error_hint);
		// The refusal appears as a toast, polled until it shows.
		TestEnv.waitFor(() -> hint.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(before, TestEnv.call("GET", uid + "/albums", token).getJSONArray("data").length());
	}
}

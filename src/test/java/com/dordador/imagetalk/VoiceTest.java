/*
 * Tests voice notes end to end: a recorded note is encoded, uploaded and attached to a photo; a
 * note on the server is downloaded, decoded and played; and a queued note whose upload failed is
 * retried by the queue service. The microphone is fed through ShadowAudioRecord's source and the
 * speaker is read through a ShadowAudioTrack listener, both with a generated tone, while encoding
 * uses the native Speex library. setUp gives each test a new user with one photo and a mounted SD
 * card. tearDown waits for background work and then clears the audio source, which is static and
 * would otherwise feed later tests.
 */
package com.dordador.imagetalk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.dordador.imagetalk.model.VoiceRecord;
import com.dordador.imagetalk.providers.ImageTalkContract;
import com.dordador.imagetalk.service.PostAudioQueueManageService;
import com.dordador.imagetalk.service.PostAudioService;
import com.dordador.speexwrapper.Speex;
import com.dordador.util.ImageUtils;
import com.dordador.util.NetUtils;
import com.dordador.util.UrlBuilder;
import com.dordador.widget.PlayerControlView;
import com.dordador.widget.RecordingPlayerCompound;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

/** J12 and the voice of J9: record, encode (native speex), upload, queue retry, download, decode, play. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
	private Context context;
	private String token;
	private String photoId;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		TestEnv.server();
		String email = "voice" + System.nanoTime() + "@example.com";
		// The suffix runs from 0 to 999, taken from nanoTime.
		JSONObject t = TestEnv.newUser(email, "小红" + System.nanoTime() % 1000);
		TestEnv.signIn(t, email);
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("app_active", true).commit();
		token = t.getString("access_token");
		// The photo's id is what the notes attach to, as image_uuid, object_id and photo_id below.
		photoId = PhotosTest.postPhoto(t.getString("user_id"), token, "雨后的街");
		PhotosTest.mountSdCard();
	}

	@After
	public void tearDown() {
		TestEnv.settle();
		ShadowAudioRecord.clearSource();
	}

	/** A 440 Hz tone, 8 kHz mono 16-bit little-endian PCM, as RecordCapturer records it. */
	static byte[] tone(int samples) {
		// Two bytes per sample with the low byte first. For example, at i = 2, v = (int)(8000 *
		// sin(0.6912)) = 5099 = 0x13EB, stored as 0xEB, 0x13. The amplitude of 8000 stays well
		// inside 16 bits.
		byte[] pcm = new byte[samples * 2];
		for (int i = 0; i < samples; i++) {
			int v = (int) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000));
			pcm[2 * i] = (byte) v;
			// The arithmetic shift keeps the sign, so for example -1 is stored as 0xFF, 0xFF.
			pcm[2 * i + 1] = (byte) (v >> 8);
		}
		return pcm;
	}

	private static byte[] download(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toByteArray();
		}
	}

	private static void pause(long ms) {
		final long end = System.currentTimeMillis() + ms;
		// Waiting through waitFor keeps the main looper running during the pause; ms must stay
		// under waitFor's 10 s limit or the wait fails.
		TestEnv.waitFor(() -> System.currentTimeMillis() >= end);
	}

	@Test
	public void recordedNoteIsEncodedUploadedAndAttached() throws Exception {
		// the microphone: the tone, at the speed a real one delivers it
		final byte[] mic = tone(8000);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			int pos;

			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try {
					// 8 kHz times 2 bytes is 16 bytes per millisecond, so, for example, a 320-byte
					// read sleeps 20 ms, as long as a real microphone takes to fill it. An
					// interrupt ends the read with 0 bytes.
					Thread.sleep(size / 16);
				} catch (InterruptedException e) {
					return 0;
				}
				for (int i = 0; i < size; i++) {
					// Wraps around the tone, so recordings longer than one second keep getting
					// samples.
					data[offset + i] = mic[pos++ % mic.length];
				}
				return size;
			}
		});
		PhotoDetailsViewerActivity viewer = Robolectric.buildActivity(PhotoDetailsViewerActivity.class,
				new Intent(context, PhotoDetailsViewerActivity.class).putExtra("image_uuid", photoId)).setup().get();
		TestEnv.waitFor(() -> viewer.photoInfo != null);
		viewer.findViewById(R.id.photo_details_header_more).performClick();
		// Only the position is used: item 1 of the "more" menu must be the entry that opens
		// EditPhotoDetailsActivity.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent intent = shadowOf(viewer).getNextStartedActivityForResult().intent;
		final EditPhotoDetailsActivity edit = Robolectric.buildActivity(EditPhotoDetailsActivity.class, intent).setup().get();
		final RecordingPlayerCompound recording = (RecordingPlayerCompound) edit.findViewById(R.id.edit_photo_details_recording);

		recording.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// At the microphone's real-time pace, 1.5 s of recording is about 24000 bytes of PCM,
		// above the 16000 asserted below.
		pause(1500);
		dialog.findViewById(R.id.record_control_dialog_done).performClick();
		// The note is polled for, since it appears on the compound only after recording ends.
		TestEnv.waitFor(() -> recording.getAudioItem() != null);
		assertTrue(!dialog.isShowing());
		VoiceRecord note = recording.getAudioItem();
		byte[] spx = Files.readAllBytes(new File(note.spxPath).toPath());
		// Speex output sits in an Ogg container, whose pages start with the bytes OggS.
		assertEquals("OggS", new String(spx, 0, 4, "US-ASCII"));
		// 16000 bytes is one second of 8 kHz, 16-bit mono sound.
		assertTrue(new File(note.pcmPath).length() >= 16000);

		edit.findViewById(R.id.edit_photo_details_done).performClick();
		TestEnv.waitFor(() -> edit.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		JSONObject audio = TestEnv.call("GET", photoId, token).getJSONObject("audio");
		// The audio URL that the server gives the photo must serve exactly the encoded file, byte
		// for byte.
		assertArrayEquals(spx, download(audio.getString("url")));
	}

	/** Encodes the tone with the native library and uploads it as the photo's voice note, as PhotoUploadManager does. */
	private byte[] uploadNote(byte[] pcm) throws Exception {
		File pcmFile = File.createTempFile("note", ".pcm");
		Files.write(pcmFile.toPath(), pcm);
		File spxFile = new File(pcmFile.getPath().replace(".pcm", ".spx"));
		// encodeFile reports success as 1; the .spx path is derived from the temporary .pcm path.
		assertEquals(1, Speex.getInstance().encodeFile(pcmFile.getPath(), spxFile.getPath()));
		ArrayList<BasicNameValuePair> form = new ArrayList<BasicNameValuePair>();
		form.add(new BasicNameValuePair("object_id", photoId));
		form.add(new BasicNameValuePair("object_type", "photo"));
		// The form names the photo as the object the note belongs to.
		NetUtils.postAudio(context, new UrlBuilder().append("audioes").toString(), token, spxFile, form);
		return Files.readAllBytes(spxFile.toPath());
	}

	@Test
	public void noteFromServerDecodesAndPlays() throws Exception {
		// Two seconds of tone, 32000 bytes.
		final byte[] pcm = tone(16000);
		uploadNote(pcm);
		final ByteArrayOutputStream played = new ByteArrayOutputStream();
		// The listener runs on whichever thread writes to the AudioTrack, so every use of played
		// is synchronized on it.
		ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
			synchronized (played) {
				played.write(data, 0, data.length);
			}
		};
		ShadowAudioTrack.addAudioDataListener(speaker);
		try {
			final PhotoDetailsViewerActivity viewer = Robolectric.buildActivity(PhotoDetailsViewerActivity.class,
					new Intent(context, PhotoDetailsViewerActivity.class).putExtra("image_uuid", photoId)).setup().get();
			TestEnv.waitFor(() -> viewer.photoInfo != null);
			ListView list = (ListView) viewer.findViewById(R.id.photo_details_viewer_list);
			// Row 0 is the header holding the player, built fresh by getView.
			PlayerControlView player = (PlayerControlView) list.getAdapter().getView(0, null, list)
					.findViewById(R.id.photo_details_header_player);
			assertEquals(View.VISIBLE, player.getVisibility());
			// A down and an up at (5, 5) emulate a tap on the player.
			player.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
			player.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
			TestEnv.waitFor(() -> {
				synchronized (played) {
					// Waits for at least as many bytes as the tone has; any extra bytes are cut
					// off by the copy below.
					return played.size() >= pcm.length;
				}
			});
			// the decoded voice is the tone again (speex is lossy: compare loudness, not samples)
			byte[] out;
			synchronized (played) {
				out = Arrays.copyOf(played.toByteArray(), pcm.length);
			}
			// RMS values must agree within 30%. For example, the tone's RMS is about 8000/√2 ≈
			// 5657, so the played sound must fall within about ±1697 of it.
			assertEquals(energy(pcm), energy(out), energy(pcm) * 0.3);
		} finally {
			ShadowAudioTrack.removeAudioDataListener(speaker);
		}
	}

	private static double energy(byte[] pcm) {
		double sum = 0;
		for (int i = 0; i + 1 < pcm.length; i += 2) {
			// The low byte is masked to 0..255 and the high byte is shifted with its sign, which
			// together give the signed 16-bit little-endian sample.
			short s = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
			sum += (double) s * s;
		}
		// Divides by the sample count; an empty array gives 0.0/0, which is NaN.
		return Math.sqrt(sum / (pcm.length / 2));
	}

	@Test
	public void failedUploadIsRetriedByQueueService() throws Exception {
		// a voice note left in the queue by a photo upload whose audio part failed
		File pcmFile = File.createTempFile("queued", ".pcm");
		Files.write(pcmFile.toPath(), tone(8000));
		File spxFile = new File(pcmFile.getPath().replace(".pcm", ".spx"));
		Speex.getInstance().encodeFile(pcmFile.getPath(), spxFile.getPath());
		// The queue row is inserted straight into the provider, with created_at in seconds and
		// retry_count starting at 0.
		ContentValues row = new ContentValues();
		row.put("photo_id", photoId);
		row.put("audio_spx_file", spxFile.getPath());
		row.put("audio_spx_file_md5", ImageUtils.getFileMd5(spxFile));
		row.put("audio_pcm_file", pcmFile.getPath());
		row.put("created_at", System.currentTimeMillis() / 1000);
		row.put("retry_count", 0);
		// The user_id that signIn stored, so the row belongs to the signed-in user.
		row.put("user_id", PreferenceManager.getDefaultSharedPreferences(context).getString("user_id", null));
		context.getContentResolver().insert(ImageTalkContract.AudioPostQueue.CONTENT_URI, row);

		// first try with the server unreachable: the row stays, its retry count goes up
		String base = NetUtils.baseUrl;
		// Nothing is expected to listen on port 1 of localhost, so the first attempt fails.
		NetUtils.baseUrl = "http://127.0.0.1:1";
		runQueue();
		// A failed attempt must leave the row in place with retry_count 1.
		TestEnv.waitFor(() -> retryCount() == 1);
		// Restored before the second run. If an assertion fails first, the next setUp's
		// TestEnv.server resets it anyway.
		NetUtils.baseUrl = base;
		runQueue();
		// -1 means the row is gone, which follows a successful upload.
		TestEnv.waitFor(() -> retryCount() == -1);
		JSONObject audio = TestEnv.call("GET", photoId, token).getJSONObject("audio");
		assertArrayEquals(Files.readAllBytes(spxFile.toPath()), download(audio.getString("url")));
	}

	/** MainActivity's start of the queue service, and the upload service it starts in turn. */
	private void runQueue() {
		Intent queue = new Intent("com.dordador.imagetalk.PostAudioQueueManageService");
		// Flags 0 and start id 1.
		Robolectric.buildService(PostAudioQueueManageService.class, queue).create().startCommand(0, 1);
		final AtomicInteger seen = new AtomicInteger();
		// Robolectric only records the services that the queue service starts, so the test runs
		// the first PostAudioService itself and drops any other intent it takes from the queue.
		TestEnv.waitFor(() -> {
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (next != null && "com.dordador.imagetalk.PostAudioService".equals(next.getAction())) {
				Robolectric.buildService(PostAudioService.class, next).create().startCommand(0, 1);
				seen.incrementAndGet();
			}
			// Returns once one upload service has started; its work may go on in the background,
			// so callers poll retryCount.
			return seen.get() > 0;
		});
	}

	/** The queue row's retry count, or -1 once the row is gone. */
	private int retryCount() {
		Cursor c = context.getContentResolver().query(
				Uri.withAppendedPath(ImageTalkContract.AudioPostQueue.PHOTO_ID_URI, photoId), null, null, null, null);
		try {
			return c.moveToFirst() ? c.getInt(c.getColumnIndexOrThrow("retry_count")) : -1;
		} finally {
			// Closed in finally, even when getColumnIndexOrThrow throws.
			c.close();
		}
	}
}

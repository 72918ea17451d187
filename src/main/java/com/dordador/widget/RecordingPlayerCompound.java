/*
 * Holds one voice note, a player and a download task, and moves an int state through set, play,
 * stop, download and reset, redrawing its label after each change. Player callbacks are posted
 * back to the UI thread and honoured only while this view is still playing that player.
 */
package com.dordador.widget;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dordador.imagetalk.model.VoiceRecord;
import com.dordador.speexwrapper.RecordPlayer;
import com.dordador.util.NetUtils;

/**
 * The voice note of a photo being posted or edited: shows the note's length and plays it. Taps are
 * handled by the screen, which reads getState():
 * 0 nothing recorded, 1 recorded and stopped, 2 playing, 3 on the server only, 4 downloading,
 * 5 download stopped.
 */
public class RecordingPlayerCompound extends TextView implements RecordPlayer.PlayListener {
	private int state = 0;
	private VoiceRecord audioItem;
	private RecordPlayer player;
	private DownloadTask downloadTask;

	public RecordingPlayerCompound(Context context) {
		super(context);
		showState();
	}

	public RecordingPlayerCompound(Context context, AttributeSet attrs) {
		super(context, attrs);
		showState();
	}

	public int getState() {
		return state;
	}

	public VoiceRecord getAudioItem() {
		return audioItem;
	}

	/**
	 * A note with a local file is ready to play; one with only a url must be downloaded first.
	 */
	public void setAudioItem(VoiceRecord item) {
		stopPlayer();
		audioItem = item;
		if (item == null) {
			state = 0;
		} else if (item.hasSpxFile() || item.hasPcmFile()) {
			state = 1;
		} else {
			state = 3;
		}
		showState();
	}

	/**
	 * Drops the note: stops playing or downloading and goes back to nothing recorded.
	 */
	public void reset() {
		stopPlayer();
		if (downloadTask != null) {
			downloadTask.cancel(false);
			downloadTask = null;
		}
		audioItem = null;
		state = 0;
		showState();
	}

	public void startPlay() {
		if (audioItem == null) {
			return;
		}
		// A new player is made for each play and replaces the field.
		player = RecordPlayer.create(audioItem);
		player.setListener(this);
		player.play();
		state = 2;
		showState();
	}

	public void stopPlay() {
		stopPlayer();
		state = 1;
		showState();
	}

	private void stopPlayer() {
		if (player != null) {
			RecordPlayer stopping = player;
			// The field is cleared before stop(), so callbacks that stop() triggers find no
			// current player and cannot end a newer playback.
			player = null;
			stopping.stop();
		}
	}

	public void startDownload() {
		// Only one download at a time; a call while one runs does nothing.
		if (audioItem == null || downloadTask != null) {
			return;
		}
		state = 4;
		showState();
		downloadTask = new DownloadTask();
		downloadTask.execute(audioItem);
	}

	public void stopDownload() {
		if (downloadTask != null) {
			// cancel(false) does not interrupt the transfer, but a cancelled AsyncTask gets no
			// onPostExecute, so its result is dropped.
			downloadTask.cancel(false);
			downloadTask = null;
		}
		state = 5;
		showState();
	}

	private void showState() {
		if (state == 0) {
			setText("录音");
		} else if (state == 2) {
			setText("播放中");
		} else if (state == 4) {
			setText("下载中");
		} else {
			// States 1, 3 and 5 show the note's length followed by a seconds mark, so 12 gives
			// 12″.
			setText(audioItem.recordLength + "″");
		}
	}

	// Player callbacks come from the player's thread, so the view is updated on the UI thread.
	private void onPlayerStopped(final RecordPlayer source) {
		post(new Runnable() {
			@Override
			public void run() {
				// A stale callback from an older player, or one arriving after a stop or reset
				// changed the state, is ignored.
				if (state == 2 && (player == source || player == null)) {
					player = null;
					state = 1;
					showState();
				}
			}
		});
	}

	@Override
	public void onRecordPlay(int playTime, int extraTime, float playProgress) {
	}

	@Override
	public void onRecordPlayFinish() {
		onPlayerStopped(player);
	}

	@Override
	public void onRecordPlayStop() {
		onPlayerStopped(player);
	}

	@Override
	public void onRecordPlayError(int errorNumber) {
		onPlayerStopped(player);
	}

	/**
	 * Downloads the note's speex file into the cache; when it arrives the note is played.
	 */
	private final class DownloadTask extends AsyncTask<VoiceRecord, Void, VoiceRecord> {
		@Override
		protected VoiceRecord doInBackground(VoiceRecord... params) {
			VoiceRecord record = params[0];
			String[] savedPath = new String[1];
			try {
				// Saved under the note's id with a .spx extension; the path comes back through
				// savedPath[0].
				if (NetUtils.downloadAudio(getContext(), record.url, record.id + ".spx", savedPath)) {
					record.setSpxPath(savedPath[0]);
					return record;
				}
			} catch (NetUtils.NetworkException e) {
				e.printStackTrace();
			}
			// Null means failure, network errors included, and sends the view back to state 3 so
			// the download can be tried again.
			return null;
		}

		@Override
		protected void onPostExecute(VoiceRecord result) {
			downloadTask = null;
			// A stop or reset during the download has already moved the state on.
			if (state != 4) {
				return;
			}
			// Played only if the note shown is still the one downloaded, since setAudioItem during
			// the download swaps audioItem.
			if (result != null && result == audioItem) {
				startPlay();
			} else {
				state = 3;
				showState();
			}
		}
	}
}

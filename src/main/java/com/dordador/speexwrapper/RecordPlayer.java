/*
 * Plays recorded voice clips through one AudioTrack shared by every instance, first decoding a
 * Speex file to PCM when the record has no PCM file. create() keeps a single current player and
 * stops the previous one. play() stops every other player in the static list and starts run() on a
 * new thread. run() streams the PCM file into the track in bufferSize chunks while state is 1 and
 * reports progress, finish and error codes to a PlayListener. stop() ends that loop from the
 * caller's thread, and releaseAll() frees the shared track so the next run() builds a new one.
 */
package com.dordador.speexwrapper;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.text.TextUtils;

import com.dordador.imagetalk.model.VoiceRecord;
import com.dordador.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RecordPlayer implements Runnable {

	/**
	 * Holds the players that are streaming. run() adds itself once the track starts and removes
	 * itself when it ends or fails, and stop() also removes the player.
	 */
	private static List<RecordPlayer> players = Collections.synchronizedList(new ArrayList<RecordPlayer>());

	/**
	 * These are static, so the buffer size and the track are shared by all players, and stopping
	 * any one player stops the track for all of them.
	 */
	private static int bufferSize;
	private static AudioTrack track;
	
    public static final RecordPlayer create(VoiceRecord record) {
		if(current != null) {
			current.stop();
		}
		current = new RecordPlayer(record);
		return current;
	}

    private static RecordPlayer current; 
    private VoiceRecord record;
	private int state = 0; // 0=stop, 1=playing
	
	private PlayListener listener;
	public final void setListener(PlayListener listener) {
		this.listener = listener;
	}
	
	private RecordPlayer(VoiceRecord record) {
		this.record = record; 
	}
	
	public final void play() {
		// A player that is already streaming ignores further play() calls.
		if(state == 0) {
			try {
				if(players != null) {
					for(RecordPlayer p : players) {
						if(p != null && p != this) p.stop();
					}
				} 
			} catch(Exception e) {
				e.printStackTrace();
			}
			new Thread(this).start();
		}
	}
	
	public static final void stopAll() {
		try {
			if(players != null) {
				for(RecordPlayer p : players) {
					if(p != null) p.stop();
				}
			} 
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the file size divided by 16000 bytes, rounded. For example, 24000 bytes gives 1.5,
	 * which rounds to 2. An empty path or a missing file gives 0.
	 */
	public static final int getDuration(String spxPath) {
		// 8000 Hz x 2 bytes x 1 channel => 1 sec
		int duration = 0;
		
		if(!TextUtils.isEmpty(spxPath)) {
			File spx = new File(spxPath);
			if(spx.exists()) {
				long size = spx.length();
				duration = Math.round(size / (float)(8000 * 2 * 1));
			}
		}
		
	    return duration;
	}
	
	@SuppressWarnings("deprecation")
	public final void run() {
		if(this.record != null && state == 0) {
			// generate PCM file from SPX file if need
			if(!record.hasPcmFile() && record.hasSpxFile()) {
				File spx = new File(record.spxPath);
				if(spx.exists()) {
					// The decoded PCM goes next to the SPX file with the extension replaced. It
					// becomes the record's pcmPath only when decoding returns 1.
					String pcmPath = record.spxPath.substring(0, record.spxPath.lastIndexOf('.')) + ".pcm";
					int result = Speex.getInstance().decodeFile(record.spxPath, pcmPath);
					if(result == 1) {
						record.pcmPath = pcmPath;
					} else {
						this.listener.onRecordPlayError(4);
					}
				} else {
					if(this.listener != null) {
						this.listener.onRecordPlayError(3);
					}
				}
			}
			
			if(record.hasPcmFile()) {
				File pcm = new File(record.pcmPath);
				if(pcm.exists()) {
					long totalSize = pcm.length();
					// Rounds up so a partial second counts. A 40000-byte file is 2.5 seconds of
					// 8000 Hz 16-bit mono and gives totalSecond 3.
					int totalSecond = (int)Math.ceil((float)totalSize / (float)(8000 * 2 * 1));
					
					// The track is built once and reused. A track that failed to initialize is
					// released and rebuilt.
					if(track == null || track.getState() == AudioTrack.STATE_UNINITIALIZED) {
						if(track != null) {
							track.release();
							track = null;
						}
						
						bufferSize = AudioTrack.getMinBufferSize(8000,
								AudioFormat.CHANNEL_CONFIGURATION_MONO,
								AudioFormat.ENCODING_PCM_16BIT);
						track = new AudioTrack(AudioManager.STREAM_MUSIC,  
                               8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,  
                               AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);  
					}
					
					Logger.logDebugTaggedAlt("RecordPlayer", "Start AudioTrack to play");
					track.play();
					
					// plays sound until user stops it (set state=0)
					players.add(this);
					// stop() sets state to 0 from another thread, which ends the write loop after
					// the current chunk.
					state = 1;
					
					FileInputStream input = null;
					try {
						input = new FileInputStream(pcm);
						byte data[] = new byte[bufferSize];
						int totalRead = 0;
						while(state == 1) {
							int read = input.read(data);
							if(read == -1) {
								break;
							} else {
								track.write(data, 0, read);
							}
							
							totalRead += read;

							float progress = (float)(totalRead) / (float)totalSize;

			            	if (progress < 0.0f) {
			            		progress = 0.0f;
			            	}
			            	else if(progress > 1.0f) {
			            		progress = 1.0f;
			            	}
							// In the 40000-byte example, 20000 bytes read gives progress 0.5,
							// playTime ceil(1.5) = 2 and extraTime 1.
							int playTime = (int)Math.ceil(progress * totalSecond);
							int extraTime = totalSecond - playTime;
							if(this.listener != null) {
								this.listener.onRecordPlay(playTime, extraTime, progress);
							}
						}
						
						// This is called whether the loop ended at end of file or because state
						// was cleared.
						if(this.listener != null) {
							this.listener.onRecordPlayFinish();
						}
						
						// Only flushes when the loop ended on end of file; if stop() cleared
						// state, it already stopped the track.
						if(state == 1 && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
							//	abandon any remaining buffer contents
		    				track.flush(); 
		    				// explicitly stop playing audio
		    				track.stop();
							Logger.logDebugTaggedAlt("RecordPlayer", "Stop AudioTrack after play finished");
						}
						
						// remove self from players
						players.remove(this);
						// Resetting state lets play() start this player again.
						state = 0;
						
					} catch(FileNotFoundException e) {
						// in case NOT stop by UI
						if(state == 1 && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
							//	abandon any remaining buffer contents
							track.flush(); 
		    				// explicitly stop playing audio
		    				track.stop();
							Logger.logDebugTaggedAlt("RecordPlayer", "Stop AudioTrack occurs FileNotFoundException");
						}
						
						// remove self from players
						players.remove(this);
						
						this.listener.onRecordPlayError(1);
					} catch(IOException e) {
						// in case NOT stop by UI
						if(state == 1 && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
							//	abandon any remaining buffer contents
							track.flush(); 
		    				// explicitly stop playing audio
		    				track.stop();
							Logger.logDebugTaggedAlt("RecordPlayer", "Stop AudioTrack occurs IOException");
						}
						
						// remove self from players
						players.remove(this);
						
						this.listener.onRecordPlayError(2);
					} finally {
						if(input != null) {
							try {
								input.close();
							} catch(IOException e) {
								e.printStackTrace();
							}
						}
					}
					
				} else {
					this.listener.onRecordPlayError(1);
				}
			}
		}
	}

	/**
	 * Clearing state first lets run() leave its loop at the next check. The listener gets
	 * onRecordPlayStop even if nothing was playing.
	 */
	public final void stop() {
		state = 0;
		if(track != null && track.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
			// abandon any remaining buffer contents
			track.flush(); 
			// explicitly stop playing audio
			track.stop();
			Logger.logDebugTaggedAlt("RecordPlayer", "Stop AudioTrack in stop()");
		}
		
		// remove self from players
		players.remove(this);
		
		if(this.listener != null) {
			this.listener.onRecordPlayStop();
		}
	}
	
	/**
	 * Also empties the player list without calling stop() on any player.
	 */
	public final static void releaseAll() {
		if(track != null) {
			track.release();
			track = null;
		}
		players.clear();
	}
	
	
	// Callback
	public interface PlayListener {
		void onRecordPlay(int playTime, int extraTime, float playProgress);
		void onRecordPlayFinish();
		void onRecordPlayStop();
		void onRecordPlayError(int errorNumber);
	}
}

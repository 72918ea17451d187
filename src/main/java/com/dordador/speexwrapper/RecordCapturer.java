/*
 * Records 16-bit mono 8000 Hz microphone audio on its own thread, hands each buffer to a
 * RecordEncoder and reports progress to a listener. run() blocks on the lock until start() sets
 * the recording flag. It then reads until stop() clears the flag or 240000 bytes have been
 * captured. Finally it stops the encoder so that the encoder can finish the file. The encoder has
 * to be set before start() for any audio to be passed on.
 */
package com.dordador.speexwrapper;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;

public final class RecordCapturer implements Runnable {

	private final Object lock = new Object(); 
	private RecordManager.RecordListener listener;
	private RecordEncoder encoder;
	private volatile boolean recording;
	
	public final void setEncoder(RecordEncoder encoder) {
		this.encoder = encoder;
	}
	
	public final void setListener(RecordManager.RecordListener listener) {
		this.listener = listener;
	}
	
	public final void run() {
		// wait until be notified
		synchronized(lock) { 
			// The flag is checked in a loop, so a start() that runs before this thread reaches
			// wait() is not lost.
			while(!this.recording) { 
				try { 
					lock.wait(); 
				} catch(InterruptedException e) { 
					throw new IllegalStateException("Wait() interrupted!", e); 
	            } 
	        }
		} 
		
		int threadPriority = Process.THREAD_PRIORITY_URGENT_AUDIO; 
		Process.setThreadPriority(threadPriority); 
		
		final int samplingRate = 8000;
		final int channel = AudioFormat.CHANNEL_IN_MONO;
		final int encoding = AudioFormat.ENCODING_PCM_16BIT; 
		final int bufferSize = AudioRecord.getMinBufferSize(samplingRate, channel, encoding);
		byte[] recData = new byte[bufferSize]; 
		
		AudioRecord audioIn = new AudioRecord(MediaRecorder.AudioSource.MIC,
				samplingRate, channel, encoding, bufferSize);
		
		audioIn.startRecording();
		
		int total = 0;
		while (recording) {
			// At 8000 samples of 2 bytes each per second, 240000 bytes is 15 seconds, the same 15
			// used for the time figures below.
			if (total >= 240000) {
				break;
			}

			int read = audioIn.read(recData, 0, bufferSize);
			total += read;
			
			if (read == AudioRecord.ERROR_INVALID_OPERATION) {
				listener.onRecordError(5); 
				break;
			}
			else if (read == AudioRecord.ERROR_BAD_VALUE) {
				listener.onRecordError(5); 
				break;
			}
			else {
				if (encoder != null) {
					encoder.enqueue(recData, read, bufferSize);
				}
				if (listener != null) {
					float progress = (float)total / (float)240000;
					if (progress > 1.0f) {
						progress = 1.0f;
					}
					else if (progress < 0.0f) {
						progress = 0.0f;
					}
					// For example, a total of 120000 gives progress 0.5, playTime 7 (7.5
					// truncated) and extraTime 8.
					int playTime = (int)(progress * 15);
					int extraTime = 15 - playTime;
					listener.onRecordLengthChanged(playTime, extraTime, progress);
				}
			}
		}

		audioIn.stop();
		audioIn.release();
		
		if (encoder != null) {
			encoder.stop();
		}
	}
	
	public final void stop() {
		synchronized(lock) {
			this.recording = false;
		}
	}
	
	public final void start() {
		synchronized(lock) {
			this.recording = true;
			if(this.recording) {
				lock.notify();  
			}
		}
	}
}

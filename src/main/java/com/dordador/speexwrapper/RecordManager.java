package com.dordador.speexwrapper;

import android.text.format.DateFormat;

import com.dordador.util.AppConfig;
import com.dordador.util.ImageUtils;

import java.io.File;
import java.util.Calendar;

public final class RecordManager {

	private static RecordManager _instance;
	private static Calendar calendar = Calendar.getInstance();
	
	/**
	 * Stops any previous recorder before creating a new one, so at most one RecordManager is
	 * current.
	 */
	public static RecordManager create() {
		if(_instance != null) {
			_instance.stop();
			_instance = null;
		}
		_instance = new RecordManager(new RecordCapturer(), new RecordEncoder());
		return _instance;
	}

    private RecordCapturer capturer;
    private RecordEncoder encoder;
    private RecordManager(RecordCapturer capturer, RecordEncoder encoder) {
		this.capturer = capturer;
		this.encoder = encoder;
	}
	
    private RecordListener listener;
	public final void setListener(RecordListener listener) {
		this.listener = listener;
		if(this.encoder != null) encoder.setListener(this.listener);
		if(this.capturer != null) capturer.setListener(this.listener);
	}

	private String pcmPath;
	private String spxPath;
	
	/**
	 * Empty once cancelled, because the encoder deletes the PCM file then.
	 */
	public final String getPcmPath() {
		if(encoder != null && !encoder.isCancelled()) {
			return pcmPath;
		} else {
			return "";
		}
	}
	
	/**
	 * Empty until the encoder has produced the SPX file successfully.
	 */
	public final String getSpxPath() {
		if(encoder != null && encoder.isEncoded()) {
			return spxPath;
		} else {
			return "";
		}
	}
	
	public final boolean start() {
		if(ImageUtils.getAvailableStorageMb() <= 0) {
			if(listener != null) listener.onRecordError(6);
		} else {
			if(capturer != null && encoder != null) {
				File audioDir = new File(AppConfig.audioDirectory);
				if(!audioDir.exists()) {
					audioDir.mkdirs();
				}
				
				// LOCAL time
				calendar.setTimeInMillis(System.currentTimeMillis());
				// hh is the 12-hour clock, so morning and evening recordings in the same minute
				// and second get the same name.
				pcmPath = AppConfig.audioDirectory + "/" + DateFormat.format("yyyyMMdd_hhmmss", calendar) + ".pcm";
				spxPath = pcmPath.substring(0, pcmPath.lastIndexOf('.')) + ".spx";
				
				// start the threads
				new Thread(encoder).start();
				new Thread(capturer).start();
				
				// The encoder is started before the capturer; encoder.start() creates the pending
				// list, so it exists before the capturer can enqueue.
				encoder.start(pcmPath, spxPath);
				capturer.setEncoder(encoder);
				capturer.start();
				
				return true;
			}
		}
		
		return false;
	}
	
	public final void stop() {
		if(capturer != null && encoder != null) {
			// Stopping the encoder first ends its write loop, and it then encodes whatever has
			// been written so far.
			encoder.stop();
			capturer.stop();
		}
	}
	
	public final void cancel() {
		// cancel stop the recording
		// then encoder thread will not transform spx file
		if(capturer != null && encoder != null) {
			// Sets the cancelled flag before capture stops, so the encoder deletes the PCM file
			// instead of encoding it.
			encoder.cancel();
			capturer.stop();
		}
	}
	
	// Callback
	public interface RecordListener {
		// errorNumber = 1 (create *pcm file -> IO)
		// errorNumber = 2 (create *pcm stream -> IO)
		// errorNumber = 3 (write data to *pcm stream -> IO)
		// errorNumber = 4 (speex transform pcm data to spx data -> JNI)
		// errorNumber = 5 (AudioRecord read error -> JNI)
		// errorNumber = 6 (No storage space available)
		void onRecordConsumed(String path);
		/**
		 * recordTime and remainTime are whole seconds out of 15; stepProcess runs from 0 to 1.
		 */
		void onRecordLengthChanged(int recordTime, int remainTime, float stepProcess);
		void onRecordError(int errorNumber);
	}
}

/*
 * Writes queued PCM chunks to a file on its own thread and, unless cancelled, converts that file
 * to Speex through the native library. run() waits until start() supplies the paths and a fresh
 * queue. It then polls the queue every 100 ms while the capture thread adds chunks through
 * enqueue(). stop() or cancel() clear the ready flag to end the loop. The cancelled flag then
 * decides whether the PCM file is deleted or encoded, and the encoded flag and the listener
 * callback record the outcome.
 */
package com.dordador.speexwrapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class RecordEncoder implements Runnable {

	private final Object lock = new Object(); 
	private volatile boolean ready;
	private File pcmFile;
	private FileOutputStream pcmStream;
	private String pcmPath;
	private String spxPath;
	private boolean cancelled = false;
	private boolean encoded = false;
	private volatile List<PcmChunk> pending;
	
	private RecordManager.RecordListener listener;
	public final void setListener(RecordManager.RecordListener listener) {
		this.listener = listener;
	}
	
	public final void run() {
		synchronized(lock) {
			while(!this.ready) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					throw new IllegalStateException("Wait() interrupted!", e);
				}
			}
		}
		
		pcmFile = new File(this.pcmPath);
		
		// Any earlier file at the path is replaced so each take starts empty. A failed create
		// reports error 1 but still goes on to open the stream.
		if(pcmFile.exists()) pcmFile.delete();
		try {
			pcmFile.createNewFile();
		} catch (IOException e) {
			if(listener != null) listener.onRecordError(1);
		}
		
		try {
			pcmStream = new FileOutputStream(pcmFile);
		} catch (FileNotFoundException e) {
			if(listener != null) listener.onRecordError(2);
			return;
		}
		
		while(isRecording()) {
			if(pending.size() > 0) {
				// Removing index 0 writes chunks in the order the capturer queued them.
				PcmChunk ch = pending.remove(0);
				try {
					pcmStream.write(ch.data, 0, ch.length);
				} catch (IOException e) {
					if(listener != null) listener.onRecordError(3);
				} 
			} else {
				try {
					Thread.sleep(100);
				} catch(InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		try {
			pcmStream.close();
			if(cancelled) {
				// delete pcm file
				pcmFile.delete();
				encoded = false;
			}
			else {
				// convert to spx file (speex file)
				int result = Speex.getInstance().encodeFile(pcmPath, spxPath);
				// The native encoder signals success with 1. isEncoded() and
				// RecordManager.getSpxPath() depend on the encoded flag set here.
				if(result == 1) {
					encoded = true;
				} else {
					encoded = false;
				}
				
				if(this.listener != null) {
					if(result == 1) {
						this.listener.onRecordConsumed(spxPath);
					} else {
						this.listener.onRecordError(4);
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies the first size bytes into a new chunk sized bufferSize, so the capturer can reuse its
	 * read buffer for the next read.
	 */
	public final void enqueue(byte []data, int size, int bufferSize) {
		PcmChunk chunk = new PcmChunk(bufferSize);
		chunk.length = size;
		System.arraycopy(data, 0, chunk.data, 0, size);
		pending.add(chunk);
	}
	
	public final void start(final String pcmPath, final String spxPath) {
		synchronized(lock) {
			this.ready = true;
			this.cancelled = false;
			this.encoded = false;
			this.pcmPath = pcmPath;
			this.spxPath = spxPath;
			// Reset with a fresh synchronized list because enqueue() runs on the capture thread while
			// the encoder thread removes.
			if(pending != null) pending.clear();
			pending = Collections.synchronizedList(new LinkedList<RecordEncoder.PcmChunk>());
			if(this.ready) {
				lock.notify();  
			}
		}
	}
	
	public final void stop() {
		synchronized(lock) {
			this.ready = false;
		}
	}
	
	public final void cancel() {
		synchronized(lock) {
			this.ready = false;
			this.cancelled = true;
			this.encoded = false;
		}
	}
	
	public final boolean isCancelled() {
		synchronized(lock) {
			return this.cancelled;
		}
	}
	
	private boolean isRecording() {
		synchronized(lock) {
			return this.ready;
		}
	}
	
	// 是否已成功转码至SPX文件
	public final boolean isEncoded() {
		synchronized(lock) {
			return this.encoded;
		}
	}
	
	final class PcmChunk {
		public byte []data;
		public int length;
		public PcmChunk(int length) {
			data = new byte[length];
		}
	}
}

/*
 * Keeps one process-wide camera handle that a single caller opens and releases, and routes delayed
 * release through a background handler thread. open and release must alternate, because each
 * asserts the use count it expects. Releasing stops the preview and then either frees the camera
 * at once or posts a delayed message when a release time lies ahead. The message handler rechecks
 * the count under the holder's lock before freeing anything.
 */
package com.dordador.imagetalk;

import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.dordador.util.ImageUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class CameraHolder {
	
	public static synchronized CameraHolder getInstance() {
		if (instance == null) { 
			instance = new CameraHolder(); 
		} 
		
		return instance; 
	}
	
	public synchronized Camera open(int cameraId) throws CameraOpenException {
		// Only one user is allowed at a time, so a second open before release fails this
		// assertion.
		ImageUtils.assertTrue(useCount == 0);
		
		if (camera == null) {
			// -1 picks the platform's default camera; any other id goes through openByReflection.
			if(-1 == cameraId) {
				try {
					camera = Camera.open();
				} 
				catch (RuntimeException ex) {
					throw new CameraOpenException(ex);
				}
			}
			else {
				camera = openByReflection(cameraId);
				if (camera == null) {
					throw new CameraOpenException(new RuntimeException("Fail to open camera " + cameraId));
				}
			}
			// openByReflection returns null on any failure, which is reported above as
			// CameraOpenException.
			parameters = camera.getParameters();
		} 
		useCount++; 
		// Cancels any pending delayed release so that the camera is not freed under its new user.
		handler.removeMessages(MSG_RELEASE_CAMERA); 
		releaseTime = 0; 
		return camera;
	}
	
	public synchronized void release() {
		ImageUtils.assertTrue(useCount == 1);
		useCount--;
		camera.stopPreview();
		scheduleRelease();
	}
	
	private synchronized void scheduleRelease() {
		ImageUtils.assertTrue(useCount == 0);
		ImageUtils.assertTrue(camera != null);
		long now = System.currentTimeMillis(); 
		// open resets releaseTime to 0, so in this code now is never smaller and the camera is
		// released immediately.
		if (now < releaseTime) {
			handler.sendEmptyMessageDelayed(MSG_RELEASE_CAMERA, releaseTime - now); 
		} 
		else {
			camera.release(); 
			camera = null; 
		}
	}
	
	private final class ReleaseHandler extends Handler { 
		ReleaseHandler(Looper looper) { 
			super(looper); 
		} 

		@Override 
		public void handleMessage(Message msg) { 
			switch (msg.what) { 
				case MSG_RELEASE_CAMERA: {
					// Rechecks the count under the holder's lock, because open may have run
					// between posting and handling; in that case the camera is kept.
					synchronized (CameraHolder.this) { 
						if (useCount == 0) { 
							scheduleRelease(); 
						} 
					} 
					
					break; 
				} 
				
			} 
		} 
	} 
	
	//反射调用Camera.open(int)接口,返回非空表示支持向android指定位置开启相机
	private static Camera openByReflection(int cameraId)	{
		Object camera = null;	
		Class<?> cls = null;
		Method method = null;
		
        try {
			cls = Class.forName("android.hardware.Camera");
			method = cls.getMethod("open", int.class);
            if (method != null) {
            	// The receiver is ignored for a static method. A RuntimeException from the camera
            	// arrives wrapped in InvocationTargetException, so every failure ends in the null
            	// return.
            	camera = method.invoke(cls, cameraId);
			}
            if(camera != null)
            	return (Camera)camera;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			Log.v("XX", ""+e.toString());
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			Log.v("XX", ""+e.toString());
		} catch (SecurityException e) {
			e.printStackTrace();
			Log.v("XX", ""+e.toString());
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			Log.v("XX", ""+e.toString());
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			Log.v("XX", ""+e.toString());
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			Log.v("XX", ""+e.toString());
		}  
		return null;
	}
	
	
	
	
	/////////////////////Attributes
	private final Handler handler; 
	private Camera camera; 
	private Camera.Parameters parameters; 
	private long releaseTime = 0; 
	private int useCount = 0; 

	private static final int MSG_RELEASE_CAMERA = 1; 
	private static CameraHolder instance = null; 
	
	/**
	 * The handler's looper belongs to its own started thread, so delayed releases run off the
	 * caller's thread.
	 */
	private CameraHolder() { 
		HandlerThread ht = new HandlerThread("CameraHolder"); 
		ht.start(); 
		handler = new ReleaseHandler(ht.getLooper()); 
	}
}

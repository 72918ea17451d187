package com.dordador.imagetalk;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.dordador.imagetalk.model.PlaceRef;
import com.dordador.imagetalk.view.CameraMaskView;
import com.dordador.imagetalk.view.PanelContentView;
import com.dordador.util.AppConfig;
import com.dordador.util.CameraRotateTable;
import com.dordador.util.FileCache;
import com.dordador.util.FileLogger;
import com.dordador.util.ImageFileUtils;
import com.dordador.util.ImageLoader;
import com.dordador.util.ImageMath;
import com.dordador.util.ImageUtils;
import com.dordador.util.Logger;
import com.dordador.util.ToastUtils;
import com.dordador.util.UserPrefs;
import com.dordador.widget.Panel;
import com.dordador.widget.ZoomControl;
import com.dordador.widget.ZoomControlBar;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraActivity extends
		Activity implements
			SurfaceHolder.Callback,
			View.OnClickListener {
	// 传感器监听
	public interface MotionListener {

		public void onMotionDetected();
	}

	private MotionListener focusTrigger;
	// =============================================
	// /各种变量//////////////////////////////////
	private ImageLoader imageLoader;
	private long startTime;
	public long shutterLag,
			rawDelay,
			jpegDelay;
	private int focusState                    = IDLE_FOCUS, // 对焦状态
			cameraState = IDLE,
			cameraCount; // 相机数
	private long focusStartTime, snapStartTime, shutterTime,
			rawPictureTime, postviewTime, jpegTime;
	boolean paused,
			takeAvatar,
			autoFocusEnabled     = false,
			soundEnabled = false,
			focusTapped = false;
	private boolean	initialized,
			previewing,
			capturing = false;
	private float orientationX, orientationY, orientationZ,
			magneticX, magneticY, magneticZ, accelX, accelY, accelZ,
			lastOrientationX, lastOrientationY, lastOrientationZ;
	int orientation                           = 0;
	protected SharedPreferences.Editor prefsEditor;
	// 设置面板
	Panel settingsPanel;
	private PanelContentView panelContent;
	CameraMaskView maskView;
	private ZoomControlBar zoomBar,
			exposureBar;
	private String sceneMode, focusMode;
	// Camera 相关
	CameraFacing cameraFacing = CameraFacing.BACK;
	private SurfaceView previewSurface;
	private SurfaceHolder surfaceHolder = null;
	private OrientationEventListener orientationListener;
	Camera camera      = null;
	Camera.Parameters cameraParams;
	int minExposure, maxExposure, maxZoom;
	private List<ImageMath.RectState> focusAreas, meteringAreas;
	private Matrix previewMatrix;
	private int previewWidth, screenShortSide;
	private SharedPreferences prefs;
	private ContentResolver contentResolver;
	private LocationManager locationManager = null;
	private ProviderLocationListener[] locationListeners = {
			new ProviderLocationListener(LocationManager.GPS_PROVIDER),
			new ProviderLocationListener(LocationManager.NETWORK_PROVIDER) };
	CaptureController captureController = null;
	int remainingSpace;
	private ToneGenerator toneGenerator;
	private View loadingView;
	PlaceRef placeItem = null;
	private SensorManager sensorManager = null;
	final Handler handler                   = new MainHandler();
	private final AutoFocusListener autoFocusCallback       = new AutoFocusListener();
	private final ShutterTimeCallback shutterCallback       = new ShutterTimeCallback();
	private final PostviewPictureCallback postviewCallback  = new PostviewPictureCallback();
	private final RawPictureCallback rawCallback            = new RawPictureCallback();
	// 图像主页Handler-MainHandler
	private final class MainHandler	extends
			Handler {
		@Override
		public void handleMessage(final Message msg) {
			switch ( msg.what ) {
			case INIT_HARDWARE1:
				if ( !initialized ) {
					orientationListener = new OrientationEventListener(
							CameraActivity.this) {
						@Override
						public void onOrientationChanged(int orientation) {
							if ( orientation == -1 ) {
								return;
							}
							CameraActivity.this.orientation = orientation;
						}
					};
					orientationListener.enable();
					locationManager = (LocationManager) CameraActivity.this
							.getSystemService(Context.LOCATION_SERVICE);
					requestLocationUpdates();
					checkStorageSpace();
					createToneGenerator();
					updateFocusRectangle();
					initialized = true;
				}
				break;
			case START_PREVIEW:
				// Open camera device
				startPreviewOrShowError();
				if ( jpegTime != 0 ) {
					jpegTime = 0;
				}
				break;
			case KEEP_SCREEN_WAKEUP:
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				break;
			case RECVICE_PREVIEW_SIZES: // 接收预览Size
				final CameraActivity activity = CameraActivity.this;
				final Size pictureSize = activity.cameraParams.getPictureSize();
				float ratio = ((float) pictureSize.width)/pictureSize.height;
				int surWidth = activity.previewSurface.getWidth();
				int surHeight = activity.previewSurface.getHeight();
				activity.maskView.setParams(surWidth, surHeight, ratio);
				break;
			case SAVING_PIC: // 正在存储图片
				loadingView.setVisibility(View.VISIBLE);
				FileLogger.writeLog(toString() + "  SAVING_PIC  ");
				final byte[] data = (byte[]) msg.obj;
				final Location loc = getCurrentLocation();
				final CaptureController controller = captureController;
				new Thread(new Runnable() {
					@Override
					public void run() {
						updateRemainingSpace();
						if ( remainingSpace <= 0 ) {
							CameraActivity.this.handler.post(new Runnable() {
								@Override
								public void run() {
									CameraActivity.this
											.showStorageError(remainingSpace);
								}
							});
							finish();
						} else {
							int saveResult = controller.saveCapturedImage(data, loc);
							if ( saveResult == SAVE_FAILED ) {
								CameraActivity.this.handler.sendEmptyMessage(SAVE_PIC_FAILED);
							} else {
								if ( !CameraActivity.this.takeAvatar ) {
									//启动投稿界面.
									Activity activity = CameraActivity.this;
									Uri pictureUri = controller.getSavedUri();
		                            PlaceRef place_item = placeItem;
		                            Intent intent = new Intent(activity, PostPhotoActivity.class);
		                            if (place_item != null)
		                                intent.putExtra("place_item", place_item);
		                            intent.setData(pictureUri);
		                            activity.startActivityForResult(intent, 1000);
								}
								else {
									//启动裁剪图片界面.
									Intent intent = new Intent(CameraActivity.this, CropImageActivity.class);
						            intent.putExtra("camera_crop", true);
						            intent.setData(controller.getSavedUri());
						            CameraActivity.this.startActivityForResult(intent, TOP_CAMERA_REQUEST_CODE);
								}
								CameraActivity.this.handler.sendEmptyMessage(SAVED_PIC);
							}
						}
					}
				}).start();
				break;
			case SAVED_PIC: // 成功存储图片
				loadingView.setVisibility(View.GONE);
				FileLogger.writeLog(toString() + "  SAVED_PIC  ");
				capturing = false;
				break;
			case SAVE_PIC_FAILED: // 存储图片失败
				loadingView.setVisibility(View.GONE);
				FileLogger.writeLog(toString() + "  SAVE_PIC_FAILED  ");
				capturing = false;
				ToastUtils.showShort(CameraActivity.this, getString(R.string.save_pic_failed));
				finish();
				break;
			}
		}
	}

	public boolean registerSensorListener() {
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		sensorManager.registerListener(sensorListener,
				SensorManager.SENSOR_ORIENTATION | SensorManager.SENSOR_ACCELEROMETER
						| SensorManager.SENSOR_MAGNETIC_FIELD,
				SensorManager.SENSOR_DELAY_GAME);
		return true;
	}

	public void unRegisterSensorListener() {
		if ( sensorManager != null && sensorListener != null ) {
			sensorManager.unregisterListener(sensorListener);
		}
	}

	// ===================================================
	// 生命周期
	// ===================================================

	@Override
	protected void onCreate(final Bundle bundle) {
		startTime = System.currentTimeMillis();
		Logger.logDebugTaggedAlt("XX", "start onCreate :" + startTime);
		FileLogger.writeLog(toString() + "  onCreate()  ");
		super.onCreate(bundle);
		if ( Build.VERSION.SDK_INT <= 10 ) {
			setVolumeControlStream(AudioManager.STREAM_SYSTEM);
		}
		final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM,
				audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM), 0);
		imageLoader = new ImageLoader();
		placeItem = (PlaceRef) getIntent().getParcelableExtra("place_item");
		contentResolver = getContentResolver();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEditor = prefs.edit();
		final Bundle extras = getIntent().getExtras();
		if ( extras != null ) {
			takeAvatar = extras.getBoolean("take_avatar");
		}
		previewMatrix = new Matrix();
		setContentView(R.layout.camera);
		previewSurface = (SurfaceView) findViewById(R.id.camera_preview);
		maskView = (CameraMaskView) findViewById(R.id.camera_mask_frame);
		maskView.setLensOpen(true);
		settingsPanel = (Panel) findViewById(R.id.camera_panel);
		panelContent = (PanelContentView) settingsPanel.findViewById(R.id.panelContent);
		if ( Integer.valueOf(Build.VERSION.SDK).intValue() >= 14 ) {
			autoFocusEnabled = prefs.getBoolean("pref_camera_autofoucs_senner_key", false);
			panelContent.setFoucsStatus(autoFocusEnabled);
		} else {
			autoFocusEnabled = true;
		}
		loadingView = findViewById(R.id.camera_loading);
		loadingView.setVisibility(View.GONE);
		zoomBar = (ZoomControlBar) findViewById(R.id.camera_zoom_control);
		exposureBar = (ZoomControlBar) findViewById(R.id.camera_exposure_compensation_control);
		applyPreviewLayout();
		settingsPanel.setOnPanelListener(new Panel.OnPanelListener() {
			@Override
			public void onPanelOpened() {
				Logger.logDebugTaggedAlt("XX", "onPanelOpened");
			}

			@Override
			public void onPanelClosed(final Panel panel) {
				if ( !panel.isOpen() ) {
					settingsPanel.setVisibility(View.GONE);
					maskView.setSettingBtnStatus(false);
				}
				Logger.logDebugTaggedAlt("XX", "onPanelClosed");
			}
		});
		panelContent.setPanelShowToastListenner(new PanelContentView.ShowToastListener() {
			@Override
			public void onShowToast() {
				maskView.showToast(getResources().getString(R.string.panel_free_foucs_hint));
			}
		});
		panelContent.setPanelBtnStatusListenner(new PanelContentView.PanelBtnStatusListener() {
			@Override
			public void onSoundChanged(final PanelContentView.PanelSwitchState status) {
				switch (status) {
				case OPEN:
					soundEnabled = true;
					unmuteSound();
					break;
				case CLOSE:
					soundEnabled = false;
					muteSound();
					break;
				default:
					break;
				}
				prefsEditor.putBoolean("pref_camera_sound_key", soundEnabled);
				prefsEditor.commit();
			}

			@Override
			public void onGridLinesChanged(final PanelContentView.PanelSwitchState status) {
				switch (status) {
				case OPEN:
					if ( maskView != null ) {
						maskView.setGridlines(true);
						prefsEditor.putBoolean("pref_camera_gridlines_key", true);
						prefsEditor.commit();
					}
					break;
				case CLOSE:
					if ( maskView != null ) {
						maskView.setGridlines(false);
						prefsEditor.putBoolean("pref_camera_gridlines_key", false);
						prefsEditor.commit();
					}
					break;
				default:
					break;
				}
			}

			@Override
			public void onFocusChanged(final PanelContentView.PanelSwitchState status) {
				switch (status) {
				case OPEN:
					autoFocusEnabled = true;
					break;
				case CLOSE:
					autoFocusEnabled = false;
					break;
				default:
					break;
				}
				prefsEditor.putBoolean("pref_camera_autofoucs_senner_key", autoFocusEnabled);
				prefsEditor.commit();
			}

			@Override
			public void onWbChanged(final String value) {
				cameraParams.set("whitebalance", value);
				try {
					camera.setParameters(cameraParams);
					prefsEditor.putString("pref_camera_whitebalance_key", value);
					prefsEditor.commit();
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onIsoChanged(final String value) {
				cameraParams.set("iso", value);
				try {
					camera.setParameters(cameraParams);
					prefsEditor.putString("pref_camera_iso_key", value);
					prefsEditor.commit();
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
		});
		maskView.setCameraMaskBtnStatusListenner(new CameraMaskView.CameraMaskListener() {
			@Override
			public void onShutterClick() {
				if ( !paused ) {
					takePicture();
				}
			}

			@Override
			public void onShutterPress() {
				if ( !paused && !focusTapped ) {
					triggerAutoFocus(true);
				}
			}

			@Override
			public void onShutterLongPress() {
				if ( !paused ) {
					triggerAutoFocus(true);
				}
			}

			@Override
			public void onFlashChanged(final CameraMaskView.FlashMode flashState) {
				setFlashMode(flashState);
			}

			@Override
			public void onSwitchCameraClick() {
				switch (cameraFacing) {
				case BACK:
					cameraFacing = CameraFacing.FRONT;
					cancelAutoFocus();
					releaseCamera();
					startCamera();
					break;
				case FRONT:
					cameraFacing = CameraFacing.BACK;
					cancelAutoFocus();
					releaseCamera();
					startCamera();
					break;
				default:
					break;
				}
			}

			@Override
			public void onSettingChanged(final CameraMaskView.SettingStatus status) {
				switch (status) {
				case OPEN:
					settingsPanel.setVisibility(View.VISIBLE);
					settingsPanel.setOpen(true, true);
					break;
				case CLOSE:
					settingsPanel.setOpen(false, true);
					break;
				default:
					break;
				}
			}
		});
		focusTrigger = new MotionListenerImpl();
		zoomBar.setOnZoomChangeListener(new ZoomControl.OnZoomChangeListener() {
			@Override
			public void onZoomValueChanged(final int value) {
				if ( cameraParams != null && camera != null ) {
					Logger.logDebugTaggedAlt("XX", "setZoomValued");
					final int zoom = value > maxZoom ? maxZoom : value;
					setZoom(cameraParams, zoom);
					try {
						camera.setParameters(cameraParams);
					} catch (final Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		exposureBar.setOnZoomChangeListener(new ZoomControl.OnZoomChangeListener() {
			@Override
			public void onZoomValueChanged(final int value) {
				if ( cameraParams != null && camera != null ) {
					Logger.logDebugTaggedAlt("XX", "mExposureCompensationControl");
					final int exposure = value > maxExposure ? maxExposure
							: value < minExposure ? minExposure : value - (maxExposure - minExposure) / 2;
					setExposureCompensation(cameraParams, exposure);
					try {
						camera.setParameters(cameraParams);
					} catch (final Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		final SurfaceHolder holder = previewSurface.getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	protected void onStart() {
		super.onStart();
		imageLoader.start();
		imageLoader.clearCache();
	}

	@Override
	protected void onResume() {
		super.onResume();
		final boolean gridlines = prefs.getBoolean("pref_camera_gridlines_key", false);
		maskView.setGridlines(gridlines);
		panelContent.setGridLinesStatus(gridlines);
		soundEnabled = prefs.getBoolean("pref_camera_sound_key", false);
		panelContent.setSoundStatus(soundEnabled);
		if ( soundEnabled ) {
			unmuteSound();
		} else {
			muteSound();
		}
		startCamera();
		Logger.logDebugTaggedAlt("XX", "end onResume: " + (System.currentTimeMillis() - startTime));
	}

	final void startCamera() {
		registerSensorListener();
		paused = false;
		captureController = new CaptureController();
		new Thread(new StartCameraRunnable()).start();
	}

	@Override
	protected void onPause() {
		unRegisterSensorListener();
		paused = true;
		stopPreview();
		releaseCamera();
		if ( initialized ) {
			orientationListener.disable();
		}
		if ( locationManager != null ) {
			for ( int i = 0; i < locationListeners.length; i++ ) {
				try {
					locationManager.removeUpdates(locationListeners[i]);
				} catch (final Exception e) {
					Logger.logDebugTaggedAlt("CameraActivity", "fail to remove location listners, ignore");
				}
			}
		}
		captureController.pendingData = null;
		captureController = null;
		handler.removeMessages(START_PREVIEW);
		handler.removeMessages(INIT_HARDWARE1);
		super.onPause();
	}

	@Override
	protected void onStop() {
		FileLogger.writeLog(toString() + "  onStop()  ");
		imageLoader.stop();
		unmuteSound();
		super.onStop();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if ( resultCode == RESULT_OK ) {
			if ( requestCode == 1000 ) {
				finish();
			} else if ( requestCode == TOP_CAMERA_REQUEST_CODE ) {
				final Intent result = new Intent();
				result.putExtra("crop_img_file", data.getStringExtra("crop_img_file"));
				setResult(RESULT_OK, result);
				finish();
			}
		}
	}

	private void resumeSensing() {
		orientationListener.enable();
		requestLocationUpdates();
		createToneGenerator();
		checkStorageSpace();
	}

	class MotionListenerImpl implements MotionListener {

		@Override
		public void onMotionDetected()
		{
			focusTapped = true;
			startAutoFocus();
		}
	}

	@Override
	public void surfaceChanged(final SurfaceHolder holder, int format,
							   int w, int h) {
		if ( holder.getSurface() == null ) {
			Logger.logDebugTagged("CameraActivity", "holder.getSurface() == null");
			return;
		}
		surfaceHolder = holder;
		if ( camera == null || paused == true || isFinishing() ) {
			return;
		}
		boolean needStarPreview=true;
		if ( previewing && holder.isCreating() ) {
			setPreviewDisplay(holder);
			try {
				startPreview();
				needStarPreview=false;
			} catch (CameraOpenException e) {
				e.printStackTrace();
				needStarPreview=false;
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
		if (needStarPreview) {
			startPreviewOrShowError();
		}
		if ( !initialized ) {
			handler.sendEmptyMessage(INIT_HARDWARE1);
		} else {
			resumeSensing();
		}
	}

	@Override
	public void surfaceCreated(final SurfaceHolder holder) {}

	@Override
	public void surfaceDestroyed(final SurfaceHolder holder) {
		stopPreview();
		surfaceHolder = null;
	}

	private class ProviderLocationListener implements LocationListener {

		String providerName;
		Location lastLocation;
		boolean hasFix = false;

		public ProviderLocationListener(final String name) {
			providerName = name;
			lastLocation = new Location(providerName);
		}

		@Override
		public void onLocationChanged(final Location location) {
			if ( location.getLatitude() == 0.0D && location.getLongitude() == 0.0D ) {
				return;
			}
			lastLocation.set(location);
			hasFix = true;
		}

		@Override
		public void onProviderEnabled(final String provider) {}

		@Override
		public void onProviderDisabled(final String provider) {
			hasFix = false;
		}

		@Override
		public void onStatusChanged(final String provider, final int status,
				final Bundle bundle) {
			switch ( status ) {
			default:
				break;
			case LocationProvider.OUT_OF_SERVICE:
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				hasFix = false;
				break;
			case LocationProvider.AVAILABLE:
				break;
			}
		}

		public Location getLocation() {
			if ( hasFix ) {
				return lastLocation;
			} else {
				return null;
			}
		}
	}

	final class CaptureController {

		byte[] pendingData;
		private int rotation;
		private Uri savedUri;


		final int saveCapturedImage(byte[] jpeg, final Location loc) {
			try {
				final long dateTaken = System.currentTimeMillis();
				String name = ImageUtils
						.generateUniquePhotoName(CameraActivity.this);
				String dir = AppConfig.cacheDirectory;
				final String path = name+".jpg";
				int[] degree = new int[1];
				int modelOrientation = -1;
				final String deviceModel = android.os.Build.MODEL.toLowerCase();
				if (!TextUtils.isEmpty(deviceModel)) {
					CameraRotateTable.RotateParam tparam = CameraRotateTable.findAdapter(
							CameraActivity.this, deviceModel);
					if ((tparam != null) && deviceModel.equals(tparam.name) &&
							(rotation == tparam.rotation)) {
						modelOrientation = tparam.orientation;
					}
				}
				savedUri = ImageFileUtils.saveAndInsertImage(contentResolver,
						name, dateTaken, loc, dir, path, jpeg, degree, modelOrientation, maskView.getPicRatio());
				JSONObject jsonValues = new JSONObject();
				try {
					JSONArray json_or_values = new JSONArray();
					json_or_values.put(orientationX);
					json_or_values.put(orientationY);
					json_or_values.put(orientationZ);
					jsonValues.put("sensor_orientation_values", json_or_values);
					json_or_values = new JSONArray();
					json_or_values.put(accelX);
					json_or_values.put(accelY);
					json_or_values.put(accelZ);
					jsonValues.put("sensor_accelerometer_values", json_or_values);
					json_or_values = new JSONArray();
					json_or_values.put(magneticX);
					json_or_values.put(magneticY);
					json_or_values.put(magneticZ);
					jsonValues.put("sensor_magentic_field_values", json_or_values);
					jsonValues.put("camera_param", camera.getParameters().flatten());
					FileCache.setCameraParam(jsonValues);
					FileLogger.writeLog("Camera Params: " + jsonValues.toString());
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				String exifPath = dir + "/" + path;
				saveExifInfo(exifPath, dateTaken, loc);
				return degree[0];
			} catch ( final Exception e ) {
				Logger.logDebugTaggedAlt("CameraActivity", "Exception while compressing image.");
			}
			return SAVE_FAILED;
		}

		public Uri getSavedUri() {
			return savedUri;
		}

		public final void capture() {
			FileLogger.writeLog("  onSnap() ");
			if ( paused || cameraState == SNAPSHOT_IN_PROGRESS ) {
				return;
			}
			snapStartTime = System.currentTimeMillis();
			rawPictureTime = 0;
			cameraState = SNAPSHOT_IN_PROGRESS;
			capturing = true;
			final CaptureController controller = captureController;
			if ( camera != null ) { //拍照
				FileLogger.writeLog(controller.toString()
						+ "mCameraDevice.setParameters enter capture()");
				controller.pendingData = null;
				controller.rotation = orientation;
				if ( controller.rotation != -1 ) {
					controller.rotation += 90;
				}
				controller.rotation = ImageFileUtils
						.normalizeRotation(controller.rotation);
				cameraParams.setRotation(controller.rotation);
				final Location location = getCurrentLocation();
				try {
					camera.setParameters(cameraParams);
				} catch (final Exception e) {
					e.printStackTrace();
					FileLogger.writeLog("mCameraDevice.setParameters occurs error in capture(), exception : " + e.getMessage());
				}
				try {
					if ( soundEnabled ) {
						camera.takePicture(shutterCallback, postviewCallback, rawCallback, new PhotoCallback(location));
					} else {
						camera.takePicture(null, postviewCallback, rawCallback, new PhotoCallback(location));
					}
				} catch (Exception ex) {
					FileLogger.writeLog("TakePicture occurs error, exception : " + ex.getMessage());
					ex.printStackTrace();
					try {
						startPreview();
					} catch (CameraOpenException e) {
						FileLogger.writeLog("Start preview after take picture failed occurs CameraHardware error, exception : " + ex.getMessage());
						e.printStackTrace();
					} catch (RuntimeException ex1) {
						FileLogger.writeLog("Start preview after take picture failed occurs RuntimeException error, exception : " + ex.getMessage());
						ex1.printStackTrace();
					}
				}
				previewing = false;
			}
		}
	}

	public enum CameraFacing { BACK, FRONT }

	private final class AutoFocusListener implements Camera.AutoFocusCallback {

		// 自动对焦回调
		@Override
		public void onAutoFocus(final boolean focused, final Camera cameraDevice) {
			if ( focusState == FOCUSING_SNAP_ON_FINISH ) { // 如果同时拍照，则拍照
				if ( focused ) {
					focusState = FOCUS_SUCCESS;
				} else {
					focusState = FOCUS_FAIL;
				}
				captureController.capture();
			} else if ( focusState == FOCUSING ) { // 如果单独对焦，则提示音并记录对焦结果
				final ToneGenerator tg = toneGenerator;
				if ( tg != null ) {
					tg.startTone(ToneGenerator.TONE_PROP_BEEP2);
				}
				if ( focused ) {
					focusState = FOCUS_SUCCESS;
				} else {
					focusState = FOCUS_FAIL;
				}
			}
			updateFocusRectangle();
		}
	}

	private final class PhotoCallback implements Camera.PictureCallback {

		Location location;
		public PhotoCallback(Location l) {
			location = l;
		}
		@Override
		public void onPictureTaken(final byte[] jpegData,
				final Camera cameraDevice) {
			if ( paused ) {
				return;
			}
			FileLogger.writeLog(toString() + "  JpegPictureCallback  ");
			jpegTime = System.currentTimeMillis();
			if ( rawPictureTime != 0 ) {
				rawDelay = rawPictureTime - shutterTime;
				jpegDelay = jpegTime - rawPictureTime;
			} else {
				rawDelay = postviewTime - shutterTime;
				jpegDelay = jpegTime - postviewTime;
			}
			final Message msg = Message.obtain(handler, SAVING_PIC);
			msg.obj = jpegData;
			handler.sendMessage(msg);
			if ( !soundEnabled ) {
				handler.post(new ShutterTimeTask());
			}
		}
	}

	// ==================================================
	// 监听传感器,并对对应值进行赋值
	// ==================================================
	private SensorListener sensorListener = new SensorListener() {
		@Override
		public void onAccuracyChanged(final int sensor, final int accuracy) {}

		@Override
		public void onSensorChanged(final int sensor, final float[] values) {
			switch (sensor) {
			case SensorManager.SENSOR_ACCELEROMETER: // 加速度 x y z
				accelX = values[0];
				accelY = values[1];
				accelZ = values[2];
				break;
			case SensorManager.SENSOR_MAGNETIC_FIELD: // 磁场
				magneticX = values[0];
				magneticY = values[1];
				magneticZ = values[2];
				break;
			case SensorManager.SENSOR_ORIENTATION: // 方向 x y z
				orientationX = values[SensorManager.DATA_X];
				orientationY = values[SensorManager.DATA_Y];
				orientationZ = values[SensorManager.DATA_Z];
				float d1 = orientationX, d2 = orientationY, d3 = orientationZ, d0 = lastOrientationX, d4 = lastOrientationY, d5 = lastOrientationZ;
				float dMax = 0;
				dMax = Math.max(Math.max( Math.abs(d1 - d0) ,
						Math.abs(d2 - d4)),
						Math.abs(d3 - d5) );
				if ( dMax > 20 ) { //如果角度变化大于20就自动对焦
					FileLogger.writeLog("dMax: " + dMax);
					focusTrigger.onMotionDetected();
					lastOrientationX = d1;
					lastOrientationY = d2;
					lastOrientationZ = d3;
				}
				break;
			}
		}
	};
	// ====================================================
	// 以下是一些Camera相关及辅助方法.
	// 其中一部分Camera API以反射的方式调用
	// ====================================================

	private void applyPreviewLayout() {
		final int w = prefs.getInt("pref_picture_size_width", -1);
		final int h = prefs.getInt("pref_picture_size_height", -1);
		if ( w > 0 && h > 0 ) {
			final Display d = getWindowManager().getDefaultDisplay();
			final int dispWidth = d.getWidth(), dispHeight = d.getHeight();
			screenShortSide = Math.min(dispHeight, dispWidth);
			previewWidth = (int) Math.round((double) w / h * screenShortSide);
			FrameLayout.LayoutParams parms = new FrameLayout.LayoutParams(
					previewWidth, screenShortSide);
			parms.gravity = Gravity.CENTER;
			previewSurface.setLayoutParams(parms);
			parms = new FrameLayout.LayoutParams(dispWidth, dispHeight);
			parms.gravity = Gravity.CENTER;
			maskView.setLayoutParams(parms);
			parms = new android.widget.FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.MATCH_PARENT);
			parms.gravity = Gravity.LEFT;
			final int topbarWidth = getResources().getDimensionPixelSize(
					R.dimen.camera_mask_view_topbar_width);
			parms.setMargins(topbarWidth, 0, 0, 0);
			settingsPanel.setLayoutParams(parms);
		}
	}

	private void openCameraDevice() throws CameraOpenException {
		switch (cameraFacing) {
		case BACK:
			if ( camera == null ) {
				camera = CameraHolder.getInstance().open(-1);
			}
			break;
		case FRONT: {
			if ( camera == null ) {
				for ( int i=0;i<cameraCount;++i ) {
					if ( getCameraFacing(i) == 1 ) {
						camera = CameraHolder.getInstance().open(i);
						break;
					}
				}
			}
		}
			break;
		}
	}

	private void setPreviewDisplay(final SurfaceHolder holder) {
		try {
			camera.setPreviewDisplay(holder);
		} catch ( Throwable ex ) {
			releaseCamera();
			throw new RuntimeException("setPreviewDisplay failed", ex);
		}
	}

	final void releaseCamera() {
		if ( camera != null ) {
			CameraHolder.getInstance().release();
			camera = null;
			previewing = false;
		}
	}

	private final class StartPreviewTask implements Runnable {

		public StartPreviewTask() {}

		@Override
		public void run() {
			final CameraActivity activity = CameraActivity.this;
			
			try {
				activity.cameraParams = activity.camera.getParameters();
				int w = activity.prefs.getInt("pref_picture_size_width", -1);
				int h = activity.prefs.getInt("pref_picture_size_height", -1);
				int pw = activity.prefs.getInt("pref_preview_size_width", -1);
				int ph = activity.prefs.getInt("pref_preview_size_height", -1);
				if ( w <= 0 || h <= 0 || pw <= 0 || ph <= 0 ) { // 首次运行
					final SharedPreferences.Editor editor = activity.prefs.edit();
					// 设置catpureSize
					long minPixels = -1;
					Size selectedSize = null;
					for ( Size size : activity.cameraParams.getSupportedPictureSizes() ) {
						// 图片最小边大于640点就适合，如果有多个这样的尺寸，则取其中像素点最少的那个
						if ( Math.min(size.width, size.height) > Math.max(MinPic, MinLowPic) ) {
							long pixels = size.width * size.height; // 像素点
							if ( minPixels == -1 ) {
								minPixels = pixels;
								selectedSize = size;
							} else if ( minPixels > pixels ) {
								minPixels = pixels;
								selectedSize = size;
							}
						}
					}
					if (selectedSize != null) {
						activity.cameraParams.setPictureSize(selectedSize.width, selectedSize.height);
					}
					Size mPictureSize = activity.cameraParams.getPictureSize();
					editor.putInt("pref_picture_size_width", mPictureSize.width);
					editor.putInt("pref_picture_size_height", mPictureSize.height);
					// 设置previewSize
					double targetRatio = (double) mPictureSize.width / mPictureSize.height;
					List<Size> sizes = activity.cameraParams.getSupportedPreviewSizes();
					Size optimalSize = null;
					if ( sizes != null ) {
						final Display d = activity.getWindowManager()
								.getDefaultDisplay();
						final int dispWidth = d.getWidth(), dispHeight = d
								.getHeight();
						int targetHeight = Math.min(dispHeight, dispWidth);
						if ( targetHeight <= 0 ) {
							WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
							Display display = wm.getDefaultDisplay();
							targetHeight = display.getHeight();
						}
						double minDiff = Double.MAX_VALUE;
						for ( final Size size : sizes ) {// 选取宽高比相符且高度最接近屏幕短边的size
							double ratio = (double) size.width / size.height;
							if ( Math.abs(ratio - targetRatio) > 0.05 ) {
								continue;
							}
							if ( Math.abs(size.height - targetHeight) < minDiff ) {
								optimalSize = size;
								minDiff = Math.abs(size.height - targetHeight);
							}
						}
						// 如果没有找到合适的，就选取高度最接近的size.
						if ( optimalSize == null ) {
							Logger.logDebugTaggedAlt("CameraActivity", "No preview size match the aspect ratio");
							minDiff = Double.MAX_VALUE;
							for ( final Size size : sizes ) {
								if ( Math.abs(size.height - targetHeight) < minDiff ) {
									optimalSize = size;
									minDiff = Math.abs(size.height - targetHeight);
								}
							}
						}
					}
					if (optimalSize != null) {
						activity.cameraParams.setPreviewSize(optimalSize.width, optimalSize.height);
					}
					final Size previewSize = activity.cameraParams.getPreviewSize();
					editor.putInt("pref_preview_size_width", previewSize.width);
					editor.putInt("pref_preview_size_height", previewSize.height);
					// 提交并改变预览界面比例
					editor.commit();
					activity.applyPreviewLayout();
				} else { // 如果已经存储，那设置 预览尺寸和 图片尺寸为此尺寸
					activity.cameraParams.setPictureSize(w, h);
					activity.cameraParams.setPreviewSize(pw, ph);
				}
				activity.cameraCount = getNumberOfCameras(activity.camera); // 获取摄像头数量，如果是1，就把切换按钮隐去.
				if ( activity.cameraCount > 1 ) {
					activity.maskView.setCameraSwitchShow(true);
				} else {
					activity.maskView.setCameraSwitchShow(false);
				}
				activity.maxExposure = getMaxExposureCompensation(activity.cameraParams);
				activity.minExposure = getMinExposureCompensation(activity.cameraParams);
				activity.exposureBar.setZoomMax(activity.maxExposure - activity.minExposure);
				activity.exposureBar.setZoomIndex((activity.maxExposure - activity.minExposure) / 2);
				
				activity.maxZoom = getMaxZoom(activity.cameraParams);
				activity.zoomBar.setZoomMax(activity.maxZoom);

				// 设置预览相关
				activity.sceneMode = activity.prefs.getString(
						"pref_camera_scenemode_key",
						activity.getString(R.string.pref_camera_scenemode_default));
				if ( isSupported(activity.sceneMode, activity.cameraParams.getSupportedSceneModes()) ) {
					if ( !activity.cameraParams.getSceneMode().equals(activity.sceneMode) ) {
						activity.cameraParams.setSceneMode(activity.sceneMode);
						try {
							activity.camera.setParameters(activity.cameraParams);
						} catch (final Exception e) {
							e.printStackTrace();
						}
						// After setting scene mode, other parameters such as
						// focus mode and flash mode may change, so we read the
						// parameters again
						activity.cameraParams = activity.camera.getParameters();
					}
				} else { // Use the camera's current scene mode
					activity.sceneMode = activity.cameraParams.getSceneMode();
					if ( activity.sceneMode == null ) {
						activity.sceneMode = Camera.Parameters.SCENE_MODE_AUTO;
					}
				}
				final String colorEffect = activity.prefs.getString(
						"pref_camera_coloreffect_key",
						activity.getString(R.string.pref_camera_coloreffect_default));
				if ( isSupported(colorEffect, activity.cameraParams
						.getSupportedColorEffects()) ) {
					activity.cameraParams.setColorEffect(colorEffect);
				}
				if ( Camera.Parameters.SCENE_MODE_AUTO.equals(activity.sceneMode) ) {
					final String flashMode = activity.prefs
							.getString(
									"pref_camera_flashmode_key",
									activity.getString(R.string.pref_camera_flashmode_default));
					if ( isSupported(flashMode, activity.cameraParams
							.getSupportedFlashModes()) ) {
						activity.cameraParams.setFlashMode(flashMode);
						activity.maskView.setFlashStatus(flashMode);
					} else if ( activity.cameraParams.getFlashMode() == null ) {
						activity.getString(
								R.string.pref_camera_flashmode_no_flash);
					}
					final String whiteBalance = activity.prefs
							.getString(
									"pref_camera_whitebalance_key",
									activity.getString(R.string.pref_camera_whitebalance_default));
					if ( isSupported(whiteBalance,
							activity.cameraParams.getSupportedWhiteBalance()) ) {
						activity.cameraParams.setWhiteBalance(whiteBalance);
						activity.panelContent.setWBSliderToFixedPositions(whiteBalance);
					} else {
						activity.cameraParams.getWhiteBalance();
					}
					// Set focus mode
					activity.focusMode = activity.prefs
							.getString(
									"pref_camera_focusmode_key",
									activity.getString(R.string.pref_camera_focusmode_default));
					if ( isSupported(activity.focusMode,
							activity.cameraParams.getSupportedFocusModes()) ) {
						activity.cameraParams.setFocusMode(activity.focusMode);
					} else {
						activity.focusMode = activity.cameraParams.getFocusMode();
						if ( activity.focusMode == null ) {
							activity.focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
						}
					}
					final String iso = activity.prefs.getString(
							"pref_camera_iso_key",
							activity.getString(R.string.pref_camera_iso_default));
					if ( iso != null ) {
						activity.cameraParams.set("iso", iso);
						activity.panelContent.setIsoSliderToFixedPositions(iso);
					}
				} else {
					activity.focusMode = activity.cameraParams.getFocusMode();
					if ( activity.focusMode == null ) {
						activity.focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
					}

				}
				activity.setFlashMode(activity.maskView.getFlashStatus());
				try {
					activity.camera.setParameters(activity.cameraParams);
				} catch (final Exception e) {
					e.printStackTrace();
					FileLogger.writeLog(activity.toString()
							+ " updateCameraParameters setParameters failed  "
							+ e.toString());
				}
			} catch (final Exception e1) {
				e1.printStackTrace();
				FileLogger.writeLog(activity.toString()
						+ " updateCameraParameters failed  " + e1.toString());
			}
			handler.sendEmptyMessage(RECVICE_PREVIEW_SIZES);

			try {
				camera.startPreview();
			} catch(final Throwable ex) {
				FileLogger.writeLog(toString() + " startPreview failed");
				releaseCamera();
				ex.printStackTrace();
				return;
			}
			previewing = true;
			cameraState = IDLE;
		}
	}

	private static boolean isSupported(final String value,
			final List<String> supported) {
		return supported != null && supported.indexOf(value) >= 0;
	}

	private void startPreviewOrShowError() {
		try {
			startPreview();
		} catch (final CameraOpenException e) {
			final Resources res = getResources();
			ImageUtils.showExitDialog(CameraActivity.this,
					res.getString(R.string.camera_error_title),
					res.getString(R.string.cannot_connect_camera));
		} catch (final Exception e1) {
			e1.printStackTrace();
		}
	}

	private void createToneGenerator() {
		try {
			toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, 100);
		} catch (final Throwable t) { // catch generic exception
			Logger.logDebugTaggedAlt("CameraActivity", "Exception caught while creating tone generator: ");
			toneGenerator = null;
		}
	}

	private void stopPreview() {
		if ( camera != null && previewing ) {
			camera.stopPreview();
		}
		previewing = false;
		resetFocusState();
	}
	
	private final class StopPreviewTask implements Runnable {

		StopPreviewTask() {}
		@Override
		public void run() {
			stopPreview();
		}
	}
	private void startPreview() throws CameraOpenException, RuntimeException {
		if ( paused == true || isFinishing() ) {
			return;
		}
		FileLogger.writeLog(toString() + "  startPreview()");
		capturing = false;
		openCameraDevice();
		if ( previewing ) {
			handler.post(new StopPreviewTask());
		}
		setPreviewDisplay(surfaceHolder);
		handler.post(new StartPreviewTask());
	}
	private static int getCameraFacing(final int cameraIndex) {
		Object cameraInfo = null;
		Class cameraInfoClass = null;
		int facing = 0;
		try {
			cameraInfoClass = Class.forName("android.hardware.Camera$CameraInfo");
			cameraInfo = cameraInfoClass.getConstructor().newInstance();
		} catch (SecurityException e) {
			e.printStackTrace();
			Logger.logDebugTaggedAlt("XX", e.toString() + "");
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			Logger.logDebugTaggedAlt("XX", e.toString() + "");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			Logger.logDebugTaggedAlt("XX", e.toString() + "");
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			Logger.logDebugTaggedAlt("XX", e.toString() + "");
		} catch (InstantiationException e) {
			e.printStackTrace();
			Logger.logDebugTaggedAlt("XX", e.toString() + "");
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			Logger.logDebugTaggedAlt("XX", e.toString() + "");
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			Logger.logDebugTaggedAlt("XX", e.toString() + "");
		}
		if ( cameraInfoClass != null && cameraInfo != null ) {
			try {
				Class camera3Class = Class.forName("android.hardware.Camera");
				Method getCameraInfo = camera3Class.getMethod("getCameraInfo", new Class[]{
						int.class, cameraInfoClass
				});
				if ( getCameraInfo != null ) {
					getCameraInfo.invoke(camera3Class, new Object[]{ cameraIndex, cameraInfo });
					if ( cameraInfo != null ) {
						facing = cameraInfo.getClass().getField("facing").getInt(cameraInfo);
					}
				}
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
				Logger.logDebugTaggedAlt("XX", e.toString() + "");
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				Logger.logDebugTaggedAlt("XX", e.toString() + "");
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				Logger.logDebugTaggedAlt("XX", e.toString() + "");
			} catch (SecurityException e) {
				e.printStackTrace();
				Logger.logDebugTaggedAlt("XX", e.toString() + "");
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				Logger.logDebugTaggedAlt("XX", e.toString() + "");
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				Logger.logDebugTaggedAlt("XX", e.toString() + "");
			} catch (InvocationTargetException e) {
				e.printStackTrace();
				Logger.logDebugTaggedAlt("XX", e.toString() + "");
			}
		}
		return facing;
	}

	private static int getNumberOfCameras(Camera camera) {
		int number = 0;
		Method getNumberOfCameras;
		try {
			getNumberOfCameras = camera.getClass().getMethod("getNumberOfCameras");
			if ( getNumberOfCameras != null ) {
				Object o = 	getNumberOfCameras.invoke(camera);
				if ( o != null ) { 
					number = Integer.parseInt(o.toString());
				}
			}
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
			Logger.logDebugTaggedAlt("XX", e.toString() + "");
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			Logger.logDebugTaggedAlt("XX", e.toString() + "");
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			Logger.logDebugTaggedAlt("XX", e.toString() + "");
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			Logger.logDebugTaggedAlt("XX", e.toString() + "");
		}
		return number;
	}
	private static void setExposureCompensation(Camera.Parameters parameters, int value) {
		if ( parameters != null ) {
			try {
				Method setExposureCompensation = parameters.getClass().getMethod("setExposureCompensation", int.class);
				if ( setExposureCompensation != null ) {
					setExposureCompensation.invoke(parameters, value);
				}
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
				Logger.logDebugTaggedAlt("XX", e.toString() + "");
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				Logger.logDebugTaggedAlt("XX", e.toString() + "");
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				Logger.logDebugTaggedAlt("XX", e.toString() + "");
			} catch (InvocationTargetException e) {
				e.printStackTrace();
				Logger.logDebugTaggedAlt("XX", e.toString() + "");
			}
		}
	}
	private static int getMaxExposureCompensation(Camera.Parameters parameters){
		int max = 0;
		Method getMaxExposureCompensation;
		try {
			getMaxExposureCompensation = parameters.getClass().getMethod("getMaxExposureCompensation");
			if ( getMaxExposureCompensation != null ) {
				Object o = 	getMaxExposureCompensation.invoke(parameters);
				if ( o != null ) { 
					max = Integer.parseInt(o.toString());
				}
			}
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
			Logger.logDebugTaggedAlt("XX", e.toString() + "");
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			Logger.logDebugTaggedAlt("XX", e.toString() + "");
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			Logger.logDebugTaggedAlt("XX", e.toString() + "");
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			Logger.logDebugTaggedAlt("XX", e.toString() + "");
		}
		return max;
	}
	private static int getMinExposureCompensation(Camera.Parameters parameters){
		int min = 0;
		Method getMinExposureCompensation;
		try {
			getMinExposureCompensation = parameters.getClass().getMethod("getMinExposureCompensation");
			if ( getMinExposureCompensation != null ) {
				Object o = 	getMinExposureCompensation.invoke(parameters);
				if ( o != null ) { 
					min = Integer.parseInt(o.toString());
				}
			}
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
			Logger.logDebugTaggedAlt("XX", e.toString() + "");
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			Logger.logDebugTaggedAlt("XX", e.toString() + "");
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			Logger.logDebugTaggedAlt("XX", e.toString() + "");
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			Logger.logDebugTaggedAlt("XX", e.toString() + "");
		}
		return min;
	}
	private static void setZoom(Camera.Parameters parameters, int value) {
		if ( parameters != null ) {
			try {
				Method setZoom = parameters.getClass().getMethod("setZoom", int.class);
				if ( setZoom != null ) {
					setZoom.invoke(parameters, value);
				}
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
				Logger.logDebugTaggedAlt("XX", e.toString() + "");
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				Logger.logDebugTaggedAlt("XX", e.toString() + "");
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				Logger.logDebugTaggedAlt("XX", e.toString() + "");
			} catch (InvocationTargetException e) {
				e.printStackTrace();
				Logger.logDebugTaggedAlt("XX", e.toString() + "");
			}
		}
	}
	private static int getMaxZoom(Camera.Parameters parameters){
		int max = 0;
		Method getMaxZoom;
		try {
			getMaxZoom = parameters.getClass().getMethod("getMaxZoom");
			if ( getMaxZoom != null ) {
				Object o = 	getMaxZoom.invoke(parameters);
				if ( o != null ) { 
					max = Integer.parseInt(o.toString());
				}
			}
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
			Logger.logDebugTaggedAlt("XX", e.toString() + "");
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			Logger.logDebugTaggedAlt("XX", e.toString() + "");
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			Logger.logDebugTaggedAlt("XX", e.toString() + "");
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			Logger.logDebugTaggedAlt("XX", e.toString() + "");
		}
		return max;
	}

	// =================================================
	// 以下是触摸对焦相关
	// =================================================

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		if ( focusState != FOCUSING_SNAP_ON_FINISH && cameraFacing != CameraFacing.FRONT ) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if ( camera != null ) {
					cameraParams = camera.getParameters();
					final int x = Math.round(event.getX());
					final int y = Math.round(event.getY());
					final int focusWidth = maskView.getFocusRectangleLength();
					final int focusHeight = maskView.getFocusRectangleLength();
					final int rectWidth = maskView.getRect().width();
					final int rectHeight = maskView.getRect().height();
					if ( focusAreas == null ) {
						focusAreas = new ArrayList<>();
						focusAreas.add(new ImageMath.RectState(new Rect()));
						meteringAreas = new ArrayList<>();
						meteringAreas.add(new ImageMath.RectState(new Rect()));
					}
					final int left = maskView.getRect().left + maskView.getLeft();
					final int top = maskView.getRect().top + maskView.getTop();
					final int focusLeft = ImageMath.clamp(x - focusWidth / 2, left,
							left + rectWidth - focusWidth);
					final int focusTop = ImageMath.clamp(y - focusHeight / 2, top,
							top + rectHeight - focusHeight);
					if ( !new Rect(0, 0, settingsPanel.getWidth(), settingsPanel.getHeight()).contains(x, y) ) {
						settingsPanel.setOpen(false, true);
					}
					if ( new Rect(left, top, left + rectWidth, top + rectHeight).contains(x, y) ) {
						focusTapped = true;
						if ( Integer.valueOf(Build.VERSION.SDK).intValue() >= 14 ) {
							if ( autoFocusEnabled ) {
								calculateTapArea(focusWidth, focusHeight, 1.0F,
										maskView.getRect().centerX(), maskView.getRect().centerY(),
										rectWidth, rectHeight, focusAreas.get(0).bounds);
								calculateTapArea(focusWidth, focusHeight, 1.5F,
										maskView.getRect().centerX(), maskView.getRect().centerY(),
										rectWidth, rectHeight, meteringAreas.get(0).bounds);
								maskView.setFocusRectangleRectCenter();
								setFocusAreas(focusAreas);
								setMeteringAreas(meteringAreas);
							} else {
								calculateTapArea(focusWidth, focusHeight, 1.0F, x, y,
										rectWidth, rectHeight, focusAreas.get(0).bounds);
								calculateTapArea(focusWidth, focusHeight, 1.5F, x, y,
										rectWidth, rectHeight, meteringAreas.get(0).bounds);
								maskView.setFocusRectangleRect(focusLeft, focusTop);
								setFocusAreas(focusAreas);
								setMeteringAreas(meteringAreas);
							}
						}
						try {
							camera.setParameters(cameraParams);
						} catch (final Exception e) {
							e.printStackTrace();
						}
						startAutoFocus();
					}
				}
				break;
			default:
				break;
			}
		}
		return super.onTouchEvent(event);
	}

	private void setMeteringAreas(final List<ImageMath.RectState> states) {
		if ( states != null && cameraParams != null ) {
			final List<Object> areas = toCameraAreas(states);
			try {
				Method setMeteringAreas = cameraParams.getClass().getMethod("setMeteringAreas", List.class);
				if ( setMeteringAreas != null ) {
					setMeteringAreas.invoke(cameraParams, areas);
				}
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
				Logger.logDebugTaggedAlt("XX", e.toString() + "");
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				Logger.logDebugTaggedAlt("XX", e.toString() + "");
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				Logger.logDebugTaggedAlt("XX", e.toString() + "");
			} catch (InvocationTargetException e) {
				e.printStackTrace();
				Logger.logDebugTaggedAlt("XX", e.toString() + "");
			}
		}
	}

	private void setFocusAreas(final List<ImageMath.RectState> states) {
		if ( states != null && cameraParams != null ) {
			final List<Object> areas = toCameraAreas(states);
			try {
				Method setFocusAreas = cameraParams.getClass().getMethod("setFocusAreas", List.class);
				if ( setFocusAreas != null ) {
					setFocusAreas.invoke(cameraParams, areas);
				}
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
				Logger.logDebugTaggedAlt("XX", e.toString() + "");
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				Logger.logDebugTaggedAlt("XX", e.toString() + "");
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				Logger.logDebugTaggedAlt("XX", e.toString() + "");
			} catch (InvocationTargetException e) {
				e.printStackTrace();
				Logger.logDebugTaggedAlt("XX", e.toString() + "");
			}
		}
	}

	// 以反射方式创建 Camera.Area 列表
	private static List<Object> toCameraAreas(final List<ImageMath.RectState> states) {
		final List<Object> areas = new ArrayList<>();
		try {
			final Constructor<?> constructor = Class.forName("android.hardware.Camera$Area")
					.getConstructor(Rect.class, int.class);
			for ( int i = 0; i < states.size(); i++ ) {
				areas.add(constructor.newInstance(states.get(i).bounds, Integer.valueOf(states.get(i).version)));
			}
			Logger.logDebugTaggedAlt("XX", "Have done");
			return areas;
		} catch (SecurityException e) {
			e.printStackTrace();
			Logger.logDebugTaggedAlt("XX", e.toString() + "");
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			Logger.logDebugTaggedAlt("XX", e.toString() + "");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			Logger.logDebugTaggedAlt("XX", e.toString() + "");
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			Logger.logDebugTaggedAlt("XX", e.toString() + "");
		} catch (InstantiationException e) {
			e.printStackTrace();
			Logger.logDebugTaggedAlt("XX", e.toString() + "");
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			Logger.logDebugTaggedAlt("XX", e.toString() + "");
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			Logger.logDebugTaggedAlt("XX", e.toString() + "");
		}
		return null;
	}

	public void calculateTapArea(int focusWidth, int focusHeight, float areaMultiple,
			int x, int y, int viewWidth, int viewHeight, Rect rect) {
		final int areaWidth = (int) (focusWidth * areaMultiple);
		final int areaHeight = (int) (focusHeight * areaMultiple);
		final int left = ImageMath.clamp(x - areaWidth / 2, 0, viewWidth - areaWidth);
		final int top = ImageMath.clamp(y - areaHeight / 2, 0, viewHeight - areaHeight);
		final RectF rectF = new RectF(left, top, areaWidth + left, areaHeight + top);
		previewMatrix.mapRect(rectF);
		rect.left = Math.round(rectF.left);
		rect.top = Math.round(rectF.top);
		rect.right = Math.round(rectF.right);
		rect.bottom = Math.round(rectF.bottom);
	}

	// =================================================
	// 以下是对焦与拍摄控制
	// =================================================

	private void checkStorageSpace() {
		updateRemainingSpace();
		showStorageError(remainingSpace);
	}

	final int updateRemainingSpace() {
		remainingSpace = ImageUtils.getAvailableStorageMb();
		return remainingSpace;
	}

	final void takePicture() {
		if ( !focusMode.equals(Camera.Parameters.FOCUS_MODE_INFINITY)
				&& focusState != FOCUS_SUCCESS && focusState != FOCUS_FAIL ) {
			if ( focusState == FOCUSING ) {
				// 对焦完成后再拍照
				focusState = FOCUSING_SNAP_ON_FINISH;
			} else if ( focusState == IDLE_FOCUS ) {
				captureController.capture();
			}
		} else {
			captureController.capture();
		}
	}

	private void triggerAutoFocus(final boolean start) {
		if ( !focusMode.equals(Camera.Parameters.FOCUS_MODE_INFINITY) ) {
			if ( start ) {
				startAutoFocus();
			} else {
				cancelAutoFocus();
			}
		}
	}

	final void startAutoFocus() {
		if ( cameraState == IDLE && focusState == IDLE_FOCUS && previewing && remainingSpace > 0 ) {
			focusStartTime = System.currentTimeMillis();
			focusState = FOCUSING;
			updateFocusRectangle();
			camera.autoFocus(autoFocusCallback);
		}
	}

	final void cancelAutoFocus() {
		try {
			if ( focusState == FOCUSING || focusState == FOCUS_SUCCESS || focusState == FOCUS_FAIL ) {
				camera.cancelAutoFocus();
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		if ( focusState != FOCUSING_SNAP_ON_FINISH ) {
			resetFocusState();
		}
	}

	private void resetFocusState() {
		focusState = IDLE_FOCUS;
		updateFocusRectangle();
	}

	private void updateFocusRectangle() {
		if ( focusState != FOCUSING && focusState != FOCUSING_SNAP_ON_FINISH ) {
			if ( focusState == FOCUS_SUCCESS ) {
				maskView.showFocusRectangleSuccess();
				handler.postDelayed(new FocusResetTask(), 500);
			} else if ( focusState == FOCUS_FAIL ) {
				maskView.showFocusRectangleFail();
				handler.postDelayed(new FocusResetTask(), 500);
			} else {
				maskView.clearFocusRectangle();
			}
		} else {
			maskView.showFocusRectangleStart();
		}
	}

	private void showStorageError(final int remaining) {
		String message = null;
		if ( remaining == -1 ) {
			if ( Environment.MEDIA_CHECKING.equals(Environment.getExternalStorageState()) ) {
				message = getString(R.string.preparing_sd);
			} else {
				message = getString(R.string.no_storage);
			}
		} else if ( remaining <= 0 ) {
			message = getString(R.string.not_enough_space);
		}
		if ( message != null ) {
			ToastUtils.showShort(this, message);
		}
	}

	private void setFlashMode(final CameraMaskView.FlashMode flashState) {
		switch (flashState) {
		case OFF:
			cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			break;
		case ON:
			cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
			break;
		case AUTO:
			cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
			break;
		case FLASHLIGHT:
			cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			break;
		default:
			break;
		}
		try {
			camera.setParameters(cameraParams);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	// =================================================
	// 以下是声音相关属性
	// =================================================

	final void unmuteSound() {
		final AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		manager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
	}

	final void muteSound() {
		final AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		manager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
	}


	// ===================================================
	// 以下事件处理函数
	// ===================================================

	@Override
	public void onBackPressed() {
		if ( capturing ) {
			return;
		}
		if (settingsPanel.isOpen() == true) {
			settingsPanel.setOpen(false, true);
		}
		else {
			if ( cameraState == FOCUS_COMPLETED ) {
				startPreviewOrShowError();
			} else {
				finish();
			}
			super.onBackPressed();
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		switch (keyCode) { // 按键 1懂拍：対焦  2立拍：対焦 + 拍摄  3拍！：拍摄
		case KeyEvent.KEYCODE_FOCUS: // 1
			if ( initialized && event.getRepeatCount() == 0 ) {
				triggerAutoFocus(true);
			}
			break;
		case KeyEvent.KEYCODE_CAMERA: // 3
			if ( initialized && event.getRepeatCount() == 0 ) {
				takePicture();
			}
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER: // 2
			if ( initialized && event.getRepeatCount() == 0 ) {
				triggerAutoFocus(true);
				takePicture();
			}
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_FOCUS: // 懂拍
			if ( initialized ) {
				triggerAutoFocus(false);
			}
			break;
		default:
			return super.onKeyUp(keyCode, event);
		}
		return true;
	}

	private final class ShutterTimeCallback implements Camera.ShutterCallback {

		@Override
		public void onShutter() {
			shutterTime = System.currentTimeMillis();
			shutterLag = shutterTime - snapStartTime;
			resetFocusState();
		}
	}
	private final class ShutterTimeTask implements Runnable {

		public ShutterTimeTask() {}
		@Override
		public void run() {
			shutterTime = System.currentTimeMillis();
			shutterLag = shutterTime - snapStartTime;
			resetFocusState();
		}
	}

	private final class PostviewPictureCallback implements Camera.PictureCallback {

		@Override
		public void onPictureTaken(final byte[] postviewData,
				final Camera cameraDevice) {
			postviewTime = System.currentTimeMillis();
		}
	}

	private final class RawPictureCallback implements Camera.PictureCallback {

		public RawPictureCallback() {}

		@Override
		public void onPictureTaken(final byte[] rawData, final Camera cameraDevice) {
			rawPictureTime = System.currentTimeMillis();
		}
	}

	public boolean saveExifInfo(final String path, final long time,
			final Location loc) {
		// Save exif information.
		try {
			final ExifInterface exif = new ExifInterface(path);
			final String dateTime = DateFormat.format(
					"yyyy:MM:dd kk:mm:ss", time).toString();
			exif.setAttribute(ExifInterface.TAG_DATETIME, dateTime);
			if ( cameraParams != null ) {
				exif.setAttribute(ExifInterface.TAG_FLASH, "\u0001");
				exif.setAttribute(ExifInterface.TAG_WHITE_BALANCE, "\u0001");
				exif.setAttribute(ExifInterface.TAG_USER_COMMENT,
						"ImageTalk");
			}
			exif.setAttribute(ExifInterface.TAG_MAKE, android.os.Build.MANUFACTURER);
			exif.setAttribute(ExifInterface.TAG_MODEL, android.os.Build.MODEL);
			if ( loc != null ) {
				final double latitude = loc.getLatitude();
				final double longitude = loc.getLongitude();
				final int latitudeDegrees = (int) Math.floor(Math.abs(latitude));
				final int latitudeMinutes = (int) Math
						.floor((Math.abs(latitude) - latitudeDegrees) * 60.0D);
				final double latitudeSeconds = Math.abs(latitude)
						- (latitudeDegrees + latitudeMinutes / 60.0D);
				final int longitudeDegrees = (int) Math.floor(Math.abs(longitude));
				final int longitudeMinutes = (int) Math
						.floor((Math.abs(longitude) - longitudeDegrees) * 60.0D);
				final double longitudeSeconds = Math.abs(longitude)
						- (longitudeDegrees + longitudeMinutes / 60.0D);
				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, latitudeDegrees
						+ "/1," + latitudeMinutes + "/1," + Math.round(latitudeSeconds * 3600000.0D)
						+ "/1000");
				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, longitudeDegrees
						+ "/1," + longitudeMinutes + "/1,"
						+ Math.round(longitudeSeconds * 3600000.0D) + "/1000");
				if ( latitude > 0.0D )
					exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF,
							"N");
				else {
					exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF,
							"S");
				}
				if ( longitude > 0.0D )
					exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF,
							"E");
				else {
					exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF,
							"W");
				}
			}
			exif.saveAttributes();
		} catch (final IOException ex) {
			ex.printStackTrace();
		}
		return false;
	}

	private static final int IDLE               = 1, SNAPSHOT_IN_PROGRESS = 2,
			FOCUS_COMPLETED                                                          = 3, INIT_HARDWARE1               = 1,
			START_PREVIEW                                                            = 2, KEEP_SCREEN_WAKEUP   = 3, RECVICE_PREVIEW_SIZES        = 4, SAVING_PIC                   = 5, SAVED_PIC                    = 6,
			SAVE_PIC_FAILED                                                          = 7, IDLE_FOCUS           = 0, FOCUSING                     = 1, FOCUSING_SNAP_ON_FINISH      = 2, FOCUS_SUCCESS                = 3,
			FOCUS_FAIL                                                               = 4, SAVE_FAILED                  = -1, MinLowPic                    = 640,
			MinPic                                                                   = 640;
	private final class StartCameraRunnable implements Runnable {

		@Override
		public void run() {
			if ( !previewing ) {
				try {
					startPreview();
				} catch (CameraOpenException e) {
					e.printStackTrace();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			if ( surfaceHolder != null ) { // surface 已生成时初始化或恢复传感器等
				if ( !initialized ) {
					handler.sendEmptyMessage(INIT_HARDWARE1);
				} else {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if ( !paused ) {
								resumeSensing();
							}
						}
					});
				}
			}
			handler.post(new KeepScreenOnTask());
		}
	}

	private final class KeepScreenOnTask implements Runnable {

		public KeepScreenOnTask() {}

		@Override
		public void run() {
			handler.removeMessages(KEEP_SCREEN_WAKEUP);
			// 设置屏幕高亮2分钟
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			handler.sendEmptyMessageDelayed(KEEP_SCREEN_WAKEUP, 120*1000);
		}
	}

	private static final int TOP_CAMERA_REQUEST_CODE = 3000;
	// ==================================================
	private final class FocusResetTask implements Runnable {

		public FocusResetTask() {}

		@Override
		public void run() {
			resetFocusState();
		}
	}

	@Override
	public void onClick(final View v) {}

	// =================================================
	// 以下是拍摄坐标获取相关函数
	private Location getCurrentLocation() {
		Location loc;
		for ( int i = 0; i < locationListeners.length; i++ ) {
			loc = locationListeners[i].getLocation();
			if ( loc != null ) {
				return loc;
			}
		}
		loc = UserPrefs.getSavedLocation(CameraActivity.this);
		if ( loc == null ) {
			loc = null;
		}
		return loc;
	}

	private void requestLocationUpdates() {
		if ( UserPrefs.getSavedLocation(this) == null && locationManager != null ) {
			try {
				locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, 1000, 0F,
						locationListeners[1]);
			} catch (final SecurityException ex) {
				Logger.logDebugTaggedAlt("CameraActivity", "fail to request location update, ignore");
			} catch (final IllegalArgumentException e) {
				Logger.logDebugTagged("CameraActivity", "provider does not exist " + e.getMessage());
			}
			try {
				locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, 1000, 0F,
						locationListeners[0]);
			} catch (final SecurityException ex) {
				Logger.logDebugTaggedAlt("CameraActivity", "fail to request location update, ignore");
			} catch (final IllegalArgumentException e) {
				Logger.logDebugTagged("CameraActivity", "provider does not exist " + e.getMessage());
			}
		}
	}

}

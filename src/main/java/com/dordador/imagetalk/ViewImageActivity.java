/*
 * Shows one image, read from a file path passed in the starting intent, in an ImageViewTouch that
 * the user can drag, pinch-zoom and double-tap to zoom, and lets the user copy the file into the
 * system media store. The bitmap is decoded in onStart and recycled in onStop, and the stopped
 * flag set in those same two methods makes double taps do nothing while no image is loaded.
 * Touches on the root view go first to a GestureDetector for double taps, then to a small
 * NONE/DRAG/ZOOM state machine that turns moves into translations or scale changes. Saving runs on
 * a worker thread and reports back through a Handler that shows a toast on the main thread.
 */
package com.dordador.imagetalk;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.dordador.imagetalk.view.RotatableBitmap;
import com.dordador.util.ImageUtils;

import java.io.FileNotFoundException;
import java.text.MessageFormat;

/**
 * 查看图片
 */
public class ViewImageActivity extends Activity {
    private static final String TAG = "ViewImageActivity";

    /**
     * 图片路径
     */
    String imagePath;

    /**
     * 图片标题
     */
    String imageTitle;

    /**
     * 图片描述
     */
    String imageDescription;

    /**
     * The zoomable view that every gesture below drives; its scale is read before each change and
     * it is cleared in onStop after the bitmap is recycled.
     */
    ImageViewTouch imageView;

    /**
     * Decoded from imagePath in onStart and recycled and nulled in onStop; the save thread only
     * checks it for null, because the media store insert reads the file at imagePath again.
     */
    Bitmap bitmap;

    /**
     * True before onStart and after onStop, so DoubleTapZoomListener ignores double taps while no
     * image is loaded.
     */
    boolean stopped = true;

    GestureDetector gestureDetector;

    /**
     * Current touch state, one of NONE, DRAG or ZOOM declared below; every finger lift resets it
     * to NONE.
     */
    int touchMode = NONE;

    // Remember some things for zooming
    PointF startPoint = new PointF();

    /**
     * Position of the previous drag event; each move pans by the difference from it and then
     * advances it, so a drag is applied in small steps.
     */
    PointF lastPoint = new PointF();

    /**
     * Midpoint of the two fingers when the second one went down; the whole pinch zooms around this
     * fixed point, not the current finger positions.
     */
    PointF midPoint = new PointF();

    /**
     * Finger gap in pixels when the second finger touched, used as the divisor of the pinch ratio.
     */
    float oldDistance = 1f;

    /**
     * Scale at the start of a gesture, so a pinch scales from where it began instead of
     * compounding on every move event.
     */
    float previousScale;

    /**
     * 是否正在保存图片
     */
    volatile Boolean saving = false;

    /**
     * 用于处理异步消息
     */
    Handler handler = new Handler() {
        // Created on the main thread, so the save thread's messages are handled there. Message 1
        // carries the saved file's path in obj and shows it in the saved tip; message 2 shows the
        // failure tip.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    String url = (String) msg.obj;
                    Toast.makeText(ViewImageActivity.this,
                            MessageFormat.format(getString(R.string.file_saved_tips), url), 500).show();
                    break;
                case 2:
                    Toast.makeText(ViewImageActivity.this, R.string.file_save_failed, 1000).show();
                    break;
                default:
                    break;
            }
        };
    };

    // We can be in one of these 3 states
    static final int NONE = 0;

    static final int DRAG = 1;

    static final int ZOOM = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imagePath = getIntent().getStringExtra("view_image_path");
        imageTitle = getIntent().getStringExtra("view_image_title");
        imageDescription = getIntent().getStringExtra("view_image_description");

        setContentView(R.layout.viewimage);
        imageView = (ImageViewTouch) findViewById(R.id.viewimage_image);

        View root = findViewById(R.id.viewimage_root);

        // Double taps have their own detector, checked before the manual state machine below.
        gestureDetector = new GestureDetector(this, new DoubleTapZoomListener());

        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A double tap consumed here never reaches the drag and zoom states.
                if (gestureDetector.onTouchEvent(event)) {
                    return true;
                }

                // Masking removes the pointer index bits so second-finger down and up events match
                // ACTION_POINTER_DOWN and ACTION_POINTER_UP.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        previousScale = imageView.getScale();
                        startPoint.set(event.getX(), event.getY());
                        lastPoint.set(event.getX(), event.getY());
                        Log.d(TAG, "mode=DRAG");
                        touchMode = DRAG;
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // Distance between the first two pointers: fingers at (100,100) and
                        // (400,500) give sqrt(300² + 400²) = 500.
                        oldDistance = FloatMath.sqrt(
                                (event.getX(0) - event.getX(1)) * (event.getX(0) - event.getX(1))
                                        + (event.getY(0) - event.getY(1))
                                        * (event.getY(0) - event.getY(1)));
                        Log.d(TAG, "oldDist=" + oldDistance);
                        // Only a gap above 10 pixels switches to ZOOM; otherwise the gesture stays
                        // in DRAG and the second finger has no effect.
                        if (oldDistance > 10f) {
                            midPoint.set(
                                    (event.getX(0) + event.getX(1)) / 2,
                                    (event.getY(0) + event.getY(1)) / 2);
                            touchMode = ZOOM;
                            Log.d(TAG, "mode=ZOOM");
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                        // If a pinch left the image smaller than scale 1, zoomTo(1f, 200f) brings
                        // it back to 1 when any finger lifts.
                        if (imageView.getScale() < 1f) {
                            imageView.zoomTo(1f, 200f);
                        }

                        // Lifting even one of two fingers ends the gesture; the finger still down
                        // does not pan again until a new ACTION_DOWN.
                        touchMode = NONE;
                        previousScale = imageView.getScale();
                        Log.d(TAG, "mode=NONE");
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Panning happens only when zoomed in past 1; at scale 1 lastPoint is not
                        // advanced either, so nothing moves.
                        if (touchMode == DRAG) {
                            if (imageView.getScale() > 1f) {
                                imageView.translateAndCenter(
                                        event.getX() - lastPoint.x,
                                        event.getY() - lastPoint.y);

                                lastPoint.set(event.getX(), event.getY());
                            }
                        } else if (touchMode == ZOOM) {
                            float newDist = FloatMath.sqrt(
                                    (event.getX(0) - event.getX(1)) * (event.getX(0) - event.getX(1))
                                            + (event.getY(0) - event.getY(1))
                                            * (event.getY(0) - event.getY(1)));

                            Log.d(TAG, "newDist=" + newDist);
                            if (newDist > 10f) {
                                // Ratio of current gap to starting gap applied to the starting
                                // scale: at scale 1.5 with a 200 px gap, spreading to 300 px gives
                                // 300 × 1.5 / 200 = 2.25.
                                float scale = newDist * previousScale / oldDistance;
                                // Scales at or below 0.8 are not applied, so a pinch shrinks the
                                // image only a little below 1 before the lift restores 1.
                                if (scale > 0.8f) {
                                    imageView.zoomTo(scale, midPoint.x, midPoint.y);
                                }
                            }
                        }
                        break;
                }
                return true;
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        stopped = false;

        // With an empty path, or a file that fails to decode, the view is left empty and bitmap
        // stays null.
        if (!TextUtils.isEmpty(imagePath)) {
            bitmap = BitmapFactory.decodeFile(imagePath);
            if (bitmap != null) {
                imageView.setImageRotateBitmapResetBase(new RotatableBitmap(bitmap, 0), true);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
        // Freed while the activity is not visible; the next onStart decodes the file again.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
        imageView.clear();
    }

    /**
     * Dispatches on view id: back finishes the activity, save starts the media store copy.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.viewimage_back:
                finish();
                break;
            case R.id.viewimage_save:
                synchronized (saving) {
                    // Only one save runs at a time; taps while saving fall through with no effect.
                    if (!saving) {
                        saving = true;
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {

                                    if (bitmap != null) {
                                        // Copies the file at imagePath into the media store, with
                                        // empty strings for a missing title or description; the
                                        // result is the new entry's content URI string, or null
                                        // when storing failed.
                                        String savedUrl = MediaStore.Images.Media.insertImage(
                                                getContentResolver(), imagePath,
                                                TextUtils.isEmpty(imageTitle) ? "" : imageTitle,
                                                TextUtils.isEmpty(imageDescription) ? ""
                                                        : imageDescription);

                                        if (!TextUtils.isEmpty(savedUrl)) {
                                            Cursor cursor = null;
                                            try {
                                                // Reads the DATA column of the new entry to get the
                                                // file path the media store used, which the success
                                                // toast shows.
                                                cursor = MediaStore.Images.Media.query(getContentResolver(),
                                                        Uri.parse(savedUrl),
                                                        new String[] {
                                                            MediaStore.Images.ImageColumns.DATA
                                                        });
                                                // When the query yields no row, no message is sent
                                                // and no toast appears.
                                                if (ImageUtils.hasFirstRow(cursor)) {
                                                    String url = cursor.getString(0);
                                                    Message m = Message.obtain();
                                                    m.what = 1;
                                                    m.obj = url;
                                                    handler.sendMessage(m);
                                                }
                                            } finally {
                                                if (cursor != null && !cursor.isClosed()) {
                                                    cursor.close();
                                                }
                                            }
                                        } else {
                                            handler.sendEmptyMessage(2);
                                        }
                                    }
                                } catch (FileNotFoundException e) {
                                    handler.sendEmptyMessage(2);
                                    e.printStackTrace();
                                } finally {
                                    // Cleared in finally so a failed save does not block later
                                    // taps; when bitmap was null no message is sent at all.
                                    saving = false;
                                }
                            }
                        });
                        t.start();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Double tap toggles zoom: above scale 2 it returns to 1, otherwise it zooms to 3 around the
     * tapped point; while stopped it returns false, so the event falls through to the manual touch
     * handling.
     */
    private final class DoubleTapZoomListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (stopped) {
                return false;
            }

            if (imageView.getScale() > 2) {
                imageView.zoomTo(1, 400);
            } else {
                imageView.zoomToPoint(3, e.getX(), e.getY(), 400);
            }

            return true;
        }
    }
}

/*
 * Saves a photo into the device's media store on a background thread and reports the outcome to
 * the activity's uiHandler. If the bitmap cached at the largest display size is at least 640
 * pixels on its shorter side, the photo's full path is inserted directly; otherwise a 640-size
 * copy is downloaded and that file is inserted. After an insert, the stored file path is looked
 * up, EXIF location and device model are written into it, and message 4000 carries the path; each
 * failure path sends 5000.
 */
package com.dordador.imagetalk;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.dordador.imagetalk.model.Photo2;
import com.dordador.util.ImageFileUtils;
import com.dordador.util.ImageSize;
import com.dordador.util.ImageUtils;
import com.dordador.util.NetUtils;
import com.dordador.util.UrlBuilder;
import com.dordador.util.UserPrefs;

import java.io.FileNotFoundException;

final class PlacePhotosViewerActivity$19 implements Runnable {
	final PlacePhotosViewerActivity activity;

	private final Photo2 photo;

	PlacePhotosViewerActivity$19(PlacePhotosViewerActivity activity, Photo2 photo) {
		this.activity = activity;
		this.photo = photo;
	}

	@Override
    public final void run() {
        boolean rtn = false;
        Cursor cursor = null;
        try
        {
            String saveTitle;
            String saveFileName;

            String saveDescription = null;

            if (TextUtils.isEmpty(photo.name))
            {
                saveTitle = "";
            }
            else
            {
                saveTitle = photo.name;
            }

            // saveDescription starts as null, so the description is always the title, which is an
            // empty string when the photo has no name.
            if (TextUtils.isEmpty(saveDescription))
            {
                saveDescription = saveTitle;
            }

            int compareWidth = ImageUtils.getMaxImageWidth(activity);

            String url = null;
            url = photo.getDisplayId();

            // The cache is looked up by the display id with a size suffix for a square of the
            // device's maximum image width.
            ImageSize imgSize = new ImageSize(compareWidth, compareWidth);//先搞个最大图像大小看看
            url = ImageUtils.appendSizeSuffix(url, imgSize);
            Bitmap bmp = activity.picCache.getCachedBitmap(url);

            // Example: a cached 720x1080 bitmap has a shorter side of 720 and passes the 640
            // threshold; a 600x900 one fails and takes the download path.
            if (bmp != null && Math.min(bmp.getHeight(), bmp.getWidth()) >= Math.max(640, 640))
            {
                //原始的图像直接插入
                saveFileName = photo.getFullPath();
                saveFileName = MediaStore.Images.Media.insertImage(activity.contentResolver, saveFileName, saveTitle, saveDescription);
            }
            else
            {
                String photoId = null;

                int outWidth = 0;
                int outHeight = 0;
                //用最合适的尺
                outWidth = 640;
                outHeight = 640;

                url = new UrlBuilder().append("photos").append(photo.id).append("size", String.valueOf(Math.max(outWidth, outHeight))).toString();//这个图像接口获取大图像，要原始的

                photoId = photo.id + "_sav_tmp";

                String token = UserPrefs.getOauthToken(activity);
                String[] outP = new String[1];
                // downloadImage reports success in rtn and places a name in outP[0], which
                // replaces photoId and becomes the path handed to insertImage.
                rtn = NetUtils.downloadImage(activity, url, photoId, token, outP);
                photoId = outP[0];

                // Both a true result and a non-empty name are needed; otherwise saveFileName stays
                // null and the empty check below sends 5000.
                if (!(rtn && !TextUtils.isEmpty(photoId)))
                {
                    saveFileName = null;
                }
                else
                {
                    saveFileName = photoId;
                    saveFileName = MediaStore.Images.Media.insertImage(activity.contentResolver, saveFileName, saveTitle, saveDescription);
                }
            }

            if (!TextUtils.isEmpty(saveFileName))
            {
                try
                {
                    // insertImage returns a content URI string, which is queried for its DATA
                    // column to get the file path on disk.
                    cursor = MediaStore.Images.Media.query(activity.getContentResolver(), Uri.parse(saveFileName), new String[] { MediaStore.Images.Media.DATA });
                    if (ImageUtils.hasFirstRow(cursor))
                    {
                        String mediaPath = cursor.getString(0);

                        Message msg = null;
                        msg = Message.obtain();
                        msg.what = 4000;
                        msg.obj = mediaPath;

                        if(photo != null)
                        {
                            if(photo.clientInfo != null)
                            {
                                // EXIF is written before the message is sent, so the handler
                                // receives the path after the tags are in place; a null clientInfo
                                // only leaves out the model.
                                ImageFileUtils.writeExifInfo(mediaPath, photo.longitude,photo.latitude, photo.clientInfo.model);
                            }
                            else
                            {
                                ImageFileUtils.writeExifInfo(mediaPath, photo.longitude,photo.latitude, null);
                            }
                        }

                        activity.uiHandler.sendMessage(msg);
                    }
                }
                finally
                {
                    // Closing the cursor in finally keeps it from staying open when reading the
                    // row or writing EXIF throws.
                    if (cursor != null && !cursor.isClosed())
                    {
                        cursor.close();
                        cursor = null;
                    }
                }
            }
            else
            {
                activity.uiHandler.sendEmptyMessage(5000);
            }
        }
        catch (OutOfMemoryError e)
        {
            activity.uiHandler.sendEmptyMessage(5000);
            // Besides reporting failure, an OutOfMemoryError clears the bitmap cache.
            activity.picCache.clearCache();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            activity.uiHandler.sendEmptyMessage(5000);
        }
        catch (NetUtils.NetworkException e)
        {
            e.printStackTrace();
            activity.uiHandler.sendEmptyMessage(5000);
        }
    }
}

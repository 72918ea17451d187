/*
 * Stores images on local storage and records them in the MediaStore. saveAndInsertImage decodes
 * image bytes, crops a centered square, scales it to 640 pixels, writes it as JPEG, then reads the
 * EXIF rotation back and inserts a MediaStore row whose uri it returns. saveStreamVerified copies
 * a download to disk while hashing it with MD5, and deletes the file if the hash or size check
 * fails. The other helpers map EXIF tags or raw angles to 0, 90, 180 or 270 degrees, and write
 * model and GPS tags into an existing file.
 */
package com.dordador.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class ImageFileUtils {
    
    /**
     * The external images collection that saveAndInsertImage inserts into.
     */
    private static final Uri mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    /**
     * Save bitmap to local file and insert into mediastore, 
     * then return the content uri of the stored file.
     */
    public static Uri saveAndInsertImage(
            ContentResolver resolver,
            String name,
            long timeInmillis,
            Location location, 
            String path,
            String imageName,
            byte[] imageData,
            int[] orientation, 
            int rotate,
            float scale) {
        // orientation needs at least one slot; it receives the EXIF rotation of the saved file,
        // which also fills the ORIENTATION column. Null is returned with no MediaStore row when
        // decoding, cropping or writing fails.
        Uri uri = null;
        FileOutputStream out = null;
        // Joined with "/", so a path with a trailing slash yields a double slash in the stored
        // DATA column.
        String filePath = path + "/" + imageName;
        try {
            // create dir if not exist.
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            
            File file = new File(path, imageName);
            out = new FileOutputStream(file);
            
            // decode image data and scale into 640px x 640px.
            BitmapFactory.Options op = new BitmapFactory.Options();
            op.inJustDecodeBounds = false;
            ImageUtils.enableNativeAlloc(op);
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, op);
            
            // didn't succeed.
            if (bitmap == null)
                return null;
            
            // handle scale.
            int sw = (int)(bitmap.getWidth() * scale);
            int sh = (int)(bitmap.getHeight() * scale);
            // scale acts as a zoom: the crop edge is the shorter scaled side, centered on the full
            // bitmap. For 1000x800 at scale 0.5, sw=500, sh=400, square=400, x=300, y=200.
            int square = Math.min(sw, sh);
            
            // square.
            int x = (bitmap.getWidth() - square) / 2;
            int y = (bitmap.getHeight() - square) / 2;
            int target = 640;
            // scale when square is not 640px x 640px.
            float sx = (float)target / (float)sw;
            float sy = (float)target / (float)sh;
            // The larger factor brings the shorter scaled side to 640: in the example sx=1.28 and
            // sy=1.6, so s=1.6 and the 400-pixel crop becomes 640. At scale 1 the same bitmap
            // gives square 800 and s=0.8.
            float s = Math.max(sx, sy);
            
            // rotate? (-1 means unknown rotation)
            Matrix matrix = new Matrix();
            if (rotate != -1) {
                // Rotation is set first and the scale appended with postScale, so the crop is
                // rotated and then scaled; rotate -1 leaves only the scale.
                matrix.setRotate(rotate);
            }
            
            // scale
            matrix.postScale(s, s);
            
            Bitmap thumb = Bitmap.createBitmap(bitmap, x, y, square, square, matrix, true);
            
            if (thumb == null)
                return null;
            
            thumb.compress(Bitmap.CompressFormat.JPEG, 75, out);
            thumb.recycle();
            
            // read exif
            orientation[0] = readExifRotation(filePath);
            bitmap.recycle();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Closes the stream on success, early null return and exception alike.
            ImageUtils.closeQuietly(out);
        }

        // record metadata.
        File file = new File(path, imageName);
        // The size is taken from disk after the finally block has closed the stream, so it
        // reflects the written JPEG.
        long size = file.length();
        
        ContentValues values = new ContentValues(9);
        values.put(MediaStore.Images.ImageColumns.TITLE, name);
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, imageName);
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, timeInmillis);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.ImageColumns.ORIENTATION, orientation[0]);
        values.put(MediaStore.Images.ImageColumns.DATA, filePath);
        values.put(MediaStore.Images.ImageColumns.SIZE, size);
        
        if (location != null) {
            values.put(MediaStore.Images.ImageColumns.LATITUDE, location.getLatitude());
            values.put(MediaStore.Images.ImageColumns.LONGITUDE, location.getLongitude());
        }

        uri = resolver.insert(mediaUri, values);
        return uri;
    }
    
    /**
     * Read exif rotate information.
     * 
     * @param path
     *            The image file path.
     * @return Rotate angle.
     */
    public static int readExifRotation(String path) {
        ExifInterface exif = null;
        int r = 0;
        try {
            // An unreadable file, a missing tag, or any orientation besides the three pure
            // rotations, such as normal or mirrored, gives 0.
            exif = new ExifInterface(path);
        } catch (IOException e) {
            // {Do nothing}
        }
        
        if (exif != null) {
            int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            if (ori != -1) {
                switch (ori) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    r = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    r = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    r = 270;
                    break;
                }
            }
        }
        
        return r;
    }
    
    // Snaps a rotation to the nearest of 0, 90, 180 or 270 degrees.
    public static int normalizeRotation(int rotation) {
        // Examples: 100 gives 90, 200 gives 180, 350 gives 0, and 450 reduces to 90. Negative
        // angles other than -1 stay negative after %, fall below 45 and give 0.
        if (rotation == -1)
            rotation = 0;
        rotation = rotation % 360;
        if (rotation < 45) {
            rotation = 0;
        } else if (rotation < 135) {
            rotation = 90;
        } else if (rotation < 225) {
            rotation = 180;
        } else if (rotation < 315) {
            rotation = 270;
        } else {
            rotation = 0;
        }
        return rotation;
    }
    
    /**
     * Save stream with md5 check.
     *
     * @param path The path to save
     * @param name The name of saved file.
     * @param md5 The md5 value to check if the file is downloaded completely
     * @param is The input stream.
     * @param filePath Receives the absolute path of the saved file.
     * @return Whether the file was saved and verified.
     */
    public static boolean saveStreamVerified(
                String path, 
                String name, 
                String md5, 
                InputStream is, 
                String[] filePath) {
        // With no free storage reported, the method fails before creating the directory or reading
        // the stream.
        long available = ImageUtils.getAvailableStorageMb();
        if (available <= 0) {
            return false;
        }
        
        // create dir, if not exist
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        
        String tmp = null;
        OutputStream out = null; 
        File file = new File(path, name);

        MessageDigest digest = null;
        int len = 0;
        try {
            digest = MessageDigest.getInstance("MD5");
            out = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            // Each 4096-byte chunk goes both to the file and into the digest, so the hash covers
            // exactly the bytes written. The input stream is read to its end but not closed here.
            while ((len = is.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                digest.update(buffer, 0, len);
            }
            out.flush();
            tmp = ImageUtils.bytesToHex(digest.digest());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } finally {
            ImageUtils.closeQuietly(out);
        }
        
        // An empty md5 skips the hash check; otherwise the hex must match md5 exactly, case
        // included. If an exception left tmp null, only an empty md5 can pass, and a zero-length
        // file always fails.
        boolean success = TextUtils.isEmpty(md5) || (!TextUtils.isEmpty(tmp) && tmp.equals(md5));
        success = success && (file.length() != 0);
        if (!success) {
            // Failure deletes the file; only success fills filePath[0], so callers must check the
            // return value first.
            file.delete();
        } else {
            filePath[0] = file.getAbsolutePath();
        }
        return success;
    }
    
    public static void writeExifInfo(String path, double longitude, double latitude, String deviceName) {
        if (path != null) {
            try {
                ExifInterface exifInterface = new ExifInterface(path);
                if (deviceName != null) {
                    exifInterface.setAttribute(ExifInterface.TAG_MODEL, deviceName);
                }
                
                // GPS tags are written only when both coordinates are nonzero, so a point exactly
                // on the equator or prime meridian gets none.
                if (latitude != 0 && longitude != 0) {
                    // Degrees, minutes and seconds are written as magnitudes: for -33.5 this gives
                    // 33 degrees and 30 minutes, and the sign is carried by the N/S reference alone.
                    int num1Lat = (int)Math.floor(Math.abs(latitude)); //整数部分
                    int num2Lat = (int)Math.floor((Math.abs(latitude) - num1Lat) * 60); //分
                    // Seconds are scaled by 1000 and written over 1000. For 31.2304: 31 degrees,
                    // floor(13.824)=13 minutes, and the remaining 0.0137333 degrees times 3600000
                    // gives about 49440, which is 49.44 seconds.
                    double num3Lat = (Math.abs(latitude) - (num1Lat + ((double)num2Lat/60)))*3600000;//转换成秒
                    
                    int num1Lon = (int)Math.floor(Math.abs(longitude));
                    int num2Lon = (int)Math.floor((Math.abs(longitude) - num1Lon) * 60);
                    double num3Lon = (Math.abs(longitude) - (num1Lon + ((double)num2Lon/60)))*3600000;
                    
                    exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE, String.valueOf(num1Lat) + "/1," + String.valueOf(num2Lat) + "/1," + String.valueOf(num3Lat) + "/1000"); 
                    exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, String.valueOf(num1Lon) + "/1," + String.valueOf(num2Lon) + "/1," + String.valueOf(num3Lon) + "/1000");

                    // Zero is excluded above, so any latitude that is not positive is negative
                    // here and gets S; longitude gets W the same way.
                    if (latitude > 0) {
                        exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");                  
                    } else {
                        exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S");
                    }

                    if (longitude > 0) {
                        exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");                      
                    } else {
                        exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
                    }
                }
                
                // Writes the tags into the file; an IOException from opening or saving is printed
                // and swallowed.
                exifInterface.saveAttributes();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
}

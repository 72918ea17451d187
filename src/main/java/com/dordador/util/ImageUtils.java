/*
 * Static helpers for a photo-sharing client. They cover storage checks and MD5 hashing, time and
 * date labels, conversion of feed and timeline models into the Photo2 and Photo3 beans, and
 * picture-cache lookups and inserts through a ContentResolver. They also download static maps,
 * pick the better of two location fixes and read or write default SharedPreferences. The date
 * helpers formatRelativeTime, formatRelativeDateTime, formatDayLabel, formatTimeOfDay and
 * buildWeatherDescription share the static Time objects nowTime and messageTime and the Calendar
 * utcCalendar. Each call overwrites these before reading them, so a result depends only on the
 * arguments and the clock as long as calls do not overlap across threads. The device id hash, the
 * calendar helper, the maximum image width and the maximum splash height are computed on first use
 * and kept in static fields. The two size values are also persisted in preferences, so later
 * process starts read them back instead of recomputing.
 */
package com.dordador.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.Settings.Secure;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dordador.calendar.CalendarException;
import com.dordador.calendar.CalendarInfoHelper;
import com.dordador.calendar.LunarCalendar;
import com.dordador.imagetalk.FriendRequestTask;
import com.dordador.imagetalk.R;
import com.dordador.imagetalk.model.Album;
import com.dordador.imagetalk.model.AlbumDetail;
import com.dordador.imagetalk.model.AudioEntry;
import com.dordador.imagetalk.model.AudioPostRequest;
import com.dordador.imagetalk.model.Collection;
import com.dordador.imagetalk.model.Comment2;
import com.dordador.imagetalk.model.CommentThread;
import com.dordador.imagetalk.model.Conversation;
import com.dordador.imagetalk.model.EntityRef;
import com.dordador.imagetalk.model.FeedPayload;
import com.dordador.imagetalk.model.ImageEntry;
import com.dordador.imagetalk.model.Item2;
import com.dordador.imagetalk.model.Moment;
import com.dordador.imagetalk.model.Photo;
import com.dordador.imagetalk.model.Photo2;
import com.dordador.imagetalk.model.Photo3;
import com.dordador.imagetalk.model.PhotoPostItem;
import com.dordador.imagetalk.model.Pictured;
import com.dordador.imagetalk.model.PlaceRef;
import com.dordador.imagetalk.model.Post;
import com.dordador.imagetalk.model.Post2;
import com.dordador.imagetalk.model.Region;
import com.dordador.imagetalk.model.Reply;
import com.dordador.imagetalk.model.ShareItem;
import com.dordador.imagetalk.model.Story;
import com.dordador.imagetalk.model.Timeline;
import com.dordador.imagetalk.model.UserBrief;
import com.dordador.imagetalk.model.Weather;
import com.dordador.imagetalk.providers.ImageTalkContract.AvatarCache;
import com.dordador.imagetalk.providers.ImageTalkContract.PicCache;
import com.dordador.imagetalk.providers.ImageTalkContract.PlaceMapPicCache;
import com.dordador.imagetalk.view.TypedLinkSpan;
import com.dordador.widget.LinkSpan;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members; every method is called on the class itself and no instance state
 * exists.
 */
public final class ImageUtils
{
    /**
     * Cached result of getDeviceIdHash, null until the first call. After that call, every call in
     * the same process returns this value, including the random-UUID hash used when no device
     * identifier is available.
     */
    private static String deviceIdHash = null;
    
    /**
     * In-memory copy of the max_image_width preference, filled by getMaxImageWidth; null means it
     * has not been loaded or computed in this process yet.
     */
    private static Integer maxImageWidthCache = null;
    
    /**
     * In-memory copy of the max_splash_height preference, filled by getMaxSplashHeight; null means
     * not yet loaded in this process.
     */
    private static Integer maxSplashHeightCache = null;
    
    /**
     * Reused by generateUniquePhotoName, which sets it to the current time on every call before
     * formatting, so its earlier value never matters.
     */
    private static Calendar calendar = Calendar.getInstance();
    
    private static final Pattern emailPattern = 
		Pattern.compile("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
    
    private static final SimpleDateFormat dateFormat = 
        new SimpleDateFormat("yyyy-MM-dd");
    
    /**
     * Shared current time for the date helpers. It is set in the static block and refreshed with
     * setToNow at the start of formatRelativeDateTime and formatDayLabel, so it never stays stale
     * across those calls.
     */
    private static final Time nowTime = new Time();
    
    /**
     * Calendar.getInstance() gives the default time zone and locale. Every helper that uses this
     * calendar sets its time before reading WEEK_OF_YEAR, MINUTE or HOUR, and
     * buildWeatherDescription passes it on to the lunar formatter and the calendar helper.
     */
    private static final Calendar utcCalendar = Calendar.getInstance();
    
    /**
     * Scratch Time that holds the timestamp being formatted; its year, month and hour fields are
     * read right after set(long) in the same method.
     */
    private static final Time messageTime = new Time();
    
    /**
     * Created lazily by getCalendarInfoHelper; stays null while construction keeps failing.
     */
    private static CalendarInfoHelper calendarInfoHelper = null;

    /**
     * Both Time objects start at the current time, so their fields hold valid values even before
     * any helper calls set on them.
     */
    static
    {
        nowTime.setToNow();
        
        messageTime.setToNow();
    }
    
    /**
     * Creates the helper on the first call and reuses it afterwards. If the constructor throws
     * IOException, the field stays null, this call returns null and the next call tries again, so
     * callers must check the result for null as buildWeatherDescription does.
     */
    private static CalendarInfoHelper getCalendarInfoHelper(Context context)
    {
        try
        {
            if (calendarInfoHelper == null)
            {
                calendarInfoHelper = new CalendarInfoHelper(context);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return calendarInfoHelper;
    }
    
    /**
     * Builds a name from the stored user id followed by the current time formatted with the
     * unique_photo_time_format resource. Two calls whose time formats to the same text for the
     * same user give the same name, so uniqueness rests on how fine that format is.
     */
    public static String generateUniquePhotoName(Context context)
    {
        calendar.setTimeInMillis(System.currentTimeMillis());
        String userId = UserPrefs.getUserId(context);
        if (TextUtils.isEmpty(userId))
        {
            // Fallback prefix used when no user id is stored, so the name never starts with an
            // empty or null id.
            userId = "acme_user";
        }
        StringBuilder sb = new StringBuilder(userId);
        sb.append(DateFormat.format(context.getText(
        		R.string.unique_photo_time_format), calendar));
        return sb.toString();
    }
    
    /**
     * Unlike the Java assert statement, this check runs whatever the VM's assertion setting is,
     * and throws an AssertionError with no message.
     */
    public static void assertTrue(boolean assertion)
    {
        if (!assertion)
        {
            throw new AssertionError();
        }
    }
    
    /**
     * Returns true when media is mounted and, if writing is required, the DCIM folder under
     * external storage exists or can be created and is writable. Read-only media counts only when
     * writing is not required, and every other state gives false. The writable check can create
     * the DCIM folder as a side effect.
     */
    public static boolean isExternalStorageAvailable(boolean requiredWritable)
    {
        boolean available = false;
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status))
        {
            if (requiredWritable)
            {
                // The DCIM folder must exist (or be creatable) and be writable.
                String folder = Environment.getExternalStorageDirectory().toString();
                String path = folder + "/DCIM";
                File f = new File(path);
                // mkdirs may fail without throwing, so the second isDirectory check decides, and a
                // failed create leaves the result false.
                if (!f.isDirectory())
                {
                    f.mkdirs();
                }
                if (f.isDirectory())
                {
                    available = f.canWrite();
                }
            }
            else
            {
                available = true;
            }
        }
        else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(status) &&
                !requiredWritable)
        {
            // We can only read the media
            available = true;
        }
        else
        {
            // Something else is wrong. It may be one of many other states, 
            // but all we need to know is we can neither read nor write
            available = false;
        }
        return available;
    }
    
    /**
     * Shows an alert with a single OK button that finishes the activity. Because it is not
     * cancelable, the back key does not dismiss it, and the only way out is the button, which
     * closes the activity.
     */
    public static void showExitDialog(final Activity activity, 
    		String title, String message)
    {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				activity.finish();
			}
        };
        new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(title)
                .setMessage(message)
                .setNeutralButton(R.string.ok, listener)
                .show();
    }
    
    /**
     * Returns -1 when writable external storage is unavailable and -2 if any exception is thrown
     * while checking it or reading StatFs. Otherwise it returns free space in the unit noted
     * below. Example: 100,000 free blocks of 4096 bytes is 409,600,000 bytes, which divided by
     * 1.5E06 and truncated gives 273.
     */
    public static int getAvailableStorageMb()
    {
        int result = -2;
        try
        {
            boolean available = isExternalStorageAvailable(true);
            if (available)
            {
                String dir = Environment.getExternalStorageDirectory().toString();
                StatFs stat = new StatFs(dir);
                // Block count and block size are held as floats so that their product cannot
                // overflow int on large volumes.
                float availableBlocks = stat.getAvailableBlocks();
                float blockSize = stat.getBlockSize();
                // Counted in units of 1.5 million bytes.
                result = (int) (availableBlocks * blockSize / 1.5E06F);
            }
            else
            {
                result = -1;
            }
        }
        catch (Exception ex)
        {
            
        }
        return result;
    }

    /**
     * Null is ignored, and every Throwable from close, Errors included, is swallowed. This lets
     * finally blocks such as the one in readJsonArray close resources without a close failure
     * hiding the main result.
     */
    public static void closeQuietly(Closeable closeable)
    {
        if (closeable != null)
        {
            try
            {
                closeable.close();
            }
            catch (Throwable ignored)
            {
            }
        }
    }
    
    /**
     * Streams the file through MD5 in 4096-byte chunks and returns the lowercase hex from
     * bytesToHex, always 32 characters. Any failure, such as a missing file or a read error, is
     * logged and gives an empty string. Callers comparing against a stored hash, like
     * readAudioRecord, therefore see a mismatch instead of an exception.
     */
    public final static String getFileMd5(File file)
    {
    	FileInputStream in = null;
    	try
    	{
	    	try
	    	{
                in = new FileInputStream(file);
	            MessageDigest digester = MessageDigest.getInstance("MD5");
	            byte[] bytes = new byte[4096];
	
	            int byteCount;
	            while ((byteCount = in.read(bytes)) != -1)
	            {
	                digester.update(bytes, 0, byteCount);
	            }
	            return bytesToHex(digester.digest());
	        }
	        catch (Exception ex)
	        {
	        	ex.printStackTrace();
	        }
	        return "";
    	}
    	finally
    	{
    		// Runs on both the success and the failure path, including after the return inside the
    		// try block, so the stream is closed whatever happened.
    		if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
    	}
    }
    
    /**
     * Writes each byte as two lowercase hex digits. A negative byte is moved into 0..255 by adding
     * 256, so -1 becomes 255 and prints ff. Values under 16 get a leading zero, so 10 prints 0a
     * rather than a. The result is always twice the array's length, and an empty array gives an
     * empty string.
     */
    public static String bytesToHex(byte[] bytes)
    {
        StringBuffer md5str = new StringBuffer();
        int digest = 0;

        for (int i = 0; i < bytes.length; i++)
        {
            digest = bytes[i];
            if (digest < 0)
            {
                digest += 256;
            }
            if (digest < 16)
            {
                md5str.append("0");
            }
            md5str.append(Integer.toHexString(digest));
        }
        return md5str.toString();
    }
    
    /**
     * Hashes the string's bytes in the default charset and returns 32 lowercase hex characters. It
     * returns an empty string only if MD5 is unavailable; a null argument throws
     * NullPointerException.
     */
    public final static String md5(String s)
    {
    	try
    	{
    		MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            return bytesToHex(digest.digest());
        }
        catch (NoSuchAlgorithmException ex)
        {
            ex.printStackTrace();
        }
        return "";
    }
    
    /**
     * Random version-4 UUID in its 36-character hyphenated text form.
     */
    public final static String newUuid()
    {
    	return UUID.randomUUID().toString();
    }
    
    /**
     * Looks up a fixed package name rather than context.getPackageName(), so it reports that
     * package's version code; -1 if the package is not installed.
     */
    public static int getVersionCode(Context context)
    {
    	int versionCode = -1;
        try
        {
            PackageInfo info = context.getPackageManager()
                .getPackageInfo("com.dordador.imagetalk", 0);
            versionCode = info.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return versionCode;
    }
    
    /**
     * Same lookup as getVersionCode; "unknown" is returned only when the package is not found.
     */
    public static String getVersionName(Context context)
    {
        String versionName = "unknown";
        try
        {
            PackageInfo info = context.getPackageManager()
                .getPackageInfo("com.dordador.imagetalk", 0);
            versionName = info.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return versionName;
    }
    
    /**
     * Null or empty paths return false without touching the file system.
     */
    public static boolean fileExists(String fullPath)
    {
    	if (TextUtils.isEmpty(fullPath))
    	{
    		return false;
    	}
    	return new File(fullPath).exists();
    }

    /**
     * Also moves the cursor to its first row, so a true result lets callers read columns right
     * away. A null or empty cursor gives false.
     */
    public static boolean hasFirstRow(Cursor cursor)
    {
        return cursor != null && cursor.moveToFirst();
    }
    
    /**
     * Reads the row PicCache.queryByUuid returns for the item's display id. It copies that row's
     * full_path onto the item only when the row's picture value equals the item's current picture,
     * so a file cached for a different picture under the same id is not used. A null item or empty
     * id returns before any query, and the cursor is closed in finally whether or not a row
     * matched.
     */
    public static void fillFullPathFromPicCache(ContentResolver resolver,
    		Pictured pictured)
    {
    	if (pictured == null || TextUtils.isEmpty(pictured.getDisplayId()))
    	{
    		return;
    	}
        Cursor cursor = PicCache.queryByUuid(
        		resolver, pictured.getDisplayId());
        try
        {
            if (ImageUtils.hasFirstRow(cursor))
            {
                String srcPicture = cursor.getString(
                		cursor.getColumnIndexOrThrow("picture"));
                // An empty cached picture never matches, even when the item's picture is also
                // empty.
                if (!TextUtils.isEmpty(srcPicture) 
                		&& srcPicture.equals(pictured.getPicture()))
                {
                    String fullPath = cursor.getString(
                    		cursor.getColumnIndexOrThrow("full_path"));
                    pictured.setFullPath(fullPath);
                }
            }
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }
    }
    
    /**
     * Same match-then-copy rule as fillFullPathFromPicCache, but against the avatar cache through
     * AvatarCache.queryByUuid; the item is left unchanged when no row exists or the pictures
     * differ.
     */
    public static void fillFullPathFromAvatarCache(ContentResolver resolver,
    		Pictured pictured)
    {
    	if (pictured == null || TextUtils.isEmpty(pictured.getDisplayId()))
    	{
    		return;
    	}
        Cursor cursor = AvatarCache.queryByUuid(
        		resolver, pictured.getDisplayId());
        try
        {
            if (ImageUtils.hasFirstRow(cursor))
            {
                String srcPicture = cursor.getString(
                		cursor.getColumnIndexOrThrow("picture"));
                if (!TextUtils.isEmpty(srcPicture) 
                		&& srcPicture.equals(pictured.getPicture()))
                {
                    String fullPath = cursor.getString(
                    		cursor.getColumnIndexOrThrow("full_path"));
                    pictured.setFullPath(fullPath);
                }
            }
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }
    }
    
    /**
     * Same match-then-copy rule against the place map picture cache. Only the first row of the
     * query is examined, so any further rows for the same id are ignored.
     */
    public static void fillFullPathFromPlaceMapPicCache(ContentResolver resolver,
    		Pictured pictured)
    {
    	if (pictured == null || TextUtils.isEmpty(pictured.getDisplayId()))
    	{
    		return;
    	}
        Cursor cursor = PlaceMapPicCache.queryByUuid(
        		resolver, pictured.getDisplayId());
        try
        {
            if (ImageUtils.hasFirstRow(cursor))
            {
                String srcPicture = cursor.getString(
                		cursor.getColumnIndexOrThrow("picture"));
                if (!TextUtils.isEmpty(srcPicture) 
                		&& srcPicture.equals(pictured.getPicture()))
                {
                    String fullPath = cursor.getString(
                    		cursor.getColumnIndexOrThrow("full_path"));
                    pictured.setFullPath(fullPath);
                }
            }
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }
    }

    /**
     * Returns null when nothing is stored under oauth_token in the default preferences.
     */
    public static final String getOauthToken(Context context)
    {
    	return PreferenceManager.getDefaultSharedPreferences(context)
			.getString("oauth_token", null);
    }

	/**
	 * Matches the whole string against emailPattern; a null argument throws NullPointerException
	 * from the matcher.
	 */
	public static boolean isValidEmail(String email)
	{
		return emailPattern.matcher(email).matches();
	}
	
	/**
	 * Shows a short toast with the network_is_unavaliable string resource.
	 */
	public static void showNetworkUnavailable(Activity activity)
	{
		ToastUtils.showShort(
				activity, activity.getString(R.string.network_is_unavaliable));
	}

	/**
	 * base is in seconds and nowTime in milliseconds, so base is scaled by 1000 before comparing.
	 * Zero, future times and gaps up to 60 seconds give just_now. Otherwise the result is the day
	 * label from formatDayLabel, which is empty for today, then a space and the clock time from
	 * formatTimeOfDay. Example: a 90,000 ms gap today gives only a time such as PM  3 : 05. Inside
	 * this method the nowTime parameter hides the static field of the same name.
	 */
	public static String formatRelativeTime(Context context,
			long base, long nowTime)
	{
	    String displayTime = "";
		if (base == 0)
		{
			return context.getString(R.string.just_now);
		}
		
		// Just now.
		base *= 1000;
        // A gap of exactly 60,000 ms still counts as just now; 60,001 ms does not.
        if (base >= nowTime ||
            (nowTime - base > 0 && nowTime - base <= 1000 * 60))
        {
        	return context.getString(R.string.just_now);
        }
        else
        {
            String dayString = formatDayLabel(context, base);
            String timeString = formatTimeOfDay(base);
            
            displayTime = timeString;
            if (!TextUtils.isEmpty(dayString))
            {
            	StringBuilder sb = new StringBuilder(dayString);
            	sb.append(" ").append(timeString);
            	displayTime = sb.toString();
            }
        }
        
        return displayTime;
	}
	
	/**
	 * Uses the same seconds-to-milliseconds rule and just-now window as formatRelativeTime. A time
	 * today shows only the clock time, and one calendar day ahead or behind shows the tomorrow or
	 * yesterday string plus the time. Older or later dates show a weekday, a date without year or
	 * a full date, with no time. The nowTime parameter decides just-now, while the static field,
	 * reached as ImageUtils.nowTime, drives the day comparisons.
	 */
	public static String formatRelativeDateTime(Context context,
            long base, long nowTime)
    {
        String displayTime = "";
        ImageUtils.nowTime.setToNow();
        if (base == 0)
        {
            return context.getString(R.string.just_now);
        }
        
        // Just now.
        base *= 1000;
        if (base >= nowTime ||
            (nowTime - base > 0 && nowTime - base <= 1000 * 60))
        {
            return context.getString(R.string.just_now);
        }
        else
        {   
            messageTime.set(base);
            if (DateUtils.isToday(base))
            {
                displayTime = formatTimeOfDay(base);
            }
            else
            {
                long baseMills = base;
                long nowMills = ImageUtils.nowTime.toMillis(true);
                
                // Both Julian day numbers use the current offset from GMT, so their difference
                // counts calendar days: +1 means tomorrow and -1 yesterday, whatever the hours.
                int nowDateJulian = Time.getJulianDay(nowMills, 
                        ImageUtils.nowTime.gmtoff);
                int dateJulian = Time.getJulianDay(baseMills, 
                        ImageUtils.nowTime.gmtoff);
                
                int nowYear = ImageUtils.nowTime.year;
                int year = messageTime.year;
                
                int nowMon = ImageUtils.nowTime.month;
                int mon = messageTime.month;
                
                utcCalendar.setTimeInMillis(ImageUtils.nowTime.toMillis(true));
                int nowWeek = utcCalendar.get(Calendar.WEEK_OF_YEAR);
                
                utcCalendar.setTimeInMillis(baseMills);
                int week = utcCalendar.get(Calendar.WEEK_OF_YEAR);
                
                // Requires year, month and WEEK_OF_YEAR all equal, so days of the same week that
                // fall in another month use the date form. Example: on Friday the 20th, a message
                // from Monday the 16th of the same month shows a weekday name.
                boolean sameWeekAndMon = (nowYear == year && nowMon == mon && nowWeek == week);
                boolean sameYear = (nowYear == year);
                // Tomorrow and yesterday are tested before the week rule, so those labels win even
                // for days in the same week.
                if ((dateJulian - nowDateJulian) == 1)
                {
                    StringBuilder sb = new StringBuilder(context.getResources().getString(R.string.tomorrow));
                    String timeString = formatTimeOfDay(base);
                    sb.append(" ").append(timeString);
                    displayTime = sb.toString();
                }
                else if ((dateJulian - nowDateJulian) == -1)
                {
                    StringBuilder sb = new StringBuilder(context.getResources().getString(R.string.yesterday));
                    String timeString = formatTimeOfDay(base);
                    sb.append(" ").append(timeString);
                    displayTime = sb.toString();
                }
                else
                {
                    if (sameWeekAndMon)
                    {
                        displayTime = DateUtils.formatDateTime(context, base, DateUtils.FORMAT_SHOW_WEEKDAY);
                    }
                    else if (sameYear)
                    {
                        displayTime = DateUtils.formatDateTime(context, base, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
                    }
                    else
                    {
                        displayTime = DateUtils.formatDateTime(context, base, DateUtils.FORMAT_SHOW_DATE);
                    }
                }
            }
        }
        
        return displayTime;
    }
	
	/**
	 * The EditText supplies the window token, so it must be attached to a window for the keyboard
	 * to be hidden from it.
	 */
	public static void hideKeyboard(Context context, EditText editText)
	{
	    InputMethodManager manager = (InputMethodManager) context
      		.getSystemService(Context.INPUT_METHOD_SERVICE);
	    manager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

    /**
     * Returns its argument unchanged so the check can be used inline, as in field =
     * requireNonNull(arg). A null argument throws NullPointerException with no message.
     */
    public static <T> T requireNonNull(T obj)
    {
        if (obj == null)
        {
            throw new NullPointerException();
        }
        return obj;
    }

	/**
	 * A missing package is logged and reported as false; other exceptions from the package manager
	 * are not caught here.
	 */
	public static boolean isPackageInstalled(Context context, String packageName)
    {
	    boolean installed = false;
	    try
        {
	        PackageInfo info = context.getPackageManager()
	            .getPackageInfo(packageName, 0);
            if (info != null)
            {
                installed = true;
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
	    return installed;
    }
	
	/**
	 * Hands the URL to whatever activity handles ACTION_VIEW for it. If none exists, startActivity
	 * throws ActivityNotFoundException, which is not caught here.
	 */
	public static final void openUrl(Activity activity, 
			String url)
	{
		Uri uri = Uri.parse(url);
		activity.startActivity(new Intent(
				Intent.ACTION_VIEW, uri));
	}
	
	/**
	 * Does nothing when the package manager gives no launch intent, for example when the package
	 * is not installed or has no launcher activity.
	 */
	public final static void launchApp(Activity activity, String packageName)
	{
		Intent intent = activity.getPackageManager()
				.getLaunchIntentForPackage(packageName);
		if (intent != null)
		{
			activity.startActivity(intent);
		}
	}
	
	/**
	 * Returns n when n is at most 1 or already a power of two. Otherwise it clears the lowest set
	 * bit repeatedly until only the highest remains, then doubles that. Example: 20 is 10100 in
	 * binary, clearing leaves 10000 (16) and the shift gives 32. Zero and negatives come back
	 * unchanged, and inputs above 2^30 shift into the sign bit and return Integer.MIN_VALUE.
	 */
	public final static int nextPowerOfTwo(int n)
	{
		if (n <= 1 || (n - 1 & n) == 0)
		{
			return n;
		}
		while ((n - 1 & n) != 0)
		{
			n &= n - 1;
		}
		n = n << 1;
		return n;
	}
	
	/**
	 * True if either the GPS or the network provider is enabled; it does not check whether a fix
	 * is available.
	 */
	public final static boolean isLocationEnabled(Context context)
	{
		LocationManager manager = 
				(LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return gpsEnabled || networkEnabled;
	}
	
	/**
	 * Writes one row: the picture argument goes to object_id, the uri argument to the picture
	 * column, and fullPath to full_path. fillFullPathFromPicCache later copies full_path only when
	 * this stored picture equals the item's picture. No existing row is checked or removed here.
	 */
	public final static void insertPicCacheRecord(Context context,
			String picture, String uri, String fullPath)
	{
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("object_id", picture);
		values.put("full_path", fullPath);
		values.put("picture", uri);
		cr.insert(PicCache.CONTENT_URI, values);
	}
	
	/**
	 * Same row layout as insertPicCacheRecord, inserted into the avatar cache instead.
	 */
	public final static void insertAvatarCacheRecord(Context context,
			String picture, String uri, String fullPath)
	{
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("object_id", picture);
		values.put("full_path", fullPath);
		values.put("picture", uri);
		cr.insert(AvatarCache.CONTENT_URI, values);
	}
	
	/**
	 * Copies a Photo2 into a new Photo3, and null in gives null out. Altitude is fixed at 0, and
	 * the author id and name are copied only when an author is present. Photo2 fields not assigned
	 * here, such as comments, likers and coordinates, leave the Photo3 at its defaults.
	 */
	public final static Photo3 toPostBean(Photo2 item)
	{
		Photo3 post = null;
		if (item == null)
		{
			return post;
		}
		else
		{
			post = new Photo3();
			post.altitude = 0;
			if (item.author != null)
			{
				post.authorId = item.author.id;
				post.authorName = item.author.name;
			}
			post.clientInfo = item.clientInfo;
			post.commentCount = item.commentCount;
			post.createdAt = item.createdAt;
			post.id = item.id;
			post.likeCount = item.likeCount;
			post.liked = item.liked;
			post.name = item.name;
			// Photo2's fullpath becomes Photo3's photographPath; toPostItem maps it back the other
			// way.
			post.photographPath = item.fullpath;
			post.images = item.images;
			post.placeAddress = item.placeAddress;
			post.placeId = item.placeId;
			post.placeName = item.placeName;
			post.publishedAt = item.publishedAt;
			post.updatedAt = item.updatedAt;
			post.picture = item.picture;
			post.audio = item.audio;
		}
		return post;
	}
	
	/**
	 * Converts in the other direction from toPostBean and needs a non-null Photo3, since fields
	 * are read without a null check. The author is rebuilt as a new UserBrief from the flat id and
	 * name. Comments start as an empty list, and each place field is set only when non-empty,
	 * leaving Photo2's default otherwise.
	 */
	public final static Photo2 toPostItem(Photo3 item)
	{
		Photo2 local = new Photo2();
		local.id = item.id;
		local.name = item.name;
		local.picture = item.picture;
		local.createdAt = item.createdAt;
		local.updatedAt = item.updatedAt;
		local.fullpath = item.photographPath;
		local.likeCount = item.likeCount;
		local.liked = item.liked;
		local.author = new UserBrief(item.authorId, item.authorName);
		local.images = item.images;
		local.longitude = item.longitude;
		local.latitude = item.latitude;
		if (!TextUtils.isEmpty(item.placeId))
		{
			local.placeId = item.placeId;
		}
		if (!TextUtils.isEmpty(item.placeAddress))
		{
			local.placeAddress = item.placeAddress;
		}
		if (!TextUtils.isEmpty(item.placeName))
		{
			local.placeName = item.placeName;
		}
		local.commentCount = item.commentCount;
		local.comments = new ArrayList<Comment2>();
		local.clientInfo = item.clientInfo;
		local.audio = item.audio;
		return local;
	}
	
	/**
	 * Flattens a timeline item into a Photo2 according to the runtime type of its post, tested in
	 * the order written. A null item or post gives null, and a post of an unlisted type gives an
	 * empty Photo2. Likes and comments come from the timeline item when its likers or comments
	 * object is present. The author comes from the item, except for EntityRef, ImageEntry and
	 * AudioEntry, where it comes from the embedded photo or moment.
	 */
	public final static Photo2 toMessagePost(Timeline item)
	{
	    Photo2 bean = null;
	    if (item == null)
	    {
	        return bean;
	    }
	    Item2 post = item.post;
	    if (post == null)
	    {
	        return bean;
	    }
	    bean = new Photo2();
	    if (post instanceof Post)
	    {
	        Post p = (Post) post;
	        // For Post, the bean's id is taken from the post's name field and its name from the
	        // link field.
	        bean.id = p.name;
	        bean.name = p.link;
	        bean.picture = p.picture;
	        bean.createdAt = p.createdAt;
	        bean.fullpath = p.getFullPath();
	        bean.liked = item.liked;
	        if (item.likers != null)
	        {
	        	bean.likeCount = item.likers.total;
	            bean.likers = item.likers.users;
	        }
	        if (item.comments != null)
	        {
	            bean.commentCount = item.comments.total;
	            bean.comments = item.comments.comments;
	        }
	        bean.author = item.author;
	        bean.images = p.images;
	        if (p.place != null)
	        {
	            bean.placeId = p.place.id;
	            bean.placeName = p.place.name;
	            bean.placeAddress = p.place.address;
	        }
	        bean.clientInfo = p.clientInfo;
	    }
	    else if (post instanceof Reply)
	    {
	        Reply p = (Reply) post;
	        bean.id = p.name;
	        // For Reply, the name comes from description, the picture from thumbPath and the
	        // images from contentRef; no place fields are set.
	        bean.name = p.description;
            bean.picture = p.thumbPath;
            bean.createdAt = p.createdAt;
            bean.fullpath = p.getFullPath();
            bean.liked = item.liked;
            if (item.likers != null)
            {
                bean.likeCount = item.likers.total;
                bean.likers = item.likers.users;
            }
            if (item.comments != null)
            {
                bean.commentCount = item.comments.total;
                bean.comments = item.comments.comments;
            }
            bean.author = item.author;
            bean.images = p.contentRef;
            bean.clientInfo = p.clientInfo;
	    }
	    else if (post instanceof ShareItem)
	    {
	        ShareItem p = (ShareItem) post;
            bean.id = p.name;
            bean.name = p.link;
            // For ShareItem, the bean's picture is taken from the caption field.
            bean.picture = p.caption;
            bean.createdAt = p.createdAt;
            bean.fullpath = p.getFullPath();
            bean.liked = item.liked;
            if (item.likers != null)
            {
                bean.likeCount = item.likers.total;
                bean.likers = item.likers.users;
            }
            if (item.comments != null)
            {
                bean.commentCount = item.comments.total;
                bean.comments = item.comments.comments;
            }
            bean.author = item.author;
            bean.images = p.images;
            if (p.place != null)
            {
                bean.placeId = p.place.id;
                bean.placeName = p.place.name;
                bean.placeAddress = p.place.address;
            }
            bean.clientInfo = p.clientInfo;
	    }
	    else if (post instanceof EntityRef)
        {
	        EntityRef ref = (EntityRef) post;
	        FeedPayload refTarget = ref.target;
	        // Only a Photo target is mapped; any other target, or a null one, leaves the bean
	        // empty but non-null.
	        if (refTarget instanceof Photo)
	        {
	        	Photo p = (Photo) refTarget;
	            bean.id = p.id;
	            bean.name = p.name;
                bean.picture = p.picture;
                bean.createdAt = p.createdAt;
                bean.fullpath = p.getFullPath();
                bean.liked = item.liked;
                if (item.likers != null)
                {
                    bean.likeCount = item.likers.total;
                    bean.likers = item.likers.users;
                }
                if (item.comments != null)
                {
                    bean.commentCount = item.comments.total;
                    bean.comments = item.comments.comments;
                }
                bean.author = p.author;
                bean.images = p.images;
                if (p.place != null)
                {
                    bean.placeId = p.place.id;
                    bean.placeName = p.place.name;
                    bean.placeAddress = p.place.address;
                }
                bean.clientInfo = p.clientInfo;
	        }
        }
	    else if (post instanceof Story)
        {
	        Story s = (Story) post;
	        // highlight may be missing, so its fields are read only when it is present.
	        if (s.highlight != null)
	        {
	            bean.id = s.highlight.id;
	            bean.name = s.highlight.name;
	            bean.picture = s.highlight.picture;
	            bean.createdAt = s.highlight.createdAt;
	            bean.fullpath = s.highlight.getFullPath();
	        }
	        // These fields are set even when highlight is missing, so a Story without highlight
	        // still yields likes, comments and author.
	        bean.liked = item.liked;
	        if (item.likers != null)
            {
	        	bean.likeCount = item.likers.total;
                bean.likers = item.likers.users;
            }
	        if (item.comments != null)
            {
                bean.commentCount = item.comments.total;
                bean.comments = item.comments.comments;
            }
	        bean.author = item.author;
	        if (s.highlight != null)
	        {
	        	bean.images = s.highlight.images;
	        	if (s.highlight.place != null)
                {
                    bean.placeId = s.highlight.place.id;
                    bean.placeName = s.highlight.place.name;
                    bean.placeAddress = s.highlight.place.address;
                }
	        	bean.clientInfo = s.highlight.clientInfo;
	        }
        }
        else if (post instanceof Collection)
        {
            // The cover is read without a null check, so a Collection reaching here must carry a
            // cover. Unlike the Post, Reply and ShareItem branches, publishedAt is filled from it.
            Collection spot = (Collection) post;
            Moment cover = spot.cover;
            bean.id = cover.id;
            bean.name = cover.name;
            bean.picture = cover.picture;
            bean.createdAt = cover.createdAt;
            bean.fullpath = cover.getFullPath();
            bean.liked = item.liked;
            if (item.likers != null)
            {
                bean.likeCount = item.likers.total;
                bean.likers = item.likers.users;
            }
            if (item.comments != null)
            {
                bean.commentCount = item.comments.total;
                bean.comments = item.comments.comments;
            }
            
            bean.author = item.author;
            bean.images = cover.images;
            bean.publishedAt = cover.publishedAt;
            if (cover.place != null)
            {
                bean.placeId = cover.place.id;
                bean.placeName = cover.place.name;
                bean.placeAddress = cover.place.address;
            }
            bean.clientInfo = cover.clientInfo;
        }
        else if (post instanceof ImageEntry)
        {
            ImageEntry entry = (ImageEntry) post;
            Moment i = entry.meta;
            // With no meta, the bean stays completely empty; unlike the Story branch, likes,
            // comments and author are skipped too.
            if (i != null)
            {
                bean.id = i.id;
                bean.name = i.name;
                bean.picture = i.picture;
                bean.createdAt = i.createdAt;
                bean.fullpath = i.getFullPath();
                bean.liked = item.liked;
                if (item.likers != null)
                {
                    bean.likeCount = item.likers.total;
                    bean.likers = item.likers.users;
                }
                if (item.comments != null)
                {
                    bean.commentCount = item.comments.total;
                    bean.comments = item.comments.comments;
                }
                bean.author = i.author;
                bean.images = i.images;
                bean.publishedAt = i.publishedAt;
                if (i.place != null)
                {
                    bean.placeId = i.place.id;
                    bean.placeName = i.place.name;
                    bean.placeAddress = i.place.address;
                }
                bean.clientInfo = i.clientInfo;
            }
        }
        else if (post instanceof AudioEntry)
        {
            AudioEntry entry = (AudioEntry) post;
            // Same mapping as the ImageEntry branch, reading the audio entry's meta; an entry
            // without meta gives an empty bean.
            Moment i = entry.meta;
            if (i != null)
            {
                bean.id = i.id;
                bean.name = i.name;
                bean.picture = i.picture;
                bean.createdAt = i.createdAt;
                bean.fullpath = i.getFullPath();
                bean.liked = item.liked;
                if (item.likers != null)
                {
                    bean.likeCount = item.likers.total;
                    bean.likers = item.likers.users;
                }
                if (item.comments != null)
                {
                    bean.commentCount = item.comments.total;
                    bean.comments = item.comments.comments;
                }
                bean.author = i.author;
                bean.images = i.images;
                bean.publishedAt = i.publishedAt;
                if (i.place != null)
                {
                    bean.placeId = i.place.id;
                    bean.placeName = i.place.name;
                    bean.placeAddress = i.place.address;
                }
                bean.clientInfo = i.clientInfo;
            }
        }
	    return bean;
	}
	
	/**
	 * Copies a non-null Moment's id, name, picture, times, local path, author, images, place and
	 * client info into a new Photo2; likes and comments are left unset.
	 */
	public final static Photo2 toCardPost(Moment item)
	{
	    Photo2 bean = new Photo2();
	    bean.id = item.id;
	    bean.name = item.name;
	    bean.picture = item.picture;
	    bean.createdAt = item.createdAt;
	    bean.fullpath = item.getFullPath();
	    bean.author = item.author;
	    bean.publishedAt = item.publishedAt;
	    bean.images = item.images;
	    if (item.place != null)
        {
            bean.placeId = item.place.id;
            bean.placeName = item.place.name;
            bean.placeAddress = item.place.address;
        }
	    bean.clientInfo = item.clientInfo;
	    return bean;
	}

    /**
     * Same field-for-field copy as toCardPost, starting from a non-null Post2.
     */
    public final static Photo2 toSharePost(Post2 item)
    {
        Photo2 bean = new Photo2();
        bean.id = item.id;
        bean.name = item.name;
        bean.picture = item.picture;
        bean.createdAt = item.createdAt;
        bean.fullpath = item.getFullPath();
        bean.author = item.author;
        bean.publishedAt = item.publishedAt;
        bean.images = item.images;
        if (item.place != null)
        {
            bean.placeId = item.place.id;
            bean.placeName = item.place.name;
            bean.placeAddress = item.place.address;
        }
        bean.clientInfo = item.clientInfo;
        return bean;
    }

    /**
     * Converts raw screen coordinates by adding the difference between the content view's size and
     * the display size. Example: on a 1080 by 1920 display with a 1080 by 1776 content view,
     * offsetY is -144, so a raw y of 500 maps to 356 and x is unchanged.
     */
    public static float[] getPositionInContent(Activity activity, MotionEvent event)
    {
        Display display = activity.getWindowManager().getDefaultDisplay();
        int displayHeight = display.getHeight();
        int displayWidth = display.getWidth();
        View content = activity.getWindow().findViewById(android.R.id.content);
        // Offset of the content view against the full display.
        int offsetX = content.getWidth() - displayWidth;
        int offsetY = content.getHeight() - displayHeight;
        return new float[]{offsetX + event.getRawX(), offsetY + event.getRawY()};
    }

    /**
     * Ignores null profiles and profiles without a name key. Each field is read with optString, so
     * a missing key stores an empty string over any earlier value. commit writes all eight keys
     * together and synchronously.
     */
    public static void saveUserProfile(Context context, JSONObject profile)
    {
        if (profile == null || !profile.has("name"))
        {
            return;
        }
        String email = profile.optString("email");
        String name = profile.optString("name");
        String mobile = profile.optString("mobile");
        String gender = profile.optString("gender");
        String city = profile.optString("city");
        String company = profile.optString("company");
        String intro = profile.optString("intro");
        String picture = profile.optString("picture");
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("name", name);
        editor.putString("mobile", mobile);
        editor.putString("gender", gender);
        editor.putString("city", city);
        editor.putString("company", company);
        editor.putString("intro", intro);
        editor.putString("email", email);
        editor.putString("picture", picture);
        editor.commit();
    }

    /**
     * Shows the text as spannable, then marks the first occurrence of the user's name as a user
     * link and enables link clicks. Empty text returns without changing the view. If the name does
     * not occur, indexOf gives -1 and no span is set, but the text is still shown. Example: text
     * "Ann liked this" with name "Ann" spans 0 to 3.
     */
    public static void linkUserName(TextView view, String text, UserBrief user, Activity activity)
    {
        if (TextUtils.isEmpty(text))
        {
            return;
        }
        view.setText(text, TextView.BufferType.SPANNABLE);
        Spannable spannable = (Spannable) view.getText();
        int start = text.indexOf(user.name);
        int end = user.name.length() + start;
        if (start >= 0 && end >= 0)
        {
            spannable.setSpan(new TypedLinkSpan(user.id, TypedLinkSpan.LinkType.User, activity),
                    start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Same as linkUserName but creates a place link. It has no empty-text guard, so null text
     * throws NullPointerException at indexOf.
     */
    public static void linkPlaceName(TextView view, String text, PlaceRef place, Activity activity)
    {
        view.setText(text, TextView.BufferType.SPANNABLE);
        Spannable spannable = (Spannable) view.getText();
        int start = text.indexOf(place.name);
        int end = place.name.length() + start;
        if (start >= 0 && end >= 0)
        {
            spannable.setSpan(new TypedLinkSpan(place.id, TypedLinkSpan.LinkType.Place, activity),
                    start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Tests each char against the range U+4E00 to U+9FA5. Example: two such characters followed by
     * "ab" give 2 * 2 + 2 = 6. Null text throws.
     */
    public static int getDisplayLength(String text)
    {
        int length = 0;
        for (int i = 0; i < text.length(); i++)
        {
            // CJK characters count as two.
            if (text.substring(i, i + 1).matches("[\u4e00-\u9fa5]"))
            {
                length += 2;
            }
            else
            {
                length++;
            }
        }
        return length;
    }

    /**
     * True only if the text is non-empty and every char lies in U+4E00 to U+9FA5; an empty string
     * gives false because of the + quantifier.
     */
    public static boolean isAllChinese(String text)
    {
        return text.matches("^[\u4e00-\u9fa5]+$");
    }

    /**
     * Null becomes an empty string. Only LF characters are removed, so the CR of a CRLF pair
     * stays.
     */
    public final static String removeNewlines(String text)
    {
        return text == null ? "" : text.replace("\n", "");
    }

    /**
     * Rejects null, NaN and infinite coordinates, and any fix whose latitude or longitude is
     * exactly 0, so points on the equator or the prime meridian count as invalid.
     */
    public final static boolean isValidLocation(Location location)
    {
        return location != null && location.getLatitude() != 0 && location.getLongitude() != 0
                && !Double.isNaN(location.getLatitude()) && !Double.isInfinite(location.getLatitude())
                && !Double.isNaN(location.getLongitude()) && !Double.isInfinite(location.getLongitude());
    }

	/**
	 * Stores the photo as JSON and raises force_refresh_neighborhood_page in one commit, so both
	 * keys change together.
	 */
	public final static void saveLatestPostedPhoto(Context context, Photo3 photo)
	{
	    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(
                "latest_posted_photo",
                photo.toJson().toString());
        editor.putBoolean(
        		"force_refresh_neighborhood_page", true);
        editor.commit();
	}

	/**
	 * Only regular files are deleted; directories, empty names and missing paths are left alone,
	 * and the result of delete is not checked.
	 */
	public final static void deleteFileIfExists(String fileName)
	{
	    try
        {
	        if (TextUtils.isEmpty(fileName))
            {
                return;
            }
            File file = new File(fileName);
            if (file != null && file.exists() && file.isFile())
            {
                file.delete();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
	}
	
	/**
	 * Acts only once the cache directory holds at least 20 MB, counted recursively by
	 * getFolderSize. Each direct child whose last-modified time is more than seven days from now,
	 * in either direction, is then deleted. A child directory is removed only if empty, since
	 * File.delete does not remove a non-empty one. Example: a 25 MB cache loses a 10-day-old file,
	 * while an 18 MB cache is left alone however old its files are.
	 */
	public final static void cleanOldCache()
	{
	    try
        {
            final long UNIT_MB = 1024 * 1024l;
            final long MAX_SIZE = 20 * UNIT_MB;
            // Seven days is 604,800,000 ms; the l suffix makes each product a long.
            final long MAX_DAYS = 7 * 24 * 3600 * 1000l;

            File cacheDir = new File(AppConfig.cacheDirectory);
            if (cacheDir.exists() && cacheDir.isDirectory())
            {
                long cacheSize = getFolderSize(cacheDir);
                if (cacheSize >= MAX_SIZE)
                {

                    File[] files = cacheDir.listFiles();
                    if (files != null)
                    {
                        for (int i = 0; i < files.length; i++)
                        {
                            File file = files[i];
                            if (file != null && file.exists())
                            {
                                // Entries whose path ends with "cache" are kept.
                                if (file.getAbsolutePath().endsWith("cache"))
                                {
                                    continue;
                                }

                                long lastModified = file.lastModified();

                                if (Math.abs(System.currentTimeMillis() - lastModified) > MAX_DAYS)
                                {
                                    file.delete();
                                }
                            }
                        }
                    }

                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
	}
	
	/**
	 * Sums file lengths recursively. A plain file returns its own length, and null or a path that
	 * is neither file nor directory returns 0. A null from listFiles, as for an unreadable
	 * directory, counts as empty.
	 */
	private static long getFolderSize(File dir)
	{
	    long size = 0;
	    if (dir != null)
	    {
	        if (dir.isFile())
	        {
	            size = dir.length();
	        }
	        else if (dir.isDirectory())
	        {
	            File[] subFiles = dir.listFiles();
	            if (subFiles != null)
	            {
	                for (File file : subFiles)
	                {
	                    if (file != null && file.exists())
	                    {
	                        if (file.isFile())
	                        {
	                            size += file.length();
	                        }
	                        else if (file.isDirectory())
	                        {
	                            size += getFolderSize(file);
	                        }
	                    }
	                }
	            }
	        }
	    }
	    return size;
	}
	
	/**
	 * Opens an SMS composer with no recipient. The body is the share_content_template resource
	 * filled with the stored user name and id. Any failure, such as no app handling the intent, is
	 * logged and ignored.
	 */
	public final static void shareBySms(Activity activity)
	{
	    try
        {
            Intent sendIntent = new Intent(
                    Intent.ACTION_SENDTO, Uri.parse("sms:"));
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String _userName = UserPrefs.getUserName(activity);
            String _userId = UserPrefs.getUserId(activity);
            sendIntent.putExtra("sms_body", activity.getString(
            		R.string.share_content_template, _userName, _userId));
            activity.startActivity(sendIntent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
	}
	
    /**
     * Same message as shareBySms, addressed to phoneNumber through an smsto: URI; the number is
     * concatenated as given.
     */
    public final static void sendSmsTo(String phoneNumber, Activity activity)
    {
        try
        {
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO, 
            		Uri.parse("smsto:" + phoneNumber));
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String _userName = UserPrefs.getUserName(activity);
            String _userId = UserPrefs.getUserId(activity);
            sendIntent.putExtra("sms_body", activity.getString(
            		R.string.share_content_template, _userName, _userId));
            activity.startActivity(sendIntent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Groups comments into threads in two passes. First, every comment without replyTo starts a
     * thread keyed by its id, in list order. Then each reply joins the thread of the comment it
     * names. Replies to an unknown id, or to another reply, are dropped, since only top-level ids
     * are keyed. A duplicate top-level id keeps both threads, but replies go to the later one. A
     * null list gives an empty tree.
     */
    public static ArrayList<CommentThread> buildFriendTree(ArrayList<Comment2> comments)
    {
        ArrayList<CommentThread> tree = new ArrayList<CommentThread>();
        if (comments == null)
        {
            return tree;
        }
        Map<String,CommentThread> idMap = new HashMap<String,CommentThread>();
        for (int i = 0; i < comments.size(); i++)
        {
            Comment2 comment = comments.get(i);
            if (comment != null && TextUtils.isEmpty(comment.replyTo))
            {
                CommentThread thread = new CommentThread(comment);
                tree.add(thread);
                idMap.put(comment.id, thread);
            }
        }
        for (int i = 0; i < comments.size(); i++)
        {
            Comment2 comment = comments.get(i);
            if (comment != null && !TextUtils.isEmpty(comment.replyTo))
            {
                CommentThread subThread = idMap.get(comment.replyTo);
                if (subThread != null)
                {
                    subThread.addComment(comment);
                }
            }
        }
        // Each thread orders its own comments; the threads keep the order of the input list.
        for (int i = 0; i < tree.size(); i++)
        {
            CommentThread node = tree.get(i);
            node.sortComments();
        }
        return tree;
    }

	/**
	 * Builds a JSON object describing the device's radio surroundings. It starts with client_type,
	 * adds the serving cell as a gsm or cdma object depending on the CellLocation type, then any
	 * neighboring cells. When Wi-Fi is on, it adds the current connection and the scan results. A
	 * section is added only when its data is present, so no cell location and Wi-Fi off give just
	 * client_type. A JSONException stops filling, but what was built so far is still returned.
	 */
	private static String buildLocationJson(Context context)
    {
        JSONObject json = new JSONObject();

        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        CellLocation cellLocation = telephonyManager.getCellLocation();
        try
        {
            json.put("client_type", "android");
            if (cellLocation instanceof GsmCellLocation)
            {
                JSONObject gsmJson = new JSONObject();
                GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
                int cellId = gsmCellLocation.getCid();
                int locationAreaCode = gsmCellLocation.getLac();

                gsmJson.put("cid", cellId);
                gsmJson.put("lac", locationAreaCode);
                json.put("gsm", gsmJson);
            }
            else if (cellLocation instanceof CdmaCellLocation)
            {
                JSONObject cdmaJson = new JSONObject();
                CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) cellLocation;
                int baseStationId = cdmaCellLocation.getBaseStationId();
                int baseStationLatitude = cdmaCellLocation.getBaseStationLatitude();
                int baseStationLongitude = cdmaCellLocation.getBaseStationLongitude();
                int networkId = cdmaCellLocation.getNetworkId();
                int systemId = cdmaCellLocation.getSystemId();

                cdmaJson.put("base_station_id", baseStationId);
                cdmaJson.put("base_station_latitude", baseStationLatitude);
                cdmaJson.put("base_station_longitude", baseStationLongitude);
                cdmaJson.put("network_id", networkId);
                cdmaJson.put("system_id", systemId);
                json.put("cdma", cdmaJson);
            }

            // Each neighbor entry carries cid, lac, network type, psc and rssi as the raw integers
            // the telephony API reports.
            List<NeighboringCellInfo> neighboringCellInfoList = telephonyManager.getNeighboringCellInfo();
            if (neighboringCellInfoList != null && neighboringCellInfoList.size() > 0)
            {
                JSONArray neighborCellJsonArray = new JSONArray();
                
                int size = neighboringCellInfoList.size();
                for (int i = 0; i < size; i++)
                {
                    JSONObject cellJson = new JSONObject();
                    NeighboringCellInfo neighboringCellInfo = neighboringCellInfoList.get(i);
                    int neighbourCid = neighboringCellInfo.getCid();
                    int neighbourLac = neighboringCellInfo.getLac();
                    int neighbourNetworkType = neighboringCellInfo.getNetworkType();
                    int neighbourPsc = neighboringCellInfo.getPsc();
                    int neighbourRssi = neighboringCellInfo.getRssi();

                    cellJson.put("cid", neighbourCid);
                    cellJson.put("lac", neighbourLac);
                    cellJson.put("network_type", neighbourNetworkType);
                    cellJson.put("psc", neighbourPsc);
                    cellJson.put("rssi", neighbourRssi);

                    neighborCellJsonArray.put(cellJson);
                }
                json.put("neighbor", neighborCellJsonArray);
            }

            WifiManager wm = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            boolean isWifiEnabled = wm.isWifiEnabled();
            if (isWifiEnabled)
            {
                WifiInfo wifiInfo = wm.getConnectionInfo();
                if (wifiInfo != null)
                {
                    String bssid = wifiInfo.getBSSID();
                    String macAddress = wifiInfo.getMacAddress();
                    int networkId = wifiInfo.getNetworkId();
                    int rssi = wifiInfo.getRssi();

                    JSONObject wifiJson = new JSONObject();
                    wifiJson.put("bssid", bssid);
                    wifiJson.put("mac_address", macAddress);
                    wifiJson.put("network_id", networkId);
                    wifiJson.put("rssi", rssi);

                    json.put("wifi", wifiJson);
                }

                // Scan results are read even when no connection info was returned; each entry
                // keeps only BSSID and signal level.
                List<ScanResult> scanResults = wm.getScanResults();
                if (scanResults != null && scanResults.size() > 0)
                {
                	JSONArray wifiJsonArray = new JSONArray();
                	
                    int size = scanResults.size();
                    for (int i = 0; i < size; i++)
                    {
                        ScanResult result = scanResults.get(i);
                        JSONObject wifiJson = new JSONObject();
                        wifiJson.put("bssid", result.BSSID);
                        wifiJson.put("level", result.level);
                        wifiJsonArray.put(wifiJson);
                    }
                    json.put("scan", wifiJsonArray);
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return json.toString();
    }
	
    /**
     * Encrypts the location JSON for sending. The JSON bytes are encrypted under a fresh key from
     * CryptoUtils.generateAesKey. That key is then encrypted with RSA using the public key read
     * from the bundled PEM asset. Both results are base64-encoded by Decoder into a JSON object
     * with key and data fields. Recovering the data needs the matching private key. Returns null
     * if either encoding is empty or any step throws.
     */
    public final static String encryptLocationPayload(Context context)
    {
        String json = buildLocationJson(context);
        try
        {
            byte[] aesKey = CryptoUtils.generateAesKey();
            String data = Decoder.encodeBase64(CryptoUtils
                    .encrypt(aesKey, json.getBytes()));
            
            // PKCS#1 v1.5 padding limits the RSA input to the modulus length minus 11 bytes, so
            // only the small symmetric key goes through RSA while the JSON goes through the
            // symmetric cipher.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, CryptoUtils.parsePublicKey(
                    AssetReader.readAsset(context, "dordador_rsa_public_key.pem")));
            String key = Decoder.encodeBase64(cipher.doFinal(aesKey));
            if (TextUtils.isEmpty(data) || TextUtils.isEmpty(key))
            {
                return null;
            }
            
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", key);
            jsonObject.put("data", data);
            
            return jsonObject.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchPaddingException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return null;
    }
    
    /**
     * Returns a static map image for the given coordinates, read from the cache file named picture
     * plus _staticmap_share when it exists, or downloaded otherwise. Where GeoUtils.isInChina is
     * true, a Baidu static-image URL is built, but only when both location coordinates are
     * numbers. Elsewhere the Google static-map service is used at zoom 14. Network errors, decode
     * failures and out-of-memory all give null.
     */
    public final static Bitmap getMapShareBitmap(Context context,
            String picture, int width, int height,
            double latitude, double longitude, 
            double locationLatitude, double locationLongitude)
    {
        String language = Locale.getDefault().toString();
        Bitmap bitmap = null;
        StringBuffer url = new StringBuffer();
        if (GeoUtils.isInChina(context, latitude, longitude))
        {
            if (!Double.isNaN(locationLongitude) && !Double.isNaN(locationLatitude))
            {
                url.append("http://api.map.baidu.com/staticimage?");
                url.append("center=").append(latitude).append(",").append(longitude);
                url.append("&width=").append(width);
                url.append("&height=").append(height);
                url.append("&zoom=14");
                url.append("&markers=").append(locationLatitude).append(",").append(locationLongitude);
                url.append("&markerStyles=m,%20,").append("0x008000");
            }
        }
        else
        {
            url.append("http://maps.google.com/maps/api/staticmap?zoom=14&maptype=roadmap");
            url.append("&size=").append(width).append("x").append(height);
            url.append("&markers=color")
                .append(URLEncoder.encode(":"))
                .append("green")
                .append(URLEncoder.encode("|"))
                .append(longitude)
                .append(",")
                .append(latitude);
            url.append("&sensor=false");
            url.append("&language=").append(language);
        }
        
        String uri = url.toString();
        
        // One-element array used as an out-parameter: the cache branch fills it below, and after a
        // download, decoding happens only if fileName[0] holds a non-empty path.
        String[] fileName = new String[1];
        try
        {
            String shareString = picture + "_" + "staticmap_share";
            String cachedFileName = AppConfig.cacheDirectory + "/" + shareString;
            if (!fileExists(cachedFileName))
            {
                NetUtils.downloadImage(context, uri, null, shareString, fileName);
            }
            else
            {
                fileName[0] = cachedFileName;
            }
            if (!TextUtils.isEmpty(fileName[0]))
            {
                bitmap = BitmapFactory.decodeFile(fileName[0]);
                // An image that fails to decode or is under 10 pixels on either side is deleted
                // from the cache, so the next call downloads it again; null is returned in that
                // case.
                if (bitmap == null || bitmap.getHeight() < 10 
                        || bitmap.getWidth() < 10)
                {
                    ImageUtils.deleteFileIfExists(fileName[0]);
                    bitmap = null;
                }
            }
            
        }
        catch (NetUtils.NetworkException e)
        {
            e.printStackTrace();
        }
        catch (OutOfMemoryError error)
        {
            error.printStackTrace();
            // Requests a collection after the failed allocation; the method then returns whatever
            // bitmap it holds, which is null when decoding was what failed.
            System.gc();
        }
        
        return bitmap;
    }
    
    /**
     * Builds a Google static-map URL like the non-China branch of getMapShareBitmap, but places
     * the marker at the location coordinates and caches under picture plus _staticmap_show. Only a
     * failed decode deletes the cached file; there is no minimum-size check.
     */
    public final static Bitmap getMapShowBitmap(Context context,
            String picture, int width, int height,
            double locationLatitude, double locationLongitude)
    {
        // Locale.toString gives values such as en_US, which are passed as the map's language
        // parameter.
        String language = Locale.getDefault().toString();
        Bitmap bitmap = null;
        StringBuffer url = new StringBuffer();
        url.append("http://maps.google.com/maps/api/staticmap?zoom=14&maptype=roadmap");
        url.append("&size=").append(width).append("x").append(height);
        url.append("&markers=color")
            .append(URLEncoder.encode(":"))
            .append("green")
            .append(URLEncoder.encode("|"))
            .append(locationLatitude)
            .append(",")
            .append(locationLongitude);
        url.append("&sensor=false");
        url.append("&language=").append(language);

        String uri = url.toString();
        
        String[] fileName = new String[1];
        try
        {
            String showString = picture + "_" + "staticmap_show";
            String cachedFileName = AppConfig.cacheDirectory + "/" + showString;
            if (!fileExists(cachedFileName))
            {
                NetUtils.downloadImage(context, uri, null, showString, fileName);
            }
            else
            {
                fileName[0] = cachedFileName;
            }
            if (!TextUtils.isEmpty(fileName[0]))
            {
                bitmap = BitmapFactory.decodeFile(fileName[0]);
                if (bitmap == null)
                {
                    ImageUtils.deleteFileIfExists(fileName[0]);
                }
            }
            
        }
        catch (NetUtils.NetworkException e)
        {
            e.printStackTrace();
        }
        catch (OutOfMemoryError error)
        {
            error.printStackTrace();
            System.gc();
        }
        
        return bitmap;
    }
    
    /**
     * Reports whether the Google Maps package is installed, using isPackageInstalled.
     */
    public final static boolean isGoogleMapsInstalled(Context context)
    {
        boolean installed = false;
        installed = isPackageInstalled(context, "com.google.android.apps.maps");
        return installed;
    }

	/**
	 * Removes ASCII and full-width parentheses anywhere in the string, keeping their contents; a
	 * null argument throws.
	 */
	public final static String removeParentheses(String str)
	{
		return str.replaceAll("[\\(\\)（）]", "");
	}
	
	/**
	 * A null or empty path removes the key rather than storing an empty string, so
	 * getPostingPhotoPath falls back to its empty default. Passing an empty path has the same
	 * effect as clearPostingPhotoPath.
	 */
	public final static void savePostingPhotoPath(Context context, String path)
	{
	    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
	    SharedPreferences.Editor editor = sp.edit();
	    if (TextUtils.isEmpty(path))
	    {
	    	editor.remove("posting_photo_full_path");
	    }
	    else
	    {
	    	editor.putString("posting_photo_full_path", path);
	    }
	    editor.commit();
	}
	
	public final static void clearPostingPhotoPath(Context context)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("posting_photo_full_path");
        editor.commit();
    }
	
	/**
	 * Returns an empty string when no posting path has been saved.
	 */
	public final static String getPostingPhotoPath(Context context)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getString("posting_photo_full_path", "");
	}
	
	/**
	 * Message types: photo, place, text and profile; any other type shows its title.
	 */
	public final static String getMessageSummary(Context context, Conversation message)
	{
		String summary = "";
		if (message == null)
		{
			return summary;
		}
		
		// Photo, place and profile summaries are the type's indicator string followed directly by
		// the title, with no separator; text and unknown types show the title alone, or empty when
		// there is none. Example: type 3 with title Park gives the place indicator immediately
		// followed by Park.
		Resources r = context.getResources();
		// Photo message.
		if (message.type == 2)
		{
		    if (TextUtils.isEmpty(message.title))
            {
                summary = r.getString(R.string.message_type_photo_indicator);
            }
            else
            {
                summary = new StringBuilder(
                        r.getString(R.string.message_type_photo_indicator)).append(message.title).toString();
            }
		}
		// Place message.
		else if (message.type == 3)
		{
		    if (TextUtils.isEmpty(message.title))
            {
                summary = r.getString(R.string.message_type_place_indicator);
            }
            else
            {
                summary = new StringBuilder(
                        r.getString(R.string.message_type_place_indicator)).append(message.title).toString();
            }
		}
		// Text message.
		else if (message.type == 1)
		{
			summary = TextUtils.isEmpty(message.title) ? "" : message.title;
		}
		// Profile message.
		else if (message.type == 4)
		{
		    if (TextUtils.isEmpty(message.title))
            {
                summary = r.getString(R.string.message_type_profile_indicator);
            }
            else
            {
                summary = new StringBuilder(
                        r.getString(R.string.message_type_profile_indicator)).append(message.title).toString();
            }
		}
		else
		{
			summary = TextUtils.isEmpty(message.title) ? "" : message.title;
		}
	
		return summary;
	}
	
	/**
	 * Only f and m map to labels; x, null and any other value give an empty string.
	 */
	public final static String getGenderLabel(Context context, String gender)
	{
		if ("f".equals(gender))
		{
			return context.getString(R.string.female);
		}
		else if ("m".equals(gender))
		{
			return context.getString(R.string.male);
		}
		else if ("x".equals(gender))
		{
			return "";
		}
		return "";
	}

	/**
	 * MD5 of the first signature's character form from toCharsString; empty when the package is
	 * missing, has no signatures, or returns no info. Signatures after the first are ignored.
	 */
	public final static String getSignatureHash(Context context, String packageName)
	{
		try
		{
	        PackageInfo info = context.getPackageManager().getPackageInfo(
	                    packageName, PackageManager.GET_SIGNATURES);
	        if (info == null)
	        {
	        	return "";
	        }
	        Signature[] sigs = info.signatures;
	        if (sigs != null && sigs.length > 0)
	        {
	        	return md5(sigs[0].toCharsString());
	        }
	    }
	    catch (PackageManager.NameNotFoundException e)
	    {
	    	e.printStackTrace();
	    }
		return "";
	}
	
	/**
	 * Computes the hash once per process. It is the MD5 of the telephony device id joined with
	 * ANDROID_ID, or of whichever one is non-empty. When both are empty, it is the MD5 of a random
	 * UUID, which differs on every process start because it is not stored. Example: ids A and B
	 * give md5(A + B).
	 */
	public final static String getDeviceIdHash(Context context)
	{
		if (deviceIdHash == null)
		{
			final String imei = ((TelephonyManager) context
            	.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			final String androidId =
	            Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
	        if (TextUtils.isEmpty(imei) && TextUtils.isEmpty(androidId))
	        {
	        	deviceIdHash = ImageUtils.md5(UUID.randomUUID().toString());
	        }
	        else if (TextUtils.isEmpty(imei) && !TextUtils.isEmpty(androidId))
	        {
	        	deviceIdHash = ImageUtils.md5(androidId);
	        }
	        else if (!TextUtils.isEmpty(imei) && TextUtils.isEmpty(androidId))
	        {
	        	deviceIdHash = ImageUtils.md5(imei);
	        }
	        else
	        {
	        	deviceIdHash = ImageUtils.md5(imei + androidId);
	        }
		}
		return deviceIdHash;
	}
	
	/**
	 * Reads the current row, so the cursor must already be positioned. Every column is looked up
	 * by name with getColumnIndexOrThrow, so a missing column throws IllegalArgumentException. The
	 * values are passed to the PhotoPostItem constructor by position, so their order here must
	 * match its parameter list.
	 */
	public final static PhotoPostItem readPhotoRecord(Cursor cursor)
	{
        final String name = cursor.getString(cursor.getColumnIndexOrThrow(
                "name"));
        final String md5 = cursor.getString(cursor.getColumnIndexOrThrow(
            "md5"));
        final String fullPath = cursor.getString(cursor.getColumnIndexOrThrow(
            "full_path"));
        final int retryCount = cursor.getInt(cursor.getColumnIndexOrThrow(
                "retry_count"));
        final int status = cursor.getInt(cursor.getColumnIndexOrThrow(
                "post_status"));
        final long createdAt = cursor.getLong(cursor.getColumnIndexOrThrow(
            "created_at"));
        final long updatedAt = cursor.getLong(cursor.getColumnIndexOrThrow(
        	"updated_at"));
        
        
        final String selectedPlaceId = cursor.getString(
        		cursor.getColumnIndexOrThrow("poi_id"));
        final String selectedPlaceName = cursor.getString(
        		cursor.getColumnIndexOrThrow("poi_name"));
        
        final String album_id = cursor.getString(
        		cursor.getColumnIndexOrThrow("album_id"));
        final String album_name = cursor.getString(
        		cursor.getColumnIndexOrThrow("album_name"));

        final double longitude = cursor.getDouble(
        		cursor.getColumnIndexOrThrow("longitude"));
        final double latitude = cursor.getDouble(
        		cursor.getColumnIndexOrThrow("latitude"));
        
        final String srcFullPath = cursor.getString(
        		cursor.getColumnIndexOrThrow("pois_fullpath"));
        final String cameraParams = cursor.getString(
        		cursor.getColumnIndexOrThrow("camera_params"));
        
        final String picture = cursor.getString(
        		cursor.getColumnIndexOrThrow("picture"));
        final String placeAddress = cursor.getString(
        		cursor.getColumnIndexOrThrow("poi_address"));
        // Only the stored value 1 counts as true; 0 or any other number gives false.
        final boolean placeHasNotCreated = (cursor.getInt(
        		cursor.getColumnIndexOrThrow("poi_has_not_created")) == 1);
        final float accuracy = cursor.getFloat(
        		cursor.getColumnIndexOrThrow("loc_accuracy"));
        final String pois = cursor.getString(
        		cursor.getColumnIndexOrThrow("pois"));
        final String extra = cursor.getString(
        		cursor.getColumnIndexOrThrow("extra"));
        
        final String audioSpxFile = cursor.getString(
        		cursor.getColumnIndexOrThrow("audio_spx_file"));
        
        final String audioPcmFile = cursor.getString(
        		cursor.getColumnIndexOrThrow("audio_pcm_file"));
        
		return new PhotoPostItem(name, md5, fullPath, retryCount,
			status, createdAt, updatedAt, selectedPlaceId,
			selectedPlaceName, album_id, album_name, longitude, latitude,
			srcFullPath, cameraParams, picture, placeAddress,
			placeHasNotCreated, accuracy, pois, extra, audioSpxFile, audioPcmFile);
	}
	
	/**
	 * Returns null unless the row names a spx file and its stored MD5, the file exists, and the
	 * file's current MD5 equals the stored one. Only then are the pcm path, creation time and
	 * retry count read. The comparison is case-sensitive against the lowercase hex from
	 * getFileMd5. The photo_id column supplies the request's name.
	 */
	public final static AudioPostRequest readAudioRecord(Cursor cursor)
    {
	    String name = cursor.getString(cursor.getColumnIndexOrThrow("photo_id"));
	    String audioSpxFile = cursor.getString(cursor.getColumnIndexOrThrow("audio_spx_file"));
	    String audioSpxFileMd5 = cursor.getString(cursor.getColumnIndexOrThrow("audio_spx_file_md5"));
	    if (TextUtils.isEmpty(audioSpxFile) || TextUtils.isEmpty(audioSpxFileMd5))
	    {
	        return null;
	    }
	    File spxFile = new File(audioSpxFile);
	    if (!spxFile.exists())
	    {
	        return null;
	    }
	    
	    String spxFileMd5 = getFileMd5(spxFile);
        if (!spxFileMd5.equals(audioSpxFileMd5))
        {
            return null;
        }
	    String audioPcmFile = cursor.getString(cursor.getColumnIndexOrThrow("audio_pcm_file"));
        final long createdAt = cursor.getLong(cursor.getColumnIndexOrThrow(
            "created_at"));
        final int retryCount = cursor.getInt(cursor.getColumnIndexOrThrow(
                "retry_count"));
        AudioPostRequest audioPostRequest = new AudioPostRequest(name, audioSpxFile,
                audioSpxFileMd5, audioPcmFile, retryCount, createdAt);
        return audioPostRequest;
    }
	
	/**
	 * Returns null for a null detail. Otherwise builds an Album owned by the stored current user,
	 * with the detail's id, name, description and extra, type generic, and both timestamps set to
	 * now; the remaining constructor arguments are 0 or null.
	 */
	public final static Album toAlbum(Context context, AlbumDetail detail)
	{    
		if (detail == null)
		{
			return null;
		}
	    UserBrief owner = new UserBrief(UserPrefs.getUserId(context), UserPrefs.getUserName(context));
	    return new Album(detail.id, owner, detail.name, detail.description, 0, System.currentTimeMillis(), System.currentTimeMillis(), 
	            null, null, "generic", null, detail.extra);
	}
	
	/**
	 * Divides bytes by 1,048,576 and keeps one decimal, so 1,572,864 gives 1.5M. String.format
	 * uses the default locale, so the decimal mark follows it.
	 */
	public final static String formatMegabytes(long size)
	{
		return String.format("%.1fM", size / (1024.0f * 1024.0f));
	}
	
	/**
	 * Appends an underscore and size.toString(), so uri abc gives abc_ followed by the size's
	 * text.
	 */
	public final static String appendSizeSuffix(String uri, ImageSize size)
	{
		return new StringBuilder(uri).append("_").append(size.toString()).toString();
	}
	
	/**
	 * Uses the bucketed size from getThumbSize, so views of similar size share one key and one
	 * cached image.
	 */
	public final static String appendViewSuffix(String uri, View view)
	{
		return new StringBuilder(uri).append("_").append(getThumbSize(view).toString()).toString();
	}
	
    /**
     * Picks a square thumbnail size from the view's longer measured side, with a 640 limit. Up to
     * 160 gives 160, up to 320 gives 320 and up to 640 gives 640. Anything larger gives 640. An
     * unmeasured view, whose sides are 0, gets 160.
     */
    public final static ImageSize getThumbSize(View view)
    {
        // Example: a view measured 300 by 200 has a long side of 300, which is over 160 and at
        // most 320, so it gets 320 by 320.
        int longDimension = Math.max(view.getMeasuredWidth(), view.getMeasuredHeight());
        int maxImageWidth = 640;
        int maxStandardSize = Math.min(maxImageWidth, 640);
        if (longDimension <= maxStandardSize / 4)
        {
            return new ImageSize(maxStandardSize / 4, maxStandardSize / 4);
        }
        else if (longDimension <= maxStandardSize / 2)
        {
            return new ImageSize(maxStandardSize / 2, maxStandardSize / 2);
        }
        else if (longDimension <= maxStandardSize)
        {
            return new ImageSize(maxStandardSize, maxStandardSize);
        }
        else
        {
            return new ImageSize(maxStandardSize, maxStandardSize);
        }
    }
    
	/**
	 * Uses the exact measured size, so abc with a 300 by 200 view gives abc_300x200 and an
	 * unmeasured view gives abc_0x0. Unlike appendViewSuffix, every distinct size gives a
	 * different key.
	 */
	public final static String appendViewSize(String uri, View view)
	{
		return new StringBuilder(uri).append("_").append(
			view.getMeasuredWidth()).append("x").append(
				view.getMeasuredHeight()).toString();
	}
	
	/**
	 * Skips null or empty entries and writes a comma after each kept entry that is not in the last
	 * position. Example: {a, empty, b} gives a,b. A null array throws.
	 */
	public final static String joinStrings(String[] values)
	{
	    StringBuffer sb = new StringBuffer();
	    for (int i = 0; i < values.length; i++)
        {
            String value = values[i];
            if (!TextUtils.isEmpty(value))
            {
                sb.append(value);
                if (i != values.length - 1)
                {
                    sb.append(",");
                }
            }
        }
	    return sb.toString();
	}
	
	/**
	 * Same joining rule as joinStrings, applied to a List; a null list throws.
	 */
	public final static String joinStringList(List<String> values)
    {
	    StringBuffer sb = new StringBuffer();
	    for (int i = 0; i < values.size(); i++)
        {
            String value = values.get(i);
            if (!TextUtils.isEmpty(value))
            {
                sb.append(value);
                if (i != values.size() - 1)
                {
                    sb.append(",");
                }
            }
        }
	    return sb.toString();
    }
	
	/**
	 * Joins the ids of non-null users with non-empty ids, using the same position-based comma rule
	 * as joinStrings.
	 */
	public final static String joinUserIds(List<UserBrief> users)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < users.size(); i++)
        {
            UserBrief user = users.get(i);
            if (user != null && !TextUtils.isEmpty(user.id))
            {
                String value = user.id;
                
                sb.append(value);
                if (i != users.size() - 1)
                {
                    sb.append(",");
                }
            }
        }
        return sb.toString();
    }
	
	/**
	 * For one user, the result is the prefix, the name and the single suffix, separated by spaces.
	 * For two or more, it is the prefix, at most the first two names joined by the comma resource,
	 * then the multi suffix template filled with the total count. Example: Ann, Bo and Cy give the
	 * prefix, Ann, the comma, Bo, then the template with 3. A null or empty list, or a single null
	 * user, gives empty text.
	 */
	public final static String formatFriendsHint(Context context, ArrayList<UserBrief> users)
	{
	    if (users == null || users.size() == 0)
	    {
	        return "";
	    }
	    StringBuffer sb = new StringBuffer();
	    if (users.size() == 1)
	    {
            UserBrief user = users.get(0);
            if (user != null)
            {
                sb.append(context.getString(R.string.recommendation_friends_prefix)).append(" ")
			        .append(user.name).append(" ").append(
			                context.getString(R.string.recommendation_friends_single_suffix));
            }
        }
	    else
	    {
	        sb.append(context.getString(R.string.recommendation_friends_prefix)).append(" ");
            int min = Math.min(users.size(), 2);
            for (int i = 0; i < min; i++)
            {
                UserBrief user = users.get(i);
                if (user != null)
                {
                    sb.append(user.name);
                }
                if (i != min - 1)
                {
                    sb.append(context.getString(R.string.comma));
                }
            }
            Object[] args = new Object[]{users.size()};
            sb.append(context.getString(R.string.recommendation_friends_multi_suffix_template, args));
	    }
	    return sb.toString();
	}
	
	/**
	 * time is in milliseconds, unlike formatRelativeTime's seconds; the output has weekday, date
	 * with year and 24-hour time.
	 */
	public final static String formatFullDate(Context context, long time)
	{
		return DateUtils.formatDateTime(context, time, 
    			DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR |
    			DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_TIME |
    			DateUtils.FORMAT_24HOUR);
	}
	
	/**
	 * Joins, in order, the lunar date, the region's short city and county, the weather condition
	 * with the temperature range, and the day labels from the calendar helper. Each part is
	 * skipped when its source is null, empty or throws CalendarException. date is in milliseconds
	 * and is loaded into the shared utcCalendar, which both the lunar formatter and the helper
	 * read.
	 */
	public final static String buildWeatherDescription(Context context,
	        long date, Weather weather, Region region)
	{
	    utcCalendar.setTimeInMillis(date);
	    StringBuffer sb = new StringBuffer();
        try
        {
            String lunarCalendar = LunarCalendar.formatDate(utcCalendar);
            if (!TextUtils.isEmpty(lunarCalendar))
            {
                sb.append(lunarCalendar).append("  ");
            }
        }
        catch (CalendarException e)
        {
            e.printStackTrace();
        }
        if (region != null)
        {
            if (!TextUtils.isEmpty(region.shortCity))
            {
                sb.append(region.shortCity);
                sb.append(" ");
            }
            if (!TextUtils.isEmpty(region.county))
            {
                sb.append(region.county);
                sb.append(" ");
            }
        }
        if (weather != null)
        {
            if (!TextUtils.isEmpty(weather.condition))
            {
                sb.append(weather.condition);
                sb.append(" ");
            }
            // The range is added only when both temperatures are present, giving for example 3℃  ~
            // 12℃.
            if (!TextUtils.isEmpty(weather.lowTemperature) 
                    && !TextUtils.isEmpty(weather.highTemperature))
            {
                sb.append(weather.lowTemperature).append("℃  ~  ").append(weather.highTemperature).append("℃");
            }
        }
        CalendarInfoHelper helper = getCalendarInfoHelper(context);
        if (helper != null)
        {
            try
            {
                // Labels are written after two spaces and separated from each other by single
                // spaces.
                ArrayList<String> dayLabels = helper.getDayLabels(utcCalendar);
                int size = dayLabels.size();
                if (dayLabels != null && size > 0)
                {
                    sb.append("  ");
                    for (int i = 0; i < size; i++)
                    {
                        String label = dayLabels.get(i);
                        sb.append(label);
                        if (i != size - 1)
                        {
                            sb.append(" ");
                        }
                    }
                }
            }
            catch (CalendarException e)
            {
                e.printStackTrace();
            }
        }
        return sb.toString();
	}

	/**
	 * Returns an empty string for today, the tomorrow or yesterday string for one calendar day
	 * away, a weekday name within the same year, month and week, a date without year within the
	 * same year, and a full date otherwise. time is in milliseconds. The rules match the date part
	 * of formatRelativeDateTime, and this method refreshes nowTime and sets messageTime the same
	 * way.
	 */
	public final static String formatDayLabel(Context context, long time)
	{
	    nowTime.setToNow();
        String dayString = "";
        long baseMills = time;
        messageTime.set(time);
        if (DateUtils.isToday(time))
        {
            return "";
        }
        else
        {  
            long nowMills = ImageUtils.nowTime.toMillis(true);
            
            int nowDateJulian = Time.getJulianDay(nowMills, 
                    ImageUtils.nowTime.gmtoff);
            int dateJulian = Time.getJulianDay(baseMills, 
                    ImageUtils.nowTime.gmtoff);
            
            int nowYear = ImageUtils.nowTime.year;
            int year = messageTime.year;
            
            int nowMon = ImageUtils.nowTime.month;
            int mon = messageTime.month;
            
            utcCalendar.setTimeInMillis(ImageUtils.nowTime.toMillis(true));
            int nowWeek = utcCalendar.get(Calendar.WEEK_OF_YEAR);
            
            utcCalendar.setTimeInMillis(baseMills);
            int week = utcCalendar.get(Calendar.WEEK_OF_YEAR);
            
            boolean sameWeekAndMon = (nowYear == year && nowMon == mon && nowWeek == week);
            boolean sameYear = (nowYear == year);
            if ((dateJulian - nowDateJulian) == 1)
            {
                dayString = context.getResources().getString(R.string.tomorrow);
            }
            else if ((dateJulian - nowDateJulian) == -1)
            {
                dayString = context.getResources().getString(R.string.yesterday);
            }
            else
            {
                if (sameWeekAndMon)
                {
                    dayString = DateUtils.formatDateTime(context, time,
                            DateUtils.FORMAT_SHOW_WEEKDAY);
                }
                else if (sameYear)
                {
                    dayString = DateUtils.formatDateTime(context, time,
                            DateUtils.FORMAT_SHOW_DATE
                                    | DateUtils.FORMAT_NO_YEAR);
                }
                else
                {
                    dayString = DateUtils.formatDateTime(context, time,
                            DateUtils.FORMAT_SHOW_DATE);
                }
            }
        }
        
        return dayString;
	}
	
	/**
	 * Builds a 12-hour clock string with a period label in front. messageTime supplies the hour
	 * that picks the label, and utcCalendar the hour and minute printed. For zh_CN the label is
	 * one of five fixed strings for hours 0-4, 5-11, 12, 13-17 and 18-23, and other locales get AM
	 * or PM. Example: 00:07 gives AM 12 : 07, and 14:05 gives PM  2 : 05.
	 */
	public final static String formatTimeOfDay(long time)
	{
	    messageTime.set(time);
        utcCalendar.setTimeInMillis(time);
        
        int hour = messageTime.hour;
        String ampm = "";
        if ("zh_CN".equals(Locale.getDefault().toString()))
        {
            if (hour >=0 && hour < 5)
            {
                ampm = "凌晨";
            }
            else if (hour >= 5 && hour < 12)
            {
                ampm = "上午";
            }
            else if (hour >= 12 && hour < 13)
            {
                ampm = "中午";
            }
            else if (hour >= 13 && hour < 18)
            {
                ampm = "下午";
            }
            else
            {
                ampm = "晚上";
            }
        }
        else
        {
            if (hour >= 12)
            {
                ampm = "PM";
            }
            else
            {
                ampm = "AM";
            }
        }
        
        int minute = utcCalendar.get(Calendar.MINUTE);
        int hour2 = utcCalendar.get(Calendar.HOUR);
        int hour_of_day = utcCalendar.get(Calendar.HOUR_OF_DAY);
        // Calendar.HOUR reports 0 for both midnight and noon, so those hours are printed as 12.
        if (hour_of_day == 12 || hour_of_day == 0)
        {
            hour2 = 12;
        }
        String hourString = "";
        // Single-digit hours get a leading space instead of a zero, which keeps the width at two
        // characters; minutes are zero-padded below.
        if (hour2 < 10)
        {
            hourString += " " + hour2;
        }
        else
        {
            hourString += hour2;
        }
        String minString = "";
        if (minute < 10)
        {
            minString += "0" + minute;
        }
        else
        {
            minString += minute;
        }
        
        String timeString = hourString + " : " + minString;
        if (!TextUtils.isEmpty(ampm))
        {
            StringBuilder sb = new StringBuilder(ampm);
            sb.append(" ").append(timeString);
            timeString = sb.toString();
        }
        return timeString;
	}

	/**
	 * Resolves once per process. A non-zero stored max_image_width is used as is. Otherwise the
	 * value is the display's shorter side minus twice photo_viewer_client_info_padding, capped at
	 * 640, and it is stored. Example: a 720-pixel short side with 16-pixel padding gives 688,
	 * capped to 640; a 480 side gives 448. The stored value is reused on later runs.
	 */
	public static int getMaxImageWidth(Context context)
    {
	    if (maxImageWidthCache == null)
        {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            int width = sp.getInt("max_image_width", 0);
            if (width == 0)
            {
                WindowManager windowManager =
                        (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                int displayWidth = Math.min(display.getWidth(), display.getHeight());
                Resources res = context.getResources();
                int clientInfoPadding = res.getDimensionPixelSize(R.dimen.photo_viewer_client_info_padding) * 2;
                maxImageWidthCache = (displayWidth - clientInfoPadding);
                maxImageWidthCache = maxImageWidthCache > 640 ? 640 : maxImageWidthCache;
                
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("max_image_width", maxImageWidthCache);
                editor.commit();
            }
            else
            {
                maxImageWidthCache = width;
            }
        }
	    return maxImageWidthCache;
    }
	
	/**
	 * Uses the same load-or-compute-and-store scheme as getMaxImageWidth. The computed value is
	 * the larger of the display width, as currently oriented, and home_list_header_max_height.
	 * Example: width 1080 and header 600 give 1080.
	 */
	public static int getMaxSplashHeight(Context context)
    {
        if (maxSplashHeightCache == null)
        {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            int height = sp.getInt("max_splash_height", 0);
            if (height == 0)
            {
                WindowManager windowManager =
                        (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                int displayWidth = display.getWidth();
                Resources res = context.getResources();
                int headerHeight = res.getDimensionPixelSize(R.dimen.home_list_header_max_height);
                maxSplashHeightCache = Math.max(displayWidth, headerHeight);
                
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("max_splash_height", maxSplashHeightCache);
                editor.commit();
            }
            else
            {
                maxSplashHeightCache = height;
            }
        }
        return maxSplashHeightCache;
    } 
	
	/**
	 * Sets the inNativeAlloc field by reflection, looked up with getDeclaredField on the options
	 * object's runtime class. When no such field exists, the exception is logged and the options
	 * are left unchanged.
	 */
	public final static void enableNativeAlloc(BitmapFactory.Options opts)
	{
	    try
        {
	    	final String fieldName = "inNativeAlloc";
	        Field f = opts.getClass().getDeclaredField(fieldName);
	        f.setAccessible(true);
	        f.setBoolean(opts, true);
        }
        catch (NoSuchFieldException e)
        {
            e.printStackTrace();
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
	}
	
	/**
	 * Joins the userId of every LinkSpan in the text with commas, in the order getSpans returns
	 * them; duplicates are kept and no spans give an empty string.
	 */
	public final static String joinSpanTexts(Spannable spannable)
	{
		StringBuffer sb = new StringBuffer();
		LinkSpan[] spans = spannable.getSpans(0, spannable.length(), LinkSpan.class);
		if (spans != null)
		{
			for (int i = 0; i < spans.length; i++)
			{
				LinkSpan span = spans[i];
				sb.append(span.userId);
				if (i != spans.length - 1)
				{
					sb.append(",");
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * Chooses between a new fix and the current best. A missing side yields the other, and two
	 * nulls yield null. A fix more than two minutes newer wins, and one more than two minutes
	 * older loses. Within that window, a more accurate fix wins even if slightly older. A newer
	 * fix also wins if it is no less accurate, or if it is at most 200 m worse and from the same
	 * provider. Example: 30 s newer, 50 m worse, same provider is taken; at 250 m worse it is not.
	 */
	public final static Location pickBetterLocation(Location location,
			Location currentBestLocation)
	{
		if (location == null && currentBestLocation != null)
		{
			return currentBestLocation;
		}
		else if (currentBestLocation == null)
		{
			return location;
		}

		// See if the new fix is noticeably newer or older.
		long timeDelta = location.getTime() - currentBestLocation.getTime();

		int twoMinutes = 2 * 60 * 1000;
		boolean newerFix = timeDelta > twoMinutes;
		boolean staler = timeDelta < -twoMinutes;

		if (newerFix)
		{
			return location;
		}
		else if (staler)
		{
			return currentBestLocation;
		}

		boolean newerLocation = timeDelta > 0;

		// Check whether the new location fix is more or less accurate.
		int accuracyDelta = (int) (
				location.getAccuracy() - currentBestLocation.getAccuracy());
		// The difference is truncated to whole metres, so a fix 200.9 m worse still counts as not
		// significantly less accurate, and one 0.5 m more accurate counts as equal.
		boolean lessAccurate = accuracyDelta > 0;
		boolean moreAccurate = accuracyDelta < 0;
		boolean significantlyLessAccurate = accuracyDelta > 200;

		// Check if the old and new location are from the same provider.
		String newProvider = location.getProvider();
		String bestProvider = currentBestLocation.getProvider();
		boolean isFromSameProvider = (newProvider == null) ?
			(bestProvider == null) : newProvider.equals(bestProvider);

		// Determine location quality using a combination of timeliness and accuracy.
		if (moreAccurate)
		{
			return location;
		}
		else if (newerLocation && !lessAccurate)
		{
			return location;
		}
		else if (newerLocation && !significantlyLessAccurate && isFromSameProvider)
		{
			return location;
		}

		return currentBestLocation;
	}
	
	/**
	 * Runs a FriendRequestTask for the user on a new thread and returns at once; nothing is joined
	 * or reported back, so the caller cannot see its outcome.
	 */
	public final static void saveUserProfileLocation(Context context, UserBrief user)
	{
	    FriendRequestTask task = new FriendRequestTask(context, user, null);
	    Thread thread = new Thread(task);
	    thread.start();
	}
	
	/**
	 * Reads the whole stream as text in 4096-char chunks using the default charset, then parses it
	 * as one JSON array. A null stream, I/O or parse errors, and running out of memory all give
	 * null. Closing the reader in finally also closes the given stream through InputStreamReader.
	 */
	public static JSONArray readJsonArray(InputStream in)
    {
        JSONArray jsonArray = null;
        Reader reader = null;
        Writer writer = null;
        if (in == null)
        {
            return jsonArray;
        }
        try
        {
            char[] buffer = new char[4096];
            reader = new InputStreamReader(in);
            writer = new StringWriter(buffer.length);
            while (true)
            {
                int readLength = reader.read(buffer);
                if (readLength == -1)
                {
                    break;
                }
                writer.write(buffer, 0, readLength);
            }
            jsonArray = new JSONArray(writer.toString());
        }
        catch (FileNotFoundException ex)
        {
            ex.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        catch (OutOfMemoryError error)
        {
            System.gc();
        }
        finally
        {
            closeQuietly(writer);
            closeQuietly(reader);
        }
        return jsonArray;
    }
	
    /**
     * Accepts an optional leading 0, then 13, 15 or 18, then any digit and eight more digits: 11
     * digits in all, or 12 with the 0. Example: 13912345678 matches, while 14912345678 does not.
     * Null or empty input gives false, and the pattern is compiled on every call.
     */
    public static boolean isMobileNumber(String number)
    {
        if (TextUtils.isEmpty(number))
        {
            return false;
        }
        Pattern p = Pattern.compile("^0{0,1}(13[0-9]|15[0-9]|18[0-9])[0-9]{8}$");
        return p.matcher(number).matches();
    }
}

/*
 * Builds and fires the explicit intents that move the user between the app's screens, so callers
 * pass an activity plus a model object or id and need not assemble extras themselves. Many openers
 * first check that the argument and its id are present and silently return otherwise, then put the
 * payload under a fixed extra key for the target activity. Profile openers compare the id with the
 * stored user id to choose between the own-profile screen and the viewer. The camera launcher
 * picks between the in-app camera and a configured external app, two methods start a service
 * instead of an activity, and several openers finish the caller after starting the next screen.
 */
package com.dordador.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dordador.imagetalk.CameraActivity;
import com.dordador.imagetalk.CheckinViewerActivity;
import com.dordador.imagetalk.ContactsActivity;
import com.dordador.imagetalk.HelloImageTalkWorldActivity;
import com.dordador.imagetalk.LeaveMessageDetailsActivity;
import com.dordador.imagetalk.MainActivity;
import com.dordador.imagetalk.MessagesActivity;
import com.dordador.imagetalk.MyAlbumsActivity;
import com.dordador.imagetalk.MySelfActivity;
import com.dordador.imagetalk.NotificationActivity;
import com.dordador.imagetalk.PhotoDetailsViewerActivity;
import com.dordador.imagetalk.PlaceActivity;
import com.dordador.imagetalk.PlacePhotosViewerActivity;
import com.dordador.imagetalk.R;
import com.dordador.imagetalk.ReportAbuseActivity;
import com.dordador.imagetalk.SettingActivity;
import com.dordador.imagetalk.ShareActivity;
import com.dordador.imagetalk.SplashViewerActivity;
import com.dordador.imagetalk.StatusViewerActivity;
import com.dordador.imagetalk.SyncContactsActivity;
import com.dordador.imagetalk.UserProfileInitActivity;
import com.dordador.imagetalk.UserViewerActivity;
import com.dordador.imagetalk.model.ForwardInfo;
import com.dordador.imagetalk.model.Message2;
import com.dordador.imagetalk.model.Photo2;
import com.dordador.imagetalk.model.PhotoGroup;
import com.dordador.imagetalk.model.Timeline;
import com.dordador.imagetalk.model.UserBrief;
import com.dordador.imagetalk.service.PlaceAddressUpdateService;
import com.dordador.sns.connection.SnsAccount;
import com.dordador.sns.connection.SnsConnectionHelper;

/**
 * Holds only static methods and no fields, so each call depends only on its arguments and stored
 * preferences.
 */
public final class ActivityLauncher {
    
    /**
     * A null user or empty id starts nothing. The current user goes to MySelfActivity and anyone
     * else to UserViewerActivity, with the id under "user_id".
     */
    public static final void openUserProfile(Activity activity, UserBrief user) {
        // verify
        if (user == null)
            return;
        if (TextUtils.isEmpty(user.id))
            return;
        
        // open myself
        String myid = UserPrefs.getUserId(activity);
        // equals is called on the non-empty user.id, so when no stored id exists the match simply
        // fails and the viewer opens.
        if (user.id.equals(myid)) {
            activity.startActivity(new Intent(activity, MySelfActivity.class));
            return;
        }
        
        // or other's profile view
        Intent i = new Intent(activity, UserViewerActivity.class);
        i.putExtra("user_id", user.id);
        activity.startActivity(i);
    }

    /**
     * Same routing as openUserProfile, but for callers that hold only the raw id.
     */
    public static final void openUserProfileById(Activity activity, String uid) {
        // verify
        if (TextUtils.isEmpty(uid))
            return;
        
        // open myself
        String myid = UserPrefs.getUserId(activity);
        if (uid.equals(myid)) {
            activity.startActivity(new Intent(activity, MySelfActivity.class));
            return;
        }
        
        // or other's profile view
        Intent i = new Intent(activity, UserViewerActivity.class);
        i.putExtra("user_id", uid);
        activity.startActivity(i);
    }
    
    /**
     * This opener and the two below all open PhotoDetailsViewerActivity and differ only in
     * payload: an id under "image_uuid", a Timeline under "feed_info", or a Photo2 under
     * "photo_details_info".
     */
    public static final void openPhotoDetailsById(Activity activity, String uuid) {
        // verify
        if (TextUtils.isEmpty(uuid))
            return;
        
        Intent intent = new Intent(activity, PhotoDetailsViewerActivity.class);
        intent.putExtra("image_uuid", uuid);
        activity.startActivity(intent);
    }
    
    public static final void openFeedDetails(Activity activity, Timeline feed) {
        // verify
        if (feed == null)
            return;
        if (TextUtils.isEmpty(feed.id))
            return;
        
        Intent intent = new Intent(activity, PhotoDetailsViewerActivity.class);
        intent.putExtra("feed_info", feed);
        activity.startActivity(intent);
    }
    
    public static final void openPhotoDetails(Activity activity, Photo2 photo) {
        // verify
        if (photo == null)
            return;
        if (TextUtils.isEmpty(photo.id))
            return;
        
        Intent intent = new Intent(activity, PhotoDetailsViewerActivity.class);
        intent.putExtra("photo_details_info", photo);
        activity.startActivity(intent);
    }
    
    /**
     * Returns the MediaStore uri that the external camera is asked to write into, so the caller
     * can find the photo once the result arrives. Returns null whenever the in-app CameraActivity
     * is used instead.
     */
    public static final Uri launchCamera(Activity activity) {
        Uri uri = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The activity name comes from default preferences and the package through UserPrefs;
        // setClassName below needs both to target one camera component.
        String defCameraActivityName = prefs.getString(
                "default_carema_app_actvity_name", null);
        String pkg = UserPrefs.getDefaultCameraPackage(activity);
        // is null or it's our own?
        if (TextUtils.isEmpty(pkg) || "com.dordador.imagetalk".equals(pkg)) {
            // An empty package or the app's own package means no external camera was chosen, so
            // the built-in screen opens and no MediaStore row is made.
            activity.startActivity(new Intent(activity, CameraActivity.class));
            return uri;
        }
        
        // may throw activity not found exception.
        try {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.setClassName(pkg, defCameraActivityName);
            ContentValues values = new ContentValues();
            // An empty row is inserted first to get a target uri; if insert returns null, the
            // intent is sent without EXTRA_OUTPUT.
            uri = activity.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    values);
            if (uri != null) {
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            }
            // Callers must match MainActivity.TAKE_PICTURE in onActivityResult to receive the photo.
            activity.startActivityForResult(cameraIntent, MainActivity.TAKE_PICTURE);
        } catch (Exception e) {
            // Any failure, such as the named component not existing, falls back to the in-app
            // camera and returns null.
            activity.startActivity(new Intent(activity, CameraActivity.class));
            return null;
        }
        
        return uri;
    }

    public static final void openMainScreen(Activity activity) {
        Intent i = new Intent(activity, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task: activities above it
        // finish and the intent reaches its onNewIntent instead of creating a new instance.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        
        activity.startActivity(i);
    }

    public static final void openProfileInit(Activity activity, SnsAccount sns) {
        Intent profileInit = new Intent(activity, UserProfileInitActivity.class);
        profileInit.putExtra("sns", sns);
        // The result returns to this activity's onActivityResult under request code 789456, so the
        // caller must test for that number.
        activity.startActivityForResult(profileInit, 789456);
    }

    /**
     * Hands a non-null location to PlaceAddressUpdateService with the one-shot flag false;
     * startOneShotLocationUpdate differs only in setting it true.
     */
    public static final void startLocationUpdate(Context context, Location location) {
        // verify
        if (location == null)
            return;
        
        // make request.
        Intent i = new Intent(context, PlaceAddressUpdateService.class);
        i.putExtra("extrac_key_location", location);
        i.putExtra("extra_key_update_oneshot", false);
        context.startService(i);
    }

    public static final void startOneShotLocationUpdate(Context context, Location location) {
        // verify
        if (location == null)
            return;
        
        // make request.
        Intent i = new Intent(context, PlaceAddressUpdateService.class);
        i.putExtra("extrac_key_location", location);
        i.putExtra("extra_key_update_oneshot", true);
        context.startService(i);
    }

    public static final void openPlacePhotos(Activity context, String uuid) {
        // verify
        if (TextUtils.isEmpty(uuid))
            return;
        
        Intent i = new Intent(context, PlacePhotosViewerActivity.class);
        i.putExtra("image_event_location_uuid", uuid);
        context.startActivity(i);
    }

    /**
     * Like openPlacePhotos, but also sends the ForwardInfo and sets "show_map" to true; only uuid
     * is checked, so info goes through as given.
     */
    public static final void openPlaceWithMap(Activity context, String uuid, ForwardInfo info) {
        // verify
        if (TextUtils.isEmpty(uuid))
            return;
        
        Intent i = new Intent(context, PlacePhotosViewerActivity.class);
        i.putExtra("image_event_location_uuid", uuid);
        i.putExtra("place_loction_info", info);
        i.putExtra("show_map", true);
        context.startActivity(i);
    }

    /**
     * Only group is checked; uuid goes under "image_event_pref_img_uuid" even when null or empty.
     */
    public static final void openPlacePhotoWithPref(Activity activity, PhotoGroup group,
            String uuid) {
        // verify
        if (group == null)
            return;
        
        // make intent.
        Intent i = new Intent(activity, PlacePhotosViewerActivity.class);
        i.putExtra("place_photo_info", group);
        i.putExtra("image_event_pref_img_uuid", uuid);
        activity.startActivity(i);
    }

    public static final void openPlacePhoto(Activity activity, PhotoGroup group) {
        // verify
        if (group == null)
            return;
        
        // make intent.
        Intent i = new Intent(activity, PlacePhotosViewerActivity.class);
        i.putExtra("place_photo_info", group);
        activity.startActivity(i);
    }

    /**
     * Each of the four share methods opens ShareActivity with the Photo2 and a ShareTarget, passed
     * as the enum's name() string rather than the enum itself.
     */
    public static final void shareToMessage(Activity activity, Photo2 photo) {
        // verify
        if (photo == null)
            return;
        if (TextUtils.isEmpty(photo.id))
            return;

        Intent intent = new Intent(activity, ShareActivity.class);
        intent.putExtra("photo_details_info", photo);
        intent.putExtra("share_target", ShareActivity.ShareTarget.Message.name());
        activity.startActivity(intent);
    }

    public static final void shareToFeeds(Activity activity, Photo2 photo) {
     // verify
        if (photo == null)
            return;
        if (TextUtils.isEmpty(photo.id))
            return;

        Intent intent = new Intent(activity, ShareActivity.class);
        intent.putExtra("photo_details_info", photo);
        intent.putExtra("share_target", ShareActivity.ShareTarget.Feeds.name());
        activity.startActivity(intent);
    }

    public static final void shareToWeibo(Activity activity, Photo2 photo) {
        // verify
        if (photo == null)
            return;
        if (TextUtils.isEmpty(photo.id))
            return;
        
        Intent intent = new Intent(activity, ShareActivity.class);
        intent.putExtra("photo_details_info", photo);
        intent.putExtra("share_target", ShareActivity.ShareTarget.SinaWeibo.name());
        activity.startActivity(intent);
    }

    public static final void shareToQqWeibo(Activity activity, Photo2 photo) {
        // verify
        if (photo == null)
            return;
        if (TextUtils.isEmpty(photo.id))
            return;
        
        Intent intent = new Intent(activity, ShareActivity.class);
        intent.putExtra("photo_details_info", photo);
        intent.putExtra("share_target", ShareActivity.ShareTarget.QQWeibo.name());
        activity.startActivity(intent);
    }

    /**
     * Sends a link to the photo through the SMS app instead of ShareActivity, using one of two
     * string templates filled with SnsConnectionHelper.photoUrlSuffix(photo.id).
     */
    public static final void shareBySms(Activity activity, Photo2 photo) {
        // verify
        if (photo == null)
            return;
        if (TextUtils.isEmpty(photo.id))
            return;
        
        // jump to messaging.
        try {
            // The bare "smsto:" uri leaves the recipient for the user to pick, while "sms_body"
            // prefills the text.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            // The own-photo template is used only when a stored user id exists and equals the
            // author's id; otherwise, including when no id is stored, the from-place template is
            // used.
            if (!TextUtils.isEmpty(UserPrefs.getUserId(activity)) 
                    && UserPrefs.getUserId(activity).equals(photo.author.id))
                intent.putExtra("sms_body", 
                        activity.getString(R.string.share_photo_content_template, 
                                SnsConnectionHelper.photoUrlSuffix(photo.id)));
            else 
                intent.putExtra("sms_body", 
                    activity.getString(R.string.share_photo_from_place_content_template, 
                            SnsConnectionHelper.photoUrlSuffix(photo.id)));
            activity.startActivity(intent);
        } catch (Exception e) {
            // Any exception, including no app handling ACTION_SENDTO, is printed and dropped, so
            // the user sees nothing happen.
            e.printStackTrace();
        }
    }

    /**
     * openStatus, openSplash and openCheckin each pass a non-empty id to their own viewer under
     * their own key; an empty id does nothing.
     */
    public static final void openStatus(Activity activity, String id) {
        // verify
        if (TextUtils.isEmpty(id))
            return;
        
        // make intent.
        Intent i = new Intent(activity, StatusViewerActivity.class);
        i.putExtra("status_id", id);
        activity.startActivity(i);
    }

    public static final void openSplash(Activity activity, String id) {
        // verify
        if (TextUtils.isEmpty(id))
            return;
        
        // make intent.
        Intent i = new Intent(activity, SplashViewerActivity.class);
        i.putExtra("splash_id", id);
        activity.startActivity(i);
    }

    public static final void openCheckin(Activity activity, String id) {
        // verify
        if (TextUtils.isEmpty(id))
            return;
        
        // make intent.
        Intent i = new Intent(activity, CheckinViewerActivity.class);
        i.putExtra("checkin_id", id);
        activity.startActivity(i);
    }

    public static final void openLeaveMessageDetails(Activity activity, Message2 message) {
        // verify
        if (message == null)
            return;
        
        Intent intent = new Intent(activity, LeaveMessageDetailsActivity.class);
        intent.putExtra("leave_message", message);
        // Started for a result under request code 463473, which the caller's onActivityResult must
        // test for.
        activity.startActivityForResult(intent, 463473);
    }

    /**
     * These section openers start the next screen and then finish the caller, which removes the
     * caller from the back stack.
     */
    public static final void openMessages(Activity activity) {
        activity.startActivity(new Intent(activity, MessagesActivity.class));
        activity.finish();
    }
    
    public static final void openMySelf(Activity activity) {
        activity.startActivity(new Intent(activity, MySelfActivity.class));
        activity.finish();
    }
    
    public static final void openMyAlbums(Activity activity) {
        activity.startActivity(new Intent(activity, MyAlbumsActivity.class));
        activity.finish();
    }

    public static final void openPlaces(Activity activity) {
        activity.startActivity(new Intent(activity, PlaceActivity.class));
        activity.finish();
    }

    public static final void openNotifications(Activity activity) {
        activity.startActivity(new Intent(activity, NotificationActivity.class));
        activity.finish();
    }

    public static final void openSettings(Activity activity) {
        activity.startActivity(new Intent(activity, SettingActivity.class));
        activity.finish();
    }

    /*
     * Open helloworld.
     */
    public static final void openHelloWorld(Activity activity) {
        activity.startActivity(new Intent(activity, HelloImageTalkWorldActivity.class));
        activity.finish();
    }

    /**
     * A user with a bound mobile goes straight to contacts. Otherwise the SIM line number decides:
     * if ImageUtils.isMobileNumber rejects it, SyncContactsActivity opens; if it passes,
     * ContactsActivity opens with "need_post_contacts" set to true.
     */
    public static final void openContacts(Activity activity) {
        if (UserPrefs.hasBoundMobile(activity)) {
            activity.startActivity(new Intent(activity, ContactsActivity.class));
        } else {
            // check if it has avaiable mobile number.
            TelephonyManager telManager = (TelephonyManager) activity
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // getLine1Number can return null or an empty string on many devices, and that value
            // goes to isMobileNumber unchanged.
            String simCardNumber = telManager.getLine1Number();
            
            // no mobile number, redirect to bind mobile number.
            if (!ImageUtils.isMobileNumber(simCardNumber)) {
                activity.startActivity(new Intent(activity, SyncContactsActivity.class));
            } else {
                Intent intent = new Intent(activity, ContactsActivity.class);
                intent.putExtra("need_post_contacts", true);
                activity.startActivity(intent);
            }
        }
    }

    public static final void openReportAbuse(Activity activity, String photoId) {
        Intent intent = new Intent(activity, ReportAbuseActivity.class);
        intent.putExtra("report_object_id", photoId);
        activity.startActivity(intent);
    }
}

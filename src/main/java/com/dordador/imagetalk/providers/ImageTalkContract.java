/*
 * Defines the content URIs through which the app reaches its local SQLite tables, all under the
 * "com.dordador.imagetalk" authority. Each nested class names one table path below the root. Some
 * also name a keyed sub-path: uuid, md5, photo_id or sns_user_id. The static helpers append a key
 * to such a sub-path and forward the call to a ContentResolver, and ImageTalkProvider turns that
 * URI into a WHERE clause on the matching column. These paths must stay in step with the patterns
 * registered in ImageTalkProvider's URI matcher, whose query throws IllegalArgumentException for a
 * URI it does not know.
 */
package com.dordador.imagetalk.providers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.dordador.sns.connection.SnsConnectionHelper;

public final class ImageTalkContract {
    /**
     * Root of every table URI. ImageTalkProvider sends its change notification on this single URI
     * after any write, so an observer registered here hears about changes to all tables.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.dordador.imagetalk");

    public static final class PicCache implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(
                ImageTalkContract.CONTENT_URI,
                "pic_cache");
        public static final Uri UUID_URI = Uri.withAppendedPath(CONTENT_URI,
                "uuid");

        /**
         * Passes a null projection, selection, selection args and sort order, so the uuid bound by
         * the provider is the only filter and every column is returned. The uuid must form a
         * single path segment to match the provider's "*" pattern.
         */
        public static Cursor queryByUuid(ContentResolver cResolver, String uuid) {
            return cResolver.query(Uri.withAppendedPath(UUID_URI, uuid), null,
                    null, null,
                    null);
        }
    }

    public static final class AvatarCache implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(
                ImageTalkContract.CONTENT_URI,
                "avatar_cache");
        public static final Uri UUID_URI = Uri.withAppendedPath(CONTENT_URI,
                "uuid");

        /**
         * Same shape as PicCache.queryByUuid, but against the avatar_cache table.
         */
        public static Cursor queryByUuid(ContentResolver cResolver, String uuid) {
            return cResolver.query(Uri.withAppendedPath(UUID_URI, uuid), null,
                    null, null, null);
        }

    }

    public static final class PlaceMapPicCache implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(
                ImageTalkContract.CONTENT_URI,
                "place_map_pic_cache");
        public static final Uri UUID_URI = Uri.withAppendedPath(CONTENT_URI,
                "uuid");

        public static Cursor queryByUuid(ContentResolver cResolver, String uuid) {
            return cResolver.query(Uri.withAppendedPath(UUID_URI, uuid), null,
                    null, null, null);
        }
    }

    public static final class PhotoPostQueue implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(
                ImageTalkContract.CONTENT_URI,
                "photo_post_queue");
        /**
         * Appending an md5 gives photo_post_queue/md5/<md5>. Query, update and delete on that URI
         * all bind the last segment to the md5 column.
         */
        public static final Uri MD5_URI = Uri
                .withAppendedPath(CONTENT_URI, "md5");
        /**
         * Appending a value gives photo_post_queue/photo_id/<value>, which the provider filters on
         * the photo_id column for query, update and delete.
         */
        public static final Uri PHOTO_ID_URI = Uri.withAppendedPath(
                CONTENT_URI,
                "photo_id");

        /**
         * Returns the number of rows the provider updated. The md5 URI makes the provider use only
         * md5=? with the key, so any caller selection would be ignored, which is why none is
         * passed. A count above zero triggers a change notification on the root URI.
         */
        public static int updateByMd5(ContentResolver cResolver, String md5,
                ContentValues values) {
            return cResolver
                    .update(Uri.withAppendedPath(MD5_URI, md5), values, null,
                            null);
        }

        public static Cursor queryByMd5(ContentResolver cResolver, String md5) {
            return cResolver.query(Uri.withAppendedPath(MD5_URI, md5), null,
                    null, null,
                    null);
        }

        /**
         * Deletes every queued row whose md5 column equals the key and returns how many were
         * removed; zero means none matched.
         */
        public static int deleteByMd5(ContentResolver cResolver, String md5) {
            return cResolver.delete(Uri.withAppendedPath(MD5_URI, md5), null,
                    null);
        }
    }

    public static final class AudioPostQueue implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(
                ImageTalkContract.CONTENT_URI,
                "audio_post_queue");
        public static final Uri PHOTO_ID_URI = Uri.withAppendedPath(
                CONTENT_URI,
                "photo_id");
    }

    public static final class SnsPostQueue implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(
                ImageTalkContract.CONTENT_URI,
                "sns_post_queue");
        public static final Uri MD5_URI = Uri
                .withAppendedPath(CONTENT_URI, "md5");

        /**
         * Returns all columns of the sns_post_queue rows whose md5 equals the key.
         */
        public static Cursor queryByMd5(ContentResolver cResolver, String md5) {
            return cResolver.query(Uri.withAppendedPath(MD5_URI, md5), null,
                    null, null,
                    null);
        }

        /**
         * Returns the number of sns_post_queue rows removed for this md5.
         */
        public static int deleteByMd5(ContentResolver cResolver, String md5) {
            return cResolver.delete(Uri.withAppendedPath(MD5_URI, md5), null,
                    null);
        }
    }

    public static final class Sns implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(
                ImageTalkContract.CONTENT_URI,
                "sns");
        /**
         * Appending an id gives sns/sns_user_id/<id>, which the provider filters on the
         * sns_user_id column. That is a different column from the user_id column the two helpers
         * below select on.
         */
        public static final Uri USER_ID_URI = Uri.withAppendedPath(CONTENT_URI,
                "sns_user_id");

        /**
         * Uses the bare table URI, for which the provider adds no filter, so this bound user_id
         * selection is the whole WHERE clause.
         */
        public static Cursor queryByUserId(ContentResolver cResolver, String userId) {
            return cResolver.query(CONTENT_URI, null, "user_id=?",
                    new String[]{
                        userId
                    }, null);
        }

        /**
         * Both conditions must hold. The stored sns_type value is compared with
         * snsType.toString(), so a null snsType throws NullPointerException before any query runs.
         */
        public static Cursor queryByUserIdAndType(ContentResolver cResolver,
                String userId, SnsConnectionHelper.SnsType snsType) {
            return cResolver.query(CONTENT_URI, null, "user_id=? and sns_type=?", new String[]{
                    userId, snsType.toString()
            }, null);
        }
    }

    public static final class ImageTalkContacts implements BaseColumns {
        /**
         * Has no keyed sub-paths, so callers filter only through the selection they pass with this
         * URI.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(ImageTalkContract.CONTENT_URI,
                "imagetalk_contacts");
    }

    public static final class ImageTalkUsernamePinyin implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(ImageTalkContract.CONTENT_URI,
                "imagetalk_username_pinyin");
    }

    public static final class AudioCache implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(
                ImageTalkContract.CONTENT_URI,
                "audio_cache");
        public static final Uri UUID_URI = Uri.withAppendedPath(CONTENT_URI,
                "uuid");
    }
}

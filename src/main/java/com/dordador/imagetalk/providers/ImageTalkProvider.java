/*
 * Serves the app's SQLite tables through content URIs, turning each URI into a table name and, for
 * keyed paths, a bound WHERE condition. A static UriMatcher maps each path pattern to a UriCode
 * constant, and every entry point switches on that code. query builds a SQLiteQueryBuilder and
 * places the path key ahead of the caller's selection arguments. insertRow, updateRows and
 * deleteRows are the hooks that SQLiteContentProvider calls inside its own transaction. Writes go
 * through database2, opened from the same helper object the base class holds. Each path pattern
 * here must agree with the URIs built in ImageTalkContract.
 */
package com.dordador.imagetalk.providers;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class ImageTalkProvider extends SQLiteContentProvider {

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // In these patterns "#" matches only a numeric segment and "*" matches any single segment.
        // For example, pic_cache/42 yields PIC_CACHE_ID, pic_cache/uuid/ab12 yields
        // PIC_CACHE_UUID, and a path matching no pattern yields NO_MATCH, which reaches the
        // default branch of each switch.
        URI_MATCHER.addURI("com.dordador.imagetalk", "pic_cache",
                UriCode.PIC_CACHE);
        URI_MATCHER.addURI("com.dordador.imagetalk", "pic_cache/#",
                UriCode.PIC_CACHE_ID);
        URI_MATCHER.addURI("com.dordador.imagetalk", "pic_cache/uuid/*",
                UriCode.PIC_CACHE_UUID);
        URI_MATCHER.addURI("com.dordador.imagetalk", "avatar_cache",
                UriCode.AVATAR_CACHE);
        URI_MATCHER.addURI("com.dordador.imagetalk", "avatar_cache/#",
                UriCode.AVATAR_CACHE_ID);
        URI_MATCHER.addURI("com.dordador.imagetalk", "avatar_cache/uuid/*",
                UriCode.AVATAR_CACHE_UUID);
        URI_MATCHER.addURI("com.dordador.imagetalk", "place_map_pic_cache",
                UriCode.PLACE_MAP_PIC_CACHE);
        URI_MATCHER.addURI("com.dordador.imagetalk", "place_map_pic_cache/#",
                UriCode.PLACE_MAP_PIC_CACHE_ID);
        URI_MATCHER.addURI("com.dordador.imagetalk", "place_map_pic_cache/uuid/*",
                UriCode.PLACE_MAP_PIC_CACHE_UUID);
        URI_MATCHER.addURI("com.dordador.imagetalk", "photo_post_queue",
                UriCode.PHOTO_POST_QUEUE);
        URI_MATCHER.addURI("com.dordador.imagetalk", "photo_post_queue/#",
                UriCode.PHOTO_POST_QUEUE_ID);
        URI_MATCHER.addURI("com.dordador.imagetalk", "photo_post_queue/md5/*",
                UriCode.PHOTO_POST_QUEUE_MD5);
        URI_MATCHER.addURI("com.dordador.imagetalk", "photo_post_queue/photo_id/*",
                UriCode.PHOTO_POST_QUEUE_PHOTO_ID);

        URI_MATCHER.addURI("com.dordador.imagetalk", "sns",
                UriCode.SNS);
        URI_MATCHER.addURI("com.dordador.imagetalk", "sns/sns_user_id/*",
                UriCode.SNS_USER_ID);

        URI_MATCHER.addURI("com.dordador.imagetalk", "sns_post_queue",
                UriCode.SNS_POST_QUEUE);
        URI_MATCHER.addURI("com.dordador.imagetalk", "sns_post_queue/md5/*",
                UriCode.SNS_POST_QUEUE_MD5);
        URI_MATCHER.addURI("com.dordador.imagetalk", "imagetalk_contacts",
                UriCode.IMAGETALK_CONTACTS);
        URI_MATCHER.addURI("com.dordador.imagetalk", "imagetalk_username_pinyin",
                UriCode.IMAGETALK_USERNAME_PINYIN);
        URI_MATCHER.addURI("com.dordador.imagetalk", "audio_cache",
                UriCode.AUDIO_CACHE);
        URI_MATCHER.addURI("com.dordador.imagetalk", "audio_cache/#",
                UriCode.AUDIO_CACHE_ID);
        URI_MATCHER.addURI("com.dordador.imagetalk", "audio_cache/uuid/*",
                UriCode.AUDIO_CACHE_UUID);
        URI_MATCHER.addURI("com.dordador.imagetalk", "audio_post_queue",
                UriCode.AUDIO_POST_QUEUE);
        URI_MATCHER.addURI("com.dordador.imagetalk", "audio_post_queue/#",
                UriCode.AUDIO_POST_QUEUE_ID);
        URI_MATCHER.addURI("com.dordador.imagetalk", "audio_post_queue/photo_id/*",
                UriCode.AUDIO_POST_QUEUE_PHOTO_ID);
    }

    /**
     * Same object that getDbHelper() returns, kept with its concrete type so the replace and
     * insert helpers can be called without casting each time.
     */
    private ImageTalkDatabaseHelper dbHelper2;
    /**
     * Obtained once in onCreate from the same helper the base class uses, so updateRows and
     * deleteRows run on the connection where SQLiteContentProvider began its transaction.
     */
    private SQLiteDatabase database2;

    /**
     * Called by the base onCreate; the returned helper becomes both getDbHelper() and dbHelper2.
     */
    @Override
    protected final SQLiteOpenHelper createOpenHelper(Context context)
    {
        return ImageTalkDatabaseHelper.getInstance(context);
    }

    @Override
    public boolean onCreate()
    {
        // Must run first: it creates the helper through createOpenHelper, and without it
        // getDbHelper() would return null and the cast below would leave dbHelper2 null.
        super.onCreate();
        dbHelper2 = (ImageTalkDatabaseHelper) getDbHelper();
        // Opens the writable database at provider start-up instead of on the first write.
        database2 = dbHelper2.getWritableDatabase();
        return true;
    }

    @Override
    public String getType(Uri uri)
    {
        // Returns no MIME type for any URI, including known ones.
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectArgs, String sortOrder)
    {
        // Reads use the helper's readable database and are not wrapped in the base class's
        // transaction, since query is not overridden there.
        SQLiteDatabase db = dbHelper2.getReadableDatabase();

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // Collection codes only set the table. Keyed codes also add a bound condition. An
        // unmatched URI throws, unlike deleteRows, which returns 0.
        switch (URI_MATCHER.match(uri)) {
            case UriCode.PIC_CACHE:
                qb.setTables("pic_cache");
                break;
            case UriCode.PIC_CACHE_ID:
                qb.setTables("pic_cache");
                // For pic_cache/42 the path segments are ["pic_cache", "42"], so get(1) is "42".
                // The "#" pattern guarantees the segment is numeric.
                selectArgs = appendArg(selectArgs, uri.getPathSegments().get(1));
                // SQLiteQueryBuilder puts this appended clause before the caller's selection in
                // the final WHERE. Its "?" is therefore bound first, which is why appendArg puts
                // the key at index 0.
                qb.appendWhere("_id=?");
                break;
            case UriCode.PIC_CACHE_UUID:
                qb.setTables("pic_cache");
                selectArgs = appendArg(selectArgs, uri.getLastPathSegment());
                // The uuid sub-path filters on object_id; the last segment is the uuid text
                // itself.
                qb.appendWhere("object_id=?");
                break;
            case UriCode.AVATAR_CACHE:
                qb.setTables("avatar_cache");
                break;
            case UriCode.AVATAR_CACHE_ID:
                qb.setTables("avatar_cache");
                selectArgs = appendArg(selectArgs, uri.getPathSegments().get(1));
                qb.appendWhere("_id=?");
                break;
            case UriCode.AVATAR_CACHE_UUID:
                qb.setTables("avatar_cache");
                selectArgs = appendArg(selectArgs, uri.getLastPathSegment());
                qb.appendWhere("object_id=?");
                break;
            case UriCode.PLACE_MAP_PIC_CACHE:
                qb.setTables("place_map_pic_cache");
                break;
            case UriCode.PLACE_MAP_PIC_CACHE_ID:
                qb.setTables("place_map_pic_cache");
                selectArgs = appendArg(selectArgs, uri.getPathSegments().get(1));
                qb.appendWhere("_id=?");
                break;
            case UriCode.PLACE_MAP_PIC_CACHE_UUID:
                qb.setTables("place_map_pic_cache");
                selectArgs = appendArg(selectArgs, uri.getLastPathSegment());
                qb.appendWhere("object_id=?");
                break;
            case UriCode.AUDIO_CACHE:
                qb.setTables("audio_cache");
                break;
            case UriCode.AUDIO_CACHE_ID:
                qb.setTables("audio_cache");
                // Uses the last segment rather than get(1). For the two-segment audio_cache/<id>
                // path these are the same value.
                selectArgs = appendArg(selectArgs, uri.getLastPathSegment());
                qb.appendWhere("_id=?");
                break;
            case UriCode.AUDIO_CACHE_UUID:
                qb.setTables("audio_cache");
                selectArgs = appendArg(selectArgs, uri.getLastPathSegment());
                qb.appendWhere("object_id=?");
                break;
            case UriCode.PHOTO_POST_QUEUE:
                qb.setTables("photo_post_queue");
                break;
            case UriCode.PHOTO_POST_QUEUE_ID:
                qb.setTables("photo_post_queue");
                selectArgs = appendArg(selectArgs, uri.getPathSegments().get(1));
                qb.appendWhere("_id=?");
                break;
            case UriCode.PHOTO_POST_QUEUE_MD5:
                qb.setTables("photo_post_queue");
                selectArgs = appendArg(selectArgs, uri.getLastPathSegment());
                qb.appendWhere("md5=?");
                break;
            case UriCode.PHOTO_POST_QUEUE_PHOTO_ID:
                qb.setTables("photo_post_queue");
                selectArgs = appendArg(selectArgs, uri.getLastPathSegment());
                qb.appendWhere("photo_id=?");
                break;
            case UriCode.SNS:
                qb.setTables("sns");
                break;
            case UriCode.SNS_USER_ID:
                qb.setTables("sns");
                selectArgs = appendArg(selectArgs, uri.getLastPathSegment());
                // Filters on sns_user_id. ImageTalkContract's Sns helpers select on user_id
                // instead and use the bare sns URI.
                qb.appendWhere("sns_user_id=?");
                break;
            case UriCode.AUDIO_POST_QUEUE:
                qb.setTables("audio_post_queue");
                break;
            case UriCode.AUDIO_POST_QUEUE_ID:
                qb.setTables("audio_post_queue");
                selectArgs = appendArg(selectArgs, uri.getLastPathSegment());
                qb.appendWhere("_id=?");
                break;
            case UriCode.AUDIO_POST_QUEUE_PHOTO_ID:
                qb.setTables("audio_post_queue");
                selectArgs = appendArg(selectArgs, uri.getLastPathSegment());
                qb.appendWhere("photo_id=?");
                break;

            case UriCode.SNS_POST_QUEUE:
                qb.setTables("sns_post_queue");
                break;
            case UriCode.SNS_POST_QUEUE_MD5:
                qb.setTables("sns_post_queue");
                selectArgs = appendArg(selectArgs, uri.getLastPathSegment());
                qb.appendWhere("md5=?");
                break;
            case UriCode.IMAGETALK_CONTACTS:
                qb.setTables("imagetalk_contacts");
                break;
            case UriCode.IMAGETALK_USERNAME_PINYIN:
                qb.setTables("imagetalk_username_pinyin");
                break;
            default:
                // Also reached by any URI whose authority or path was never registered above.
                throw new IllegalArgumentException("Unknown URL " + uri);
        }

        // The final WHERE is "(appended clause) AND (selection)" when both exist. For example,
        // pic_cache/uuid/ab12 with selection "size>?" and args ["10"] runs object_id=? AND size>?
        // with ["ab12", "10"].
        Cursor c = qb.query(db, projection, selection,
                selectArgs, null /* groupBy */, null /* having */, sortOrder);

        return c;
    }

    @Override
    protected final Uri insertRow(Uri uri, ContentValues values)
    {
        // Only collection URIs insert. The helper's returned row id is appended to the request URI
        // to form the result.
        long rowId;
        switch (URI_MATCHER.match(uri)) {
            case UriCode.PIC_CACHE:
                // Delegates the write to the database helper, which runs inside the transaction
                // the base class opened.
                rowId = dbHelper2.replacePicCache(values);
                break;
            case UriCode.AVATAR_CACHE:
                rowId = dbHelper2.replaceAvatarCache(values);
                break;
            case UriCode.PHOTO_POST_QUEUE:
                rowId = dbHelper2.replacePhotoPostQueue(values);
                break;
            case UriCode.SNS:
                rowId = dbHelper2.replaceSns(values);
                break;
            case UriCode.SNS_POST_QUEUE:
                rowId = dbHelper2.replaceSnsPostQueue(values);
                break;
            case UriCode.IMAGETALK_CONTACTS:
                rowId = dbHelper2.replaceContacts(values);
                break;
            case UriCode.IMAGETALK_USERNAME_PINYIN:
                rowId = dbHelper2.replaceUsernamePinyin(values);
                break;
            case UriCode.AUDIO_CACHE:
                rowId = dbHelper2.replaceAudioCache(values);
                break;
            case UriCode.AUDIO_POST_QUEUE:
                // The only table here inserted through a method named insert rather than replace.
                rowId = dbHelper2.insertAudioPostQueue(values);
                break;
            case UriCode.PLACE_MAP_PIC_CACHE:
                rowId = dbHelper2.replacePlaceMapPicCache(values);
                break;
            // Keyed URIs listed here raise UnsupportedOperationException. Any other code,
            // including keyed codes not listed, falls to the default IllegalArgumentException.
            case UriCode.PIC_CACHE_ID:
            case UriCode.PIC_CACHE_UUID:
            case UriCode.AVATAR_CACHE_ID:
            case UriCode.AVATAR_CACHE_UUID:
            case UriCode.PHOTO_POST_QUEUE_ID:
            case UriCode.PHOTO_POST_QUEUE_MD5:
            case UriCode.SNS_USER_ID:
            case UriCode.SNS_POST_QUEUE_MD5:
            case UriCode.AUDIO_CACHE_ID:
            case UriCode.AUDIO_CACHE_UUID:
            case UriCode.AUDIO_POST_QUEUE_ID:
            case UriCode.AUDIO_POST_QUEUE_PHOTO_ID:
                throw new UnsupportedOperationException(
                        "Cannot insert into that URL: " + uri);
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }

        return ContentUris.withAppendedId(uri, rowId);
    }

    @Override
    protected final int updateRows(Uri uri, ContentValues values, String selection,
            String[] selectionArgs)
    {
        // Keyed URIs ignore the caller's selection and arguments and bind only the key from the
        // path. Collection URIs pass the caller's selection through unchanged. The count returned
        // decides whether the base class marks the data dirty.
        int affected;
        long rowId;
        switch (URI_MATCHER.match(uri)) {
            case UriCode.PIC_CACHE_ID:
                // parseId reads the last segment as a long. For pic_cache/12 it gives 12, which is
                // turned back into the string "12" for binding.
                rowId = ContentUris.parseId(uri);
                affected =
                        database2.update("pic_cache", values,
                                "_id=?",
                                new String[] {
                                    Long.toString(rowId)
                                });
                break;
            // Binds the raw last segment to object_id, so pic_cache/uuid/ab12 updates the rows
            // where object_id = "ab12".
            case UriCode.PIC_CACHE_UUID:
                affected =
                        database2.update("pic_cache", values,
                                "object_id=?",
                                new String[] {
                                    uri.getLastPathSegment()
                                });
                break;
            // A null selection here updates every row of avatar_cache.
            case UriCode.AVATAR_CACHE:
                affected =
                        database2.update("avatar_cache", values, selection, selectionArgs);
                break;
            case UriCode.AVATAR_CACHE_ID:
                rowId = ContentUris.parseId(uri);
                affected =
                        database2.update("avatar_cache", values,
                                "_id=?",
                                new String[] {
                                    Long.toString(rowId)
                                });
                break;
            case UriCode.AVATAR_CACHE_UUID:
                affected =
                        database2.update("avatar_cache", values,
                                "object_id=?",
                                new String[] {
                                    uri.getLastPathSegment()
                                });
                break;
            case UriCode.PLACE_MAP_PIC_CACHE_ID:
                rowId = ContentUris.parseId(uri);
                affected =
                        database2.update("place_map_pic_cache", values,
                                "_id=?",
                                new String[] {
                                    Long.toString(rowId)
                                });
                break;
            case UriCode.PLACE_MAP_PIC_CACHE_UUID:
                affected =
                        database2.update("place_map_pic_cache", values,
                                "object_id=?",
                                new String[] {
                                    uri.getLastPathSegment()
                                });
                break;
            // Passes the caller's selection straight through. A null selection updates every
            // queued photo row.
            case UriCode.PHOTO_POST_QUEUE:
                affected = database2.update("photo_post_queue",
                        values, selection, selectionArgs);
                break;
            case UriCode.PHOTO_POST_QUEUE_ID:
                rowId = ContentUris.parseId(uri);
                affected = database2.update("photo_post_queue",
                        values,
                        "_id=?",
                        new String[] {
                            Long.toString(rowId)
                        });
                break;
            // Reached through ImageTalkContract.PhotoPostQueue.updateByMd5.
            case UriCode.PHOTO_POST_QUEUE_MD5:
                affected = database2.update("photo_post_queue",
                        values, "md5=?",
                        new String[] {
                            uri.getLastPathSegment()
                        });
                break;
            case UriCode.PHOTO_POST_QUEUE_PHOTO_ID:
                affected = database2.update("photo_post_queue",
                        values, "photo_id=?",
                        new String[] {
                            uri.getLastPathSegment()
                        });
                break;
            case UriCode.AUDIO_POST_QUEUE:
                affected = database2.update("audio_post_queue",
                        values, selection, selectionArgs);
                break;
            case UriCode.AUDIO_POST_QUEUE_ID:
                rowId = ContentUris.parseId(uri);
                affected = database2.update("audio_post_queue",
                        values,
                        "_id=?",
                        new String[] {
                            Long.toString(rowId)
                        });
                break;
            case UriCode.AUDIO_POST_QUEUE_PHOTO_ID:
                affected = database2.update("audio_post_queue",
                        values, "photo_id=?",
                        new String[] {
                            uri.getLastPathSegment()
                        });
                break;
            case UriCode.SNS:
                affected = database2.update("sns",
                        values, selection, selectionArgs);
                break;
            // Filters on sns_user_id, taken from the last path segment.
            case UriCode.SNS_USER_ID:
                affected = database2.update("sns",
                        values, "sns_user_id=?",
                        new String[] {
                            uri.getLastPathSegment()
                        });
                break;
            case UriCode.SNS_POST_QUEUE:
                affected = database2.update("sns_post_queue",
                        values, selection, selectionArgs);
                break;
            case UriCode.SNS_POST_QUEUE_MD5:
                affected = database2.update("sns_post_queue",
                        values, "md5=?",
                        new String[] {
                            uri.getLastPathSegment()
                        });
                break;
            case UriCode.IMAGETALK_CONTACTS:
                affected = database2.update("imagetalk_contacts",
                        values, selection, selectionArgs);
                break;
            case UriCode.IMAGETALK_USERNAME_PINYIN:
                affected = database2.update("imagetalk_username_pinyin",
                        values, selection, selectionArgs);
                break;
            case UriCode.AUDIO_CACHE:
                affected = database2.update("audio_cache", values, selection, selectionArgs);
                break;
            case UriCode.AUDIO_CACHE_ID:
                rowId = ContentUris.parseId(uri);
                affected = database2.update("audio_cache", values,
                        "_id=?",
                        new String[] { Long.toString(rowId) });
                break;
            case UriCode.AUDIO_CACHE_UUID:
                affected = database2.update("audio_cache", values,
                        "object_id=?",
                        new String[] { uri.getLastPathSegment() });
                break;

            default:
                // Reached by any code without a case in this switch, including the pic_cache and
                // place_map_pic_cache collection URIs.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return affected;
    }

    @Override
    protected final int deleteRows(Uri uri, String selection, String[] selectionArgs)
    {
        int affected;
        // Collection URIs delete by the caller's selection, where a null selection removes every
        // row. Keyed cases bind only the path key.
        switch (URI_MATCHER.match(uri)) {
            case UriCode.PIC_CACHE:
                affected =
                        database2.delete("pic_cache", selection, selectionArgs);
                break;
            case UriCode.AVATAR_CACHE:
                affected =
                        database2.delete("avatar_cache", selection, selectionArgs);
                break;
            case UriCode.PHOTO_POST_QUEUE:
                affected = database2.delete("photo_post_queue",
                        selection, selectionArgs);
                break;
            case UriCode.PHOTO_POST_QUEUE_MD5:
                // Reached through the deleteByMd5 helpers in ImageTalkContract.
                affected = database2.delete("photo_post_queue",
                        "md5=?",
                        new String[] {
                            uri.getLastPathSegment()
                        });
                break;
            case UriCode.PHOTO_POST_QUEUE_PHOTO_ID:
                affected = database2.delete("photo_post_queue",
                        "photo_id=?",
                        new String[] {
                            uri.getLastPathSegment()
                        });
                break;
            case UriCode.PLACE_MAP_PIC_CACHE:
                affected =
                        database2.delete("place_map_pic_cache", selection, selectionArgs);
                break;
            case UriCode.SNS:
                affected =
                        database2.delete("sns", selection, selectionArgs);
                break;
            case UriCode.SNS_USER_ID:
                // Ignores the caller's selection and deletes the rows whose sns_user_id equals the
                // last segment.
                affected =
                        database2.delete("sns", "sns_user_id=?",
                                new String[] {
                                    uri.getLastPathSegment()
                                });
                break;
            case UriCode.SNS_POST_QUEUE:
                affected =
                        database2.delete("sns_post_queue", selection, selectionArgs);
                break;
            case UriCode.SNS_POST_QUEUE_MD5:
                affected =
                        database2.delete("sns_post_queue",
                                "md5=?",
                                new String[] {
                                    uri.getLastPathSegment()
                                });
                break;
            case UriCode.IMAGETALK_CONTACTS:
                affected =
                        database2.delete("imagetalk_contacts", selection, selectionArgs);
                break;
            case UriCode.IMAGETALK_USERNAME_PINYIN:
                affected =
                        database2.delete("imagetalk_username_pinyin", selection, selectionArgs);
                break;
            case UriCode.AUDIO_CACHE:
                affected =
                        database2.delete("audio_cache", selection, selectionArgs);
                break;
            case UriCode.AUDIO_CACHE_UUID:
                affected = database2.delete("audio_cache",
                        "object_id=?",
                        new String[] { uri.getLastPathSegment() });
                break;
            case UriCode.AUDIO_POST_QUEUE:
                affected =
                database2.delete("audio_post_queue", selection, selectionArgs);
                break;
            case UriCode.AUDIO_POST_QUEUE_PHOTO_ID:
                affected = database2.delete("audio_post_queue",
                        "photo_id=?",
                        new String[]{uri.getLastPathSegment()});
                break;
            default:
                // An unmatched or unlisted URI deletes nothing and returns 0 instead of throwing.
                // The base class then leaves the dirty flag unchanged.
                affected = 0;
                break;
        }
        return affected;
    }

    @Override
    protected final void notifyChange()
    {
        // Sends one notification on the root URI whichever table changed, with no observer
        // excluded, since the second argument is null.
        getContext().getContentResolver().notifyChange(
                ImageTalkContract.CONTENT_URI, null);
    }

    /**
     * Returns a new array with appendArg first, followed by the caller's arguments in order. For
     * example, ["x", "y"] with "42" gives ["42", "x", "y"]. A null input gives ["42"]. The input
     * array itself is not modified.
     */
    private static String[] appendArg(String[] selectArgs, String appendArg)
    {
        String[] result;
        if (selectArgs == null) {
            result = new String[] {
                appendArg
            };
        } else {
            result = new String[selectArgs.length + 1];
            result[0] = appendArg;
            // Shifts the caller's arguments one place right so their "?" placeholders, which
            // follow the appended clause, still line up.
            System.arraycopy(selectArgs, 0, result, 1, selectArgs.length);
        }
        return result;
    }

    // Match codes registered with URI_MATCHER
    private static final class UriCode {
        /**
         * Every code must be distinct and non-negative so that none collides with another pattern
         * or with UriMatcher.NO_MATCH.
         */
        static final int PIC_CACHE = 0;
        static final int PIC_CACHE_ID = 1;
        static final int PIC_CACHE_UUID = 2;
        static final int AVATAR_CACHE = 3;
        static final int AVATAR_CACHE_ID = 4;
        static final int AVATAR_CACHE_UUID = 5;
        static final int PLACE_MAP_PIC_CACHE = 6;
        static final int PLACE_MAP_PIC_CACHE_ID = 7;
        static final int PLACE_MAP_PIC_CACHE_UUID = 8;
        static final int PHOTO_POST_QUEUE = 9;
        static final int PHOTO_POST_QUEUE_ID = 10;
        static final int PHOTO_POST_QUEUE_MD5 = 11;
        static final int PHOTO_POST_QUEUE_PHOTO_ID = 12;
        static final int SNS = 13;
        static final int SNS_USER_ID = 14;
        static final int SNS_POST_QUEUE = 15;
        static final int SNS_POST_QUEUE_MD5 = 16;
        static final int IMAGETALK_CONTACTS = 17;
        static final int IMAGETALK_USERNAME_PINYIN = 18;
        static final int AUDIO_CACHE = 19;
        static final int AUDIO_CACHE_ID = 20;
        static final int AUDIO_CACHE_UUID = 21;
        static final int AUDIO_POST_QUEUE = 22;
        static final int AUDIO_POST_QUEUE_ID = 23;
        static final int AUDIO_POST_QUEUE_PHOTO_ID = 24;
    }

}

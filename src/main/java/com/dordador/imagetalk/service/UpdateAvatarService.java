/*
 * Refreshes locally cached avatars: reads every AvatarCache row into memory, then downloads each
 * picture with the stored OAuth token and inserts a row with the saved file path. Reading all rows
 * first lets the cursor close before any network call or insert. The work runs on a separate
 * thread, so onHandleIntent returns as soon as that thread starts.
 */
package com.dordador.imagetalk.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.dordador.imagetalk.providers.ImageTalkContract.AvatarCache;
import com.dordador.util.NetUtils;
import com.dordador.util.UserPrefs;

import java.util.ArrayList;

/**
 * 更新本地保存的头像信息
 */
public class UpdateAvatarService extends IntentService {

    /**
     * 头像信息
     */
    final class AvatarRecord {
        /**
         * Value of the object_id column, passed to downloadImage and written back unchanged.
         */
        public String objectId;

        /**
         * Value of the picture column, passed to NetUtils.downloadImage as its second argument and
         * written back unchanged.
         */
        public String picture;

        public AvatarRecord(String objectId, String picture) {
            this.objectId = objectId;
            this.picture = picture;
        }
    }

    public UpdateAvatarService() {
        super("UpdateAvatarService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // One-element array passed to downloadImage and reused for every record; its
                // element is stored as full_path after each successful download.
                String fullPath[] = new String[1];
                ContentResolver cr = getContentResolver();

                ArrayList<AvatarRecord> list = new ArrayList<AvatarRecord>();
                Cursor cursor = null;
                try {
                    // 读取本地保存的头像信息列表
                    cursor = cr.query(AvatarCache.CONTENT_URI, null, null, null,
                            null);
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            String objectId = cursor.getString(cursor
                                    .getColumnIndex("object_id"));
                            String picture = cursor.getString(cursor
                                    .getColumnIndex("picture"));
                            list.add(new AvatarRecord(objectId, picture));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                for (int i = 0; i < list.size(); i++) {
                    AvatarRecord record = list.get(i);
                    if (record != null) {
                        String objectId = record.objectId;
                        String picture = record.picture;

                        // 保存头像, 成功则写入本地记录
                        boolean hasSaved = true;
                        try {
                            hasSaved = NetUtils.downloadImage(UpdateAvatarService.this, picture,
                                    UserPrefs.getOauthToken(UpdateAvatarService.this), objectId, fullPath);
                        } catch (NetUtils.NetworkException e) {
                            e.printStackTrace();
                            hasSaved = false;
                        }
                        if (hasSaved) {
                            ContentValues values = new ContentValues();
                            values.put("object_id", objectId);
                            values.put("full_path", fullPath[0]);
                            values.put("picture", picture);
                            // Each successful download inserts a row with the same object_id and
                            // picture as the cached record plus the new file path.
                            cr.insert(AvatarCache.CONTENT_URI, values);
                        }
                    }
                }
            }
        });
        t.start();
    }
}

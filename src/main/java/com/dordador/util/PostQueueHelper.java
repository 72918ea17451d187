/*
 * Answers one yes-or-no question from the photo post queue table for the signed-in user.
 */
package com.dordador.util;

import android.content.Context;
import android.database.Cursor;

import com.dordador.imagetalk.providers.ImageTalkContract.PhotoPostQueue;

/**
 * Questions about the user's queue of photos to post.
 */
public final class PostQueueHelper {

	/**
	 * Whether photos wait to be posted: the rows the queue service would post, neither posted
	 * (status 4) nor being posted (status 1).
	 */
	public static boolean hasPendingPosts(Context context) {
		Cursor cursor = context.getContentResolver().query(PhotoPostQueue.CONTENT_URI,
				new String[] { "_id" }, "user_id = ? AND post_status <> 4 AND post_status <> 1",
				new String[] { UserPrefs.getUserId(context) }, null);
		try {
			// Counts only rows for the stored user id; a null cursor reads as nothing pending.
			return cursor != null && cursor.getCount() > 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}

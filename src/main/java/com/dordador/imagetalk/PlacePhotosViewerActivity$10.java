/*
 * Deletes one photo when run: it removes the photo's row from the local content provider, keyed by
 * photo id, then sends a delete request for that id to the server with the user's OAuth token.
 */
package com.dordador.imagetalk;

import android.net.Uri;

import com.dordador.imagetalk.model.Photo2;
import com.dordador.imagetalk.providers.ImageTalkContract;
import com.dordador.util.ImageUtils;
import com.dordador.util.NetUtils;
import com.dordador.util.UrlBuilder;

final class PlacePhotosViewerActivity$10 implements Runnable {
	final PlacePhotosViewerActivity activity;

	private final Photo2 photo;

	PlacePhotosViewerActivity$10(PlacePhotosViewerActivity activity, Photo2 photo) {
		this.activity = activity;
		this.photo = photo;
	}

	@Override
	public final void run() {
		//删除这个
		String url = new UrlBuilder().append(photo.id).toString();
		// The local row is deleted before the network call, so a network exception caught below
		// leaves the local copy already removed.
		try
		{
			//删除本地缓存
			Uri deleteUri = Uri.withAppendedPath(ImageTalkContract.AudioPostQueue.PHOTO_ID_URI, photo.id);
			activity.getContentResolver().delete(deleteUri, null, null);
			NetUtils.deleteJson(activity, url, ImageUtils.getOauthToken(activity));
		}
		catch (NetUtils.NetworkException e)
		{
			e.printStackTrace();
		}
	}
}

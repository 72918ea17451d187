/*
 * Posts a comment on a photo from a background thread. It builds form parameters from the saved
 * location and the text, passes the photo, text and a new UUID to access$7400, then posts to the
 * photo's comments URL and signals the result through uiHandler. The activity's commentBusy flag
 * stays true from the start until the finally block.
 */
package com.dordador.imagetalk;

import android.location.Location;

import com.dordador.imagetalk.model.Photo2;
import com.dordador.util.ImageUtils;
import com.dordador.util.NetUtils;
import com.dordador.util.UrlBuilder;
import com.dordador.util.UserPrefs;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

final class PlacePhotosViewerActivity$8 implements Runnable {
	final PlacePhotosViewerActivity activity;
	private final Photo2 photo;

	private final String content;

	PlacePhotosViewerActivity$8(PlacePhotosViewerActivity activity, Photo2 photo, String content) {
		this.activity = activity;
		this.photo = photo;
		this.content = content;
	}

	public final void run() {
		activity.commentBusy = true;

		final String url = new UrlBuilder().append(photo.id).append("comments").toString();

		ArrayList<BasicNameValuePair> parms = new ArrayList<BasicNameValuePair>();

		Location loc = UserPrefs.getSavedLocation(activity);

		// Coordinates are sent only when a saved location exists; the content parameter is always
		// sent.
		if (loc != null)
		{
			parms.add(new BasicNameValuePair("long", Double.toString(loc.getLongitude())));
			parms.add(new BasicNameValuePair("lat", Double.toString(loc.getLatitude())));
		}
		parms.add(new BasicNameValuePair("content", content));

		final String uuid = ImageUtils.newUuid();
		// access$7400 is called before the request is made, so it runs whatever the post's
		// outcome.
		PlacePhotosViewerActivity.access$7400(activity, photo, content, uuid);

		try
		{
			String oauthToken = ImageUtils.getOauthToken(activity);

			final JSONObject result = NetUtils.postJson(activity, url, oauthToken, parms);

			// A response with an id field sends 2000, any other response 3000, and a
			// NetworkException 0.
			if (result != null && result.has("id"))
			{
				activity.uiHandler.sendEmptyMessage(2000);
			}
			else
			{
				activity.uiHandler.sendEmptyMessage(3000);
			}
		}
		catch (NetUtils.NetworkException e)
		{
			activity.uiHandler.sendEmptyMessage(0);
		}
		finally
		{
			activity.commentBusy = false;
		}
	}
}

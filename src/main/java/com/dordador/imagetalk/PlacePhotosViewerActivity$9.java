/*
 * Posts a comment on a place, by id, from a background thread. A Comment2 built from the stored
 * user id and name, a new UUID, the text and the current time in seconds goes to the activity
 * through access$7500 before the request is sent. Parameters carry the saved coordinates when
 * present plus the text, and the result is signalled through uiHandler. commentBusy stays true
 * from the start until the finally block.
 */
package com.dordador.imagetalk;

import android.location.Location;

import com.dordador.imagetalk.model.Comment2;
import com.dordador.util.ImageUtils;
import com.dordador.util.NetUtils;
import com.dordador.util.UrlBuilder;
import com.dordador.util.UserPrefs;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

final class PlacePhotosViewerActivity$9 implements Runnable {
	final PlacePhotosViewerActivity activity;
	private final String placeId;

	private final String content;

	PlacePhotosViewerActivity$9(PlacePhotosViewerActivity activity, String placeId, String content) {
		this.activity = activity;
		this.placeId = placeId;
		this.content = content;
	}

	public final void run() {
		activity.commentBusy = true;

		final String url = new UrlBuilder().append("places").append(placeId).append("comments").toString();

		ArrayList<BasicNameValuePair> parms = new ArrayList<BasicNameValuePair>();

		Location loc = UserPrefs.getSavedLocation(activity);

		if (loc != null)
		{
			parms.add(new BasicNameValuePair("long", Double.toString(loc.getLongitude())));
			parms.add(new BasicNameValuePair("lat", Double.toString(loc.getLatitude())));
		}
		parms.add(new BasicNameValuePair("content", content));

		String userId = UserPrefs.getUserId(activity);
		String nick = UserPrefs.getUserName(activity);

		// The timestamp is in whole seconds: 123456789 ms divided by 1000 gives 123456, and the
		// integer division drops the fraction.
		PlacePhotosViewerActivity.access$7500(activity, new Comment2(ImageUtils.newUuid(), userId, nick, content, null, System.currentTimeMillis() / 1000, 0));

		try
		{
			String oauthToken = ImageUtils.getOauthToken(activity);

			final JSONObject result = NetUtils.postJson(activity, url, oauthToken, parms);

			// A response with an id field sends 20000, any other response 30000, and a
			// NetworkException 0; other exceptions are not caught here, but the finally block
			// still clears commentBusy.
			if (result != null && result.has("id"))
			{
				activity.uiHandler.sendEmptyMessage(20000);
			}
			else
			{
				activity.uiHandler.sendEmptyMessage(30000);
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

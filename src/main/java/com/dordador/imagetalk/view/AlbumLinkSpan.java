/*
 * Turns a run of text into a link that opens one album's viewer when tapped; the span keeps both
 * the album and the activity used to start that screen.
 */
package com.dordador.imagetalk.view;

import android.app.Activity;
import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import com.dordador.imagetalk.UserAlbumViewerActivity;
import com.dordador.imagetalk.model.Album;

/**
 * Clickable link over an album name; a tap opens the album viewer with the album.
 */
public class AlbumLinkSpan extends ClickableSpan {
	private final Album album;
	private final Activity activity;

	public AlbumLinkSpan(Album album, Activity activity) {
		this.album = album;
		this.activity = activity;
	}

	@Override
	public void onClick(View widget) {
		// Same extra as UserAlbumsActivity passes when it opens an album.
		Intent intent = new Intent(activity, UserAlbumViewerActivity.class);
		intent.putExtra("album_info", album);
		// The viewer is started from the stored activity, not from the tapped widget's context.
		activity.startActivity(intent);
	}
}

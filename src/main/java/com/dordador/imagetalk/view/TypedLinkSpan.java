/*
 * Turns a run of text into a link that opens the screen for one item by id when tapped; the link
 * type picks which ActivityLauncher method receives the id.
 */
package com.dordador.imagetalk.view;

import android.app.Activity;
import android.content.Context;
import android.text.style.ClickableSpan;
import android.view.View;

import com.dordador.util.ActivityLauncher;

/**
 * Clickable link over a user, place, photo, status, checkin or splash name; a tap opens the
 * matching screen for the id.
 */
public class TypedLinkSpan extends ClickableSpan {
	public enum LinkType {
		User, Place, Photo, Status, Checkin, Splash
	}

	private final String id;
	private final LinkType type;
	private final Context context;

	public TypedLinkSpan(String id, LinkType type, Context context) {
		this.id = id;
		this.type = type;
		this.context = context;
	}

	@Override
	public void onClick(View widget) {
		// Callers pass an Activity, or a fragment's getActivity(), as the context.
		Activity activity = (Activity) context;
		switch (type) {
		case User:
			ActivityLauncher.openUserProfileById(activity, id);
			break;
		case Place:
			ActivityLauncher.openPlacePhotos(activity, id);
			break;
		case Photo:
			ActivityLauncher.openPhotoDetailsById(activity, id);
			break;
		case Status:
			ActivityLauncher.openStatus(activity, id);
			break;
		case Checkin:
			ActivityLauncher.openCheckin(activity, id);
			break;
		case Splash:
			ActivityLauncher.openSplash(activity, id);
			break;
		// A type without a case here does nothing on tap.
		default:
			break;
		}
	}
}

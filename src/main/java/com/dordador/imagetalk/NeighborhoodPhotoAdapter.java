/*
 * Shows the photos of one PhotoGroup in a single cell layout. On tap, it opens the place photo
 * screen for that group, starting at the tapped photo's id. Each cell prefers the photo's small
 * image and otherwise passes the photo itself to the PhotoView.
 */
package com.dordador.imagetalk;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.dordador.util.ActivityLauncher;
import com.dordador.util.ImageLoader;
import com.dordador.util.PicLoader;
import com.dordador.imagetalk.model.Photo3;
import com.dordador.imagetalk.model.PhotoGroup;
import com.dordador.imagetalk.view.PhotoView;

import java.util.List;

public final class NeighborhoodPhotoAdapter extends ArrayAdapter<Photo3> implements
		AdapterView.OnItemClickListener {

	private Activity activity;
	private PhotoGroup source;
	private PicLoader picLoader;
	private ImageLoader picCache;

	public NeighborhoodPhotoAdapter(Activity activity, List<Photo3> data,
			PhotoGroup source, PicLoader picLoader, ImageLoader mImageCache) {
		super(activity, 0, data);
		this.activity = activity;
		this.source = source;
		this.picLoader = picLoader;
		this.picCache = mImageCache;
	}

	public PhotoGroup getSource() {
		return this.source;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Photo3 photo = getItem(position);
		View view = convertView;
		// There is only one layout, so any convertView is reused as is.
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(
					R.layout.neighborhood_photo_item, null);
		}
		PhotoView photoView = (PhotoView) view
				.findViewById(R.id.neighborhood_photo_item_photo);
		if (photo != null) {
			if (photo.images != null && photo.images.small != null) {
				photoView.setPicItem(picLoader, picCache, photo.images.small);
			} else {
				photoView.setPicItem(picLoader, picCache, photo);
			}
		}
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		// The adapter is read from the tapped view rather than using this, so the group and photo
		// come from whichever NeighborhoodPhotoAdapter backs that view. Taps from other adapters,
		// or on null items, are ignored.
		Object o = adapter.getAdapter();
		if (o instanceof NeighborhoodPhotoAdapter) {
			NeighborhoodPhotoAdapter adapterObj = (NeighborhoodPhotoAdapter) o;
			Photo3 photo = adapterObj.getItem(position);
			if (photo != null) {
				ActivityLauncher.openPlacePhotoWithPref(activity, adapterObj.getSource(), photo.id);
			}
		}
	}

}

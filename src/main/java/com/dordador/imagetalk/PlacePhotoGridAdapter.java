/*
 * Fills the cells of a photo grid from a list of Post2, drawing each in a PhotoView with its small
 * image when present and the post itself otherwise. FeedAdapter.onItemClick recognizes grids
 * backed by this adapter and opens the tapped post's details.
 */
package com.dordador.imagetalk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.dordador.util.ImageLoader;
import com.dordador.util.PicLoader;
import com.dordador.imagetalk.model.Post2;
import com.dordador.imagetalk.view.PhotoView;

import java.util.ArrayList;

final class PlacePhotoGridAdapter extends ArrayAdapter<Post2> {
	private ArrayList<Post2> photos;
	private PicLoader picLoader;
	private ImageLoader picCache;
	
	public PlacePhotoGridAdapter(Context context, ArrayList<Post2> data, PicLoader picLoader, ImageLoader mImageCache) {
		super(context, 0, data);
		this.photos = data;
		this.picLoader = picLoader;
		this.picCache = mImageCache;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(
					R.layout.place_photos_feed_item_grid_item, null);
		}
		Post2 photo = getItem(position);
		PhotoView photoView = (PhotoView) view
				.findViewById(R.id.place_photos_feed_item_grid_item_photo);
		// No null check is made on the item, so every element of the list must be non-null.
		if (photo.images != null && photo.images.small != null) {
			photoView.setPicItem(picLoader, picCache, photo.images.small);
		} else {
			photoView.setPicItem(picLoader, picCache, photo);
		}
		return view;
	}

}

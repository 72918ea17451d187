/*
 * Supplies grid cells that show each moment's picture through a PhotoView. It also holds a click
 * listener that opens the matching viewer for a feed item, based on which layout was tapped. The
 * adapter uses the small image when the moment carries one and otherwise hands the whole moment to
 * the PhotoView. The listener reads the clicked view's tag, so whatever binds those layouts must
 * tag them with the item to open.
 */
package com.dordador.imagetalk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.dordador.imagetalk.model.Album;
import com.dordador.imagetalk.model.ForwardInfo;
import com.dordador.imagetalk.model.Moment;
import com.dordador.imagetalk.model.Place;
import com.dordador.imagetalk.model.Timeline;
import com.dordador.imagetalk.view.PhotoView;
import com.dordador.util.ActivityLauncher;
import com.dordador.util.ImageLoader;
import com.dordador.util.PicLoader;

import java.util.ArrayList;

final class FeedGridAdapter extends ArrayAdapter<Moment> {
	
	public FeedGridAdapter(Context context, ArrayList<Moment> moments, Album listener, PicLoader loader, ImageLoader diso)
	{
		// Resource id 0 is passed because getView inflates its own layout, so ArrayAdapter never
		// inflates from it.
		super(context, 0, moments);
		items = moments;
		this.listener = listener;
		this.picLoader = loader;
		this.imageLoader = diso;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.place_photos_feed_item_grid_item, null);
		}
		
		Moment moment = getItem(position);
		PhotoView photoView = (PhotoView) convertView.findViewById(R.id.place_photos_feed_item_grid_item_photo);
		// A missing images object and a missing small image both fall back to passing the moment
		// itself.
		if (moment.images != null)
		{
			if (moment.images.small != null)
				photoView.setPicItem(picLoader, imageLoader, moment.images.small);
			else 
				photoView.setPicItem(picLoader, imageLoader, moment);
		}
		else 
			photoView.setPicItem(picLoader, imageLoader, moment);

		return convertView;
	}
	
	private ArrayList<Moment> items;
	private Album listener;
	private PicLoader picLoader;
	private ImageLoader imageLoader;
	
	/**
	 * One instance can serve every feed layout, because each click takes its data from the clicked
	 * view's tag.
	 */
	public static final class OnFeedClickListener implements View.OnClickListener { 
		public OnFeedClickListener(Activity activity) { 
			this.activity = activity;
		} 
		
		public Activity getActivity() { 
			return activity; 
		} 
		
		@Override
		public void onClick(View v) { 
			// Each case casts the tag to its expected type, so a tag of another type throws
			// ClassCastException, while a null tag makes the click do nothing. Views whose id
			// matches no case are ignored.
			switch (v.getId()) { 
				// The photo-style layouts here and below all open the feed details screen through
				// ActivityLauncher.
				case R.id.album_photo_feed_item_photo_layout: { 
					Timeline feed = (Timeline) v.getTag(); 
					if (feed != null) { 
						ActivityLauncher.openFeedDetails(activity, feed); 
					} 
					break; 
				}
				
				case R.id.avatar_feed_item_avatar_layout: { 
					Timeline feed = (Timeline) v.getTag(); 
					if (feed != null) { 
						ActivityLauncher.openFeedDetails(activity, feed); 
					} 
					break; 
				}
				
				// The status, checkin, splash, sleep and wakeup layouts instead start their viewer
				// activity directly and pass the feed under the extra key feed_info.
				case R.id.status_feed_item_content_layout: { 
					Timeline feed = (Timeline) v.getTag(); 
					if (feed != null) { 
						Intent i = new Intent(activity, StatusViewerActivity.class);
						i.putExtra("feed_info", feed);
						activity.startActivity(i);
					} 
					break; 
				}
				
				case R.id.photo_feed_item_photo_layout: { 
					Timeline feed = (Timeline) v.getTag(); 
					if (feed != null) { 
						ActivityLauncher.openFeedDetails(activity, feed); 
					} 
					break; 
				}
				
				case R.id.forward_photo_feed_item_photo_layout: { 
					Timeline feed = (Timeline) v.getTag(); 
					if (feed != null) { 
						ActivityLauncher.openFeedDetails(activity, feed); 
					} 
					break; 
				} 
				
				// This is the only case tagged with a Place rather than a Timeline. Its id, name,
				// address and coordinates are copied into a ForwardInfo for the map screen.
				case R.id.forward_place_feed_item_photo_layout: { 
					Place place = (Place) v.getTag(); 
					if (place != null) { 
						ForwardInfo fi = new ForwardInfo(
								place.id, place.name, place.address, place.longitude, place.latitude);
						ActivityLauncher.openPlaceWithMap(activity, place.id, fi); 
					} 
					break; 
				}
				
				case R.id.comment_photo_feed_item_photo_layout: { 
					Timeline feed = (Timeline) v.getTag(); 
					if (feed != null) { 
						ActivityLauncher.openFeedDetails(activity, feed); 
					} 
					break; 
				}
				
				case R.id.place_feed_item_photo_layout: { 
					Timeline feed = (Timeline) v.getTag(); 
					if (feed != null) { 
						ActivityLauncher.openFeedDetails(activity, feed); 
					} 
					break; 
				}
				
				case R.id.place_photo_feed_item_photo_layout: { 
					Timeline feed = (Timeline) v.getTag(); 
					if (feed != null) { 
						ActivityLauncher.openFeedDetails(activity, feed); 
					} 
					break; 
				} 
				
				case R.id.comment_status_feed_item_content_layout: { 
					Timeline feed = (Timeline) v.getTag(); 
					if (feed != null) { 
						Intent i = new Intent(activity, StatusViewerActivity.class);
						i.putExtra("feed_info", feed);
						activity.startActivity(i);
					} 
					break; 
				}
				
				// Both the plain and the commented checkin layouts open the same viewer with the
				// same extra.
				case R.id.checkin_feed_item_content_layout: {
					Timeline feed = (Timeline) v.getTag();
					if (feed != null) {
						Intent i = new Intent(activity, CheckinViewerActivity.class);
						i.putExtra("feed_info", feed);
						activity.startActivity(i);
					}
					break;
				}
				
				case R.id.comment_checkin_feed_item_content_layout: {
					Timeline feed = (Timeline) v.getTag();
					if (feed != null) {
						Intent i = new Intent(activity, CheckinViewerActivity.class);
						i.putExtra("feed_info", feed);
						activity.startActivity(i);
					}
					break;
				}
				
				case R.id.splash_feed_item_splash_layout: {
					Timeline feed = (Timeline) v.getTag();
					if (feed != null) {
						Intent i = new Intent(activity, SplashViewerActivity.class);
						i.putExtra("feed_info", feed);
						activity.startActivity(i);
					}
					break;
				}
				
				case R.id.comment_splash_feed_item_photo_layout: {
					Timeline feed = (Timeline) v.getTag();
					if (feed != null) {
						Intent i = new Intent(activity, SplashViewerActivity.class);
						i.putExtra("feed_info", feed);
						activity.startActivity(i);
					}
					break;
				}
				
				// Sleep and wakeup rows share one viewer class, and each passes only the tagged
				// feed.
				case R.id.sleep_feed_item_layout: {
					Timeline feed = (Timeline) v.getTag();
					if (feed != null) {
						Intent i = new Intent(activity, WakeupSleepViewerActivity.class);
						i.putExtra("feed_info", feed);
						activity.startActivity(i);
					}
					break;
				}
				
				case R.id.wakeup_feed_item_layout: {
					Timeline feed = (Timeline) v.getTag();
					if (feed != null) {
						Intent i = new Intent(activity, WakeupSleepViewerActivity.class);
						i.putExtra("feed_info", feed);
						activity.startActivity(i);
					}
					break;
				}
			} 
		} 
		
		private Activity activity; 
	}
}

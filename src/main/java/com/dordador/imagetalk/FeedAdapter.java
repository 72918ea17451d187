/*
 * Renders a mixed feed in which each item is a Timeline, and the class of its post object picks
 * both a row layout and the FeedBinder method that fills that layout. getItemViewType delegates to
 * FeedBinder.getFeedType. getView keeps a recycled view only when that reported type equals the
 * number written into the matching branch, so the two must agree for recycling to happen. Story
 * and Collection posts with several images use grid layouts and are given this adapter, whose
 * onItemClick turns a tap in such a grid into an opened photo detail screen. Rows themselves are
 * reported as disabled.
 */
package com.dordador.imagetalk;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.dordador.util.ActivityLauncher;
import com.dordador.util.ImageLoader;
import com.dordador.util.ImageUtils;
import com.dordador.util.PicLoader;

import com.dordador.imagetalk.model.ChatConversation;
import com.dordador.imagetalk.model.Collection;
import com.dordador.imagetalk.model.ConnectionItem;
import com.dordador.imagetalk.model.EntityRef;
import com.dordador.imagetalk.model.FeedPayload;
import com.dordador.imagetalk.model.Identifiable;
import com.dordador.imagetalk.model.ImageEntry;
import com.dordador.imagetalk.model.Interaction;
import com.dordador.imagetalk.model.LocationPost;
import com.dordador.imagetalk.model.LocationWeather;
import com.dordador.imagetalk.model.Location2;
import com.dordador.imagetalk.model.Moment;
import com.dordador.imagetalk.model.Photo;
import com.dordador.imagetalk.model.Place;
import com.dordador.imagetalk.model.PlaceCheckin;
import com.dordador.imagetalk.model.PlaceTag;
import com.dordador.imagetalk.model.Post;
import com.dordador.imagetalk.model.Post2;
import com.dordador.imagetalk.model.GroupPost;
import com.dordador.imagetalk.model.Reply;
import com.dordador.imagetalk.model.ShareItem;
import com.dordador.imagetalk.model.Story;
import com.dordador.imagetalk.model.Timeline;
import com.dordador.imagetalk.model.Upload;
import com.dordador.imagetalk.model.AudioEntry;
import com.dordador.imagetalk.model.FileEntry;
import com.dordador.imagetalk.model.TextEntry;
import com.dordador.imagetalk.model.VideoEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Every element is cast to Timeline in getView and getItemViewType, so although the list is typed
 * Identifiable, each entry must be a Timeline or a ClassCastException follows.
 */
public final class FeedAdapter extends ArrayAdapter<Identifiable> implements
		AdapterView.OnItemClickListener {
	/**
	 * The same list reference handed to the superclass; here it is read only for its size in
	 * getItemViewType.
	 */
	private List<Identifiable> items;
	private Activity activity;
	private PicLoader picLoader;
	private ImageLoader picCache;

	public FeedAdapter(Context context, List<Identifiable> items,
			Activity activity, ImageLoader mImageCache, PicLoader picLoader) {
		super(context, 0, items);
		this.items = items;
		this.activity = activity;
		this.picLoader = picLoader;
		this.picCache = mImageCache;
	}

	@Override
	public int getViewTypeCount() {
		// ListView sizes its recycler by this count and requires each item type to lie between 0
		// and count minus 1. The branches below use types 0 to 23, so any value
		// FeedBinder.getFeedType returns must stay under 25.
		return 25;
	}

	@Override
	public int getItemViewType(int position) {
		// A position one past the last element has no Timeline to cast, so it gets
		// IGNORE_ITEM_VIEW_TYPE, which tells the list never to recycle the view shown there.
		if (position == items.size())
			return IGNORE_ITEM_VIEW_TYPE;
		else
			return FeedBinder.getFeedType((Timeline) getItem(position));
	}

	@Override
	public boolean isEnabled(int position) {
		// Returning false for every position means the list draws no selection and dispatches no
		// item clicks for feed rows.
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The instanceof chain below is tested top to bottom and the first matching class wins, so
		// its order decides the layout if any of these model classes extend one another.
		Timeline feed = (Timeline) getItem(position);
		View view = convertView;
		if (feed.post instanceof PlaceTag) {
			// A recycled view is kept only when the item's reported type is this branch's number.
			// If getFeedType returned, say, 1 for a PlaceTag post, this check would fail on every
			// call and a fresh status layout would be inflated each time. Inflating with a null
			// parent means the root's layout_ attributes from the XML are not applied.
			if (view == null || getItemViewType(position) != 0) {
				view = LayoutInflater.from(getContext()).inflate(
						R.layout.status_feed_item, null);
			}
			FeedBinder.bindStatusFeed(view, feed, activity);
		} else if (feed.post instanceof Post) {
			if (view == null || getItemViewType(position) != 1) {
				view = LayoutInflater.from(getContext()).inflate(
						R.layout.photo_feed_item, null);
			}
			FeedBinder.bindPhotoFeed(view, feed, activity, picLoader, picCache);
		} else if (feed.post instanceof Reply) {
			if (view == null || getItemViewType(position) != 2) {
				view = LayoutInflater.from(getContext()).inflate(
						R.layout.avatar_feed_item, null);
			}
			FeedBinder.bindAvatarFeed(view, feed, activity, picLoader, picCache);
		} else if (feed.post instanceof ConnectionItem) {
			if (view == null || getItemViewType(position) != 3) {
				view = LayoutInflater.from(getContext()).inflate(
						R.layout.follow_feed_item, null);
			}
			FeedBinder.bindFollowFeed(view, feed, activity);
		} else if (feed.post instanceof ShareItem) {
			if (view == null || getItemViewType(position) != 4) {
				view = LayoutInflater.from(getContext()).inflate(
						R.layout.place_feed_item, null);
			}
			FeedBinder.bindPlacePhotoUpdateFeed(view, feed, activity,
					picLoader, picCache);
		} else if (feed.post instanceof EntityRef) {
			// A forwarded entry takes its layout from the wrapped target. A target that is neither
			// Photo nor Place gets an empty TextView.
			FeedPayload forward = ((EntityRef) feed.post).target;
			if (forward instanceof Photo) {
				if (view == null || getItemViewType(position) != 5) {
					view = LayoutInflater.from(getContext()).inflate(
							R.layout.forward_photo_feed_item, null);
				}
				FeedBinder.bindForwardPhotoFeed(view, feed, activity,
						picLoader, picCache);
			} else if (forward instanceof Place) {
				if (view == null || getItemViewType(position) != 6) {
					view = LayoutInflater.from(getContext()).inflate(
							R.layout.forward_place_feed_item, null);
				}
				FeedBinder.bindForwardPlaceFeed(view, feed, activity,
						picLoader, picCache);
			} else {
				// The placeholder TextView is built fresh on every call, and the convertView
				// passed in is dropped.
				view = new TextView(getContext());
			}
		} else if (feed.post instanceof PlaceCheckin) {
			if (view == null || getItemViewType(position) != 7) {
				view = LayoutInflater.from(getContext()).inflate(
						R.layout.follow_place_feed_item, null);
			}
			FeedBinder.bindFollowPlaceFeed(view, feed, activity);
		} else if (feed.post instanceof ChatConversation) {
			if (view == null || getItemViewType(position) != 8) {
				view = LayoutInflater.from(getContext()).inflate(
						R.layout.follow_friend_feed_item, null);
			}
			FeedBinder.bindFollowFriendFeed(view, feed, activity);
		} else if (feed.post instanceof GroupPost) {
			if (view == null || getItemViewType(position) != 9) {
				view = LayoutInflater.from(getContext()).inflate(
						R.layout.place_follower_feed_item, null);
			}
			FeedBinder.bindPlaceFollowerFeed(view, feed, activity);
		} else if (feed.post instanceof Story) {
			Story action = (Story) feed.post;
			// More than one item uses the multi-photo grid layout, type 11. A single item falls
			// back to the highlight layout, type 10. With neither, an empty TextView is shown.
			if (action.items != null && action.items.size() > 1) {
				if (view == null || getItemViewType(position) != 11) {
					view = LayoutInflater.from(getContext()).inflate(
							R.layout.place_photos_feed_item, null);
				}
				// This adapter is handed to the binder; onItemClick below is written for taps on
				// GridViews whose adapter is a PlacePhotoGridAdapter.
				FeedBinder.bindPlacePhotosFeed(view, feed, activity, this,
						picLoader, picCache);
			} else if (action.highlight != null) {
				if (view == null || getItemViewType(position) != 10) {
					view = LayoutInflater.from(getContext()).inflate(
							R.layout.place_photo_feed_item, null);
				}
				FeedBinder.bindPlacePhotoFeed(view, feed, activity, picLoader,
						picCache);
			} else {
				view = new TextView(getContext());
			}
		} else if (feed.post instanceof Interaction) {
			if (view == null || getItemViewType(position) != 12) {
				view = LayoutInflater.from(getContext()).inflate(
						R.layout.user_follower_feed_item, null);
			}
			FeedBinder.bindUserFollowerFeed(view, feed, activity);
		} else if (feed.post instanceof Collection) {
			final Collection collection = (Collection) feed.post;
			final Moment cover = collection.cover;
			final ArrayList<Moment> images = collection.images;
			// As with Story above, more than one image picks the album grid, type 14, which is
			// given this adapter. Otherwise a non-null cover picks the single-photo album layout,
			// type 13. onItemClick turns taps on a FeedGridAdapter grid into Moment-based photo
			// details.
			if (images != null && images.size() > 1) {
				if (view == null || getItemViewType(position) != 14) {
					view = LayoutInflater.from(getContext()).inflate(
							R.layout.album_photos_feed_item, null);
				}
				FeedBinder.bindAlbumPhotosFeed(view, feed, activity, this,
						picLoader, picCache);
			} else if (cover != null) {
				if (view == null || getItemViewType(position) != 13) {
					view = LayoutInflater.from(getContext()).inflate(
							R.layout.album_photo_feed_item, null);
				}
				FeedBinder.bindAlbumPhotoFeed(view, feed, activity, picLoader,
						picCache);
			}

		} else if (feed.post instanceof AudioEntry) {
			// The AudioEntry and ImageEntry branches inflate the same comment_photo_feed_item
			// layout but report types 15 and 19. The list therefore recycles them in separate
			// pools, and each is filled by a different binder.
			if (view == null || getItemViewType(position) != 15) {
				view = LayoutInflater.from(getContext()).inflate(
						R.layout.comment_photo_feed_item, null);
			}
			FeedBinder.bindCommentPhotoFeed(view, feed, activity, picLoader,
					picCache);
		} else if (feed.post instanceof ImageEntry) {
			if (view == null || getItemViewType(position) != 19) {
				view = LayoutInflater.from(getContext()).inflate(
						R.layout.comment_photo_feed_item, null);
			}
			FeedBinder.bindCommentAvatarFeed(view, feed, activity, picLoader,
					picCache);
		} else if (feed.post instanceof TextEntry) {
			if (view == null || getItemViewType(position) != 16) {
				view = LayoutInflater.from(getContext()).inflate(
						R.layout.comment_status_feed_item, null);
			}
			FeedBinder.bindCommentStatusFeed(view, feed, activity);
		} else if (feed.post instanceof Location2) {
			if (view == null || getItemViewType(position) != 17) {
				view = LayoutInflater.from(getContext()).inflate(
						R.layout.sleep_feed_item, null);
			}
			FeedBinder.bindSleepFeed(view, feed, activity);
		} else if (feed.post instanceof LocationWeather) {
			if (view == null || getItemViewType(position) != 18) {
				view = LayoutInflater.from(getContext()).inflate(
						R.layout.wakeup_feed_item, null);
			}
			FeedBinder.bindWakeupFeed(view, feed, activity);

		} else if (feed.post instanceof Upload) {
			if (view == null || getItemViewType(position) != 20) {
				view = LayoutInflater.from(getContext()).inflate(
						R.layout.splash_feed_item, null);
			}
			FeedBinder.bindSplashFeed(view, feed, activity, picLoader, picCache);

		} else if (feed.post instanceof LocationPost) {
			if (view == null || getItemViewType(position) != 21) {
				view = LayoutInflater.from(getContext()).inflate(
						R.layout.checkin_feed_item, null);
			}
			FeedBinder.bindCheckinFeed(view, feed, activity);
		} else if (feed.post instanceof FileEntry) {
			if (view == null || getItemViewType(position) != 22) {
				view = LayoutInflater.from(getContext()).inflate(
						R.layout.comment_splash_feed_item, null);
			}
			FeedBinder.bindCommentSplashFeed(view, feed, activity, picLoader,
					picCache);
		} else if (feed.post instanceof VideoEntry) {
			if (view == null || getItemViewType(position) != 23) {
				view = LayoutInflater.from(getContext()).inflate(
						R.layout.comment_checkin_feed_item, null);
			}
			FeedBinder.bindCommentCheckinFeed(view, feed, activity);
		} else {
			TextView tv = new TextView(getContext());
			view = tv;
		}

		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		// Only taps from a GridView are handled. The tapped grid's own adapter is asked for the
		// item at that position, and ImageUtils converts a Post2 or a Moment into the post object
		// openPhotoDetails takes. Grids with any other adapter are ignored.
		if (adapter instanceof GridView) {
			Adapter o = adapter.getAdapter();
			if (o instanceof PlacePhotoGridAdapter) {
				Post2 post = ((PlacePhotoGridAdapter) o).getItem(position);
				ActivityLauncher.openPhotoDetails(activity, ImageUtils.toSharePost(post));
			} else if (o instanceof FeedGridAdapter) {
				Moment photo = ((FeedGridAdapter) o).getItem(position);
				ActivityLauncher.openPhotoDetails(activity, ImageUtils.toCardPost(photo));
			}
		}

	}

}

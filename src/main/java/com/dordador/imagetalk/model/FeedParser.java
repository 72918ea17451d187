/*
 * Turns one JSON feed item into a Timeline. parseItem reads the fields every item shares (id,
 * type, times, author, application, like flag, likers, comments). It then passes the embedded
 * "object", the "items" array, "items_count" and the type string to parseEntry, which builds the
 * type-specific post. A Timeline is returned only when parseEntry yields a post, so an item with
 * an unknown type or a rejected object is dropped as a whole. Comments are ordered by one
 * comparator held in a static field and reused by every call.
 */
package com.dordador.imagetalk.model;

import android.text.TextUtils;

import com.dordador.util.ImageUtils;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FeedParser {
	/**
	 * Used only in parseItem to order each item's comments before they are wrapped in a
	 * CommentPage.
	 */
	private static final DescendingTimeComparator commentOrder = new DescendingTimeComparator();

	/**
	 * Parses one feed item; returns null when the item or its embedded
	 * object cannot be parsed.
	 */
	public static Timeline parseItem(final JSONObject jsonItem) {
		// A null item short-circuits before any Timeline is allocated.
		if (jsonItem == null) {
			return null;
		}

		final Timeline timeline = new Timeline();

		timeline.id = jsonItem.optString("id");
		// The item's "type" is kept in type and passed to parseEntry, where it chooses which entry
		// class is built.
		timeline.type = jsonItem.optString("type");
		// Creation time comes from "created_at" and timestamp from "updated_at"; optLong yields 0
		// for either key when it is absent.
		timeline.createdAt = jsonItem.optLong("created_at");
		timeline.timestamp = jsonItem.optLong("updated_at");

		JSONObject jsonAuthor = jsonItem.optJSONObject("from");
		// The author stays null when "from" is missing or is not a JSON object; the application is
		// handled the same way below.
		if (jsonAuthor != null) {
			timeline.author = new UserBrief(jsonAuthor.optString("id"),
					jsonAuthor.optString("name"));
		}

		JSONObject jsonMedia = jsonItem.optJSONObject("application");
		if (jsonMedia != null) {
			timeline.application = new StringPair2(jsonMedia.optString("id"),
					jsonMedia.optString("name"));
		}

		timeline.liked = jsonItem.optBoolean("liked");

		UserList users = null;

		JSONObject jsonLikers = jsonItem.optJSONObject("likers");
		if (jsonLikers != null) {
			// The count is the server's total and is kept apart from the list, so
			// {"count":12,"data":[three users]} gives a UserList of 12 holding three entries.
			int totalCount = jsonLikers.optInt("count");

			JSONArray jsonResults = jsonLikers.optJSONArray("data");

			ArrayList<UserBrief> list = new ArrayList<UserBrief>();

			if (jsonResults != null && jsonResults.length() > 0) {
				for (int i = 0; i < jsonResults.length(); i++) {
					JSONObject obj = jsonResults.optJSONObject(i);
					// Array entries that are not JSON objects are skipped.
					if (obj == null) {
						continue;
					}
					list.add(new UserBrief(obj.optString("id"), obj
							.optString("name")));
				}
			}
			// When "likers" is present but has no usable data, the result is a UserList with an
			// empty list; likers is null only when the "likers" object itself is missing.
			users = new UserList(totalCount, list);
		}

		CommentPage commentList = null;

		JSONObject jsonComments = jsonItem.optJSONObject("comments");
		if (jsonComments != null) {
			int total = jsonComments.optInt("count");

			JSONArray jsonResults = jsonComments.optJSONArray("data");

			ArrayList<Comment2> commentsVector = new ArrayList<Comment2>();

			if (jsonResults != null && jsonResults.length() > 0) {
				for (int i = 0; i < jsonResults.length(); i++) {
					JSONObject obj = jsonResults.optJSONObject(i);
					Comment2 comment = Comment2.fromJson(obj);
					// Entries for which Comment2.fromJson returns null are skipped, so the list
					// can be shorter than the data array.
					if (comment == null) {
						continue;
					}
					commentsVector.add(comment);
				}

				// Sorting happens after filtering and only when the raw array had entries; an
				// empty page is never sorted.
				Collections.sort(commentsVector, commentOrder);
			}

			commentList = new CommentPage(total, commentsVector);
		}

		// Likers and comments are attached before the post is parsed, but they are discarded along
		// with the Timeline if parseEntry returns null.
		timeline.likers = users;
		timeline.comments = commentList;
		timeline.post = parseEntry(jsonItem.optJSONObject("object"),
				jsonItem.optJSONArray("items"), jsonItem.optInt("items_count"),
				timeline.type);

		// A missing or rejected post rejects the whole item, so callers never see a Timeline
		// without a post.
		return timeline.post == null ? null : timeline;
	}

	/**
	 * Builds the entry matching the item type; unknown types yield null.
	 */
	private static Item2 parseEntry(final JSONObject obj,
			final JSONArray jsonItems, final int _total, final String _type) {

		// TextUtils.isEmpty is true for both null and "", and optString returns "" for an absent
		// "type", so an item without a type is rejected here.
		if (obj == null || TextUtils.isEmpty(_type)) {
			return null;
		}

		Item2 entry = null;

		String id = obj.optString("id");
		// isNull is checked first so a missing or JSON-null "message" becomes Java null instead of
		// a string from optString; "name" is read the same way in several branches.
		String text = obj.isNull("message") ? null : obj.optString("message");
		long t = obj.optLong("created_at");

		// Each branch below either assigns entry or returns null to reject the object. The same
		// names "photo", "avatar", "status", "splash" and "check_in" are reused as sub-types
		// inside the "comment" branch, where they pick a different entry class.
		if ("photo".equals(_type)) {
			String text1 = obj.optString("picture");

			final PlaceRef location = PlaceRef.fromJson(obj
					.optJSONObject("place"));
			final ImageSet images = ImageSet.fromJson(obj
					.optJSONObject("images"));
			final String mediaName = obj.isNull("name") ? null : obj
					.optString("name");
			final DeviceInfo device = DeviceInfo.fromJson(obj
					.optJSONObject("client_info"));

			entry = new Post(id, text, t, text1, location, images, mediaName,
					device);
		} else if ("status".equals(_type)) {
			final PlaceRef location = PlaceRef.fromJson(obj
					.optJSONObject("place"));
			entry = new PlaceTag(id, text, t, location);
		} else if (_type.equals("avatar")) {
			String text1 = obj.optString("picture");
			final ImageSet images = ImageSet.fromJson(obj
					.optJSONObject("images"));
			final DeviceInfo device = DeviceInfo.fromJson(obj
					.optJSONObject("client_info"));
			final String mediaName = obj.isNull("name") ? null : obj
					.optString("name");

			entry = new Reply(id, text, t, mediaName, text1, images, device);
		} else if ("follow".equals(_type)) {
			JSONObject jObj = obj.optJSONObject("requester");
			UserBrief requester = null;
			if (jObj != null) {
				requester = new UserBrief(jObj.optString("id"),
						jObj.optString("name"));
			}
			jObj = obj.optJSONObject("target");
			FollowTarget target = null;
			if (jObj != null) {
				target = new FollowTarget(jObj.optString("id"),
						ImageUtils.removeNewlines(jObj.optString("name")),
						jObj.optString("type"));
			}

			entry = new ConnectionItem(id, text, t, requester, target);
		} else if ("place".equals(_type)) {
			String text1 = obj.optString("picture");

			final PlaceRef location = PlaceRef.fromJson(obj
					.optJSONObject("place"));
			// Unlike "photo", where a missing place still yields a Post, a "place" item without a
			// parsable place is rejected.
			if (location == null) {
				return null;
			}
			final ImageSet images = ImageSet.fromJson(obj
					.optJSONObject("images"));
			final String mediaName = obj.isNull("name") ? null : obj
					.optString("name");
			final DeviceInfo device = DeviceInfo.fromJson(obj
					.optJSONObject("client_info"));

			entry = new ShareItem(id, text, t, text1, location, images,
					mediaName, device);
		} else if ("forward".equals(_type)) {
			// The numeric "type" picks the payload parser: 1 for Photo, 2 for Place, 3 for
			// ProfileStats. Any other value, or a missing target, leaves the payload null, but an
			// EntityRef is still built.
			final int type = obj.optInt("type");
			final JSONObject target = obj.optJSONObject("target");

			FeedPayload payload = null;

			if (target != null) {
				if (type == 1) {
					payload = Photo.fromJson(target);
				} else if (type == 2) {
					payload = Place.fromJson(target);
				} else if (type == 3) {
					payload = ProfileStats.fromJson(target);
				}
			}

			entry = new EntityRef(id, text, t, payload);
		} else if ("follow_place".equals(_type)) {
			JSONObject jObj = obj.optJSONObject("actor");
			UserBrief actor = null;
			if (jObj != null) {
				actor = new UserBrief(jObj.optString("id"),
						jObj.optString("name"));
			}
			PlaceRef target = PlaceRef
					.fromJson(obj.optJSONObject("target"));
			ArrayList<PlaceRef> images = null;
			// In the grouped types, "items" holds the grouped members and _total carries
			// "items_count". The list stays null, not empty, when the array is missing or empty.
			if (jsonItems != null && jsonItems.length() > 0) {
				images = new ArrayList<PlaceRef>();
				JSONObject localJSONObject6;
				for (int i = 0; i < jsonItems.length(); i++) {
					localJSONObject6 = jsonItems.optJSONObject(i);
					if (localJSONObject6 == null) {
						continue;
					}
					final PlaceRef image = PlaceRef
							.fromJson(localJSONObject6);
					if (image != null) {
						images.add(image);
					}
				}
			}

			// The object is rejected only when both the target and every item fail to parse;
			// either one alone is enough to keep it.
			if (target == null && (images == null || images.size() == 0)) {
				return null;
			}

			entry = new PlaceCheckin(id, text, t, actor, target, images,
					_total);
		} else if ("follow_friend".equals(_type)) {
			JSONObject jObj = obj.optJSONObject("actor");
			UserBrief actor = null;
			if (jObj != null) {
				actor = new UserBrief(jObj.optString("id"),
						jObj.optString("name"));
			}
			jObj = obj.optJSONObject("target");
			UserBrief target = null;
			if (jObj != null) {
				target = new UserBrief(jObj.optString("id"),
						jObj.optString("name"));
			}
			ArrayList<UserBrief> images = null;
			if (jsonItems != null && jsonItems.length() > 0) {
				images = new ArrayList<UserBrief>();
				for (int i = 0; i < jsonItems.length(); i++) {
					jObj = jsonItems.optJSONObject(i);
					if (jObj == null) {
						continue;
					}
					final UserBrief image = new UserBrief(jObj.optString("id"),
							jObj.optString("name"));
					images.add(image);
				}
			}

			entry = new ChatConversation(id, text, t, actor, target, images,
					_total);
		} else if ("place_follower".equals(_type)) {
			JSONObject jObj = obj.optJSONObject("actor");
			UserBrief actor = null;
			if (jObj != null) {
				actor = new UserBrief(jObj.optString("id"),
						jObj.optString("name"));
			}
			final PlaceRef target = PlaceRef
					.fromJson(obj.optJSONObject("target"));

			// Here the target place is required, while the follower list may be null.
			if (target == null) {
				return null;
			}

			ArrayList<UserBrief> images = null;
			if (jsonItems != null && jsonItems.length() > 0) {
				images = new ArrayList<UserBrief>();
				for (int i = 0; i < jsonItems.length(); i++) {
					jObj = jsonItems.optJSONObject(i);
					if (jObj == null) {
						continue;
					}
					final UserBrief image = new UserBrief(jObj.optString("id"),
							jObj.optString("name"));
					images.add(image);
				}
			}

			entry = new GroupPost(id, text, t, actor, target, images, _total);
		} else if ("place_photo".equals(_type)) {

			Post2 target = null;
			if (obj != null) {
				target = Post2.fromJson(obj);
			}
			ArrayList<Post2> images = null;
			if (jsonItems != null && jsonItems.length() > 0) {
				images = new ArrayList<Post2>();
				JSONObject localJSONObject6;
				for (int i = 0; i < jsonItems.length(); i++) {
					localJSONObject6 = jsonItems.optJSONObject(i);
					if (localJSONObject6 == null) {
						continue;
					}
					final Post2 image = Post2
							.fromJson(localJSONObject6);
					if (image != null) {
						images.add(image);
					}
				}
			}

			if (target == null && (images == null || images.size() == 0)) {
				return null;
			}

			entry = new Story(id, text, t, target, images, _total);
		} else if ("user_follower".equals(_type)) {
			JSONObject jObj = obj.optJSONObject("actor");
			UserBrief actor = null;
			if (jObj != null) {
				actor = new UserBrief(jObj.optString("id"),
						jObj.optString("name"));
			}
			jObj = obj.optJSONObject("target");
			UserBrief target = null;
			if (jObj != null) {
				target = new UserBrief(jObj.optString("id"),
						jObj.optString("name"));
			}
			ArrayList<UserBrief> images = null;
			if (jsonItems != null && jsonItems.length() > 0) {
				images = new ArrayList<UserBrief>();
				for (int i = 0; i < jsonItems.length(); i++) {
					jObj = jsonItems.optJSONObject(i);
					if (jObj == null) {
						continue;
					}
					final UserBrief image = new UserBrief(jObj.optString("id"),
							jObj.optString("name"));
					images.add(image);
				}
			}

			entry = new Interaction(id, text, t, actor, target, images, _total);
		} else if ("album_photo".equals(_type)) {

			// Unlike the other grouped types, this list is always non-null, possibly empty. Array
			// entries go to Moment.fromJson without a JSON-object check, and only null results are
			// dropped.
			Moment target = Moment.fromJson(obj);
			ArrayList<Moment> images = new ArrayList<Moment>();
			if (jsonItems != null && jsonItems.length() > 0) {
				JSONObject localJSONObject6;
				for (int i = 0; i < jsonItems.length(); i++) {
					localJSONObject6 = jsonItems.optJSONObject(i);
					final Moment image = Moment.fromJson(localJSONObject6);
					if (image != null) {
						images.add(image);
					}
				}
			}

			// Rejected only when neither the object itself nor any item gives a Moment.
			if (images.size() == 0 && target == null) {
				return null;
			}

			entry = new Collection(id, text, t, target, images, _total);
		} else if ("comment".equals(_type)) {
			// The nested "type" of the object decides which target class is parsed from "target".
			// The author is taken from the embedded comment, so it stays null when that comment
			// does not parse.
			final String entryType = obj.optString("type");
			final JSONObject p = obj.optJSONObject("target");
			final Comment2 comment = Comment2.fromJson(obj
					.optJSONObject("comment"));

			UserBrief author = null;
			if (comment != null) {
				author = new UserBrief(comment.authorId, comment.authorName);
			}
			ArrayList<UserBrief> subtotal = null;
			// Unlike the grouped types, this list is created whenever "items" exists, even when it
			// is empty, and entries that UserBrief.fromJson returns as null are dropped.
			if (jsonItems != null) {
				subtotal = new ArrayList<UserBrief>();
				for (int i = 0; i < jsonItems.length(); i++) {
					UserBrief localItem = UserBrief.fromJson(jsonItems
							.optJSONObject(i));
					if (localItem != null) {
						subtotal.add(localItem);
					}
				}
			}

			if ("photo".equals(entryType)) {
				Moment target = Moment.fromJson(p);
				if (target == null) {
					return null;
				}

				// In these sub-branches the entry id is the target's id rather than the outer
				// object's "id". A sub-type outside the five handled leaves entry null, so the
				// whole item is dropped.
				entry = new AudioEntry(target.id, text, t, author, subtotal,
						target, _total);
			} else if ("avatar".equals(entryType)) {
				Moment target = Moment.fromJson(p);
				if (target == null) {
					return null;
				}
				entry = new ImageEntry(target.id, text, t, author, subtotal,
						target, _total);
			} else if ("status".equals(entryType)) {
				Post3 target = Post3.fromJson(p);
				if (target == null) {
					return null;
				}

				entry = new TextEntry(target.id, text, t, author, subtotal,
						target, _total);
			} else if ("splash".equals(entryType)) {
				Moment target = Moment.fromJson(p);
				if (target == null) {
					return null;
				}

				entry = new FileEntry(target.id, text, t, author, subtotal,
						target, _total);
			} else if ("check_in".equals(entryType)) {
				Post4 target = Post4.fromJson(p);
				if (target == null) {
					return null;
				}

				entry = new VideoEntry(target.id, text, t, author, subtotal,
						target, _total);
			}
		} else if ("sleep".equals(_type)) {
			final Region location = Region.fromJson(obj
					.optJSONObject("location"));

			entry = new Location2(id, text, t, location);
		} else if ("wake".equals(_type)) {
			final Region location = Region.fromJson(obj
					.optJSONObject("location"));
			final Weather weather = Weather.fromJson(obj
					.optJSONObject("weather"));

			entry = new LocationWeather(id, text, t, weather, location);
		} else if ("splash".equals(_type)) {
			String text1 = obj.optString("picture");
			final ImageSet images = ImageSet.fromJson(obj
					.optJSONObject("images"));
			final DeviceInfo device = DeviceInfo.fromJson(obj
					.optJSONObject("client_info"));

			entry = new Upload(id, text, t, text1, images, device);
		} else if ("check_in".equals(_type)) {
			PlaceRef place = PlaceRef.fromJson(obj.optJSONObject("place"));

			// A check-in without a parsable place is rejected before any other field is read.
			if (place == null) {
				return null;
			}

			// The text stored on a check-in comes from "content"; the "message" read into text at
			// the top is not used in this branch.
			String text1 = obj.optString("content");

			Region location = null;
			Weather weather = null;

			JSONObject jObj = obj.optJSONObject("extra");
			if (jObj != null) {
				// Location and weather exist only under "extra", so both stay null when it is
				// absent.
				location = Region.fromJson(jObj.optJSONObject("location"));
				weather = Weather.fromJson(jObj.optJSONObject("weather"));
			}
			ArrayList<UserBrief> temp = null;
			JSONArray jArray = obj.optJSONArray("mentions");
			if (jArray != null) {
				temp = new ArrayList<UserBrief>();
				for (int i = 0; i < jArray.length(); i++) {
					temp.add(UserBrief.fromJson(jArray.optJSONObject(i)));
				}
			}

			// The 0.0 defaults apply only when "coordinates" is absent. If the object is present
			// but lacks "long" or "lat", optDouble returns NaN for that value instead.
			double longitude = 0.0D;
			double latitude = 0.0D;

			JSONObject tao = obj.optJSONObject("coordinates");
			if (tao != null) {
				longitude = tao.optDouble("long");
				latitude = tao.optDouble("lat");
			}

			entry = new LocationPost(id, text1, t, place, location, weather,
					temp, longitude, latitude);
		}

		// Null here means _type matched none of the branches above.
		return entry;
	}
}

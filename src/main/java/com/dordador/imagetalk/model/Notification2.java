/*
 * Models a notification about a user's action on a target item, read from and written to JSON.
 * fromJson keeps only a fixed set of types, and only when both actor and target parse. It uses
 * GuestbookEntry.fromJson3 for guestbook types and Item.fromJson for the others. The shared
 * comparator puts unread notifications before read ones and newest first within each group, while
 * getTimestamp reports createdAt.
 */
package com.dordador.imagetalk.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notification2 extends Timestamped {

	public String id;
	public String type;
	public boolean read;
	public UserBrief actor;
	public Item target;
	public long createdAt;
	public ArrayList<UserBrief> actors;
	
	public Notification2(String id, String type, boolean read,
			UserBrief actor, Item target, long createdAt, ArrayList<UserBrief> actors) {
		super();
		this.id = id;
		this.type = type;
		this.read = read;
		this.actor = actor;
		this.target = target;
		this.createdAt = createdAt;
		this.actors = actors;
	}
	
	/**
	 * Returns null for null input, for an unlisted type, or when actor or target is missing.
	 * Example: a comment whose target has type status parses, but one whose target type is unknown
	 * gets a null Item and is dropped.
	 */
	public static Notification2 fromJson(JSONObject json) {
		if (json != null) {
			Notification2 notification = null;
			String id = json.optString("id");
			String type = json.optString("type");
			boolean valid = false;
			if ("accept_request".equals(type) || "comment".equals(type) ||
					"comment_reply".equals(type) || "like".equals(type) ||
					"gb_message".equals(type) || "gb_reply".equals(type) ||
					"mention".equals(type)) {
				valid = true;
			}
			if (valid) {
				boolean read = json.optBoolean("read");
				UserBrief actor = UserBrief.fromJson(json.optJSONObject("actor"));
				JSONObject targetObject = json.optJSONObject("target");
				Item target = null;
				if (targetObject != null && !TextUtils.isEmpty(type)) {
					if ("gb_message".equals(type) || "gb_reply".equals(type)) {
						// For guestbook types, fromJson3 parses the target, and its result is held
						// in the same Item field.
						target = GuestbookEntry.fromJson3(targetObject);
					} else {
						target = Item.fromJson(targetObject);
					}
				}
				if (target != null && actor != null) {
					long createdAt = json.optLong("created_at");
					ArrayList<UserBrief> actors = null;
					JSONArray array = json.optJSONArray("actors");
					// actors stays null rather than empty when the array is absent or empty.
					// Entries that fail to parse are skipped.
					if (array != null && array.length() > 0) {
						actors = new ArrayList<UserBrief>();
						for (int i = 0, count = array.length(); i < count; i++) {
							UserBrief actor2 = UserBrief.fromJson(array.optJSONObject(i));
							if (actor2 != null) actors.add(actor2);
						}
					}
					notification = new Notification2(id, type, read, actor, target, createdAt, actors);
				}
			}
			return notification;
		} else {
			return null;
		}
	}
	
	/**
	 * actors is written only when non-empty, which matches fromJson leaving it null for an empty
	 * array. Null entries in actors are skipped.
	 */
	public JSONObject toJson() {
		try {
			JSONObject data = new JSONObject();
			data.put("id", id);
			data.put("type", type);
			data.put("read", read);
			if (actor != null) {
				data.put("actor", actor.toJson());
			}
			if (target != null) {
				data.put("target", target.toJson());
			}
			data.put("created_at", createdAt);
			if (actors != null && actors.size() > 0) {
				int size = actors.size();
				JSONArray array = new JSONArray();
				for (int i = 0; i < size; i++) {
					UserBrief user = actors.get(i);
					if (user != null) array.put(user.toJson());
				}
				data.put("actors", array);
			}
			return data;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		} 
	}
	
	/**
	 * Sorts first by read state, unread first, and then by createdAt, newest first. Example: an
	 * unread notification at time 1 sorts ahead of a read one at 9, and of two unread ones at 1
	 * and 9, the one at 9 comes first.
	 */
	public static final class NotificationComparator implements Comparator<Notification2> {

		@Override
		public final int compare(Notification2 leftObj, Notification2 rightObj) {
			if (leftObj.read && !rightObj.read) { // read message seems older than unread message
				return 1;
			} else if (!leftObj.read && rightObj.read) {
				return -1;
			} else if (leftObj.createdAt < rightObj.createdAt) {
				return 1;
			} else if (leftObj.createdAt > rightObj.createdAt) {
				return -1;
			} else {
				return 0;
			}
		}
		
	}
	
	/**
	 * A single stateless comparator, shared by all callers.
	 */
	public static final NotificationComparator comparator = new NotificationComparator();
	
	@Override
	public String getDisplayId() {
		return this.id;
	}

	@Override
	public long getTimestamp() {
		return this.createdAt;
	}
}

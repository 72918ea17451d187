/*
 * Holds one conversation between two users, parsed from a JSON object and written back with the
 * same keys. fromJson reads sender and receiver as nested objects with id and name, and maps a
 * missing or zero type to CHAT_TYPE. toJson leaves out sender or receiver when they are null.
 * ConversationComparator puts the most recently updated conversation first, and getTimestamp also
 * reports updatedAt, so timestamp-based ordering follows the latest activity.
 */
package com.dordador.imagetalk.model;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public final class Conversation extends Timestamped {

	public String id;
	public UserBrief sender;
	public UserBrief receiver;
	public long createdAt;
	public long updatedAt;
	public String title;
	public int unreadCount;
	public int messageCount;
	public int type = Conversation.CHAT_TYPE;
	
	public Conversation(String aId, UserBrief sender, UserBrief receiver, long createdAt, long updatedAt, String title, 
			int unreadCount, int messageCount, int type) {
		super();
		this.id = aId;
		this.sender = sender;
		this.receiver = receiver;
		this.createdAt = createdAt;
		this.updatedAt = updatedAt;
		this.title = title;
		this.unreadCount = unreadCount;
		this.messageCount = messageCount;
		this.type = type;
	}

	/**
	 * Returns null only when json is null. Missing keys take the opt getters' defaults: an empty
	 * string for id, and 0 for the times and counts.
	 */
	public static Conversation fromJson(JSONObject json) {
        if (json != null) {
			String id = json.optString("id");
			
			JSONObject senderObj = json.optJSONObject("sender");
			UserBrief sender = senderObj != null ? new UserBrief(senderObj.optString("id"), senderObj.optString("name")) : null;
			JSONObject receiverObj = json.optJSONObject("receiver");
			UserBrief receiver = receiverObj != null ? new UserBrief(receiverObj.optString("id"), receiverObj.optString("name")) : null;
			
			long createdAt = json.optLong("created_at");
			long updatedAt = json.optLong("updated_at");
			String title = null;
			// isNull is true both for a missing key and for an explicit JSON null, so title stays
			// null in either case instead of taking optString's text form of the null marker.
			if (!json.isNull("title")) {
				title = json.optString("title");
			}
			int unreadCount = json.optInt("unread_count");
			int messageCount = json.optInt("message_count");
			int type = json.optInt("type");
			// optInt gives 0 for a missing or non-numeric type, and 0 is mapped to CHAT_TYPE. So a
			// payload carrying type 0 reads back as 1.
			if (type == 0) {
				type = Conversation.CHAT_TYPE;
			}
			Conversation conversation = new Conversation(id, sender, receiver, createdAt,
					updatedAt, title, unreadCount, messageCount, type);
			return conversation;
		}
		return null;
		
	}
	
	/**
	 * Writes the keys fromJson reads, so a toJson then fromJson round trip keeps the fields. A
	 * JSONException is printed and null is returned, so callers must handle a null result.
	 */
	public final JSONObject toJson() {
		try {
			JSONObject object = new JSONObject();
			object.put("id", this.id);
			if (this.sender != null) {
				JSONObject senderObject = new JSONObject();
				senderObject.put("id", this.sender.id);
				senderObject.put("name", this.sender.name);
				object.put("sender", senderObject);
			}
			if (this.receiver != null) {
				JSONObject receiverObject = new JSONObject();
				receiverObject.put("id", this.receiver.id);
				receiverObject.put("name", this.receiver.name);
				object.put("receiver", receiverObject);
			}
			object.put("created_at", this.createdAt);
			object.put("updated_at", this.updatedAt);
			// A null title passed to put removes the key in org.json, so fromJson later sees it as
			// missing and keeps title null.
			object.put("title", this.title);
			object.put("unread_count", this.unreadCount);
			object.put("message_count", this.messageCount);
			object.put("type", this.type);
			return object;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		} 
	}
	
	/**
	 * Orders by updatedAt, newest first. Example: comparing a conversation at 5 with one at 9
	 * returns 1, so the one at 9 sorts first. It uses explicit comparisons instead of subtracting
	 * two longs, so it cannot overflow into an int.
	 */
	public static final class ConversationComparator implements Comparator<Conversation> {

		@Override
		public int compare(Conversation object1, Conversation object2) {
			if (object1.updatedAt < object2.updatedAt) {
				return 1;
			} else if (object1.updatedAt > object2.updatedAt) {
				return -1;
			} else {
				return 0;
			}
		}
	}
	
	public static final int CHAT_TYPE = 1;
	
	@Override
	public String getDisplayId() {
		return this.id;
	}

	@Override
	public long getTimestamp() {
		return this.updatedAt;
	}
	
}

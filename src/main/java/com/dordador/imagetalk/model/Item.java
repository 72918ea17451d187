/*
 * Represents a typed item, the kind Notification2 uses as a notification target, read from and
 * written to JSON. fromJson accepts only a fixed set of type strings and returns null for any
 * other type, so callers drop unknown kinds.
 */
package com.dordador.imagetalk.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Item {

	public String id;
	public String name;
	public String type;
	public long createdAt;
	public UserBrief author;
	public String content;
	
	public Item(String id, String name, String type, long createdAt,
			UserBrief author, String content) {
		super();
		this.id = id;
		this.name = name;
		this.type = type;
		this.createdAt = createdAt;
		this.author = author;
		this.content = content;
	}
	
	/**
	 * Returns null both for null input and for an unlisted type. A missing type reads as an empty
	 * string from optString, which is also rejected.
	 */
	public static Item fromJson(JSONObject json) {
		if (json != null) {
			Item item = null;
			String id = json.optString("id");
			String name = json.optString("name");
			String type = json.optString("type");
			boolean valid = false;
			if ("photo".equals(type) || "avatar".equals(type) || "status".equals(type) ||
					"gb_message".equals(type) || "gb_reply".equals(type) || "profile".equals(type) ||
					"user_event".equals(type) || "splash".equals(type) || "check_in".equals(type)) {
				valid = true;
			}
			if (valid) {
				long createdAt = json.optLong("created_at");
				UserBrief author = UserBrief.fromJson(json.optJSONObject("author"));
				String content = json.optString("content");
				item = new Item(id, name, type, createdAt, author, content);
			}
			return item;
		} else {
			return null;
		}
	}
	
	/**
	 * Omits author when it is null. A null name, type or content passed to put removes that key,
	 * so fromJson would then read an empty string.
	 */
	public JSONObject toJson() {
		try {
			JSONObject obj = new JSONObject();
			obj.put("id", id);
			obj.put("name", name);
			obj.put("type", type);
			obj.put("created_at", createdAt);
			if (author != null) {
				obj.put("author", author.toJson());
			}
			obj.put("content", content);
			return obj;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
}

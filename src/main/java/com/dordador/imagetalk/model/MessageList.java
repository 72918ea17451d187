/*
 * Holds one list of messages between two users, converting between JSON, the object and an Android
 * Parcel. fromJson reads the nested messages object and parses each data entry with
 * Message3.fromJson, dropping entries it rejects. It then sorts the rest oldest first with
 * MessageTimeComparator and keeps the server's count and paging. toJson writes the same nesting
 * back. writeToParcel and the private Parcel constructor must keep identical field order.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import com.dordador.widget.PagedAdapter.PagingInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MessageList implements Parcelable {

	public String id;
	public UserBrief sender;
	public UserBrief receiver;
	public long createdAt;
	public long updatedAt;
	public ArrayList<Message3> messages;
	/**
	 * Taken from messages.count and never recomputed from the list, so it can differ from
	 * messages.size(), for instance when fromJson drops entries that Message3.fromJson rejects.
	 */
	public int count;
	public PagingInfo paging;

	public MessageList(String aId, UserBrief sender, UserBrief receiver, long createdAt, long updatedAt, 
			ArrayList<Message3> messages, int count, PagingInfo paging) {
		super();
		this.id = aId;
		this.sender = sender;
		this.receiver = receiver;
		this.createdAt = createdAt;
		this.updatedAt = updatedAt;
		this.messages = messages;
		this.count = count;
		this.paging = paging;
	}

	/**
	 * Returns null only for null json. Without a messages object, the result has an empty list,
	 * count 0 and null paging.
	 */
	public static MessageList fromJson(JSONObject json) {
        if (json != null) {
			String id = json.optString("id");
			
			JSONObject senderObj = json.optJSONObject("sender");
			UserBrief sender = senderObj != null ? new UserBrief(senderObj.optString("id"), senderObj.optString("name")) : null;
			JSONObject receiverObj = json.optJSONObject("receiver");
			UserBrief receiver = receiverObj != null ? new UserBrief(receiverObj.optString("id"), receiverObj.optString("name")) : null;
			
			JSONObject object = json.optJSONObject("messages");
			
			long createdAt = json.optLong("created_at");
			long updatedAt = json.optLong("updated_at");
			int count = 0;
			ArrayList<Message3> array = new ArrayList<Message3>();
			PagingInfo paging = null;
			if (object != null) {
				count = object.optInt("count");
				JSONArray array2 = object.optJSONArray("data");
				if (array2 != null) {
					// optJSONObject gives null for a non-object element, and Message3.fromJson
					// returns null for that and for unsupported message types. Those entries are
					// skipped.
					for (int i = 0; i < array2.length(); i++) {
						Message3 message = Message3.fromJson(array2.optJSONObject(i));
						if (message != null) array.add(message);
					}
				}
				// Sorts ascending by createdAt, so messages come oldest first whatever order the
				// server sent. Collections.sort is stable, so equal timestamps keep their received
				// order.
				Collections.sort(array, timeComparator);
				paging = PagingInfo.fromJson(object.optJSONObject("paging"));
			}
			MessageList message = new MessageList(id, sender, receiver, createdAt, updatedAt,
					array, count, paging);
			return message;
		}
		return null;
		
	}
	
	/**
	 * Always writes a messages object containing count. data appears only when the list is
	 * non-null, and paging only when it is set. Messages whose toJson returns null are left out of
	 * data.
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
			JSONObject messageObject = new JSONObject();
			messageObject.put("count", this.count);
			if (this.messages != null) {
				JSONArray array = new JSONArray();
				for (int i = 0; i < this.messages.size(); i++) {
					Message3 message = this.messages.get(i);
					JSONObject item = message.toJson();
					if (item != null) array.put(item);
				}
				messageObject.put("data", array);
			}
			if (this.paging != null) {
				messageObject.put("paging", this.paging.toJson());
			}
			object.put("messages", messageObject);
			return object;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		} 
	}
	
    public static final Parcelable.Creator<MessageList> CREATOR = new Parcelable.Creator() {
        public MessageList createFromParcel(Parcel in) {
            return new MessageList(in);
        }

        public MessageList[] newArray(int size) {
            return new MessageList[size];
        }
    };
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeParcelable(sender, flags);
		dest.writeParcelable(receiver, flags);
		dest.writeLong(createdAt);
		dest.writeLong(updatedAt);
		// writeTypedList writes each Message3 through its own writeToParcel. The constructor reads
		// them back with createTypedArrayList and Message3.CREATOR, and the two calls must stay
		// paired.
		dest.writeTypedList(messages);
		dest.writeInt(count);
		dest.writeParcelable(paging, flags);
	}

	/**
	 * Reads in exactly writeToParcel's order. Because createdAt and updatedAt are both longs,
	 * swapping them here would exchange their values without any error.
	 */
	private MessageList(Parcel in) {
		id = in.readString();
		sender = in.readParcelable(UserBrief.class.getClassLoader());
		receiver = in.readParcelable(UserBrief.class.getClassLoader());
		createdAt = in.readLong();
		updatedAt = in.readLong();
		messages = in.createTypedArrayList(Message3.CREATOR);
		count = in.readInt();
		paging = in.readParcelable(PagingInfo.class.getClassLoader());
	}
	
	/**
	 * Ascending by createdAt using explicit comparisons, which avoids the overflow a long
	 * difference cast to int could produce. Example: messages at 100 and 200 compare to -1, so the
	 * one at 100 comes first.
	 */
	public static final class MessageTimeComparator implements Comparator<Message3> {

		@Override
		public final int compare(Message3 leftObj, Message3 rightObj) {
			if (leftObj.createdAt < rightObj.createdAt) {
				return -1;
			} else if (leftObj.createdAt > rightObj.createdAt) {
				return 1;
			} else {
				return 0;
			}
		}
		
	}
	
	/**
	 * A single stateless instance, reused by every fromJson sort.
	 */
	private static final MessageTimeComparator timeComparator = new MessageTimeComparator();
}

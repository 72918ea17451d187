/*
 * Models a direct message with optional shared content, converting between JSON, the object and an
 * Android Parcel. fromJson picks the parser for the share object from messageType (photo, place or
 * profile) and accepts a message without a share only when it is plain. Whenever read is true,
 * both constructors set status to Readed. Status itself goes into neither JSON nor the Parcel, and
 * note is not written to JSON. writeToParcel and the private Parcel constructor must keep the same
 * field order.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public final class Message3 implements Parcelable {

	public String id;
	public UserBrief sender;
	public UserBrief receiver;
	public String content;
	public long createdAt;
	public boolean read;
	public BaseEntity share;
	public int messageType = 1;
	public String note;
	/**
	 * Starts as Posted and becomes Readed in the constructors when read is true. Because status is
	 * not serialized, a Parcel round trip loses any other value such as Failed.
	 */
	public MessageStatus status = MessageStatus.Posted;
	
	public static enum MessageStatus {
		Posting, Posted, Failed, Readed
	}
	
	/**
	 * The album parameter is stored as share; plain messages pass null.
	 */
	public Message3(String aId, UserBrief sender, UserBrief receiver, String content, long createdAt, boolean read, int messageType, BaseEntity album) {
		super();
		this.id = aId;
		this.sender = sender;
		this.receiver = receiver;
		this.content = content;
		this.createdAt = createdAt;
		this.read = read;
		if (this.read) {
			this.status = MessageStatus.Readed;
		}
		this.messageType = messageType;
		this.share = album;
	}

	/**
	 * Returns null for null input. It also returns null when a share object comes with a type
	 * other than photo, place or profile, or when the matching parser returns null. Example: type
	 * 3 with a share object is parsed through Place3.fromJson.
	 */
	public static Message3 fromJson(JSONObject json) {
        if (json != null) {
			String id = json.optString("id");
			
			JSONObject senderObj = json.optJSONObject("sender");
			UserBrief sender = senderObj != null ? new UserBrief(senderObj.optString("id"), senderObj.optString("name")) : null;
			JSONObject receiverObj = json.optJSONObject("receiver");
			UserBrief receiver = receiverObj != null ? new UserBrief(receiverObj.optString("id"), receiverObj.optString("name")) : null;
			
			String content = json.optString("content");
			long createdAt = json.optLong("created_at");
			boolean read = json.optBoolean("read");
			int messageType = json.optInt("type");
			// A missing type reads as 0 and is treated as a plain message.
			if (messageType == 0) messageType = Message3.PLAIN_MESSAGE;
			
			JSONObject albumObject = json.optJSONObject("share");
			if (albumObject != null) {
				BaseEntity album = null;
				if (messageType == Message3.PHOTO_MESSAGE) {
					album = Photo4.fromJson(albumObject);
				} else if (messageType == Message3.PLACE_MESSAGE) {
					album = Place3.fromJson(albumObject);
				} else if (messageType == Message3.PROFILE_MESSAGE) {
					album = UserProfile.fromJson(albumObject);
				}
				if (album != null) {
					Message3 message = new Message3(id, sender, receiver, content, createdAt,
							read, messageType, album);
					return message;
				}
			} else if (messageType == Message3.PLAIN_MESSAGE) {	
				Message3 message = new Message3(id, sender, receiver, content, createdAt,
						read, messageType, null);
				return message;
			}
		}
		return null;
		
	}
	
	/**
	 * Neither note nor status is written, so a JSON round trip keeps neither. share is serialized
	 * through its own toJson.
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
			object.put("content", this.content);
			object.put("created_at", this.createdAt);
			object.put("read", this.read);
			object.put("type", this.messageType);
			if (this.share != null) {
				object.put("share", this.share.toJson());
			}
			return object;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		} 
	}
	
	public static final int PLAIN_MESSAGE = 1;
	public static final int PHOTO_MESSAGE = 2;
	public static final int PLACE_MESSAGE = 3;
	public static final int PROFILE_MESSAGE = 4;
	
	/**
	 * The Parcel constructor this calls must read fields in exactly the order writeToParcel writes
	 * them.
	 */
	public static final Parcelable.Creator<Message3> CREATOR = new Parcelable.Creator() {
        public Message3 createFromParcel(Parcel in) {
            return new Message3(in);
        }

        public Message3[] newArray(int size) {
            return new Message3[size];
        }
    };
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The order here must match Message3(Parcel) field for field. read is stored as the int 1 or 0
	 * and decoded by comparing with 1.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeParcelable(sender, flags);
		dest.writeParcelable(receiver, flags);
		dest.writeString(content);
		dest.writeLong(createdAt);
		dest.writeInt(read ? 1 : 0);
		dest.writeInt(messageType);
		dest.writeParcelable(share, flags);
		dest.writeString(note);
	}

	/**
	 * Restores fields in writeToParcel's order and recomputes status from read, since status is
	 * not in the Parcel. share is read with BaseEntity's class loader, so its concrete subtype
	 * must be loadable from that loader.
	 */
	private Message3(Parcel in) {
		id = in.readString();
		sender = in.readParcelable(UserBrief.class.getClassLoader());
		receiver = in.readParcelable(UserBrief.class.getClassLoader());
		content = in.readString();
		createdAt = in.readLong();
		read = in.readInt() == 1;
		if (read) {
			this.status = MessageStatus.Readed;
		}
		messageType = in.readInt();
		share = in.readParcelable(BaseEntity.class.getClassLoader());
		note = in.readString();
}

}

/*
 * A BaseItem for a conversation, holding sender, receiver, a participant list and an unread count,
 * and transportable as a Parcel.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class ChatConversation extends BaseItem {

    public UserBrief from;
    public UserBrief to;
    public ArrayList<UserBrief> participants;
    public int unreadCount;

    public ChatConversation(String id, String name, long createdAt, UserBrief from, UserBrief to,
                            ArrayList<UserBrief> participants, int unreadCount) {
        super(id, name, createdAt);
        this.from = from;
        this.to = to;
        this.participants = participants;
        this.unreadCount = unreadCount;
    }

    public static final Parcelable.Creator<ChatConversation> CREATOR = new Parcelable.Creator<ChatConversation>() {
        public ChatConversation createFromParcel(Parcel in) {
            return new ChatConversation(in);
        }

        public ChatConversation[] newArray(int size) {
            return new ChatConversation[size];
        }
    };

    /**
     * Writes the BaseItem fields first, then these fields in a fixed order that the Parcel
     * constructor reads back in the same sequence.
     */
    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(from, flags);
        dest.writeParcelable(to, flags);
        dest.writeTypedList(participants);
        dest.writeInt(unreadCount);
    }

    protected ChatConversation(Parcel in) {
        super(in);
        from = in.readParcelable(UserBrief.class.getClassLoader());
        to = in.readParcelable(UserBrief.class.getClassLoader());
        // Uses UserBrief.CREATOR to match writeTypedList, which stores the list elements without
        // their class names.
        participants = in.createTypedArrayList(UserBrief.CREATOR);
        unreadCount = in.readInt();
    }

}

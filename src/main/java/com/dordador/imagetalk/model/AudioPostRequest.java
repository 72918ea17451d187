/*
 * Parcelable value object for one queued voice note, holding four strings (photo id, spx path,
 * md5, pcm path), then a retry count and creation time. Writing and reading mirror each other
 * field by field, so the two methods must change together.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One voice note waiting in the audio post queue (an audio_post_queue row), keyed by the id of the
 * photo it belongs to. PostAudioQueueManageService sends it to PostAudioService as the
 * "audio_post_request" extra.
 */
public final class AudioPostRequest implements Parcelable {
    /** Id of the photo the voice note is posted to. */
    public String objectId;
    public String spxFilePath;
    /** Md5 of the spx file when it was queued. */
    public String md5;
    public String pcmFilePath;
    public int retryCount;
    public long createdAt;

    /**
     * photoId and spxFileMd5 are stored as objectId and md5, so callers and readers use different
     * names for the same values.
     */
    public AudioPostRequest(String photoId, String spxFilePath, String spxFileMd5,
            String pcmFilePath, int retryCount, long createdAt) {
        this.objectId = photoId;
        this.spxFilePath = spxFilePath;
        this.md5 = spxFileMd5;
        this.pcmFilePath = pcmFilePath;
        this.retryCount = retryCount;
        this.createdAt = createdAt;
    }

    public static final Parcelable.Creator<AudioPostRequest> CREATOR = new Parcelable.Creator<AudioPostRequest>() {
        public AudioPostRequest createFromParcel(Parcel in) {
            return new AudioPostRequest(in);
        }

        public AudioPostRequest[] newArray(int size) {
            return new AudioPostRequest[size];
        }
    };

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(objectId);
        dest.writeString(spxFilePath);
        dest.writeString(md5);
        dest.writeString(pcmFilePath);
        // retryCount goes as an int and createdAt as a long; changing either type means changing
        // the matching read in the Parcel constructor.
        dest.writeInt(retryCount);
        dest.writeLong(createdAt);
    }

    /**
     * Used only by CREATOR; it reads the six values back in write order.
     */
    private AudioPostRequest(Parcel in) {
        objectId = in.readString();
        spxFilePath = in.readString();
        md5 = in.readString();
        pcmFilePath = in.readString();
        retryCount = in.readInt();
        createdAt = in.readLong();
    }
}

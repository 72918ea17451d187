/*
 * Holds everything needed to post one queued photo as public fields, filled by a wide constructor
 * and carried between components as a Parcelable. CREATED_ORDER sorts queued items by creation
 * time, and the Pictured methods expose the file path, picture and md5 to code that handles any
 * Pictured object. Of the declared fields, 24 go into the Parcel in a fixed order; progress is the
 * only one left out.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

/**
 * One photo waiting in the post queue (a photo_post_queue row): the photo file, its text, place,
 * album, position and the recorded voice that goes with it. PostPhotoActivity sends it to
 * PostPhotoService as the "photo_post_request" extra. The md5 of the photo file is its key.
 */
public final class PhotoPostItem implements Parcelable, Pictured {
    public String name;
    public String md5;
    public String fullPath;
    public int retryCount;
    /** 1 posting, 2 waiting, 3 failed, 4 posted. */
    public int status;
    public long createdAt;
    public long updatedAt;
    public String poiId;
    public String placeName;
    public String albumId;
    public String album;
    public double longitude;
    public double latitude;
    public String srcFullPath;
    public String meta;
    public String picture;
    public String address;
    /** The place was picked from the map and still has to be created on the server. */
    public boolean createPlace;
    public float accuracy;
    public String pois;
    public String extra;
    public String spxFilePath;
    public String pcmFilePath;
    /**
     * Not set by the constructor, so it stays null until assigned; it is still parceled.
     */
    public String poiSource;
    /** Upload progress in percent, only while status is 1; not stored. */
    public int progress;

    /**
     * Several arguments are renamed on the way in: placeId becomes poiId, albumName album,
     * cameraParams meta, placeAddress address, placeNotCreated createPlace, and spxFile and
     * pcmFile the two path fields. poiSource and progress have no parameter and start as null and
     * 0.
     */
    public PhotoPostItem(String name, String md5, String fullPath, int retryCount, int status,
            long createdAt, long updatedAt, String placeId, String placeName, String albumId,
            String albumName, double longitude, double latitude, String srcFullPath,
            String cameraParams, String picture, String placeAddress, boolean placeNotCreated,
            float accuracy, String pois, String extra, String spxFile, String pcmFile) {
        this.name = name;
        this.md5 = md5;
        this.fullPath = fullPath;
        this.retryCount = retryCount;
        this.status = status;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.poiId = placeId;
        this.placeName = placeName;
        this.albumId = albumId;
        this.album = albumName;
        this.longitude = longitude;
        this.latitude = latitude;
        this.srcFullPath = srcFullPath;
        this.meta = cameraParams;
        this.picture = picture;
        this.address = placeAddress;
        this.createPlace = placeNotCreated;
        this.accuracy = accuracy;
        this.pois = pois;
        this.extra = extra;
        this.spxFilePath = spxFile;
        this.pcmFilePath = pcmFile;
    }

    /**
     * Oldest first, so queued photos are listed and posted in the order they were taken.
     */
    public static final Comparator<PhotoPostItem> CREATED_ORDER = new Comparator<PhotoPostItem>() {
        @Override
        public int compare(PhotoPostItem lhs, PhotoPostItem rhs) {
            // Compares explicitly instead of subtracting, since the difference of two longs cast
            // to an int could overflow; for createdAt 1000 and 2000 it returns -1, and equal times
            // give 0, leaving their order to the sort.
            return lhs.createdAt < rhs.createdAt ? -1 : (lhs.createdAt > rhs.createdAt ? 1 : 0);
        }
    };

    @Override
    public final String getFullPath() {
        return fullPath;
    }

    @Override
    public final String getDisplayId() {
        // The md5, not name, serves as display id, matching the queue key.
        return md5;
    }

    @Override
    public final String getPicture() {
        return picture;
    }

    /**
     * The one Pictured method that changes state; it replaces the file path that getFullPath
     * returns.
     */
    @Override
    public final void setFullPath(String path) {
        fullPath = path;
    }

    public static final Parcelable.Creator<PhotoPostItem> CREATOR = new Parcelable.Creator<PhotoPostItem>() {
        public PhotoPostItem createFromParcel(Parcel in) {
            return new PhotoPostItem(in);
        }

        public PhotoPostItem[] newArray(int size) {
            return new PhotoPostItem[size];
        }
    };

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(md5);
        dest.writeString(fullPath);
        dest.writeInt(retryCount);
        dest.writeInt(status);
        dest.writeLong(createdAt);
        dest.writeLong(updatedAt);
        dest.writeString(poiId);
        dest.writeString(placeName);
        dest.writeString(albumId);
        dest.writeString(album);
        dest.writeDouble(longitude);
        dest.writeDouble(latitude);
        dest.writeString(srcFullPath);
        dest.writeString(meta);
        dest.writeString(picture);
        dest.writeString(address);
        // createPlace is sent as int 1 or 0, and the reader treats only 1 as true.
        dest.writeInt(createPlace ? 1 : 0);
        dest.writeFloat(accuracy);
        dest.writeString(pois);
        dest.writeString(extra);
        dest.writeString(spxFilePath);
        dest.writeString(pcmFilePath);
        // progress is never written, so a copy rebuilt from a Parcel has progress 0 whatever the
        // sender showed.
        dest.writeString(poiSource);
    }

    /**
     * Reads the 24 values in the same order and types writeToParcel used; a new field has to be
     * added at the same position in both methods.
     */
    private PhotoPostItem(Parcel in) {
        name = in.readString();
        md5 = in.readString();
        fullPath = in.readString();
        retryCount = in.readInt();
        status = in.readInt();
        createdAt = in.readLong();
        updatedAt = in.readLong();
        poiId = in.readString();
        placeName = in.readString();
        albumId = in.readString();
        album = in.readString();
        longitude = in.readDouble();
        latitude = in.readDouble();
        srcFullPath = in.readString();
        meta = in.readString();
        picture = in.readString();
        address = in.readString();
        createPlace = in.readInt() == 1;
        accuracy = in.readFloat();
        pois = in.readString();
        extra = in.readString();
        spxFilePath = in.readString();
        pcmFilePath = in.readString();
        poiSource = in.readString();
    }
}

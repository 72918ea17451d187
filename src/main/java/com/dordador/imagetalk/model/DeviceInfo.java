/*
 * Describes the client device as five strings that travel to and from JSON and Android Parcels.
 * fromJson and toJson use the same snake_case keys, so a JSON round trip keeps each non-null
 * field. A null field is left out by toJson and comes back as an empty string from fromJson. Both
 * constructors are private, so instances come only from fromJson or CREATOR.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备信息
 */
public class DeviceInfo implements Parcelable {
    public String manufacturer;     // 设备制造商
    public String model;            // 设备型号
    public String platform;         // 平台类型
    public String platformVersion;  // 平台版本
    public String clientVersion;    // 客户端版本

    private DeviceInfo(final String manufacturer,
                       final String model,
                       final String platform,
                       final String platformVersion,
                       final String clientVersion) {
        this.manufacturer = manufacturer;
        this.model = model;
        this.platform = platform;
        this.platformVersion = platformVersion;
        this.clientVersion = clientVersion;
    }

    /**
     * Returns null only when json is null; each missing key becomes an empty string.
     */
    public static final DeviceInfo fromJson(final JSONObject json) {
        if (json == null) {
            return null;
        }

        final String manufacturer = json.optString("manufacturer");
        final String model = json.optString("model");
        final String platform = json.optString("platform");
        final String platformVersion = json.optString("platform_version");
        final String clientVersion = json.optString("client_version");
        return new DeviceInfo(manufacturer, model, platform, platformVersion, clientVersion);
    }

    /**
     * Builds a new JSONObject on each call. On JSONException it prints the stack trace and returns
     * null instead of a partly filled object.
     */
    public final JSONObject toJson() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("manufacturer", manufacturer);
            json.put("model", model);
            json.put("platform", platform);
            json.put("platform_version", platformVersion);
            json.put("client_version", clientVersion);
        } catch (JSONException e) {
            e.printStackTrace();
            json = null;
        }
        return json;
    }

    /**
     * Reads the five strings in the order writeToParcel writes them; keep the two in step when
     * adding a field.
     */
    private DeviceInfo(final Parcel in) {
        manufacturer = in.readString();
        model = in.readString();
        platform = in.readString();
        platformVersion = in.readString();
        clientVersion = in.readString();
    }

    public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(final Parcel source) {
            return new DeviceInfo(source);
        }

        @Override
        public DeviceInfo[] newArray(final int size) {
            return new DeviceInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(manufacturer);
        dest.writeString(model);
        dest.writeString(platform);
        dest.writeString(platformVersion);
        dest.writeString(clientVersion);
    }
}

/*
 * Describes a recorded voice clip: a server id and URL, local paths to an spx file and a pcm file,
 * a length and a creation time. The file helpers check for or delete the two local files by path.
 * isComplete tests that the server id and URL are known. fromJson, toJson and the Parcel methods
 * copy the same six fields.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceRecord implements Parcelable
{

	public String id;
	
	public String url;
	
	public String spxPath;
	
	public String pcmPath;
	
	public int recordLength;
	
	public long createdAt;
	
	
	/**
	 * The parameter order is spxPath before pcmPath, and fromJson passes them in that order.
	 */
	public VoiceRecord(String id, String url, String spxPath, String pcmPath, int length, long createdAt) 
	{
		this.id = id;
		this.url = url;
		this.pcmPath = pcmPath;
		this.spxPath = spxPath;
		this.recordLength = length;
		this.createdAt = createdAt;
	}
	
	public final void setSpxPath(String spxPath)
	{
		this.spxPath = spxPath;
	}
	
	public final void setPcmPath(String pcmPath)
	{
		this.pcmPath = pcmPath;
	}
	
	public final boolean hasSpxFile()
	{
		// Requires a set path and a file that exists at call time, so a removed file makes this
		// false even while spxPath stays set.
		return !TextUtils.isEmpty(spxPath) && (new File(spxPath)).exists();
	}
	
	public final boolean hasPcmFile()
	{
		return !TextUtils.isEmpty(pcmPath) && (new File(pcmPath).exists());
	}
	
	public final boolean isComplete()
	{
		// optString turns a missing id or url into an empty string, so a record parsed from JSON
		// without them is not complete.
		return !TextUtils.isEmpty(id) && !TextUtils.isEmpty(url);
	}
	
	
	/**
	 * Each path is handled separately and an unset one is skipped. The paths stay set afterwards,
	 * so hasSpxFile and hasPcmFile turn false once the files are gone. Exceptions are printed
	 * instead of thrown.
	 */
	public final void deleteFiles()
	{
		try {
			if(!TextUtils.isEmpty(spxPath)) (new File(spxPath)).delete();
			
			if(!TextUtils.isEmpty(pcmPath)) (new File(pcmPath)).delete();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static final VoiceRecord fromJson(JSONObject json)
	{
		VoiceRecord vr = null;
		if(json != null)
		{
			String id = json.optString("id");
			String url = json.optString("url");
			// The pcm and spx keys hold the local paths, so toJson and fromJson carry them through
			// a round trip.
			String pcm = json.optString("pcm");
			String spx = json.optString("spx");
			int recordLength = json.optInt("record_length");
			long createdAt = json.optLong("created_at");
			vr = new VoiceRecord(id, url, spx, pcm, recordLength, createdAt);
		}
		
		return vr;
	}
	
	public final JSONObject toJson()
	{
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("id", this.id);
			json.put("url", this.url);
			json.put("pcm", this.pcmPath);
			json.put("spx", this.spxPath);
			json.put("record_length", this.recordLength);
			json.put("created_at", this.createdAt);
		} catch(JSONException e) {
			json = null;
			e.printStackTrace();
		}
		
		return json;
	}
	

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.id);
		dest.writeString(this.url);
		// pcmPath is written before spxPath, unlike the constructor's argument order; the Parcel
		// constructor reads in this same order.
		dest.writeString(this.pcmPath);
		dest.writeString(this.spxPath);
		dest.writeInt(this.recordLength);
		dest.writeLong(this.createdAt);
	}
	
	private VoiceRecord(Parcel in)
	{
		this.id = in.readString();
		this.url = in.readString();
		this.pcmPath = in.readString();
		this.spxPath = in.readString();
		this.recordLength = in.readInt();
		this.createdAt = in.readLong();
	}


	public static final Parcelable.Creator<VoiceRecord> CREATOR = new Creator<VoiceRecord>() 
	{	
		@Override
		public VoiceRecord[] newArray(int size) {
			return new VoiceRecord[size];
		}
		
		@Override
		public VoiceRecord createFromParcel(Parcel in) {
			return new VoiceRecord(in);
		}
	};
	
	
}

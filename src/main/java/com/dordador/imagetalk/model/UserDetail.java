/*
 * Extends UserBrief with a pinyin string kept under the JSON key "user_pinyin". toJson writes the
 * same five keys that fromJson4 reads, so a parsed value round-trips. toString returns the name.
 */
package com.dordador.imagetalk.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserDetail extends UserBrief {
    public String pinyin;
        
    /**
     * Leaves pinyin null; only fromJson4 sets it.
     */
    public UserDetail(String id_, String name_) {
        super(id_, name_);
    }
    
    private UserDetail(String id_, String name_, String portraitUrl_, String portraitFullPath_, String pinyin_) {
        super(id_, name_, portraitUrl_, portraitFullPath_);
        this.pinyin = pinyin_;
    }

    @Override
    public final JSONObject toJson() {
    	// Returns null rather than a partial object on JSONException; a null field drops its key
    	// because org.json put removes a key whose value is null.
    	JSONObject json = null;
    	try {
            json = new JSONObject();
            json.put("id", id);
            json.put("name", name);
            json.put("portrait_url", portraitUrl);
            json.put("portrait_fullpath", portraitFullPath);
            json.put("user_pinyin", pinyin);
        } catch (JSONException e) {
            e.printStackTrace();
            json = null;
        }
        return json;
    }
    
    public static UserDetail fromJson4(JSONObject json) {
    	if (json == null) return null;
    	final String id = json.optString("id");
        final String name = json.optString("name");
        final String url = json.optString("portrait_url");
        final String path = json.optString("portrait_fullpath");
        // optString gives an empty string for a missing key, so pinyin and the other fields are
        // never null when built here.
        final String comment = json.optString("user_pinyin");
    	return new UserDetail(id, name, url, path, comment);
    }
    
    @Override
    public final String toString(){
        // Returns the name alone, which may be null for an instance built with a null name.
        return name;
    }
}

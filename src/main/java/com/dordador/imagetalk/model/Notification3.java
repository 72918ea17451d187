/*
 * Extends a notification with a free-text message. toJson adds the message to the parent's JSON,
 * and fromJson6 builds a notification from a server object. The constructor passes null as the
 * parent's last argument.
 */
package com.dordador.imagetalk.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class Notification3 extends Notification2{

    public String message;

    private Notification3(String id, String type, boolean read,
            UserBrief actor, Item target, long createdAt, String message){
        super(id, type, read, actor, target, createdAt, null);
        this.message = message;
    }

    /**
     * Returns null if the parent returned null or if adding the message failed, so callers must
     * check the result.
     */
    @Override
    public final JSONObject toJson(){
        JSONObject obj;
        try{
            obj = super.toJson();
            if(obj != null){
                obj.put("message", message);
            }
        }catch(JSONException e){
            e.printStackTrace();
            obj = null;
        }
        return obj;
    }

    public static Notification3 fromJson6(JSONObject src){
        Notification3 note = null;

        if(src != null){
            String id = src.optString("id");
            String type = src.optString("type");
            boolean isRead = src.optBoolean("read");
            UserBrief actor = UserBrief.fromJson(src.optJSONObject("actor"));
            Item target = Item.fromJson(src.optJSONObject("target"));
            long createdAt = src.optLong("created_at");

            // Starts as an empty string, so a parsed notification's message is never null.
            String message = "";
            if(src.has("message")){
                message = src.optString("message");
            }
            note = new Notification3(id, type, isRead, actor,target, createdAt, message);
        }

        return note;
    }
}

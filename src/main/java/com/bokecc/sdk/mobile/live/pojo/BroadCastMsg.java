/*
 * Wraps one broadcast message, reading content and an integer time from JSON; either key missing
 * makes the constructor throw JSONException.
 */
package com.bokecc.sdk.mobile.live.pojo;

import org.json.JSONException;
import org.json.JSONObject;

public class BroadCastMsg {

    private String content;
    private int time;

    public BroadCastMsg(JSONObject root) throws JSONException {

        this.content = root.getString("content");
        this.time = root.getInt("time");

    }

    public String getContent() {
        return content;
    }

    public int getTime() {
        return time;
    }

}

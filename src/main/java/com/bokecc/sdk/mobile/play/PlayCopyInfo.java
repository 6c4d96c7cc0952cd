/*
 * Builds play-copy data from a JSON object, reading a "desp" string and a "copies" array. Each
 * array entry gives a "priority" int and a "playurl" string, which may be rewritten to HTTPS
 * first.
 */
package com.bokecc.sdk.mobile.play;

import com.bokecc.sdk.mobile.util.HttpUtil;

import java.util.Collections;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PlayCopyInfo {

    // 视频副本信息描述
    private String description;
    // 视频副本信息<视频优先级,视频播放地址>，从优先级大到优先级小排列。
    // 同一优先级存在多个副本时，保留最后一个。
    private TreeMap<Integer, String> copies;

    public PlayCopyInfo(JSONObject jsonObject, boolean isHttps)
            throws JSONException {
        // getString, getJSONArray and getInt throw JSONException when a key is missing, so a bad
        // object aborts construction.
        this.description = jsonObject.getString("desp");
        TreeMap<Integer, String> copies = new TreeMap<Integer, String>(
                Collections.<Integer> reverseOrder());
        JSONArray jsonArray = jsonObject.getJSONArray("copies");
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject copyObj = jsonArray.getJSONObject(i);
            String playUrl = null;
            // When isHttps is true, each URL goes through HttpUtil.getHttpsUrl before it is
            // stored.
            if (isHttps) {
                playUrl = HttpUtil.getHttpsUrl(copyObj.getString("playurl"));
            } else {
                playUrl = copyObj.getString("playurl");
            }
            copies.put(copyObj.getInt("priority"), playUrl);
        }
        this.copies = copies;
    }

    /**
     * Leaves both description and copies null, so getCopies returns null for objects built this
     * way.
     */
    public PlayCopyInfo() {

    }

    public String getDescription() {
        return description;
    }

    public TreeMap<Integer, String> getCopies() {
        return copies;
    }
}

/*
 * Holds a video's state, parsed from a JSON reply, plus the definition, priority and play URL that
 * a caller chooses later through setters. The JSON constructor leaves those three fields at 0 or
 * null.
 */
package com.bokecc.sdk.mobile.play;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 播放信息: 播放信息应答中 response.video 的状态, 标题与默认清晰度, 以及当前选用的清晰度与地址
 */
public class PlayInfo {

    private String upid;
    private String title;
    private String statusInfo;
    private int status;
    private int defaultDefinition;
    private int currentDefinition;
    private int priority;
    private String playUrl;

    public PlayInfo() {
    }

    public PlayInfo(JSONObject whole) throws JSONException {
        // Both the "response" and "video" objects must exist, or getJSONObject throws
        // JSONException.
        JSONObject video = whole.getJSONObject("response").getJSONObject("video");
        // Status is the only required field. A missing or non-integer status throws, while the
        // optional fields below fall back to defaults instead of throwing.
        status = video.getInt("status");
        title = video.optString("title");
        statusInfo = video.optString("statusinfo");
        defaultDefinition = video.optInt("defaultquality");
        upid = video.optString("upid");
    }

    public String getUpid() {
        return upid;
    }

    public String getTitle() {
        return title;
    }

    public String getStatusInfo() {
        return statusInfo;
    }

    public int getStatus() {
        return status;
    }

    /** 0: 正常 */
    public boolean isNormal() {
        // An instance built with the no-argument constructor also reports normal, since its status
        // starts at 0.
        return status == 0;
    }

    public int getDefaultDefinition() {
        return defaultDefinition;
    }

    public void setDefaultDefinition(int defaultDefinition) {
        this.defaultDefinition = defaultDefinition;
    }

    public int getCurrentDefinition() {
        return currentDefinition;
    }

    public void setCurrentDefinition(int currentDefinition) {
        this.currentDefinition = currentDefinition;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    public void setPlayUrl(String playUrl) {
        this.playUrl = playUrl;
    }
}

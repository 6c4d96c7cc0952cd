/*
 * Holds the start and end times of a replayed live session as strings, read from JSON.
 */
package com.bokecc.sdk.mobile.live.replay.pojo;

import org.json.JSONException;
import org.json.JSONObject;

public class ReplayLiveInfo {
    private String startTime; // 直播开始时间
    private String endTime; // 直播结束时间
    
    public ReplayLiveInfo(){
    }

    /**
     * A missing startTime or endTime becomes an empty string, while the no-argument constructor
     * leaves both as null.
     */
    public ReplayLiveInfo(JSONObject replayJsonObject) throws JSONException {
        if(replayJsonObject.has("startTime")) {
            startTime = replayJsonObject.getString("startTime");
        } else {
            startTime = "";
        }

        if(replayJsonObject.has("endTime")) {
            endTime = replayJsonObject.getString("endTime");
        } else {
            endTime = "";
        }

    }
    public void setStartTime(String start) {
        startTime = start;
    }
    public void setEndTime(String end) {
        endTime = end;
    }
    public String getStartTime(){
        return startTime;
    }
    public String getEndTime(){
        return endTime;
    }

}

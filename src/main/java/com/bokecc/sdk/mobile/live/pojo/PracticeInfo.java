/*
 * Parses one practice record from JSON, building one Option per element of its options array.
 * Every key is required, so a missing field or option key makes the constructor throw
 * JSONException and no object is returned.
 */
package com.bokecc.sdk.mobile.live.pojo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PracticeInfo {

    private String id;

    private int type;

    private int status;

    private String publishTime;

    private boolean isAnswered;

    private ArrayList<Option> options;

    public PracticeInfo(JSONObject jsonObject) throws JSONException {
        this.id = jsonObject.getString("id");
        this.type = jsonObject.getInt("type");
        this.status = jsonObject.getInt("status");
        this.publishTime = jsonObject.getString("publishTime");
        this.isAnswered = jsonObject.getBoolean("isAnswered");
        // The list is created fresh and filled in array order, so getOptions keeps the server's
        // order, and an empty array gives an empty list rather than null.
        this.options = new ArrayList<Option>();
        JSONArray jsonArray = jsonObject.getJSONArray("options");
        for (int i = 0; i < jsonArray.length(); i++) {
            options.add(new Option(jsonArray.getJSONObject(i)));
        }
    }

    public String getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }

    public String getPublishTime() {
        return publishTime;
    }

    public boolean isAnswered() {
        return isAnswered;
    }

    public ArrayList<Option> getOptions() {
        return options;
    }

    /**
     * Option is an inner, non-static class, so each instance holds a reference to its
     * PracticeInfo, and outside code can create one only through an existing instance, as
     * practiceInfo.new Option(json).
     */
    public class Option {
        private String id;

        private int index;

        public Option(JSONObject jsonObject) throws JSONException {
            this.id = jsonObject.getString("id");
            this.index = jsonObject.getInt("index");
        }

        public String getId() {
            return id;
        }

        public int getIndex() {
            return index;
        }
    }

}

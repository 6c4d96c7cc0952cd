/*
 * Holds a replay viewer's id, name and group id, read once from a JSON object and then exposed
 * only through getters.
 */
package com.bokecc.sdk.mobile.live.replay.pojo;

import org.json.JSONObject;

/**
 * 回放观看者信息; 缺省字段为空字符串
 */
public class Viewer {

    private String id;
    private String name;
    private String groupId;

    /**
     * Reads the keys "id", "name" and "groupId"; no reference to jsonObject is kept.
     */
    public Viewer(JSONObject jsonObject) {
        id = jsonObject.optString("id");
        name = jsonObject.optString("name");
        groupId = jsonObject.optString("groupId");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getGroupId() {
        return groupId;
    }
}

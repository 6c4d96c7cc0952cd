/*
 * A draw item stored with ObjectBox: the JSON constructor copies time, data and pageNum into
 * fields and keeps the whole object's text in drawData, which toString returns.
 */
package com.bokecc.sdk.mobile.live.replay.pojo;

import org.json.JSONException;
import org.json.JSONObject;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

/**
 * 回放画笔数据 (ObjectBox 实体, MyObjectBox / ReplayDrawDataCursor / ReplayDrawData_ 由它生成):
 * the draw item {time, pageNum, data} and, in drawData, the whole item as JSON text.
 */
@Entity
public class ReplayDrawData {

    @Id
    long id;
    public int time;
    String data;
    int pageNum;
    String drawData;

    public ReplayDrawData() {
    }

    /**
     * getInt and getString throw JSONException when a key is missing or has the wrong type, so an
     * incomplete item is rejected.
     */
    public ReplayDrawData(JSONObject jsonObject) throws JSONException {
        time = jsonObject.getInt("time");
        data = jsonObject.getString("data");
        pageNum = jsonObject.getInt("pageNum");
        drawData = jsonObject.toString();
    }

    public int getTime() {
        return time;
    }

    public String getData() {
        return data;
    }

    public int getPageNum() {
        return pageNum;
    }

    @Override
    public String toString() {
        return drawData;
    }
}

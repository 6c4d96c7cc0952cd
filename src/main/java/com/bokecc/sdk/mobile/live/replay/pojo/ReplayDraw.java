/*
 * Holds one whiteboard draw event from a replay: its time, its data string and its page number,
 * all required in the source JSON. toString returns the JSON text captured in the constructor, so
 * later setter calls never change what toString returns.
 */
package com.bokecc.sdk.mobile.live.replay.pojo;

import org.json.JSONException;
import org.json.JSONObject;

public class ReplayDraw implements ReplayDrawInterface{
	private int time;
	private String data;
	private int pageNum;
	private String json;
	
	@Override
	public String toString(){
		return json;
	}
	
	public ReplayDraw(JSONObject drawObject) throws JSONException{
		time = drawObject.getInt("time");
		data = drawObject.getString("data");
		pageNum = drawObject.getInt("pageNum");
		json = drawObject.toString();
	}
	
	@Override
	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public int getPageNum() {
		return pageNum;
	}

	public void setPageNum(int pageNum) {
		this.pageNum = pageNum;
	}


}

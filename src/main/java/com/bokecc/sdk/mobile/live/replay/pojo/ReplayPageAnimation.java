package com.bokecc.sdk.mobile.live.replay.pojo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one replay page-animation event. time, encryptDocId, pageNum and step must all be present
 * in the JSON, or JSONException is thrown. toString returns the JSON text captured in the
 * constructor, so setter calls never change it.
 */
public class ReplayPageAnimation implements ReplayDrawInterface{
	private int time;
	private String encryptDocId;
	private int pageNum;
	private int step;
	private String json;
	
	public ReplayPageAnimation(JSONObject pageAnimationObject) throws JSONException{
		time = pageAnimationObject.getInt("time");
		encryptDocId = pageAnimationObject.getString("encryptDocId");
		pageNum = pageAnimationObject.getInt("pageNum");
		step = pageAnimationObject.getInt("step");
		json = pageAnimationObject.toString();
	}

	@Override
	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public String getEncryptDocId() {
		return encryptDocId;
	}

	public void setEncryptDocId(String encryptDocId) {
		this.encryptDocId = encryptDocId;
	}

	public int getPageNum() {
		return pageNum;
	}

	public void setPageNum(int pageNum) {
		this.pageNum = pageNum;
	}

	public int getStep() {
		return step;
	}

	public void setStep(int step) {
		this.step = step;
	}
	
	@Override
	public String toString(){
		return json;
	}
	
}

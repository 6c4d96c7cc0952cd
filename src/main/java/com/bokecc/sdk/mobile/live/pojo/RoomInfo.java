/*
 * Holds a live room's settings parsed from JSON. id, name, desc, barrage and playPass are
 * required, while each remaining setting falls back to a default when its key is absent. The
 * no-arg constructor skips those defaults entirely, leaving strings null and every int 0.
 */
package com.bokecc.sdk.mobile.live.pojo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 直播间详细信息
 */
public class RoomInfo {

	private String id; // 直播间id
	private String name; // 直播间名字
	private String desc; // 直播间说明
	private String barrage; // 弹幕开启状态 0关闭 1开启
	private String playPass; // 观看密码 默认为空
	private int dvr; // 小于0为开启课程拖拽30分钟，大于0为开启课程拖拽时间按设定的时间（分钟），不想控制拖拽，不传该值或者为负数
	private int delayTime; // 直播间延时时间，默认为0,实际使用时送直播流的时候自行开启延时
	private int multiQuality; // 是否允许多线路 0 否, 1是
	private int documentDisplayMode; // 文档显示模式，0：只显示ppt，1：只显示摄像头，2：既显示ppt，也显示摄像头
	private int isBan; // 直播间聊天是否禁用,1:禁用,0:不禁用
	private int showUserCount; // 直播间用户数量是否显示,-1,不显示,1显示,例外,0表示未设置
	private String liveStartTime; // 直播开始时间

	public RoomInfo() {

	}

	public RoomInfo(JSONObject jsonObject) throws JSONException {
		id = jsonObject.getString("id");
		name = jsonObject.getString("name");
		desc = jsonObject.getString("desc");
		barrage = jsonObject.getString("barrage");
		playPass = jsonObject.getString("playPass");
		// dvr and delayTime have no else branch and so stay 0 when absent.
		if (jsonObject.has("dvr")) {
			dvr = jsonObject.getInt("dvr");
		}
		if (jsonObject.has("delayTime")) {
			delayTime = jsonObject.getInt("delayTime");
		}
		if (jsonObject.has("multiQuality")) {
			multiQuality = jsonObject.getInt("multiQuality");
		} else {
			multiQuality = 0;
		}

		// Absent display mode defaults to 1, not 0, and absent showUserCount also defaults to 1,
		// so the no-arg constructor's 0 differs from the parsed defaults for both.
		if (jsonObject.has("documentDisplayMode")) {
			documentDisplayMode = jsonObject.getInt("documentDisplayMode");
		} else {
			documentDisplayMode = 1;
		}
		
		if (jsonObject.has("isBan")) {
			isBan = jsonObject.getInt("isBan");
		} else {
			isBan = 0;
		}
		if (jsonObject.has("showUserCount")) {
			showUserCount = jsonObject.getInt("showUserCount");
		} else {
			showUserCount = 1;
		}
		// Absent start time becomes an empty string, not null.
		if(jsonObject.has("liveStartTime")){
		    liveStartTime = jsonObject.getString("liveStartTime");
        }else{
		    liveStartTime = "";
        }
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getBarrage() {
		return barrage;
	}

	public void setBarrage(String barrage) {
		this.barrage = barrage;
	}

	public String getPlayPass() {
		return playPass;
	}

	public void setPlayPass(String playPass) {
		this.playPass = playPass;
	}

	public int getDvr() {
		return dvr;
	}

	public void setDvr(int dvr) {
		this.dvr = dvr;
	}

	public int getDelayTime() {
		return delayTime;
	}

	public void setDelayTime(int delayTime) {
		this.delayTime = delayTime;
	}

	public int getMultiQuality() {
		return multiQuality;
	}

	public int getDocumentDisplayMode() {
		return documentDisplayMode;
	}

    public void setIsBan(int isBan) {
        this.isBan = isBan;
    }

    public int getIsBan() {
        return isBan;
    }
    
    public int getShowUserCount() {
    	return showUserCount;
    }

    /**
     * Returns the liveStartTime value read from JSON, or an empty string when it was absent.
     */
    public String getEstimateStartTime(){
		return liveStartTime;
	}
}

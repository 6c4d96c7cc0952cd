/*
 * Carries the outcome of a replay-info request: the status code and message from DWResponse plus
 * the play duration, the play URL, the secure play URL and a pcm token. The no-argument
 * constructor builds a success result with code 2000.
 */
package com.bokecc.sdk.mobile.live.replay.entity;

import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.response.DWResponse;

public class ReplayResultInfo extends DWResponse {
	private int duration;
	private String playUrl;
	private String securePlayUrl;
	private String pcmToken;

	public void setDuration(int duration){
		this.duration = duration;
	}

	public ReplayResultInfo(int code, String msg) {
		super(code, msg);
	}

	public ReplayResultInfo() {
		this(2000, "replay result ok");
	}

	public String getPlayUrl() {
		return playUrl;
	}

	public void setPlayUrl(String playUrl) {
		this.playUrl = playUrl;
	}

	public String getSecurePlayUrl() {
		return securePlayUrl;
	}

	public void setSecurePlayUrl(String securePlayUrl) {
		this.securePlayUrl = securePlayUrl;
	}

	public String getPcmToken() {
		return pcmToken;
	}

	public void setPcmToken(String pcmToken) {
		this.pcmToken = pcmToken;
	}

	public int getDuration() {
		return duration;
	}
	
	/**
	 * The duration arrives as text and is parsed with Integer.valueOf. Any string that does not
	 * parse, such as "12.5", an empty string or null, is logged and stored as 0. For example,
	 * "125" becomes 125.
	 */
	public void setDuration(String duration){
		try{
			this.duration = Integer.valueOf(duration);
		}catch(NumberFormatException e){
			ELog.d(ReplayResultInfo.class.getName(), "duration parse int format exception");
			this.duration = 0;
		}
	}
	
}

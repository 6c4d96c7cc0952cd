/*
 * Holds one replay broadcast message parsed from JSON. content, time, publisherId and
 * publisherName are required. Only the content and the time can be read back.
 */
package com.bokecc.sdk.mobile.live.replay.pojo;

import org.json.JSONException;
import org.json.JSONObject;

public class ReplayBroadCastMsg{
	private String content;
	private int time;
	private String publisherId;
	private String publisherName;
	private String publisherRole;

	public ReplayBroadCastMsg(JSONObject replayJsonObject) throws JSONException {
		content = replayJsonObject.getString("content");
		time = replayJsonObject.getInt("time");
		publisherId = replayJsonObject.getString("publisherId");
		publisherName = replayJsonObject.getString("publisherName");
		// optString returns an empty string when publisherRole is absent, where getString would
		// throw.
		publisherRole = replayJsonObject.optString("publisherRole");
	}
	
	public String getContent() {
		return content;
	}
	
	public int getTime() {
		return time;
	}
}

/*
 * Holds one replay chat message parsed from JSON, and also serves as its own comparator for
 * ordering chat messages by time.
 */
package com.bokecc.sdk.mobile.live.replay.pojo;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class ReplayChatMsg implements Comparator<ReplayChatMsg> {

	private String avatar;
	private String userRole;
	/**
	 * The JSON key names for the optional avatar and role fields.
	 */
	private String avatarKey = "userAvatar";
	private String roleKey = "userRole";

	private String content;
	private int time;
	private String userName;
	private String userId;
	private String userCustomMark;
	private String groupId;
	private String status;

	public ReplayChatMsg() {
	}

	public String getUserRole() {
		return userRole;
	}

	/**
	 * Returns this, so the call can be chained.
	 */
	public ReplayChatMsg setUserRole(String userRole) {
		this.userRole = userRole;
		return this;
	}

	/**
	 * content, userName, userId and time are required, and a missing one throws JSONException. The
	 * avatar and role stay null when absent. The other optional fields get defaults instead: an
	 * empty string for groupId and userCustomMark, and "0" for status.
	 */
	public ReplayChatMsg(JSONObject replayJsonObject) throws JSONException {
		content = replayJsonObject.getString("content");
		userName = replayJsonObject.getString("userName");
		userId = replayJsonObject.getString("userId");
		time = replayJsonObject.getInt("time");
		if (replayJsonObject.has(avatarKey)) {
			avatar = replayJsonObject.getString(avatarKey);
		}

		if (replayJsonObject.has(roleKey)) {
			userRole = replayJsonObject.getString(roleKey);
		}

		if (replayJsonObject.has("groupId")) {
			groupId = replayJsonObject.getString("groupId");
		} else {
			groupId = "";
		}

		userCustomMark = "";
		if (replayJsonObject.has("userCustomMark")) {
			userCustomMark = replayJsonObject.getString("userCustomMark");
		}

		if (replayJsonObject.has("status")) {
			status = replayJsonObject.getString("status");
		} else {
			status = "0";
		}
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserCustomMark() {
		return userCustomMark;
	}

	public void setUserCustomMark(String userCustomMark) {
		this.userCustomMark = userCustomMark;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	@Override
	public String toString() {
		// Includes only the content, time, user name and user id.
		return "ReplayChatMsg [content=" + content + ", time=" + time + ", userName=" + userName + ", userId=" + userId + "]";
	}

	/**
	 * Equal times return 1, never 0, so sorted sets built with this comparator keep every message
	 * with a repeated time. Otherwise the order is ascending: a time of 3 against 7 gives -1.
	 */
	@Override
	public int compare(ReplayChatMsg lhs, ReplayChatMsg rhs) {
		int left = lhs.getTime();
		int right = rhs.getTime();
        if(left==right)
        {
			return 1;
		}
		return left<right ? -1 : 1;//使用升序
	}

}

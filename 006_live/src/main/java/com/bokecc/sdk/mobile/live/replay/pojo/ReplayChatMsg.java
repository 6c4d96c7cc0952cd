/*
 * Holds one chat message of a replay. It is filled either through setters or from a JSON object by
 * the second constructor. The JSON constructor requires content, userName, userId and time. It
 * gives defaults for optional keys, so a parsed message has "" or "0" instead of null for groupId,
 * userCustomMark and status. The class is also its own Comparator and orders messages by their
 * time value, so any instance can sort a list.
 */
package com.bokecc.sdk.mobile.live.replay.pojo;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 回放聊天消息类（一条）
 */

public class ReplayChatMsg implements Comparator<ReplayChatMsg> {
    private String content;
    private int time;
    private String userName;
    private String userId;

    /**
     * Stays null when the JSON has no userAvatar key.
     */
    private String avatar;
    // 消息的状态，缺省为 "0"
    private String status;

    //userAvatar
    private String avatarJsonStr = "userAvatar";

    private String userRole; // 角色的描述

    /**
     * Read from the JSON key "role" and stays 0 when that key is missing.
     */
    private int classRole;

    private String userRoleStr = "userRole";

    /**
     * 获取或设置用户自定义标记
     */
    public String getUserCustomMark() {
        return userCustomMark;
    }

    public void setUserCustomMark(String userCustomMark) {
        this.userCustomMark = userCustomMark;
    }

    private String userCustomMark;

    private String groupId;

    public ReplayChatMsg() {
    }


    /**
     * 获取用户角色
     */
    public int getClassRole() {
        return classRole;
    }

    public void setClassRole(int classRole) {
        this.classRole = classRole;
    }


    /**
     * 获取或设置用户角色描述
     */
    public String getUserRole() {
        return userRole;
    }

    /**
     * Unlike the other setters this returns the message itself, so calls can be chained.
     */
    public ReplayChatMsg setUserRole(String userRole) {
        this.userRole = userRole;
        return this;
    }

    /**
     * Parses one message; a missing content, userName, userId or time key throws JSONException and
     * no object is produced.
     */
    public ReplayChatMsg(JSONObject replayJsonObject) throws JSONException {
        content = replayJsonObject.getString("content");
        userName = replayJsonObject.getString("userName");
        userId = replayJsonObject.getString("userId");
        time = replayJsonObject.getInt("time");
        if (replayJsonObject.has(avatarJsonStr)) {
            avatar = replayJsonObject.getString(avatarJsonStr);
        }
        if (replayJsonObject.has(userRoleStr)) {
            userRole = replayJsonObject.getString(userRoleStr);
        }
        if (replayJsonObject.has("role")) {
            classRole  = replayJsonObject.getInt("role");
        }
        // Falls back to an empty string, so a freshly parsed message returns "" from getGroupId
        // instead of null.
        if (replayJsonObject.has("groupId")){
            groupId = replayJsonObject.getString("groupId");
        } else {
            groupId = "";
        }

        // Preset to empty so that a missing userCustomMark key leaves "" rather than null.
        userCustomMark = "";
        if (replayJsonObject.has("userCustomMark")) {
            userCustomMark = replayJsonObject.getString("userCustomMark");
        }

        if (replayJsonObject.has("status")){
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
        // Only content, time, userName and userId are printed; avatar, roles, group and status are
        // left out.
        return "ReplayChatMsg [content=" + content + ", time=" + time + ", userName=" + userName + ", userId=" + userId + "]";
    }

    @Override
    public int compare(ReplayChatMsg lhs, ReplayChatMsg rhs) {
        // Messages compare by time only, with the smaller time first: time 12 against 30 gives -1,
        // and 30 against 12 gives 1.
        int lTime = lhs.getTime();
        int rTime = rhs.getTime();
        if (lTime == rTime) {
            return 1;
        } else if (lTime < rTime) {
            return -1;
        } else {
            return 1;
        }
    }

}

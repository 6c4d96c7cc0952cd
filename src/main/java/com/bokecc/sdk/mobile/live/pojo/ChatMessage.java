/*
 * Holds one chat message, filled from three JSON shapes, each with its own key names: a live chat
 * object through the constructor, a private reply through setPrivateAnswer and a history record
 * through setHistoryChat. When absent, chatId, groupId and userCustomMark fall back to "" and
 * status to "0", while a live message without avatar or role leaves those fields null.
 * setPrivateAnswer sets none of chatId, userCustomMark or status, so those keep whatever the
 * object already held, null on a fresh ChatMessage().
 */
package com.bokecc.sdk.mobile.live.pojo;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessage {

    private String chatId; // 聊天ID
    private String userId;
    private String userName;
    private String message;
    private String time;
    /**
     * No setter exists for this flag: the constructor and setPrivateAnswer store the caller's
     * argument, and setHistoryChat always stores true.
     */
    private boolean isPublic;
    private String avatar;
    private String userRole;
    private String userCustomMark; // 发送者身份标记
    private String groupId;

    private String status;  // 缺省为 "0"

    public String getUserCustomMark() {
        return userCustomMark;
    }

    public void setUserCustomMark(String userCustomMark) {
        this.userCustomMark = userCustomMark;
    }

    public String getUserRole() {
        return userRole;
    }

    public void setUserRole(String userRole) {
        this.userRole = userRole;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public ChatMessage() {
    }

    /**
     * Live keys are lower-case (userid, username, msg, useravatar, userrole), unlike the
     * camel-case history keys.
     */
    public ChatMessage(JSONObject root, boolean isPublic) throws JSONException {
        this.userId = root.getString("userid");
        this.userName = root.getString("username");
        this.message = root.getString("msg");
        this.time = root.getString("time");
        this.isPublic = isPublic;
        if (root.has("chatId")) {
            this.chatId = root.getString("chatId");
        } else {
            this.chatId = "";
        }
        // Unlike chatId and groupId, a missing avatar or role leaves the field untouched rather
        // than setting "".
        if (root.has("useravatar")) {
            this.avatar = root.getString("useravatar");
        }
        if (root.has("userrole")) {
            this.userRole = root.getString("userrole");
        }
        if (root.has("groupId")) {
            this.groupId = root.getString("groupId");
        } else {
            this.groupId = "";
        }
        // Set to "" first so the field is never null after this constructor, with or without the
        // key.
        this.userCustomMark = "";
        if (root.has("usercustommark")) {
            this.userCustomMark = root.getString("usercustommark");
        }
        if (root.has("status")) {
            this.status = root.getString("status");
        } else {
            this.status = "0";
        }
    }

    /**
     * A private reply carries the sender under "from"-prefixed keys (fromuserid, fromusername,
     * fromuserrole), while the avatar key is the plain useravatar.
     */
    public void setPrivateAnswer(JSONObject value, boolean isPublic) throws JSONException {
        this.userId = value.getString("fromuserid");
        this.userName = value.getString("fromusername");
        this.message = value.getString("msg");
        this.time = value.getString("time");
        this.isPublic = isPublic;
        if (value.has("useravatar")) {
            this.avatar = value.getString("useravatar");
        }
        if (value.has("fromuserrole")) {
            this.userRole = value.getString("fromuserrole");
        }
        if (value.has("groupId")) {
            groupId = value.getString("groupId");
        } else {
            groupId = "";
        }
    }

    /**
     * History records keep the text under "content", and userAvatar and userRole are required
     * here, so a record lacking them throws JSONException where the live constructor would skip
     * them.
     */
    public void setHistoryChat(JSONObject jsonObject) throws JSONException {
        if (jsonObject.has("chatId")) {
            this.chatId = jsonObject.getString("chatId");
        } else {
            this.chatId = "";
        }
        this.userId = jsonObject.getString("userId");
        this.userName = jsonObject.getString("userName");
        this.message = jsonObject.getString("content");
        this.avatar = jsonObject.getString("userAvatar");
        this.time = jsonObject.getString("time");
        this.userRole = jsonObject.getString("userRole");
        this.isPublic = true;

        this.userCustomMark = "";
        if (jsonObject.has("userCustomMark")) {
            this.userCustomMark = jsonObject.getString("userCustomMark");
        }

        if (jsonObject.has("groupId")) {
            this.groupId = jsonObject.getString("groupId");
        } else {
            this.groupId = "";
        }

        if (jsonObject.has("status")) {
            this.status = jsonObject.getString("status");
        } else {
            this.status = "0";
        }
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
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
        // Prints only four fields and labels the time value as currentTime.
        return "ChatMessage{" +
                "userId='" + userId + '\'' +
                ", userName='" + userName + '\'' +
                ", message='" + message + '\'' +
                ", currentTime='" + time + '\'' +
                '}';
    }

}

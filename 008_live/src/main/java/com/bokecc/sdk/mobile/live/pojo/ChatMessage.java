/*
 * Chat message value filled from JSON in three shapes. The constructor reads a live message.
 * setPrivateAnswer refills an existing object from a private answer, whose sender fields use
 * "from" keys. setHistoryChat refills it from a history record with camelCase keys. Each reader
 * overwrites only the fields it reads, so any other field keeps its earlier value.
 */
package com.bokecc.sdk.mobile.live.pojo;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessage {

    /**
     * Optional key for the live readers; when it is absent, avatar keeps its current value, which
     * is null on a fresh object.
     */
    private static final String avatarJsonStr = "useravatar";

    private static final String userRoleJsonStr = "userrole";

    /**
     * In private answers the sender's role arrives under this key and is stored in userRole.
     */
    private static final String fromUserJsonStr = "fromuserrole";

    private String userId;
    private String userName;
    private String message;
    private String currentTime;
    private boolean isPublic;
    private String avatar;
    private String userRole;
    private String userCustomMark;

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
     * The userid, username, msg and time keys are required, and a missing one makes getString
     * throw JSONException. Avatar and role stay null when absent, while userCustomMark falls back
     * to an empty string.
     */
    public ChatMessage(JSONObject jsonObject, boolean isPublic) throws JSONException {
        userId = jsonObject.getString("userid");
        userName = jsonObject.getString("username");
        message = jsonObject.getString("msg");
        currentTime = jsonObject.getString("time");
        this.isPublic = isPublic;
        if (jsonObject.has(avatarJsonStr)) {
            avatar = jsonObject.getString(avatarJsonStr);
        }
        if(jsonObject.has(userRoleJsonStr)) {
            userRole = jsonObject.getString(userRoleJsonStr);
        }
        this.userCustomMark = "";
        if(jsonObject.has("usercustommark")){
            userCustomMark = jsonObject.getString("usercustommark");
        }
    }

    /**
     * userCustomMark is not touched here, so a value set by an earlier fill is kept.
     */
    public void setPrivateAnswer(JSONObject jsonObject, boolean isPublic) throws JSONException {
        userId = jsonObject.getString("fromuserid");
        userName = jsonObject.getString("fromusername");
        message = jsonObject.getString("msg");
        currentTime = jsonObject.getString("time");
        this.isPublic = isPublic;
        if (jsonObject.has(avatarJsonStr)) {
            avatar = jsonObject.getString(avatarJsonStr);
        }
        if (jsonObject.has(fromUserJsonStr)) {
            userRole = jsonObject.getString(fromUserJsonStr);
        }
    }

    /**
     * Unlike the live readers, this one requires userAvatar and userRole, and throws JSONException
     * if either is missing. isPublic is left unchanged.
     */
    public void setHistoryChat(JSONObject jsonObject) throws JSONException {
        userId = jsonObject.getString("userId");
        userName = jsonObject.getString("userName");
        message = jsonObject.getString("content");
        avatar = jsonObject.getString("userAvatar");
        currentTime = jsonObject.getString("time");
        userRole = jsonObject.getString("userRole");
        this.userCustomMark = "";
        if(jsonObject.has("userCustomMark")){
            userCustomMark = jsonObject.getString("userCustomMark");
        }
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
        return currentTime;
    }

    public void setTime(String time) {
        currentTime = time;
    }

    /**
     * Only the id, name, text and time are printed; avatar, role, custom mark and isPublic are
     * left out.
     */
    @Override
    public String toString() {
        return "ChatMessage{" +
                "userId='" + userId + '\'' +
                ", userName='" + userName + '\'' +
                ", message='" + message + '\'' +
                ", currentTime='" + currentTime + '\'' +
                '}';
    }
}

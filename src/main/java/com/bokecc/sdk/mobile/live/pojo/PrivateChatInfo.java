/*
 * Holds one private chat message, either parsed from a JSON object or assembled with chaining
 * setters, and can write it back out as a JSON string. The parsing constructor catches
 * JSONException itself, logs it and keeps whatever fields were filled before the failure, so
 * callers never see an exception but may get null fields. getPrivateChatJsonStr uses the same
 * lower-case keys as the parser, apart from tousername, which it does not write.
 */
package com.bokecc.sdk.mobile.live.pojo;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivateChatInfo {

    private String fromUserId; // 发送者Id
    private String fromUserName; // 发送者名称
    private String fromUserRole; // 发送者身份
    private String fromUserAvatar; // 发送者头像
    private String toUserId; // 接受者Id
    private String toUserName;// 接受者名称
    private String msg; // 消息内容
    private String time;

    /**
     * Initialized before any constructor body runs, so the catch blocks can already log with it.
     */
    String tag = PrivateChatInfo.class.getSimpleName();

    /**
     * Leaves every message field null until the setters fill them.
     */
    public PrivateChatInfo() {

    }

    /**
     * Keys are read in order and the first failure stops the rest: if "touserid" is missing, msg,
     * toUserName, fromUserAvatar and time all stay null. fromuserrole uses optString, so an absent
     * role becomes an empty string rather than an error.
     */
    public PrivateChatInfo(JSONObject jsonObject) {
        try {
            fromUserId = jsonObject.getString("fromuserid");
            fromUserName = jsonObject.getString("fromusername");
            fromUserRole = jsonObject.optString("fromuserrole");
            toUserId = jsonObject.getString("touserid");
            msg = jsonObject.getString("msg");
            // tousername and fromuseravatar are optional and stay null when absent.
            if(jsonObject.has("tousername")){
                toUserName = jsonObject.getString("tousername");
            }
            if(jsonObject.has("fromuseravatar")){
                fromUserAvatar = jsonObject.getString("fromuseravatar");
            }

            // time is required and read last, so its absence leaves only time null.
            time = jsonObject.getString("time");
        } catch (JSONException e) {
            Log.e(tag, e.getLocalizedMessage());
        }
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public PrivateChatInfo setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
        return this;
    }

    public String getFromUserName() {
        return fromUserName;
    }

    public PrivateChatInfo setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
        return  this;
    }

    public String getFromUserRole() {
        return fromUserRole;
    }

    public PrivateChatInfo setFromUserRole(String fromUserRole) {
        this.fromUserRole = fromUserRole;
        return  this;
    }

    public String getFormUserAvatar() {
        return fromUserAvatar;
    }

    /**
     * Unlike most setters here it returns nothing, so it cannot sit inside a setter chain.
     */
    public void setFormUserAvatar(String formUserAvatar) {
        this.fromUserAvatar = formUserAvatar;
    }

    public String getToUserId() {
        return toUserId;
    }

    public PrivateChatInfo setToUserId(String toUserId) {
        this.toUserId = toUserId;
        return this;
    }

    public String getMsg() {
        return msg;
    }

    public PrivateChatInfo setMsg(String msg) {
        this.msg = msg;
        return this;
    }

    public String getTime() {
        return time;
    }

    public PrivateChatInfo setTime(String time) {
        this.time = time;
        return this;
    }

    /**
     * With org.json, putting a null value removes the key, so fields that are still null are left
     * out of the output. On JSONException it logs and returns null instead of a string.
     */
    public String getPrivateChatJsonStr() {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("fromuserid", fromUserId);
            jsonObject.put("fromusername", fromUserName);
            jsonObject.put("fromuserrole", fromUserRole);
            jsonObject.put("fromuseravatar", fromUserAvatar);
            jsonObject.put("touserid", toUserId);
            jsonObject.put("msg", msg);
            jsonObject.put("time",time);
            return jsonObject.toString();
        } catch (JSONException e) {
            Log.e(tag, e.getLocalizedMessage());
            return null;
        }
    }

    public String getToUserName() {
        return toUserName;
    }

    public PrivateChatInfo setToUserName(String toUserName) {
        this.toUserName = toUserName;
        return  this;
    }
}

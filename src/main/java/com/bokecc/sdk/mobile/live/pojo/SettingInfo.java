/*
 * Stores live-room settings in camelCase fields but exposes them through snake_case accessors, so
 * bean-style readers see the properties source_type, allow_chat, allow_question and
 * room_base_user_count.
 */
package com.bokecc.sdk.mobile.live.pojo;

/**
 * 直播设置信息 实体类
 */
public class SettingInfo {
    private String sourceType;
    private boolean allowChat;
    private boolean allowQuestion;
    /**
     * Kept as a String, so any numeric use needs parsing by the caller; null until set.
     */
    private String roomBaseUserCount;

    public String getSource_type() {
        return sourceType;
    }

    public void setSource_type(String source_type) {
        this.sourceType = source_type;
    }

    public boolean getAllow_chat() {
        return allowChat;
    }

    public void setAllow_chat(boolean allow_chat) {
        this.allowChat = allow_chat;
    }

    public boolean getAllow_question() {
        return allowQuestion;
    }

    public void setAllow_question(boolean allow_question) {
        this.allowQuestion = allow_question;
    }

    public String getRoom_base_user_count() {
        return roomBaseUserCount;
    }

    public void setRoom_base_user_count(String room_base_user_count) {
        this.roomBaseUserCount = room_base_user_count;
    }
}

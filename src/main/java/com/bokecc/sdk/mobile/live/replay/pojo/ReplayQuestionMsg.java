/*
 * Builds a replay question record from one JSON object and then serves as a mutable holder with
 * getters and setters. The constructor reads content, questionUserName, questionUserId, time and
 * encryptId as required keys, so a missing or wrongly typed one throws JSONException and no object
 * is made. The avatar, isPublish and groupId keys are optional and get defaults when absent.
 */
package com.bokecc.sdk.mobile.live.replay.pojo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主动提问消息实体
 */
public class ReplayQuestionMsg {
    private String content;
    private int time;
    private String questionUserId;
    private String questionUserName;
    private String questionId;
    private String questionUserAvatar;
    /**
     * Key name checked before reading the avatar; only the constructor uses it.
     */
    private String questionUserAvatarKey = "questionUserAvatar";
    private int isPublish;
    private String groupId;

    public ReplayQuestionMsg(JSONObject replayQuestionJsonObject) throws JSONException {
        content         = replayQuestionJsonObject.getString("content");
        questionUserName   = replayQuestionJsonObject.getString("questionUserName");
        questionUserId   = replayQuestionJsonObject.getString("questionUserId");
        time            = replayQuestionJsonObject.getInt("time");
        // The question id comes from the encryptId key, not from a questionId key.
        questionId   = replayQuestionJsonObject.getString("encryptId");
        // Without this key the avatar stays null, and there is no setter to fill it later.
        if(replayQuestionJsonObject.has(questionUserAvatarKey)) {
            questionUserAvatar = replayQuestionJsonObject.getString(questionUserAvatarKey);
        }

        // Without this key isPublish keeps its int default of 0.
        if(replayQuestionJsonObject.has("isPublish")) {
            isPublish = replayQuestionJsonObject.getInt("isPublish");
        }

        // groupId falls back to an empty string rather than null, so callers can compare it
        // without a null check.
        if(replayQuestionJsonObject.has("groupId")) {
            groupId = replayQuestionJsonObject.getString("groupId");
        } else {
            groupId = "";
        }
    }

    public String getQuestionUserAvatar() {
        return questionUserAvatar;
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

    public String getQuestionUserId() {
        return questionUserId;
    }

    public void setQuestionUserId(String questionUserId) {
        this.questionUserId = questionUserId;
    }

    public String getQuestionUserName() {
        return questionUserName;
    }

    public void setQuestionUserName(String questionUserName) {
        this.questionUserName = questionUserName;
    }

    public String getQuestionId() {
        return questionId;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public int getIsPublish() {
        return isPublish;
    }

    public void setIsPublish(int isPublish) {
        this.isPublish = isPublish;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /**
     * Lists every field except groupId, with isPublish wrapped in quotes like the string fields.
     */
    @Override
    public String toString() {
        return "ReplayQuestionMsg{" +
                "content='" + content + '\'' +
                ", time=" + time +
                ", questionUserId='" + questionUserId + '\'' +
                ", questionUserName='" + questionUserName + '\'' +
                ", questionId='" + questionId + '\'' +
                ", questionUserAvatar='" + questionUserAvatar + '\'' +
                ", isPublish='" + isPublish + '\'' +
                '}';
    }
}

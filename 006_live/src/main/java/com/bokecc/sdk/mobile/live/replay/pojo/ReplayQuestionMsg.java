/*
 * Holds one question from a replay's question-and-answer record and can only be built from a JSON
 * object, since there is no no-arg constructor. The keys content, questionUserName,
 * questionUserId, time and encryptId are required and throw JSONException when missing. Avatar,
 * isPublish and groupId are optional and fall back to null, 0 and "".
 */
package com.bokecc.sdk.mobile.live.replay.pojo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 回放问答消息类(一条)
 */

public class ReplayQuestionMsg {
    private String content;
    private int time;
    private String questionUserId;
    private String questionUserName;
    private String questionId;
    /**
     * Stays null when the JSON lacks the questionUserAvatar key; there is no setter, so it can
     * only come from parsing.
     */
    private String questionUserAvatar;
    private int isPublish; //是否公布

    //questionUserAvatar
    private String questionUserAvatarStr = "questionUserAvatar";
    /**
     * Empty string, not null, when the JSON has no groupId key.
     */
    private String groupId;

    public ReplayQuestionMsg(JSONObject replayQuestionJsonObject) throws JSONException  {
        content = replayQuestionJsonObject.getString("content");
        questionUserName = replayQuestionJsonObject.getString("questionUserName");
        questionUserId = replayQuestionJsonObject.getString("questionUserId");
        time = replayQuestionJsonObject.getInt("time");
        // The question id is taken from the JSON key encryptId, and getQuestionId returns this
        // value.
        questionId = replayQuestionJsonObject.getString("encryptId");
        if (replayQuestionJsonObject.has(questionUserAvatarStr)) {
            questionUserAvatar = replayQuestionJsonObject.getString(questionUserAvatarStr);
        }
        // isPublish stays 0 when the key is absent.
        if (replayQuestionJsonObject.has("isPublish")) {
            isPublish = replayQuestionJsonObject.getInt("isPublish");
        }
        if (replayQuestionJsonObject.has("groupId")){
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

    @Override
    public String toString() {
        // Leaves out groupId and prints the int isPublish inside quotes.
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

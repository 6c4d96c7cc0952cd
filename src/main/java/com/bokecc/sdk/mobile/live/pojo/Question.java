/*
 * Represents one Q&A question, filled either from a live message by the JSON constructor or from a
 * history record by setHistoryQuestion, which use different key names for the same data. Both
 * paths default groupId to an empty string when it is absent. Most setters return this for
 * chaining, while setGroupId and setIsPublish return nothing.
 */
package com.bokecc.sdk.mobile.live.pojo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 问题
 */
public class Question {
    private String id;// 问题id
    private String content;// 问题内容
    private String questionUserId;// 问题所属人员id
    private String questionUserName;// 问题所属人员姓名
    private String time;// 问答发送时间戳
    private String userAvatar;// 用户头像地址
    private String groupId; // 分组Id
    private int isPublish;// 问答置顶状态

    /**
     * Leaves all fields null and isPublish 0; setHistoryQuestion can then fill an instance made
     * this way.
     */
    public Question() {
    }

    /**
     * Only messages whose action is exactly "question" are parsed; any other action returns at
     * once without an exception, leaving every field null and isPublish 0. A missing "action" key
     * throws.
     */
    public Question(JSONObject jsonObject) throws JSONException {
        String action = jsonObject.getString("action");
        if (!"question".equals(action)) return;

        // 问题发送时间
        time = jsonObject.getString("time");
        // The question data sits in a nested "value" object, while the time is at the outer level;
        // this path never reads isPublish.
        JSONObject valueJsonObject = jsonObject.getJSONObject("value");
        id = valueJsonObject.getString("id");
        content = valueJsonObject.getString("content");
        questionUserId = valueJsonObject.getString("userId");
        questionUserName = valueJsonObject.getString("userName");
        userAvatar = valueJsonObject.getString("userAvatar");
        if(valueJsonObject.has("groupId")){
            groupId = valueJsonObject.getString("groupId");
        }else{
            groupId = "";
        }
    }

    /**
     * History records give the id under encryptId and the time as an integer, which is stored as
     * its decimal string, so 1700 becomes "1700". isPublish is only overwritten when present and
     * otherwise keeps its earlier value, while every other field is replaced on each call.
     */
    public void setHistoryQuestion(JSONObject jsonObject) throws JSONException {
        id = jsonObject.getString("encryptId");
        time = String.valueOf(jsonObject.getInt("time"));
        content = jsonObject.getString("content");
        questionUserId = jsonObject.getString("questionUserId");
        questionUserName = jsonObject.getString("questionUserName");
        userAvatar = jsonObject.getString("questionUserAvatar");
        if (jsonObject.has("isPublish")) {
            isPublish = jsonObject.getInt("isPublish");
        }
        if(jsonObject.has("groupId")){
            groupId = jsonObject.getString("groupId");
        }else{
            groupId = "";
        }
    }

    public String getId() {
        return id;
    }

    public Question setId(String id) {
        this.id = id;
        return this;
    }

    public Question setContent(String content) {
        this.content = content;
        return this;
    }

    public Question setQuestionUserId(String questionUserId) {
        this.questionUserId = questionUserId;
        return this;
    }

    public Question setQuestionUserName(String questionUserName) {
        this.questionUserName = questionUserName;
        return this;
    }

    public Question setTime(String time) {
        this.time = time;
        return this;
    }

    public String getTime() {
        return time;
    }

    public String getContent() {
        return content;
    }

    public String getQuestionUserId() {
        return questionUserId;
    }

    public String getQuestionUserName() {
        return questionUserName;
    }

    public String getUserAvatar() {
        return userAvatar;
    }

    public Question setUserAvatar(String userAvatar) {
        this.userAvatar = userAvatar;
        return this;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public int getIsPublish() {
        return isPublish;
    }

    public void setIsPublish(int isPublish) {
        this.isPublish = isPublish;
    }

    /**
     * Leaves out groupId and isPublish.
     */
    @Override
    public String toString() {
        return "Question{" +
                "id='" + id + '\'' +
                ", content='" + content + '\'' +
                ", questionUserId='" + questionUserId + '\'' +
                ", questionUserName='" + questionUserName + '\'' +
                ", time='" + time + '\'' +
                ", userAvatar='" + userAvatar + '\'' +
                '}';
    }
}

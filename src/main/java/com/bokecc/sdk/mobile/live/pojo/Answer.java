/*
 * Holds one answer to a viewer question. It is filled either from a live message by the JSONObject
 * constructor or from a history record by setHistoryAnswer, which read the same data under
 * different keys. Both parsers use getString and getInt, so a missing required key throws
 * JSONException; only groupId is optional and falls back to "". The setters return this so an
 * instance can also be built by hand. Equality and hashing cover seven string fields, so two
 * answers with the same user, content, question and time data match whatever their isPrivate or
 * groupId.
 */
package com.bokecc.sdk.mobile.live.pojo;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

public class Answer {

    private String questionId;
    private String content;
    private String answerUserId;
    private String answerUserName;
    private String receiveTime;

    /**
     * Kept as the integer read by getInt, not converted to a boolean.
     */
    private int isPrivate;
    private String userAvatar;
    private String userRole;
    private String groupId;

    public Answer(){
    }

    public String getUserAvatar() {
        return userAvatar;
    }

    public String getUserRole() {
        return userRole;
    }

    public int getIsPrivate() {
        return isPrivate;
    }

    /**
     * Expects an outer object carrying action and time, with every other field read from the
     * nested "value" object.
     */
    public Answer(JSONObject root) throws JSONException {
        String action = root.getString("action");
        // Any other action returns at once without throwing, leaving every String field null and
        // isPrivate 0.
        if (!"answer".equals(action)) {
            return;
        }
        this.receiveTime = root.getString("time");
        JSONObject value = root.getJSONObject("value");
        this.questionId = value.getString("questionId");
        this.content = value.getString("content");
        this.answerUserId = value.getString("userId");
        this.answerUserName = value.getString("userName");
        this.isPrivate = value.getInt("isPrivate");
        this.userAvatar = value.getString("userAvatar");
        this.userRole = value.getString("userRole");

        // A live message without groupId gets "" instead of null.
        if (value.has("groupId")){
            groupId = value.getString("groupId");
        } else {
            groupId = "";
        }
    }

    /**
     * In a history record, questionId comes from "encryptId" and the user fields carry the
     * "answerUser" prefix.
     */
    public void setHistoryAnswer(JSONObject jsonObject) throws JSONException {
        this.questionId = jsonObject.getString("encryptId");
        this.receiveTime = jsonObject.getString("time");
        this.content = jsonObject.getString("content");
        this.answerUserId = jsonObject.getString("answerUserId");
        this.answerUserName = jsonObject.getString("answerUserName");
        this.isPrivate = jsonObject.getInt("isPrivate");
        this.userAvatar = jsonObject.getString("answerUserAvatar");
        this.userRole = jsonObject.getString("answerUserRole");
        // As in the live constructor, an absent groupId becomes "", so both sources give the same
        // shape.
        if (jsonObject.has("groupId")){
            groupId = jsonObject.getString("groupId");
        } else {
            groupId = "";
        }
    }

    public String getQuestionId() {
        return questionId;
    }

    public String getReceiveTime() {
        return receiveTime;
    }

    public String getContent() {
        return content;
    }

    /**
     * Setters return this for chaining, e.g. new Answer().setQuestionId(q).setContent(c); only
     * setGroupId returns void and ends a chain.
     */
    public Answer setUserAvatar(String userAvatar) {
        this.userAvatar = userAvatar;
        return this;
    }

    public Answer setUserRole(String userRole) {
        this.userRole = userRole;
        return this;
    }

    public String getAnswerUserId() {
        return answerUserId;
    }

    public String getAnswerUserName() {
        return answerUserName;
    }

    public Answer setQuestionId(String questionId) {
        this.questionId = questionId;
        return this;
    }

    public Answer setContent(String content) {
        this.content = content;
        return this;
    }

    public Answer setAnswerUserId(String answerUserId) {
        this.answerUserId = answerUserId;
        return this;
    }

    public Answer setAnswerUserName(String answerUserName) {
        this.answerUserName = answerUserName;
        return this;
    }

    public Answer setReceiveTime(String receiveTime) {
        this.receiveTime = receiveTime;
        return this;
    }

    public Answer setIsPrivate(int isPrivate) {
        this.isPrivate = isPrivate;
        return this;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    @Override
    public String toString() {
        // groupId is not printed.
        return "Answer{" +
                "questionId='" + questionId + '\'' +
                ", content='" + content + '\'' +
                ", answerUserId='" + answerUserId + '\'' +
                ", answerUserName='" + answerUserName + '\'' +
                ", receiveTime='" + receiveTime + '\'' +
                ", isPrivate=" + isPrivate +
                ", userAvatar='" + userAvatar + '\'' +
                ", userRole='" + userRole + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object obj) {

        // TextUtils.equals treats two nulls as equal, so two Answers built from non-"answer"
        // messages compare equal.
        if (obj instanceof Answer) {
            Answer answer = (Answer) obj;
            // isPrivate and groupId are not compared, so a private and a public copy with
            // otherwise equal fields are equal; hashCode uses exactly these seven fields, which
            // keeps the equals/hashCode contract.
            if (TextUtils.equals(answer.getAnswerUserId(), getAnswerUserId())
                    && TextUtils.equals(answer.getAnswerUserName(), getAnswerUserName())
                    && TextUtils.equals(answer.getContent(), getContent())
                    && TextUtils.equals(answer.getQuestionId(), getQuestionId())
                    && TextUtils.equals(answer.getReceiveTime(), getReceiveTime())
                    && TextUtils.equals(answer.getUserAvatar(), getUserAvatar())
                    && TextUtils.equals(answer.getUserRole(), getUserRole())) {
                return true;
            }else{
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode hashes null elements as 0, so an Answer whose fields were never parsed
        // still hashes without throwing.
        return Arrays.hashCode(new Object[]{answerUserId, answerUserName, content, questionId,
                receiveTime, userAvatar, userRole});
    }
}

/*
 * Holds one answer in a replay Q&A, parsed from a JSON object, and also serves as the comparator
 * that orders answers by time. ReplayQAMsg builds its answer TreeSet with a no-argument instance
 * as that comparator.
 */
package com.bokecc.sdk.mobile.live.replay.pojo;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class ReplayAnswerMsg implements Comparator<ReplayAnswerMsg> {

    private String userAvatar;
    /**
     * The JSON key names for the optional avatar and role fields.
     */
    private String answerAvatarKey = "answerUserAvatar";
    private String userRole;
    private String answerRoleKey = "answerUserRole";

    private String content;
    private int time;
    private String userName;
    private String userId;
    private String groupId;

    public ReplayAnswerMsg() {
    }

    public String getUserAvatar() {
        return userAvatar;
    }

    public String getUserRole() {
        return userRole;
    }

    /**
     * content, answerUserName, answerUserId and time are required, and getString or getInt throws
     * JSONException if any is missing. The avatar and role are copied only when present and
     * otherwise stay null. A missing groupId becomes an empty string, so callers never see null
     * for it.
     */
    public ReplayAnswerMsg(JSONObject replayJsonObject) throws JSONException {
        content = replayJsonObject.getString("content");
        userName = replayJsonObject.getString("answerUserName");
        userId = replayJsonObject.getString("answerUserId");
        time = replayJsonObject.getInt("time");
        if (replayJsonObject.has(answerAvatarKey)) {
            userAvatar = replayJsonObject.getString(answerAvatarKey);
        }

        if (replayJsonObject.has(answerRoleKey)) {
            userRole = replayJsonObject.getString(answerRoleKey);
        }

        if (replayJsonObject.has("groupId")) {
            groupId = replayJsonObject.getString("groupId");
        } else {
            groupId = "";
        }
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

    @Override
    public String toString() {
        // Lists every field except groupId.
        return "ReplayAnswerMsg{" +
                "content='" + content + '\'' +
                ", time=" + time +
                ", userName='" + userName + '\'' +
                ", userId='" + userId + '\'' +
                ", userAvatar='" + userAvatar + '\'' +
                ", userRole='" + userRole + '\'' +
                '}';
    }

    /**
     * Equal times return 1 rather than 0, so a TreeSet using this comparator never treats two
     * answers as duplicates. Answers sharing a time are all kept, and the newly added one sorts
     * after the existing one. Otherwise the order is ascending by time, so 5 comes before 12.
     */
    @Override
    public int compare(ReplayAnswerMsg lhs, ReplayAnswerMsg rhs) {
        Integer left = lhs.getTime();
        Integer right = rhs.getTime();
        if(left.equals(right)){
            return 1;
        }
        return left.compareTo(right);//使用升序
    }

}

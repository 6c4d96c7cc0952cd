/*
 * Carries one result from a LocalTask over the event bus. type selects what the payload holds: msg
 * carries the text for ERROR and ON_PARSER_REPLAY_ERROR, and data, extra1 and extra2 hold the
 * type's objects.
 */
package com.bokecc.sdk.mobile.live.replay.local;

public class LocalTaskAck {
    /**
     * 错误
     */
    public final static int ERROR = 1;
    /**
     * 解析错误
     */
    public final static int ON_PARSER_REPLAY_ERROR = 2;

    /**
     * 播放地址
     */
    public final static int GET_PLAY_URL = 3;
    /**
     * 模板和房间信息
     */
    public final static int GET_TEMPLATE_ROOM = 4;
    /**
     * 直播信息
     */
    public final static int GET_LIVEINFO = 5;
    /**
     * 广播
     */
    public final static int GET_BROADCAST = 6;
    /**
     * 聊天信息
     */
    public final static int GET_CHATMSG = 7;
    /**
     * 问答信息
     */
    public final static int GET_QAMSG = 8;
    /**
     * 翻页和画笔
     */
    public final static int GET_PAGE_DRAW = 9;

    /**
     * Stamped with the posting task's id, except on parse-error acks, which leave it 0.
     */
    private long taskId;
    private int type;
    /**
     * Holds the play path, live info, broadcasts, chat or Q&A set, or page-change list, depending
     * on type.
     */
    private Object data;
    private String msg;
    /**
     * Used only by GET_TEMPLATE_ROOM, for the room, and GET_PAGE_DRAW, for the sorted page infos.
     */
    private Object extra1;
    /**
     * Used only by GET_PAGE_DRAW, for the draw records.
     */
    private Object extra2;

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Object getExtra1() {
        return extra1;
    }

    public void setExtra1(Object extra1) {
        this.extra1 = extra1;
    }

    public void setExtra2(Object extra2) {
        this.extra2 = extra2;
    }

    public Object getExtra2() {
        return extra2;
    }
}

/*
 * Mutable holder for one check-in state: a START_PUNCH or STOP_PUNCH action, an id, an expiry time
 * kept as raw text and a remaining duration. Each is read and written through plain getters and
 * setters with no checks.
 */
package com.bokecc.sdk.mobile.live.pojo;

/**
 * 签到状态实体类
 */
public class PunchAction {
    private Action type;                   // 签到类型
    private String id;
    private String expireTime;                // 过期时间
    /**
     * Defaults to 0 until set; the unit is not fixed here.
     */
    private int remainDuration;               // 剩余时间

    public enum Action {
        START_PUNCH,                          // 开始签到
        STOP_PUNCH                            // 结束签到
    }

    public Action getType() {
        return type;
    }

    public void setType(Action type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(String expireTime) {
        this.expireTime = expireTime;
    }

    public int getRemainDuration() {
        return remainDuration;
    }

    public void setRemainDuration(int remainDuration) {
        this.remainDuration = remainDuration;
    }
}

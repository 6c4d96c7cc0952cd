/*
 * Holds the outcome of a check-in submission as two independent flags; both start false, and
 * nothing stops both being set.
 */
package com.bokecc.sdk.mobile.live.pojo;

/**
 * 签到结果
 */
public class PunchCommitRespone {
    private boolean success;               // 签到成功
    private boolean repeat;                // 重复签到

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }
}

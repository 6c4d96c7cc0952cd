package com.bokecc.sdk.mobile.push.core.listener;

/**
 * 录制状态变化处理事件
 */
public abstract class DWRecordStatusListener {

    /**
     * 录制开启
     *
     * @param success 是否成功
     */
    public abstract void onStartRecord(boolean success);

    /**
     * 录制暂停
     *
     * @param success 是否成功
     */
    public abstract void onPauseRecord(boolean success);

    /**
     * 录制恢复
     *
     * @param success 是否成功
     */
    public abstract void onResumeRecord(boolean success);

    /**
     * 录制停止
     *
     * @param success 是否成功
     */
    public abstract void onStopRecord(boolean success);

}

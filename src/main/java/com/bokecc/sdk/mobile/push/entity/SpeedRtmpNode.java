/*
 * Holds the state of one speed test against an RTMP node: its order, push address and description,
 * plus whether the test completed or timed out, whether the node is recommended, and the connect
 * time. reset clears only the test results so the same object can hold a fresh measurement.
 * toString renders every field for logging.
 */
package com.bokecc.sdk.mobile.push.entity;

public class SpeedRtmpNode {
    /** 节点顺序 */
    private int index;
    /** 测速是否完成 */
    private boolean complete = false;
    /** 测速是否超时 */
    private boolean timeOut = false;
    /** 是否是推荐节点 */
    private boolean recommend = false;
    /** 连接耗时 */
    private long connectTime = 0;
    /** 节点描述 */
    private String desc;
    /** 流推送地址 */
    private String rtmpPath;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public boolean isTimeOut() {
        return timeOut;
    }

    public void setTimeOut(boolean timeOut) {
        this.timeOut = timeOut;
    }

    public boolean isRecommend() {
        return recommend;
    }

    public void setRecommend(boolean recommend) {
        this.recommend = recommend;
    }

    public long getConnectTime() {
        return connectTime;
    }

    public void setConnectTime(long connectTime) {
        this.connectTime = connectTime;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getRtmpPath() {
        return rtmpPath;
    }

    public void setRtmpPath(String rtmpPath) {
        this.rtmpPath = rtmpPath;
    }

    /**
     * index, desc and rtmpPath are left untouched; the four result fields return to their declared
     * starting values of false and 0.
     */
    public void reset() {
        complete = false;
        timeOut = false;
        recommend = false;
        connectTime = 0;
    }

    @Override
    public String toString() {
        // The labels use prefixed names such as mIndex and isComplete that differ from the field
        // names, which matters when searching logs.
        return "SpeedRtmpNode{" +
                "mIndex=" + index +
                ", isComplete=" + complete +
                ", isTimeOut=" + timeOut +
                ", isRecommend=" + recommend +
                ", mConnectTime=" + connectTime +
                ", mDesc='" + desc + '\'' +
                ", mRtmpPath='" + rtmpPath + '\'' +
                '}';
    }
}

/*
 * Plain data holder for one live session's push setup: the RTMP nodes, the publisher, the highest
 * bitrate, the push address, and the room name and description. Each field is read and written
 * through a getter and setter with no checks. The node list is stored and returned by reference,
 * so changes made through the returned list are seen by every holder of it.
 */
package com.bokecc.sdk.mobile.push.entity;

import java.util.ArrayList;

public class LiveMessage {
    /** 流推送节点 */
    private ArrayList<RtmpNode> rtmpNodes;
    /** 直播发言人信息 */
    private Publisher publisher;
    /** 最高码率 */
    private int maxBitrate;
    /** 推流地址 */
    private String pushUrl;
    /**
     * 直播间名称
     */
    private String liveRoomName;
    /**
     * 直播简介
     */
    private String liveRoomDesc;

    public ArrayList<RtmpNode> getRtmpNodes() {
        return rtmpNodes;
    }

    public void setRtmpNodes(ArrayList<RtmpNode> rtmpNodes) {
        this.rtmpNodes = rtmpNodes;
    }

    public Publisher getPublisher() {
        return publisher;
    }

    public void setPublisher(Publisher publisher) {
        this.publisher = publisher;
    }

    /**
     * Reads 0 until setMaxBitrate is called.
     */
    public int getMaxBitrate() {
        return maxBitrate;
    }

    public void setMaxBitrate(int maxBitrate) {
        this.maxBitrate = maxBitrate;
    }

    public String getPushUrl() {
        return pushUrl;
    }

    public void setPushUrl(String pushUrl) {
        this.pushUrl = pushUrl;
    }

    public String getLiveRoomName() {
        return liveRoomName;
    }

    public void setLiveRoomName(String liveRoomName) {
        this.liveRoomName = liveRoomName;
    }

    public String getLiveRoomDesc() {
        return liveRoomDesc;
    }

    public void setLiveRoomDesc(String liveRoomDesc) {
        this.liveRoomDesc = liveRoomDesc;
    }
}

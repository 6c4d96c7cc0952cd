/*
 * Plain mutable holder that pairs a viewer's id and name with an int cost time. The constructor
 * fills all three fields, and each getter and setter reads or replaces one of them with no checks,
 * so null strings and any int value are kept as given.
 */
package com.bokecc.sdk.mobile.live.pojo;

public class ViewerRankInfo {
    private String viewerId;

    private String viewerName;

    private int costTime;

    public ViewerRankInfo(String viewerId, String viewerName, int costTime) {
        this.viewerId = viewerId;
        this.viewerName = viewerName;
        this.costTime = costTime;
    }

    public String getViewerId() {
        return viewerId;
    }

    public void setViewerId(String viewerId) {
        this.viewerId = viewerId;
    }

    public String getViewerName() {
        return viewerName;
    }

    public void setViewerName(String viewerName) {
        this.viewerName = viewerName;
    }

    public int getCostTime() {
        return costTime;
    }

    public void setCostTime(int costTime) {
        this.costTime = costTime;
    }
}

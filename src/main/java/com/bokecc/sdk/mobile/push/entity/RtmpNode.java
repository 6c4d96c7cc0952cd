/*
 * Data holder describing one RTMP push node: its push URL, node id, description, host, token,
 * application name and an index. Each field has a plain getter and setter and no validation.
 */
package com.bokecc.sdk.mobile.push.entity;

public class RtmpNode {
    /** 推流地址 */
    private String url;
    /** 节点id */
    private String nodeId;
    /** 节点描述 */
    private String desc;
    /** 主机地址 */
    private String host;
    /** 推流token */
    private String token;
    /** 推流应用 */
    private String app;

    /**
     * Unlike the other fields it has no description; as a primitive it reads 0 until setIndex is
     * called.
     */
    private int index;

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}

/*
 * Data holder for the publisher of a live session: an id, a name and a session id, set and read
 * with no checks.
 */
package com.bokecc.sdk.mobile.push.entity;

public class Publisher {
    /** 发言人id */
    private String id;
    /** 发言人姓名 */
    private String mName;
    /** 直播sessionId */
    private String sessionId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Reads the mName field; the accessor pair is named without the field's prefix.
     */
    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}

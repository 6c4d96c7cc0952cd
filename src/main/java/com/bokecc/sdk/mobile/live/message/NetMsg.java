/*
 * An immutable connectivity event whose type is fixed at construction.
 */
package com.bokecc.sdk.mobile.live.message;

/**
 * A connectivity change, posted by NetBroadcastReceiver. Type 1: a network is connected; 0: none.
 */
public class NetMsg {

    private final int type;

    public NetMsg(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}

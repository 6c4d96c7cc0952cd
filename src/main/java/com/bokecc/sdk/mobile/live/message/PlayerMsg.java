/*
 * An immutable event that carries only its type code, fixed at construction.
 */
package com.bokecc.sdk.mobile.live.message;

/**
 * A replay player event. Type 1: a play error; 2: start preparing.
 */
public class PlayerMsg {

    private final int type;

    public PlayerMsg(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}

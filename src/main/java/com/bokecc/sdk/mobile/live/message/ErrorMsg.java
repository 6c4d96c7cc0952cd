/*
 * An immutable pair of a type code and a message text, both set once in the constructor and only
 * read after that.
 */
package com.bokecc.sdk.mobile.live.message;

/**
 * An error of the document parts. Type 1: the dp page failed to load; 2: the page info request
 * failed; 3: the page info answer is malformed.
 */
public class ErrorMsg {

    private final int type;
    private final String msg;

    public ErrorMsg(int type, String msg) {
        this.type = type;
        this.msg = msg;
    }

    public int getType() {
        return type;
    }

    public String getMsg() {
        return msg;
    }
}

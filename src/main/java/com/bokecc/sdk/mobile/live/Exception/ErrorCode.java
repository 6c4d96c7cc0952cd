/*
 * Fixed set of failure categories, each tied to a negative integer code.
 */
package com.bokecc.sdk.mobile.live.Exception;

/**
 * 描述：错误码
 */

public enum ErrorCode {

    NETWORK_ERROR(-10),PROCESS_FAIL(-11),INVALID_REQUEST(-12),DOC_LOAD_FAILED(-13),DOC_PAGE_INFO_FAILED(-14);
    /** 错误码 **/
    private int code;

    ErrorCode(int code){
        this.code = code;
    }

    /**
     * 获取错误码
     * @return 错误码
     */
    public int getCode(){
        // For example, NETWORK_ERROR returns -10 and DOC_PAGE_INFO_FAILED returns -14.
        return code;
    }
}

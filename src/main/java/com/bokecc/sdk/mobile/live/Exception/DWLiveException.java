/*
 * Checked exception that carries an ErrorCode and an optional message built by joining any number
 * of string parts.
 */
package com.bokecc.sdk.mobile.live.Exception;

/**
 * 描述：自定义异常
 */

public class DWLiveException extends Exception {
    private ErrorCode errorCode;
    private String message;

    public DWLiveException(ErrorCode errorCode,String... message){
        this.errorCode = errorCode;
        if (null != message && message.length > 0){
            StringBuilder strBuilder = new StringBuilder();
            for (String m : message){
                // Each part gets a trailing space, so parts "a" and "b" give "a b ".
                strBuilder.append(m).append(" ");
            }
            this.message = strBuilder.toString();
        }
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    @Override
    public String getMessage() {
        // Returns null when no message parts were passed.
        return message;
    }
}

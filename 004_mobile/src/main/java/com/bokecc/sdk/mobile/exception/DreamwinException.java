/*
 * A checked exception that carries an ErrorCode, an optional detail string and a display message
 * joined from the trailing string arguments. Its getMessage override returns that joined text, not
 * the message kept by Exception.
 */
package com.bokecc.sdk.mobile.exception;

public class DreamwinException extends Exception {
    private ErrorCode errorCode;
    private String errorMessage;
    private String detailMessage;

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return errorMessage;
    }
    
    public String getDetailMessage(){
        return detailMessage;
    }

    public DreamwinException(ErrorCode errorCode, String detailMessage,
                             String... message) {
        this.errorCode = errorCode;
        if(detailMessage != null){
            this.detailMessage = detailMessage;
        }
        // Each piece gets one space after it, so ("a", "b") gives "a b " with a trailing space.
        // With no pieces, errorMessage stays null and getMessage returns null.
        if (message != null && message.length > 0) {
            StringBuffer strBuffer = new StringBuffer();
            for (String m : message) {
                strBuffer.append(m).append(" ");
            }
            this.errorMessage = strBuffer.toString();
        }
    }
}

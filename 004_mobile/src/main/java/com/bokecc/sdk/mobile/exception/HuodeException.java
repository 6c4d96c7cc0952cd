/*
 * Same shape as DreamwinException, but it also exposes the error code as a plain int.
 */
package com.bokecc.sdk.mobile.exception;

public class HuodeException extends Exception{

	private ErrorCode errorCode;
	private String errorMessage;
	private String detailMessage;
	
	public ErrorCode getErrorCode(){
		return errorCode;
	}
	
	/**
	 * Falls back to -1 when the exception was built with a null code; otherwise it returns the
	 * enum's number, for example 104 for AUTH_VERIFY_FAIL.
	 */
	public int getIntErrorCode(){
		if(errorCode != null)
			return errorCode.Value();
		return -1;
	}
	
	public String getMessage(){
		return errorMessage;
	}
	
	public String getDetailMessage(){
		return detailMessage;
	}
	
	public HuodeException(ErrorCode errorCode,String detailMessage,String... message){
		this.errorCode = errorCode;
		// Stored even when null, so getDetailMessage may return null.
		this.detailMessage = detailMessage;
		if(message != null && message.length > 0){
			StringBuffer strBuffer = new StringBuffer();
			for(String m : message){
				strBuffer.append(m).append(" ");
			}
			errorMessage = strBuffer.toString();
		}
	}
}

/*
 * Checked exception for an error returned by the server, holding the server's int code and
 * message, which getMessage returns from its own field.
 */
package com.bokecc.sdk.mobile.push.exception;

/**
 * @功能 从服务器返回的异常
 */
public class DWResponseException extends Exception {
	
	private int code;
	private String message;
	
	public DWResponseException(int code, String msg) {
		this.code = code;
		message = msg;
	}
	
	public int getCode() {
		return code;
	}
	
	@Override
	public String getMessage() {
		return message;
	}
}

/*
 * Checked exception for GLES errors; the message is kept in its own field and returned by
 * getMessage.
 */
package com.bokecc.sdk.mobile.push.exception;

/**
 * @功能 GLES错误导致的异常
 */
public class DWGLException extends Exception {
	
	private String message;
	
	public DWGLException(String msg) {
		message = msg;
	}
	
	@Override
	public String getMessage() {
		return message;
	}
}

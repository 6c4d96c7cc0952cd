package com.bokecc.sdk.mobile.exception;

/**
 * Carries an ErrorCode and an optional detail message. getMessage returns only the joined message
 * parts, not the superclass message.
 */
public class DreamwinException extends Exception {

	// A detailed exception message add on
	private String detailMessage;

	private ErrorCode errorCode;

	/**
	 * Return the {@link ErrorCode} causing this exception
	 * 
	 * @return The errorCode
	 */
	public ErrorCode getErrorCode() {
		return errorCode;
	}

	private String message;

	/**
	 * @see Throwable#getMessage() Return human-readable description of the
	 *      exception.
	 * 
	 * @return Human-readable description of the exception.
	 */
	@Override
	public String getMessage() {
		return message;
	}

	/**
	 * Return the detail exception message
	 * 
	 * @return detail exception message
	 */
	public String getDetailMessage() {
		return detailMessage;
	}

	/**
	 * Each part is followed by a space, so ("a", "b") gives "a b ". With no parts, getMessage
	 * returns null.
	 */
	public DreamwinException(ErrorCode errorCode, String detailMessage,
			String... message) {
		this.errorCode = errorCode;
		if (detailMessage != null)
			this.detailMessage = detailMessage;
		if (message != null && message.length > 0) {
			StringBuffer strBuffer = new StringBuffer();
			for (String m : message) {
				strBuffer.append(m).append(" ");
			}
			this.message = strBuffer.toString();
		}
	}

}

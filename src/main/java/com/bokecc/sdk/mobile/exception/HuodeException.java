package com.bokecc.sdk.mobile.exception;

/**
 * Same structure as DreamwinException, plus getIntErrorCode for the numeric code.
 */
public class HuodeException extends Exception {
	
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
	
	/**
	 * Return the int value of {@link ErrorCode}
	 * 
	 * @return The int value of the errorCode 
	 *         Return -1 if the {@link ErrorCode} is null
	 */
	public int getIntErrorCode() {
		// -1 matches no ErrorCode value, so a missing code stays distinguishable.
		if (errorCode != null)
			return errorCode.Value();
		return -1;
	}

	private String message;
	
	/**
	 * @see Throwable#getMessage()
	 * Return human-readable description of the exception.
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
	 * Parts are joined with a trailing space each: ("x", "y") gives "x y ". With no parts,
	 * getMessage returns null.
	 */
	public HuodeException(ErrorCode errorCode, String detailMessage, String... message) {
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

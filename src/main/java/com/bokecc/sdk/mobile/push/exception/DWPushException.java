/*
 * Unchecked SDK exception carrying one of eight int error codes and a message; the ErrorCode
 * annotation lets lint restrict the code to those constants at compile time.
 */
package com.bokecc.sdk.mobile.push.exception;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * @功能 SDK异常，包装SDK内部异常，全部为运行时异常
 *
 */
public class DWPushException extends RuntimeException {

	/** 初始化错误 */
	public static final int INITIALIZE = 0x0001;
	/** 直播参数错误 */
	public static final int LOGIN_PARAMETER = 0x0002;
	/** 网络错误 */
	public static final int NETWORK = 0x0003;
	/** 解析异常 */
	public static final int JSON = 0x0004;
	/** 登录url错误*/
	public static final int LOGIN_URL_ERROR = 0x0005;
	/** 登录超时*/
	public static final int LOGIN_TIME_OUT = 0x0006;
	/** 测速出现异常*/
	public static final int LOGIN_TEST_SPEED = 0x0007;
	/** 推流启动异常 */
	public static final int PUSH_PREPARE_FAILED = 0x0008;
	/** 异常码 */
	@ErrorCode
	private int errorCode;
	/** 异常信息 */
	private String mErrorMessage;

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	/**
	 * The message is stored only in mErrorMessage and is not passed to the RuntimeException
	 * constructor, so read it with getErrorMessage.
	 */
	public DWPushException(@ErrorCode int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.mErrorMessage = errorMessage;
	}

	/**
	 * Source retention keeps the annotation out of the class file; any new code constant must be
	 * added to this list for lint to accept it.
	 */
	@IntDef({INITIALIZE, LOGIN_PARAMETER, NETWORK, JSON, LOGIN_TIME_OUT, LOGIN_URL_ERROR, LOGIN_TEST_SPEED, PUSH_PREPARE_FAILED})
	@Retention(RetentionPolicy.SOURCE)
	public @interface ErrorCode {
	}
}

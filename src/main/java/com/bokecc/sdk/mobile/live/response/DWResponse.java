/*
 * Carries a numeric status code and a message; JsonParser returns it with codes 4000 to 4003 on
 * failure and returns a ReplayResultInfo, which is a DWResponse, on success.
 */
package com.bokecc.sdk.mobile.live.response;

/**
 * 接口成功失败响应类
 */
public class DWResponse {

	/**
	 * 成功、失败状态
	 */
	private int code;
	/**
	 * 请求提示信息
	 */
	private String msg;
	
	public DWResponse(int code,String msg){
		this.code = code;
		this.msg = msg;
	}
	
	public int getCode() {
		return code;
	}
	public void setCode(int code) {
		this.code = code;
	}
	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}

	@Override
	public String toString() {
		return "DWResponse{" +
				"code=" + code +
				", msg='" + msg + '\'' +
				'}';
	}
}

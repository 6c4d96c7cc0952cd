package com.bokecc.sdk.mobile.download;

/**
 * DownloadModel 可下载视频信息类
 * 
 */
public class DownloadModel {
	private String videoId;
	private String verificationCode;

	/**
	 * 构造方法
	 * @param videoId 下载视频的videoId
	 * @param verificationCode 验证码
	 */
	public DownloadModel(String videoId, String verificationCode) {
		this.videoId = videoId;
		this.verificationCode = verificationCode;
	}

	/**
	 * 获取下载视频的videoId
	 * @return videoid
	 */
	public String getVideoId() {
		return videoId;
	}

	/**
	 * 设置下载视频的videoId
	 * @param videoId  下载视频的videoId
	 */
	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}

	/**
	 * 获取验证码
	 * @return verificationCode
	 */
	public String getVerificationCode() {
		return verificationCode;
	}

	/**
	 * 设置验证码
	 * @param verificationCode 验证码
	 */
	public void setVerificationCode(String verificationCode) {
		this.verificationCode = verificationCode;
	}
}

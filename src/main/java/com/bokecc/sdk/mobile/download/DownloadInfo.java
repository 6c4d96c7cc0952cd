package com.bokecc.sdk.mobile.download;

import java.util.ArrayList;

/**
 * DownloadInfo 可下载视频详细信息类
 * 
 */

public class DownloadInfo {
	private String videoId;
	private boolean success;
	private String title;
	private String statusInfo;
	private int defaultQuality;
	private ArrayList<DownloadQuality> qualities;

	/**
	 * 获取视频ID
	 * @return videoId 下载视频的videoId
	 */
	public String getVideoId() {
		return videoId;
	}

	/**
	 * 设置视频ID
	 * @param videoId 下载视频的videoId
	 */
	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}

	/**
	 * 判断是否验证成功
	 * @return success
	 */
	public boolean isSuccess() {
		return success;
	}

	/**
	 * 设置验证状态
	 * @param success 验证状态
	 */
	public void setSuccess(boolean success) {
		this.success = success;
	}

	/**
	 * 获取视频标题
	 * @return title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * 设置视频标题
	 * @param title 视频标题
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * 获取视频状态描述
	 * @return statusInfo
	 */
	public String getStatusinfo() {
		return statusInfo;
	}

	/**
	 * 设置视频状态描述
	 * @param statusinfo 视频状态描述
	 */
	public void setStatusinfo(String statusinfo) {
		this.statusInfo = statusinfo;
	}

	/**
	 * 获取默认视频质量，用于下载
	 * @return defaultQuality
	 */
	public int getDefaultquality() {
		return defaultQuality;
	}

	/**
	 * 设置默认视频质量，用于下载
	 * @param defaultquality
	 */
	public void setDefaultquality(int defaultquality) {
		this.defaultQuality = defaultquality;
	}

	/**
	 * 获取DownloadQuality列表
	 * @return qualities
	 */
	public ArrayList<DownloadQuality> getQualities() {
		return qualities;
	}

	/**
	 * 设置DownloadQuality列表
	 * @param qualities
	 */
	public void setQualities(ArrayList<DownloadQuality> qualities) {
		this.qualities = qualities;
	}
}

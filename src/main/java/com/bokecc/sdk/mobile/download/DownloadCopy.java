package com.bokecc.sdk.mobile.download;

/**
 * DownloadCopy 可下载视频内容类
 * 
 */

public class DownloadCopy {
	private String url;
	private int priority;

	/**
	 * 获取下载地址
	 * @return 可下载的地址
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * 设置下载地址
	 * @param url 可下载的地址
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * 获取优先级
	 * @return	优先级
	 */
	public int getPriority() {
		return priority;
	}

	/**
	 * 设置优先级
	 * @param priority 优先级
	 */
	public void setPriority(int priority) {
		this.priority = priority;
	}
}

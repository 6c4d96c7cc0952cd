package com.bokecc.sdk.mobile.download;

import java.util.ArrayList;

/**
 * DownloadQuality 可下载视频信息详细类
 * 
 */

public class DownloadQuality {
	private int quality;
	private int mediaType;
	private String desp;
	private ArrayList<DownloadCopy> copies;

	/**
	 * 获取视频质量
	 * @return quality
	 */
	public int getQuality() {
		return quality;
	}

	/**
	 * 设置视频质量
	 * @param quality 视频质量
	 */
	public void setQuality(int quality) {
		this.quality = quality;
	}

	/**
	 * 获取媒体类型
	 * @return mediaType
	 */
	public int getMediatype() {
		return mediaType;
	}

	/**
	 * 设置媒体类型
	 * @param mediatype 媒体类型
	 */
	public void setMediatype(int mediatype) {
		this.mediaType = mediatype;
	}

	/**
	 * 获取视频描述
	 * @return desp
	 */
	public String getDesp() {
		return desp;
	}

	/**
	 * 设置视频描述
	 * @param desp
	 */
	public void setDesp(String desp) {
		this.desp = desp;
	}

	/**
	 * 获取可下载地址列表
	 * @return copies 可下载地址列表
	 */
	public ArrayList<DownloadCopy> getCopies() {
		return copies;
	}

	/**
	 * 设置可下载地址列表
	 * @param copies 可下载地址列表
	 */
	public void setCopies(ArrayList<DownloadCopy> copies) {
		this.copies = copies;
	}
}

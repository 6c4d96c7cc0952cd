/*
 * Holds one replay page-change event, built from JSON. The document name, encrypted document id,
 * URL, page number, useSDK flag and total page count are required. The width and height get
 * defaults when they are missing or not positive. toString returns the JSON text as it was when
 * constructed, not the adjusted field values.
 */
package com.bokecc.sdk.mobile.live.replay.pojo;

import com.bokecc.sdk.mobile.live.util.HttpUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ReplayPageChange implements ReplayDrawInterface{
	private int time;
	private String docName;
	private String url;
	private String encryptDocId;
	private int pageNum;
	private boolean useSDK;
	private int width;
	private int height;
	private int docTotalPage;
	private String json;
	
	@Override
	public String toString(){
		return json;
	}
	
	/**
	 * The https flag is used only to pass the raw url through HttpUtil.getUrl before it is stored.
	 */
	public ReplayPageChange(JSONObject pageChangeObject, boolean https) throws JSONException{
		time = pageChangeObject.getInt("time");
		docName = pageChangeObject.getString("docName");
		encryptDocId = pageChangeObject.getString("encryptDocId");
		url = HttpUtil.getUrl(pageChangeObject.getString("url"), https);
		pageNum = pageChangeObject.getInt("pageNum");
		useSDK = pageChangeObject.getBoolean("useSDK");
		docTotalPage = pageChangeObject.getInt("docTotalPage");
		// A height that is missing, zero or negative becomes 600. For example, height -5 is stored
		// as 600.
		if(pageChangeObject.has("height")){
			height = pageChangeObject.getInt("height");
			if(height <= 0){
				height = 600;
			}
		}else{
			height = 600;
		}
		// A width that is missing, zero or negative becomes 1000, so an unsized page is stored as
		// 1000 by 600.
		if(pageChangeObject.has("width")){
			width = pageChangeObject.getInt("width");
			if(width <= 0){
				width = 1000;
			}
		}else{
			width = 1000;
		}
		json = pageChangeObject.toString();
	}
	
	@Override
	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public String getDocName() {
		return docName;
	}

	public void setDocName(String docName) {
		this.docName = docName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getEncryptDocId() {
		return encryptDocId;
	}

	public void setEncryptDocId(String encryptDocId) {
		this.encryptDocId = encryptDocId;
	}

	public int getPageNum() {
		return pageNum;
	}

	public void setPageNum(int pageNum) {
		this.pageNum = pageNum;
	}

	public boolean isUseSDK() {
		return useSDK;
	}

	public void setUseSDK(boolean useSDK) {
		this.useSDK = useSDK;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getDocTotalPage() {
		return docTotalPage;
	}

	public void setDocTotalPage(int docTotalPage) {
		this.docTotalPage = docTotalPage;
	}

	
}

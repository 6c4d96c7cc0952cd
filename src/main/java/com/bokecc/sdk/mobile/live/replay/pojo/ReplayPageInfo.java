/*
 * Reads document page info from JSON, where every key is optional. A missing docName, url or
 * pageTitle stays null, a missing time stays 0, and the url is stored exactly as given.
 */
package com.bokecc.sdk.mobile.live.replay.pojo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文档信息类
 *
 */
public class ReplayPageInfo {

	private String docName;
	private String url;
	private String pageTitle;
	private int time;

	public ReplayPageInfo(JSONObject jsonObject) throws JSONException {
		if (jsonObject.has("docName")) {
			docName = jsonObject.getString("docName");
		}
		if (jsonObject.has("url")) {
			url = jsonObject.getString("url");
		}
		if (jsonObject.has("pageTitle")) {
			pageTitle = jsonObject.getString("pageTitle");
		}
		if (jsonObject.has("time")) {
			time = jsonObject.getInt("time");
		}
	}

	public String getDocName() {
		return docName;
	}

	public String getUrl() {
		return url;
	}

	public String getPageTitle() {
		return pageTitle;
	}

	public int getTime() {
		return time;
	}
}

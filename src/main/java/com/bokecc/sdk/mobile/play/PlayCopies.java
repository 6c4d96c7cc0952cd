/*
 * Builds, from a JSON object, a description and a map of play URLs keyed by priority, highest
 * first, passing each URL through HttpUtil.getHttpsUrl when HTTPS is requested.
 */
package com.bokecc.sdk.mobile.play;

import com.bokecc.sdk.mobile.util.HttpUtil;

import java.util.Collections;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 播放地址副本（按优先级）及描述
 */
class PlayCopies {

	private String description;
	private TreeMap<Integer, String> urlsByPriority;

	public PlayCopies(JSONObject jsonObject, boolean isHttps)
			throws JSONException {
		description = jsonObject.getString("desp");
		// 依据权重倒序排序
		TreeMap<Integer, String> copiesTree = new TreeMap<Integer, String>(
				Collections.reverseOrder());
		JSONArray copiesJSONArray = jsonObject.getJSONArray("copies");
		for (int i = 0; i < copiesJSONArray.length(); i++) {
			JSONObject copyJSONObject = copiesJSONArray.getJSONObject(i);
			String playurl = null;
			if (isHttps) {
				playurl = HttpUtil.getHttpsUrl(copyJSONObject
						.getString("playurl"));
			} else {
				playurl = copyJSONObject.getString("playurl");
			}
			// A later copy with an equal priority replaces the earlier one; priorities 1, 3, 2
			// iterate as 3, 2, 1.
			copiesTree.put(copyJSONObject.getInt("priority"), playurl);
		}
		urlsByPriority = copiesTree;
	}

	/**
	 * Both fields stay null here.
	 */
	public PlayCopies() {
	}

	public String getDescription() {
		return description;
	}

	public TreeMap<Integer, String> getUrlsByPriority() {
		return urlsByPriority;
	}

}

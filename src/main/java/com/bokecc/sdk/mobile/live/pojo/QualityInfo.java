/*
 * Wraps one playback quality line from JSON with app, desc and suffix, all three required. getDesc
 * turns three known desc codes into display labels, while toString still gives the raw code.
 */
package com.bokecc.sdk.mobile.live.pojo;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class QualityInfo {

	String app;
	String desc;
	String suffix;
	
	public QualityInfo(JSONObject jsonObject) throws JSONException {
		app = jsonObject.getString("app");
		desc = jsonObject.getString("desc");
		suffix = jsonObject.getString("suffix");
	}

	public String getApp() {
		return app;
	}

	/**
	 * Matching ignores case, so "RES_QUALITY_NORMAL" yields "高清"; any other value, empty included,
	 * comes back unchanged.
	 */
	public String getDesc() {
		if (!TextUtils.isEmpty(desc)
				&& desc.equalsIgnoreCase("res_quality_original")) {
			return "原画";
		} else if (!TextUtils.isEmpty(desc)
				&& desc.equalsIgnoreCase("res_quality_normal")) {
			return "高清";
		} else if (!TextUtils.isEmpty(desc)
				&& desc.equalsIgnoreCase("res_quality_low")) {
			return "流畅";
		} else {
			return desc;
		}
	}

	public String getSuffix() {
		return suffix;
	}

	@Override
	public String toString() {
		return desc;
	}

}

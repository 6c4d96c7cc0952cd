/*
 * Turns the raw replay-info response string into a DWResponse: either a ReplayResultInfo carrying
 * the first video's URLs, token and duration, or an error response with a code and message.
 */
package com.bokecc.sdk.mobile.live.replay.utils;

import android.text.TextUtils;

import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.replay.entity.ReplayResultInfo;
import com.bokecc.sdk.mobile.live.response.DWResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON数据解析类
 */
public class JsonParser {
	public static DWResponse parseRePlayInfoResult(String result) {
		if (result == null) {
			ELog.e(JsonParser.class, "get RePlayInfoResult failed , result = null");
			// Null input yields code 4000 before any parsing.
			return new DWResponse(4000, "result is null");
		}
		try {
            ELog.v(JsonParser.class, "result:"+result);
			JSONObject resultJSONObject = new JSONObject(result);
			// A missing isValid key throws and lands in the catch as code 4001.
			String isValid = resultJSONObject.getString("isValid");
			if(TextUtils.isEmpty(isValid)){
				return new DWResponse(4002,"play url is invalid");
			}
			// Only the exact string false is a failure here; any other non-empty value goes on to
			// the video array.
			if("false".equals(isValid)){
				return new DWResponse(4003,"get play url failed, reason:"+resultJSONObject.optString("errorMsg"));
			}
			JSONArray videoJSONArray = resultJSONObject.getJSONArray("video");
			if (videoJSONArray == null || videoJSONArray.length() == 0) {
				return new DWResponse(4001, "parse result result failed , reason : video label is null or length = 0");
			}
			// Only the first video entry is read; optString gives an empty string for a missing
			// key.
			String playUrl = videoJSONArray.getJSONObject(0).optString("playurl");
			String securePlayUrl = videoJSONArray.getJSONObject(0).optString("secureplayurl");
			// Empty strings remain when the entry lacks pcmtoken or duration.
			String pcmToken = "";
			String duration = "";
			if(videoJSONArray.getJSONObject(0).has("pcmtoken")){
				pcmToken = videoJSONArray.getJSONObject(0).optString("pcmtoken");
			}
			if(videoJSONArray.getJSONObject(0).has("duration")){
				duration = videoJSONArray.getJSONObject(0).optString("duration");
			}
			ReplayResultInfo resultInfo = new ReplayResultInfo();
			resultInfo.setPlayUrl(playUrl);
			resultInfo.setSecurePlayUrl(securePlayUrl);
			resultInfo.setPcmToken(pcmToken);
			resultInfo.setDuration(duration);
			return resultInfo;
		} catch (JSONException e) {
			return new DWResponse(4001, "parse result result failed , reason:result can't parse a json object");
		}
	}
}

/*
 * Appends params to the URL as a query string, fetches it, and passes the response text or a
 * failure to the listener.
 */
package com.bokecc.sdk.mobile.live.replay.data;

import com.bokecc.sdk.mobile.live.DWHttpRequest;
import com.bokecc.sdk.mobile.live.util.HttpUtil;

import java.util.Map;

abstract class UrlQueryRequester {
	
	void request(ResultListener listener, String url, Map<String, String> params) {
		// The "?" is always added, so url must not already carry a query.
		url += "?" + HttpUtil.createQueryString(params);
		String result = DWHttpRequest.retrieve(url, 3000);
		// Only null counts as failure; an empty string still goes to onResult.
		if(result == null) {
			listener.onError();
		} else {
			listener.onResult(result);
		}
		
	}
	
	interface ResultListener {
		void onResult(String result);
		void onError();
	}
}

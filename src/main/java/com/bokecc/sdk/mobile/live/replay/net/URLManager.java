/*
 * Fetches replay play info over HTTP and caches one successful raw response for an hour.
 * getRePlayInfo hands the work to the socket.io EventThread, where requestReplayInfo uses the
 * cache or makes a synchronous request, parses the body with JsonParser and calls either
 * onResultOk or onError. cacheResult keeps only the newest entry. checkoutRePlayUrlTimeout reports
 * whether that entry, stored for the most recent request, is more than an hour old.
 */
package com.bokecc.sdk.mobile.live.replay.net;

import com.bokecc.sdk.mobile.live.DWHttpRequest;
import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.replay.utils.JsonParser;
import com.bokecc.sdk.mobile.live.response.DWResponse;
import com.bokecc.sdk.mobile.live.util.HttpUtil;

import io.socket.thread.EventThread;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class URLManager {
	private static final String TAG = URLManager.class.getSimpleName();
	/**
	 * Lazily created by getInstance. After release() sets it to null, the next getInstance call
	 * builds a new manager with empty caches.
	 */
	public static URLManager instance = null;

	private Map<String, String> resultCache = new HashMap<String, String>();
	private Map<String, Long> timestampCache = new HashMap<String, Long>();
	/**
	 * Holds the cache key of the latest request. checkoutRePlayUrlTimeout reads it.
	 */
	private String lastParamsKey;

	private URLManager() {

	}

	public static URLManager getInstance() {
		if (null == instance) {
			synchronized (URLManager.class) {
				if (null == instance) {
					instance = new URLManager();
				}
			}
		}
		return instance;
	}

	public void release() {
		instance = null;
	}

	public void getRePlayInfo(final String userId, final String videoId, final String encryptRecordId, final UrlCallback callback) {
		EventThread.exec(new Runnable() {
			@Override
			public void run() {
				requestReplayInfo(userId, videoId, encryptRecordId, callback);
			}
		});
	}

	//同步请求result，内部接口
	private void requestReplayInfo(String userId, String videoId, String encryptRecordId, UrlCallback callback) {
		// The random value from 0 to 9999 is added to the URL only after the cache key has been
		// taken, so it changes the request URL without splitting the cache.
		int rnd = new Random().nextInt(10000);
		DWResponse returnParseResult = null;
		Map<String, String> params = new HashMap<String, String>();
		params.put("userid", userId);
		params.put("videoid", videoId);
		params.put("recordid", encryptRecordId);
		// The key is the map's toString of the user, video and record ids. Requests with the same
		// three ids share a cache entry.
		lastParamsKey = params.toString();
		String result = getCachedResult(lastParamsKey);

		if (null == result) {
			params.put("rnd", rnd + "");
			final String url = "https://view.vodservice.example/api/vod/v2/play/mobilesdk?" + HttpUtil.createQueryString(params);
			ELog.i(URLManager.class, "start get video replay info url:" + url);
			//直接同步请求
			result = DWHttpRequest.retrieve(url, 10 * 1000);
			returnParseResult = JsonParser.parseRePlayInfoResult(result);
			// Only responses that parse to code 2000 are cached. Failed or unparseable responses
			// are requested again on the next call.
			if (returnParseResult != null && returnParseResult.getCode() == 2000) {
				cacheResult(lastParamsKey, result);
			}
		} else {
			ELog.d(TAG, "getRePlayInfo result != null parse temp");
			returnParseResult = JsonParser.parseRePlayInfoResult(result);
		}

		// A body that cannot be parsed is reported as code 4000, so the callback always receives a
		// non-null response.
		if (returnParseResult == null) {
			returnParseResult = new DWResponse(4000, "data parse exception");
		}
		if (returnParseResult.getCode() == 2000) {
			callback.onResultOk(returnParseResult);
		} else {
			callback.onError(returnParseResult);
		}
	}

	public boolean checkoutRePlayUrlTimeout() {
		if (lastParamsKey == null) {
			return false;
		}
		if (timestampCache != null) {
			Long time = timestampCache.get(lastParamsKey);
			// Nothing cached for the last request: there is no entry to time out.
			if (time == null) {
				return false;
			}
			long nowTmp = System.currentTimeMillis();
			long subTmp = nowTmp - time;
			// 60 * 60 * 1000 = 3,600,000 ms, which is one hour. For example, an entry stored at
			// time T returns true once the clock passes T + 3,600,000.
			if (subTmp > 60 * 60 * 1000) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 获取缓存的结果
	 */
	private String getCachedResult(String key) {
		String result = resultCache == null ? null : resultCache.get(key);
		if (result != null && timestampCache != null) {
			Long time = timestampCache.get(key);
			if (time == null) {
				return null;
			}

			long nowTmp = System.currentTimeMillis();
			long subTmp = nowTmp - time;
			// Uses the same one-hour limit as checkoutRePlayUrlTimeout. An entry that is more than
			// 3,600,000 ms old counts as a cache miss, and the caller then fetches again.
			if (subTmp > 60 * 60 * 1000) {
				return null;
			}
			return result;
		}
		return null;
	}

	/**
	 * 缓存结果
	 */
	private void cacheResult(String key, String result) {
		if (resultCache == null)
			resultCache = new HashMap<String, String>();
		if (timestampCache == null)
			timestampCache = new HashMap<String, Long>();

		// Both maps are cleared first, so only the latest successful request's response is ever
		// held.
		resultCache.clear();
		timestampCache.clear();

		resultCache.put(key, result);
		timestampCache.put(key, System.currentTimeMillis());
	}

}

/*
 * Builds the socket.io connection URLs for live and replay sessions from a JSON object holding
 * server hosts, and supplies the shared connection options. Both URL builders read the host from a
 * field the caller names and pick http or https from a flag. They then append a query string that
 * HttpUtil makes from sessionid, platform and terminal, and return null when the field is absent.
 * getDWOptions takes no input and is independent of the URL builders.
 */
package com.bokecc.sdk.mobile.live.socket;

import com.bokecc.sdk.mobile.live.pojo.Viewer;
import com.bokecc.sdk.mobile.live.util.HttpUtil;
import com.bokecc.socket.client.IO;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class SocketIOHelper {
	public static final int SOCKET_IO_RECONNECT_ATTEMPTS = 5;

	/**
	 * 获取连接地址
	 * @param pusherJsonObject 推送服务信息
	 * @param viewer 参与者信息
	 * @param isHttps 是否https
	 * @param pusherField 服务器地址字段名
	 * @param nsp 命名空间
	 * @return 连接地址，没有对应字段时为null
	 * @throws org.json.JSONException
	 */
	public static String getPusherUrl(JSONObject pusherJsonObject, Viewer viewer,
							   boolean isHttps, String pusherField, String nsp) throws JSONException {
		StringBuilder sb = new StringBuilder();
		// Checked first so that a missing field yields null instead of the JSONException getString
		// would throw; callers must handle null.
		if (!pusherJsonObject.has(pusherField)) {
			return null;
		}
		String chatHost = pusherJsonObject.getString(pusherField);
		if (isHttps) {
			sb.append("https://").append(chatHost);
		} else {
			sb.append("http://").append(chatHost);
		}
		// The namespace becomes the single path segment after the host, and the HttpUtil
		// parameters follow one "?".
		sb.append("/").append(nsp);
		Map<String, String> params = new HashMap<String, String>();
		params.put("sessionid", viewer.getKey());
		params.put("platform", "2");
		params.put("terminal", "1");
		sb.append("?").append(HttpUtil.createQueryString(params));
		return sb.toString();
	}

	/**
	 * 获取回放连接地址
	 * @param pusherJsonObject 推送服务信息
	 * @param sessionid 参与者key
	 * @param isHttps 是否https
	 * @param pusherField 服务器地址字段名
	 * @param nsp 房间id
	 * @return 连接地址，没有对应字段时为null
	 * @throws JSONException
	 */
	public static String getReplayPusherUrl(JSONObject pusherJsonObject, String sessionid,
									 boolean isHttps, String pusherField, String nsp) throws JSONException {
		StringBuilder sb = new StringBuilder();
		if (!pusherJsonObject.has(pusherField)) {
			return null;
		}
		String chatHost = pusherJsonObject.getString(pusherField);
		if (isHttps) {
			sb.append("https://").append(chatHost);
		} else {
			sb.append("http://").append(chatHost);
		}
		// Unlike the live URL, the path is fixed to replay and the room id goes into the query as
		// roomid. It is written raw ahead of the HttpUtil parameters and joined to them by the
		// trailing "&".
		sb.append("/").append("replay?");
		sb.append("roomid=").append(nsp).append("&");
		Map<String, String> params = new HashMap<String, String>();
		params.put("sessionid", sessionid);
		params.put("platform", "2");
		params.put("terminal", "1");
		sb.append(HttpUtil.createQueryString(params));
		return sb.toString();
	}

	public static IO.Options getDWOptions() {
		IO.Options options = new IO.Options();
		options.forceNew = true;
		// Reconnection is on and capped at SOCKET_IO_RECONNECT_ATTEMPTS (5) tries, and the timeout
		// is 5000 ms.
		options.reconnectionAttempts = SOCKET_IO_RECONNECT_ATTEMPTS;
		options.reconnection = true;
		options.timeout = 5000;//设置5秒超时
		return options;
	}
}

/*
 * Builds the socket.io client options and the connection URLs for live and replay pushing.
 * getDWOptions returns a new IO.Options on every call, with reconnection enabled up to
 * SOCKET_IO_RECONNECT_ATTEMPTS tries and a fixed timeout. getPusherUrl and getReplayPusherUrl both
 * read a host from the pusher JSON under a caller-chosen field name and pick the scheme from a
 * flag. They then add a path and a query that carries the session id and fixed platform and
 * terminal values. Both return null instead of throwing when the field is absent.
 */
package com.bokecc.sdk.mobile.live.socket;

import com.bokecc.sdk.mobile.live.pojo.Viewer;
import com.bokecc.sdk.mobile.live.util.HttpUtil;

import io.socket.client.IO;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link io.socket.client.Socket}协助类
 */
public final class SocketIOHelper {

    // Log信息
    private static final String TAG = "SocketIOHelper";

    /**
     * Connection timeout in milliseconds, copied into IO.Options.timeout by getDWOptions.
     */
    private static final long SOCKET_IO_TIMEOUT = 5000;
    /**
     * Passed as reconnectionAttempts; once this many reconnect tries fail, the client stops
     * retrying.
     */
    public static final int SOCKET_IO_RECONNECT_ATTEMPTS = 5;

    /**
     * @return {@link io.socket.client.Socket}初始化参数
     */
    public static IO.Options getDWOptions() {
        IO.Options options = new IO.Options();
        // forceNew gives each socket its own Manager rather than reusing one cached for the same
        // host.
        options.forceNew = true;
        options.reconnectionAttempts = SOCKET_IO_RECONNECT_ATTEMPTS;
        options.reconnection = true;
        options.timeout = SOCKET_IO_TIMEOUT;
        return options;
    }

    /**
     * 获取Socket链接
     *
     * @param isSecure 是否为https连接
     * @return Socket链接地址，pusherField不存在时返回null
     * @throws JSONException Json异常
     */
    public static String getPusherUrl(JSONObject pusherJsonObject, Viewer viewer, boolean isSecure, String pusherField, String nsp) throws JSONException {
        StringBuilder sb = new StringBuilder();
        // Checking first means a missing field yields null rather than the JSONException getString
        // would throw, so callers must handle a null URL.
        if (!pusherJsonObject.has(pusherField)) {
            return null;
        }
        String chatHost = pusherJsonObject.getString(pusherField);
        if (isSecure) {
            sb.append("https://");
            sb.append(chatHost);
        } else {
            sb.append("http://");
            sb.append(chatHost);
        }
        sb.append("/").append(nsp);
        Map<String, String> params = new HashMap<String, String>();
        // The viewer's key becomes the sessionid, so viewer must be non-null here.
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
        // Replay always uses the replay namespace. The room id is appended as given, not through
        // createQueryString, and the trailing & joins it to the encoded params.
        sb.append("/").append("replay?");
        sb.append("roomid=").append(nsp).append("&");
        Map<String, String> params = new HashMap<String, String>();
        // The session id comes in directly rather than from a Viewer, unlike getPusherUrl.
        params.put("sessionid", sessionid);
        params.put("platform", "2");
        params.put("terminal", "1");
        sb.append(HttpUtil.createQueryString(params));
        return sb.toString();
    }
}

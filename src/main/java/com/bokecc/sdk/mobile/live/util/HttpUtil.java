package com.bokecc.sdk.mobile.live.util;

import android.os.Build;

import com.bokecc.sdk.mobile.live.DWHttpRequest;
import com.bokecc.sdk.mobile.live.DWLiveEngine;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * HTTP helpers of the live SDK: query strings, URL schemes, the user agent and the request log
 * level that DWHttpRequest reads.
 */
public class HttpUtil {

    public enum HttpLogLevel {
        NONE, GENERAL, DETAIL
    }

    public enum HttpMethod {
        GET, POST
    }

    public static HttpLogLevel LOG_LEVEL = HttpLogLevel.NONE;

    /**
     * "k1=v1&k2=v2" in the map's order, keys and values URL-encoded; a null value is sent empty.
     */
    public static String createQueryString(Map<String, String> params) {
        StringBuilder query = new StringBuilder();
        if (params == null) {
            return "";
        }
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        return query.toString();
    }

    private static String encode(String value) {
        try {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * With secure set, an http:// or scheme-relative URL is turned into https://; otherwise the URL
     * stays as it is.
     */
    public static String getUrl(String url, boolean secure) {
        if (url == null || !secure) {
            return url;
        }
        if (url.startsWith("http://")) {
            return "https://" + url.substring("http://".length());
        }
        if (url.startsWith("//")) {
            return "https:" + url;
        }
        return url;
    }

    public static String getUserAgent() {
        return "CCLive Android SDK/" + DWLiveEngine.VERSION + " (Android " + Build.VERSION.RELEASE + "; "
                + Build.MODEL + ")";
    }

    /** The play URL as the player takes it. */
    public static String getPlayerRtmpUrl(String url) {
        return url;
    }

    public static String retrieve(String url, int timeout, String cookie) {
        return DWHttpRequest.retrieve(url, timeout, cookie);
    }

    public static String retrieve(String url, int timeout, List<?> params, HttpMethod method) {
        return new DWHttpRequest().retrieve(url, timeout, params, method);
    }
}

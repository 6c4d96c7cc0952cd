package com.bokecc.sdk.mobile.util;

import android.content.Context;
import android.os.Build;

import com.bokecc.sdk.mobile.live.DWHttpRequest;

import org.json.JSONObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * HTTP helpers of the video-on-demand player: query strings, signed requests, the server's time,
 * fire-and-forget analytics.
 *
 * A signed request sends its parameters sorted by name, then {@code time} (the server's time in
 * ms) and {@code hash}: the upper-case hex MD5 of that query followed by {@code &salt=<apiKey>}.
 * The API key itself never travels.
 */
public class HttpUtil {

    public static final String SDK_VERSION = "2.6.0";
    public static final String BUSINESS = "vod";

    public enum HttpLogLevel {
        NONE, GENERAL, DETAIL
    }

    public enum HttpMethod {
        GET, POST
    }

    public static HttpLogLevel LOG_LEVEL = HttpLogLevel.NONE;

    private static final String SERVER_TIME_URL = "https://p.bokecc.com/servlet/app/time";

    /** "k=v&…" in the map's order, URL-encoded; a null value is sent empty. */
    public static String createQueryString(Map<String, String> params) {
        return createQueryString(params, true);
    }

    /** As above; without keepEmpty, entries whose value is null or empty are left out. */
    public static String createQueryString(Map<String, String> params, boolean keepEmpty) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (!keepEmpty && (entry.getValue() == null || entry.getValue().isEmpty())) {
                continue;
            }
            query.append(query.length() > 0 ? "&" : "").append(urlEncode(entry.getKey())).append('=')
                    .append(urlEncode(entry.getValue() == null ? "" : entry.getValue()));
        }
        return query.toString();
    }

    public static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /** GETs the URL on a background thread; the answer is not read. */
    public static void sendAnalyse(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DWHttpRequest.retrieve(url, 5000);
            }
        }).start();
    }

    /** The answer's body, or null on any failure; cookie goes as the Cookie header of a GET, the body of a POST. */
    public static String retrieve(String url, int timeout, String cookie, HttpMethod method) {
        if (method == HttpMethod.POST) {
            return new DWHttpRequest().retrieve(url, timeout,
                    cookie == null ? null : Collections.singletonList(cookie), com.bokecc.sdk.mobile.live.util.HttpUtil.HttpMethod.POST);
        }
        return cookie == null ? DWHttpRequest.retrieve(url, timeout) : DWHttpRequest.retrieve(url, timeout, cookie);
    }

    public static String retrieve(String url, int timeout, String cookie, HttpMethod method, boolean unused) {
        return retrieve(url, timeout, cookie, method);
    }

    /** The URL over https or http. */
    public static String getUrl(String url, boolean https) {
        if (https && url.startsWith("http://")) {
            return "https://" + url.substring("http://".length());
        }
        if (!https && url.startsWith("https://")) {
            return "http://" + url.substring("https://".length());
        }
        return url;
    }

    public static String getHttpsUrl(String url) {
        return getUrl(url, true);
    }

    /** The server's time in ms, or this device's when the server does not answer. */
    public static long getServerTime(boolean https) {
        try {
            String result = DWHttpRequest.retrieve(getUrl(SERVER_TIME_URL, https), 5000);
            if (result != null) {
                return new JSONObject(result).getLong("time");
            }
        } catch (Exception e) {
            // falls back to the device's clock
        }
        return System.currentTimeMillis();
    }

    /** GETs the URL with the parameters signed at the given server time; the body, or null. */
    public static String getResult(String url, Map<String, String> params, String apiKey, long time) {
        String query = createQueryString(new TreeMap<>(params)) + "&time=" + time;
        return retrieve(url + "?" + query + "&hash=" + md5(query + "&salt=" + apiKey), 10000, null, HttpMethod.GET);
    }

    public static String getResult(String url, Map<String, String> params, String apiKey, boolean https) {
        return getResult(getUrl(url, https), params, apiKey, getServerTime(https));
    }

    public static Map<String, String> buildPlayParams(String videoId, String userId, String verificationCode, Context context) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("version", "20140214");
        params.put("videoid", videoId);
        params.put("userid", userId);
        params.put("dt", Build.MODEL);
        params.put("osversion", Build.VERSION.SDK);
        params.put("hlssupport", "0");
        params.put("vc", verificationCode);
        return params;
    }

    public static String getDetailMessage(Exception e) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        return trace.toString();
    }

    /** This device's id: the SHA-1 (upper-case hex) of its build fingerprint and model. */
    public static String getSerialNumber() {
        return hex("SHA-1", Build.FINGERPRINT + Build.MODEL);
    }

    static String md5(String text) {
        return hex("MD5", text);
    }

    private static String hex(String algorithm, String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Sends HttpRequest objects through one shared OkHttpClient and delivers each outcome to an
 * HttpListener on the Android main thread. send checks connectivity, then picks a form POST or a
 * GET. Both switch the URL scheme to https or http according to DWPushEngine's secure setting, set
 * a User-Agent built from VM and device properties, and enqueue the call asynchronously. Each
 * outcome becomes a code passed through notifyResult: 200 with the body, 2001 for cancellation,
 * and 1001 to 1004 for no network, transport failure, an unsuccessful HTTP status and a bad URL.
 * The returned Call allows cancelling; it is null when no network is reported or a GET URL cannot
 * be built.
 */
package com.bokecc.sdk.mobile.push.http;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import com.bokecc.sdk.mobile.push.DWPushEngine;
import com.bokecc.sdk.mobile.push.tools.LogUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpUtil {

    private static final String TAG = HttpUtil.class.getSimpleName();

    private static OkHttpClient client;
    private static String userAgent;
    private static Handler mainHandler;

    /**
     * This is declared before the static block, so it is already set when the block builds the
     * client, because static initialisers run in textual order.
     */
    private static X509TrustManager trustManager = createTrustManager();

    static {
        try {
            // Read, connect and write timeouts are all 10 s. Any failure is rethrown as a
            // RuntimeException, so loading the class fails.
            client = new OkHttpClient.Builder()
                    .addInterceptor(new LoggingInterceptor().setLevel(LoggingInterceptor.Level.BODY))
                    .sslSocketFactory(new TlsSocketFactory(trustManager), trustManager)
                    .readTimeout(10000, TimeUnit.MILLISECONDS)
                    .connectTimeout(10000, TimeUnit.MILLISECONDS)
                    .writeTimeout(10000, TimeUnit.MILLISECONDS)
                    .build();
        } catch (Exception e) {
            throw new RuntimeException("init okhttpclient failed");
        }
        // Lets notifyResult run listener callbacks on the main thread, whatever thread OkHttp
        // calls back on.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    private HttpUtil() {
        throw new UnsupportedOperationException();
    }

    /**
     * 使用系统默认的证书校验
     */
    private static X509TrustManager createTrustManager() {
        try {
            // Initialising with a null KeyStore makes the factory use the platform's default
            // trusted certificates. The first X509TrustManager offered is returned, and finding
            // none is an error.
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("init trust manager failed", e);
        }
        throw new IllegalStateException("no default X509TrustManager");
    }

    /**
     * With no active network, the listener receives failure 1001 on the main thread and no request
     * is built.
     */
    public static Call send(Context context, HttpRequest request, HttpListener listener) {
        if (NetworkUtil.isNetworkAvailable(context)) {
            if (request.getMethod() == 2) {
                return postForm(request, listener);
            } else {
                return getRequest(request, listener);
            }
        } else {
            notifyResult(1001, null, "设备没有连接到网络,请检查!!!", listener);
            return null;
        }
    }

    private static String adaptScheme(String url) {
        if (DWPushEngine.getInstance().isSecure()) {
            return toHttps(url);
        } else {
            return toHttp(url);
        }
    }

    private static String toHttps(String url) {
        if (!url.startsWith("https://")) {
            if (url.startsWith("http:")) {
                return "https" + url.substring(url.indexOf(":"));
            }
        }
        return url;
    }

    private static String toHttp(String url) {
        if (!url.startsWith("http://")) {
            if (url.startsWith("https:")) {
                return "http" + url.substring(url.indexOf(":"));
            }
        }
        return url;
    }

    private static Call postForm(HttpRequest request, HttpListener listener) {
        if (TextUtils.isEmpty(request.getUrl())) {
            notifyResult(1004, null, "url == null", listener);
        }
        FormBody.Builder builder = new FormBody.Builder();
        // Each parameter becomes one form field, and a null or empty map gives an empty form body.
        if (request.getParams() != null && request.getParams().size() >= 1) {
            for (Map.Entry<String, String> entry : request.getParams().entrySet()) {
                builder.add(entry.getKey(), entry.getValue());
            }
        }
        FormBody requestBody = builder.build();
        Request.Builder requestBuilder = new Request.Builder();
        Request okRequest = requestBuilder.post(requestBody)
                .removeHeader("User-Agent")
                .addHeader("User-Agent", getUserAgent())
                .url(adaptScheme(request.getUrl()))
                .build();
        return enqueue(okRequest, listener);
    }

    private static Call getRequest(HttpRequest request, HttpListener listener) {
        if (TextUtils.isEmpty(request.getUrl())) {
            notifyResult(1004, null, "url == null", listener);
        }
        try {
            String urlGet = adaptScheme(request.getUrl());
            // Parameters go into the query string. An encoding error, or OkHttp rejecting the URL,
            // is reported as 1004 and no call is made.
            if (request.getParams() != null && request.getParams().size() >= 1) {
                urlGet = appendQuery(urlGet, request.getParams());
            }
            Request.Builder requestBuilder = new Request.Builder();
            Request okRequest = requestBuilder.get()
                    .removeHeader("User-Agent")
                    .addHeader("User-Agent", getUserAgent())
                    .url(urlGet)
                    .build();
            return enqueue(okRequest, listener);
        } catch (IllegalArgumentException | NullPointerException | UnsupportedEncodingException e) {
            notifyResult(1004, null, e.getMessage(), listener);
            return null;
        }
    }

    private static Call enqueue(Request okRequest, final HttpListener listener) {
        // Cancellation is checked first, so a cancelled call reports 2001 even if an error or
        // response still arrives. Otherwise an I/O failure gives 1002, a non-2xx status gives 1003
        // after logging it, and success gives 200 with the body read as a string.
        Call call = client.newCall(okRequest);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (call.isCanceled()) {
                    notifyResult(2001, null, null, listener);
                } else {
                    LogUtil.e(TAG, "failure[" + e.getMessage() + "]");
                    notifyResult(1002, null, "请求失败,请重试!!!", listener);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (call.isCanceled()) {
                    notifyResult(2001, null, null, listener);
                } else if (response.isSuccessful()) {
                    notifyResult(200, response.body().string(), null, listener);
                } else {
                    LogUtil.e(TAG, response.code() + "[" + response.message() + "]");
                    notifyResult(1003, null, "请求响应失败,请重试!!!", listener);
                }
            }
        });
        return call;
    }

    /**
     * Uses the same code mapping as the private enqueue, but with a client and request supplied by
     * the caller. Timeouts and TLS setup are therefore whatever that client has.
     */
    public static Call enqueue(OkHttpClient client, Request jsonRequest, final HttpListener listener) {
        Call call = client.newCall(jsonRequest);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (call.isCanceled()) {
                    notifyResult(2001, null, null, listener);
                } else {
                    LogUtil.e(TAG, "failure[" + e.getMessage() + "]");
                    notifyResult(1002, null, "请求失败,请重试!!!", listener);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (call.isCanceled()) {
                    notifyResult(2001, null, null, listener);
                } else if (response.isSuccessful()) {
                    notifyResult(200, response.body().string(), null, listener);
                } else {
                    LogUtil.e(TAG, response.code() + "[" + response.message() + "]");
                    notifyResult(1003, null, "请求响应失败,请重试!!!", listener);
                }
            }
        });
        return call;
    }

    /**
     * Keys and values are appended URL-encoded (UTF-8), in map iteration order. {a=1, b=2} gives
     * "url?a=1&b=2" once the trailing "&" is removed. Callers pass only non-empty maps.
     */
    private static String appendQuery(String url, Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder postBuilder = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            postBuilder.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                    .append("=")
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"))
                    .append("&");
        }
        StringBuilder builder = postBuilder.delete(postBuilder.length() - 1, postBuilder.length());
        return url + "?" + builder.toString();
    }

    private static void notifyResult(final int code,
                                     final String body,
                                     final String msg,
                                     final HttpListener listener) {
        // Posting defers the callback even when the caller is already on the main thread, so a
        // listener never runs before send returns.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // With a null listener, the result is dropped.
                if (listener == null) {
                    return;
                }
                if (code == 200) {
                    listener.onSuccess(body);
                } else if (code == 2001) {
                    listener.onCanceled();
                } else {
                    listener.onFailure(code, msg);
                }
            }
        });
    }

    /**
     * Built on first use and cached. The format is the VM name and VM version, then the Android
     * release, manufacturer and build ID in parentheses.
     */
    public static String getUserAgent() {
        if (userAgent == null) {
            String vmName = System.getProperty("java.vm.name");
            String vmVersion = System.getProperty("java.vm.version");
            userAgent = String.format("%s/%s (Linux; Android %s; %s Build/%s)",
                    vmName,
                    vmVersion,
                    Build.VERSION.RELEASE,
                    Build.MANUFACTURER,
                    Build.ID);
        }
        return userAgent;
    }
}

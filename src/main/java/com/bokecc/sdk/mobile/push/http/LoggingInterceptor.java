/*
 * OkHttp interceptor that passes each request on unchanged and, unless the level is NONE, logs
 * method, URL and status once the response is back. The volatile level can be switched while calls
 * are running, and setLevel returns the interceptor for chaining.
 */
package com.bokecc.sdk.mobile.push.http;

import com.bokecc.sdk.mobile.push.tools.LogUtil;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs each request and its answer's code (with BODY, also the answer's body) through LogUtil.
 */
public class LoggingInterceptor implements Interceptor {

    public enum Level {
        NONE, BASIC, BODY
    }

    private volatile Level level = Level.NONE;

    public LoggingInterceptor setLevel(Level level) {
        this.level = level;
        return this;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        if (level != Level.NONE) {
            LogUtil.d("http", request.method() + " " + request.url() + " -> " + response.code()
                    + (level == Level.BODY ? " " + response.peekBody(64 * 1024).string() : ""));
        }
        return response;
    }
}

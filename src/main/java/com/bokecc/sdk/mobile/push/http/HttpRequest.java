/*
 * Holds a URL, a method code and request parameters for HttpUtil.send, which sends method 2 as a
 * form POST and any other value as a GET. Requests are made through HttpRequestBuilder, and copy
 * produces a twin that shares the same parameter map.
 */
package com.bokecc.sdk.mobile.push.http;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class HttpRequest {

    private String url;
    /**
     * The default 1 is seen only inside the constructor, because build and copy both overwrite it.
     */
    private int method = 1;
    private Map<String, String> params;

    private HttpRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public int getMethod() {
        return method;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public static class HttpRequestBuilder {
        private String url;
        /**
         * Nothing in the builder assigns this, so build copies its default 0 and built requests go
         * out as GET.
         */
        private int method;
        private Map<String, String> params;

        public HttpRequestBuilder url(String url) {
            this.url = url;
            return this;
        }

        /**
         * Creates a HashMap on first use. A repeated name replaces the earlier value.
         */
        public HttpRequestBuilder addParam(String name, String value) {
            if (params == null) {
                synchronized (this) {
                    if (params == null) {
                        params = new HashMap<>();
                    }
                }
            }
            params.put(name, value);
            return this;
        }

        /**
         * The first map passed is stored as is, not copied, so later addParam or params calls
         * write into the caller's map. Later maps are merged in, and their values win for
         * duplicate keys.
         */
        public HttpRequestBuilder params(Map<String, String> params) {
            if (this.params == null) {
                this.params = params;
            } else {
                this.params.putAll(params);
            }
            return this;
        }

        public HttpRequest build() {
            if (TextUtils.isEmpty(url)) {
                // Both a null and an empty url end here with a NullPointerException.
                throw new NullPointerException("请调用url()对url进行初始化");
            }
            HttpRequest request = new HttpRequest(url);
            request.method = method;
            request.params = params;
            return request;
        }
    }

    /**
     * The copy shares the params map with the original, so a change to one's parameters shows in
     * the other.
     */
    public HttpRequest copy() {
        HttpRequest request = new HttpRequest(url);
        request.method = method;
        request.params = params;
        return request;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
}

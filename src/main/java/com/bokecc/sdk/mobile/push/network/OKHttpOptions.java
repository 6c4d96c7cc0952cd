/*
 * Wraps an HttpRequest made by HttpRequest.HttpRequestBuilder. The nested builder forwards url,
 * params and single param calls, and build wraps the result. With the constructor private, options
 * come only from the builder, and OKHttpUtil reads the package-visible request field.
 */
package com.bokecc.sdk.mobile.push.network;

import com.bokecc.sdk.mobile.push.http.HttpRequest;

import java.util.Map;

/**
 * 请求参数: the push client's name for an {@link HttpRequest} and its builder.
 */
public class OKHttpOptions {

    final HttpRequest request;

    private OKHttpOptions(HttpRequest request) {
        this.request = request;
    }

    public static class OKHttpOptionsBuilder {

        private final HttpRequest.HttpRequestBuilder builder = new HttpRequest.HttpRequestBuilder();

        public OKHttpOptionsBuilder url(String url) {
            builder.url(url);
            return this;
        }

        public OKHttpOptionsBuilder params(Map<String, String> params) {
            builder.params(params);
            return this;
        }

        public OKHttpOptionsBuilder param(String name, String value) {
            builder.addParam(name, value);
            return this;
        }

        public OKHttpOptions build() {
            return new OKHttpOptions(builder.build());
        }
    }
}

/*
 * Callback for a request's outcome: body on success, code and message on failure, or cancellation.
 */
package com.bokecc.sdk.mobile.push.http;

/**
 * The result of a request sent through {@link HttpUtil}, on the main thread.
 */
public interface HttpListener {

    void onSuccess(String result);

    void onFailure(int errorCode, String message);

    void onCanceled();
}

/*
 * Adapts a DWPushHttpStatusListener to HttpCallback and passes the wrapped request to
 * HttpUtil.send, returning the Call that send gives back.
 */
package com.bokecc.sdk.mobile.push.network;

import android.content.Context;

import com.bokecc.sdk.mobile.push.http.HttpCallback;
import com.bokecc.sdk.mobile.push.http.HttpUtil;

import okhttp3.Call;

/**
 * Sends an {@link OKHttpOptions} request through {@link HttpUtil}; the result reaches the listener
 * (which may be null) on the main thread. Null when the device has no network.
 */
public class OKHttpUtil {

    public static Call accessNetwork(Context context, OKHttpOptions options, final DWPushHttpStatusListener listener) {
        // A null listener becomes a null callback instead of being wrapped, so the adapter never
        // calls through a null reference.
        return HttpUtil.send(context, options.request, listener == null ? null : new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                listener.onSuccessed(result);
            }

            @Override
            public void onFailure(int errorCode, String message) {
                listener.onFailed(errorCode, message);
            }
        });
    }
}

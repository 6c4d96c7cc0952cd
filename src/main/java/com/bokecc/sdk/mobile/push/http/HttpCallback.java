/*
 * Lets HttpListener implementations ignore cancellation; onCanceled does nothing here.
 */
package com.bokecc.sdk.mobile.push.http;

public abstract class HttpCallback implements HttpListener {

    @Override
    public void onCanceled() {
        // do nothing...
    }
}

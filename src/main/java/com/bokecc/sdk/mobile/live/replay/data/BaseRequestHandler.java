/*
 * Base for replay data requests: it appends parameters to a URL, fetches the response on the
 * calling thread, and reports the body or a failure to a listener.
 */
package com.bokecc.sdk.mobile.live.replay.data;

import com.bokecc.sdk.mobile.live.DWHttpRequest;
import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.util.HttpUtil;

import java.util.Map;

abstract class BaseRequestHandler {

    interface ResultListener {
        void onResponse(String content);

        void onFailure();
    }

    void sendRequest(ResultListener listener, String url, Map<String, String> param) {
        // Assumes url carries no query of its own, since a '?' is always added.
        String request = url + "?" + HttpUtil.createQueryString(param);
        ELog.i(this, "requestData:" + url);
        // A null result is the only failure signal.
        String content = DWHttpRequest.retrieve(request, 3000);
        if (content == null) {
            listener.onFailure();
        } else {
            listener.onResponse(content);
        }
    }
}

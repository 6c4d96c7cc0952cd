/*
 * Sends one request and answers through the callback on the calling thread before returning. The
 * params map becomes a query string appended to the URL, DWHttpRequest.retrieve is called with a
 * timeout argument of 3000, and a null result goes to onFailure.
 */
package com.bokecc.sdk.mobile.live.replay.data;

import com.bokecc.sdk.mobile.live.DWHttpRequest;
import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.util.HttpUtil;

import java.util.Map;

abstract class ReplayBaseHandler {
  interface RequestCallback {
    void onSuccess(String result);
    void onFailure();
  }

  void request(RequestCallback callback, String url, Map<String, String> params) {
    url = url + "?" + HttpUtil.createQueryString(params);
    ELog.i("ReplayBaseHandler", "[-->start<--] request data:" + url);
    String result = DWHttpRequest.retrieve(url, 3000);
    ELog.i("ReplayBaseHandler", "[-->end<--] request data:" + url);
    if (result == null) {
      callback.onFailure();
    } else {
      callback.onSuccess(result);
    }
  }
}

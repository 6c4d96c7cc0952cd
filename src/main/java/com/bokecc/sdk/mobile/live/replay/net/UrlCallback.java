/*
 * Both outcomes of a replay lookup carry a DWResponse; onError receives one too.
 */
package com.bokecc.sdk.mobile.live.replay.net;

import com.bokecc.sdk.mobile.live.response.DWResponse;

/**
 * The answer of a replay info lookup.
 */
public interface UrlCallback {

    void onResultOk(DWResponse response);

    void onError(DWResponse response);
}

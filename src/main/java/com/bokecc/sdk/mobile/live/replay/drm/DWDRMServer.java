package com.bokecc.sdk.mobile.live.replay.drm;

import com.bokecc.sdk.mobile.drm.DRMServer;

/**
 * The replay's local stream proxy: the same as the VOD player's {@link DRMServer}; the replay's
 * token is in {@link DESUtil#token}.
 */
public class DWDRMServer extends DRMServer {
}

/*
 * Adds fixed reporting fields to a caller's map; live and replay reports share the client and
 * version values and differ only in the service value.
 */
package com.bokecc.sdk.mobile.live.util;

import java.util.Map;

public class VersionReportHelper {
    public static void appendLiveVersionInfo(Map<String, String> data) {
        // A null map is silently ignored.
        if (data == null) return;
        data.put("service", "2");
        data.put("client", "2");
        data.put("version", "3.11.0");
    }

    public static void appendReplayVersionInfo(Map<String, String> data) {
        if (data == null) return;
        data.put("service", "3");
        data.put("client", "2");
        data.put("version", "3.11.0");
    }
}

/*
 * Adds fixed service, client and version entries to a login parameter map: service "2" for live
 * logins and "3" for replay logins. A null map is left untouched.
 */
package com.bokecc.sdk.mobile.live.util;

import java.util.Map;

public class VersionReportHelper {

    public static void appendLiveVersionInfo(Map<String, String> loginParams) {
        if (loginParams == null) {
            return;
        }
        loginParams.put("service", "2");
        loginParams.put("client", "2");
        loginParams.put("version", "3.4.5");
    }

    public static void appendReplayVersionInfo(Map<String, String> loginParams) {
        if (loginParams == null) {
            return;
        }
        loginParams.put("service", "3");
        loginParams.put("client", "2");
        loginParams.put("version", "3.4.5");
    }

}

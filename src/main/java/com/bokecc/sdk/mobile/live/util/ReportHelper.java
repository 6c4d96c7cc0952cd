/*
 * Sends usage reports for live and replay sessions by turning a caller's parameter map into a
 * query string on one of six report endpoints. Each public method repeats the same steps: skip a
 * null map, stamp the fixed terminal and ua values into it, append the query after a question
 * mark, and pass the URL to DWHttpRequest.retrieve with 5 * 1000 as the second argument. No state
 * is kept between calls.
 */
package com.bokecc.sdk.mobile.live.util;

import com.bokecc.sdk.mobile.live.DWHttpRequest;

import java.util.Map;

public class ReportHelper {
    
    private static final String TAG = "ReportHelper";
    
    private static final boolean printLog = false;
    
    /**
     * Written into every report map under the key terminal, replacing any value the caller put
     * there.
     */
    private static final String terminal = "1";
    
    /**
     * Likewise written under the key ua on every report.
     */
    private static final String ua = "20";
    
    public static void sendLiveLoginReport(Map<String, String> parameters) {
        // A null map sends nothing and raises no error; an empty map still sends a report carrying
        // only terminal and ua.
        if (parameters != null) {
            // The caller's own map is changed, so both keys stay in it after the call.
            parameters.put("terminal", terminal);
            parameters.put("ua", ua);
            String loginUrl = ApiConstant.REPORT_LIVE_LOGIN + "?" + 
                    HttpUtil.createQueryString(parameters);
            // The return value is dropped, so the caller cannot learn whether the report arrived.
            DWHttpRequest.retrieve(loginUrl, 5 * 1000);
        }
    }
    
    public static void sendLivePlayReport(Map<String, String> parameters) {
        if (parameters != null) {
            parameters.put("terminal", terminal);
            parameters.put("ua", ua);
            String loginUrl = ApiConstant.REPORT_LIVE_PLAY + "?" + 
                    HttpUtil.createQueryString(parameters);
            DWHttpRequest.retrieve(loginUrl, 5 * 1000);
        }
    }
    
    public static void sendLivePlayHeartBeat(Map<String, String> parameters) {
        if (parameters != null) {
            parameters.put("terminal", terminal);
            parameters.put("ua", ua);
            String loginUrl = ApiConstant.REPORT_LIVE_HEARTBEAT + "?" + 
                    HttpUtil.createQueryString(parameters);
            DWHttpRequest.retrieve(loginUrl, 5 * 1000);
        }
    }
    
    public static void sendReplayLoginReport(Map<String, String> parameters) {
        if (parameters != null) {
            parameters.put("terminal", terminal);
            parameters.put("ua", ua);
            String loginUrl = ApiConstant.REPORT_REPLAY_LOGIN + "?" + 
                    HttpUtil.createQueryString(parameters);
            DWHttpRequest.retrieve(loginUrl, 5 * 1000);
        }
    }
    
    public static void sendReplayPlayReport(Map<String, String> parameters) {
        if (parameters != null) {
            parameters.put("terminal", terminal);
            parameters.put("ua", ua);
            String loginUrl = ApiConstant.REPORT_REPLAY_PLAY + "?" + 
                    HttpUtil.createQueryString(parameters);
            DWHttpRequest.retrieve(loginUrl, 5 * 1000);
        }
    }
    
    /**
     * Same steps as the other senders, aimed at the replay heartbeat endpoint.
     */
    public static void sendReplayPlayHeartBeat(Map<String, String> parameters) {
        if (parameters != null) {
            parameters.put("terminal", terminal);
            parameters.put("ua", ua);
            String loginUrl = ApiConstant.REPORT_REPLAY_HEARTBEAT + "?" + 
                    HttpUtil.createQueryString(parameters);
            DWHttpRequest.retrieve(loginUrl, 5 * 1000);
        }
    }
    
}

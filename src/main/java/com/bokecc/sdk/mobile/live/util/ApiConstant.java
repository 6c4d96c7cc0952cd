/*
 * Holds the fixed HTTP endpoints the SDK calls for room login, stream playback, history,
 * questionnaires, documents and usage reports, as public String constants. The six report
 * endpoints are built from one private base, so changing that base moves all of them together.
 */
package com.bokecc.sdk.mobile.live.util;

/**
 * API 定义
 *
 */
public final class ApiConstant {

    public static final String LOGIN_HOST = "https://live-api.example/api/room/login";

    public static final String PLAY_RTMP_REQUEST_HOST = "https://stream-api.example/api/rtmp/play";

    public static final String PLAY_FLV_REQUEST_HOST = "https://stream-api.example/api/flv/play";

    public static final String HISTORY_INFO_HOST = "https://live-api.example/api/view/info";

    /**
     * Ends in an open roomid parameter, so the room id is appended directly, as in
     * PLAYED_TIME_HOST + id.
     */
    public static final String PLAYED_TIME_HOST = "https://stream-api.example/api/live/time?roomid=";

    /**
     * Already ends in a question mark, so parameters follow it with no extra separator.
     */
    public static final String PIXIU_REPORT_HOST = "https://stats-api.example/servlet/report?";

    public static final String QUESTIONNAIRE_INFO = "https://survey-api.example/api/questionnaire/info";

    public static final String QUESTIONNAIRE_SUBMIT = "https://survey-api.example/api/questionnaire/submit";

    public static final String QUESTIONNAIRE_PUBLISH_STATIS = "https://survey-api.example/api/questionnaire/statis/info";

    public static final String DOC_HOST = "https://live-api.example/api/room/docs";

    private static final String REPORT_LIVE_HOST = "https://metrics-api.example/";

    /**
     * Concatenating constants keeps this a compile-time constant; the report paths have no
     * trailing question mark, so ReportHelper adds one.
     */
    public static final String REPORT_LIVE_LOGIN = REPORT_LIVE_HOST + "report/live/login";

    public static final String REPORT_LIVE_PLAY = REPORT_LIVE_HOST + "report/live/play";

    public static final String REPORT_LIVE_HEARTBEAT = REPORT_LIVE_HOST + "report/live/heartbeat";

    public static final String REPORT_REPLAY_LOGIN = REPORT_LIVE_HOST + "report/replay/login";

    public static final String REPORT_REPLAY_PLAY = REPORT_LIVE_HOST + "report/replay/play";

    public static final String REPORT_REPLAY_HEARTBEAT = REPORT_LIVE_HOST + "report/replay/heartbeat";

}

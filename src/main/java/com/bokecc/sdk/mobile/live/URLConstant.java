/*
 * Holds the endpoint strings the SDK uses for requests; every URL except the local page shares one
 * host prefix.
 */
package com.bokecc.sdk.mobile.live;

/**
 * SDK使用的URL常量
 */
public class URLConstant {
    private static final String BASE_HOST = "https://api.streamhost.example";

    /** 登录授权URL */
    public static String URL_LOGIN = BASE_HOST + "/api/callback/login";

    /** 回放直播信息 */
    public static String URL_GET_REPLAY_INFO = BASE_HOST + "/api/vod/v2/play/mobilesdk";

    /** 本地dp页面Base URL */
    public static String BASE_DP_URL = "file:///android_asset/dp/dp/dp.html?displayMode=";

    /** punch查询url */
    public static String PUNCH_URL = BASE_HOST + "/servlet/punch/viewer";

    /** punch提交url */
    public static String PUNCH_COMMIT_URL = BASE_HOST + "/servlet/punch/commit";
}

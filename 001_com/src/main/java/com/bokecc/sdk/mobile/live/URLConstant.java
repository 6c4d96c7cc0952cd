/*
 * Holds the endpoint addresses for login, replay parameters, the document page and sign-in. They
 * are public static fields that are not final, so code can reassign them at runtime. BASE_DP_URL
 * ends with a display-mode parameter that callers complete.
 */
package com.bokecc.sdk.mobile.live;

public class URLConstant {

    // 登录URL
    public static String URL_LOGIN = "https://view.live-cloud.example/api/callback/login";

    // 获取录制视频播放参数
    public static String URL_GET_REPLAY_INFO = "https://view.live-cloud.example/api/vod/v2/play/mobilesdk";

    // 文档(dp)页面地址
    public static String BASE_DP_URL = "http://image.live-cloud.example/live/1.0.4/android/dp.html?displayMode=";

    // 签到接口地址
    public static String PUNCH_URL = "https://view.live-cloud.example/servlet/punch/viewer";
    public static String PUNCH_COMMIT_URL = "https://view.live-cloud.example/servlet/punch/commit";
}

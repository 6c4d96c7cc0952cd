/*
 * Callback carrying one visitor-information prompt: when it appears, its image, jump flag and
 * link, title, visitor id and message fields.
 */
package com.bokecc.sdk.mobile.play;

import org.json.JSONArray;

/**
 * 访客信息收集
 */
public interface OnVisitMsgListener {

    void onVisitMsg(int appearTime, String imageURL, int isJump, String jumpURL, String title, String visitorId,
                    JSONArray visitorMessage);
}

/*
 * Video Q&A data arrives as one raw JSON array.
 */
package com.bokecc.sdk.mobile.play;

import org.json.JSONArray;

/**
 * 视频问答
 */
public interface OnQAMsgListener {

    void onQAMessage(JSONArray qaJsonArray);
}

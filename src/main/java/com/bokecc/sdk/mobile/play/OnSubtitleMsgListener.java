/*
 * Subtitle settings come in two callbacks with the same nine values, one for each subtitle track,
 * plus one callback for the default choice.
 */
package com.bokecc.sdk.mobile.play;

/**
 * 字幕: 第一字幕, 第二字幕, 默认字幕
 */
public interface OnSubtitleMsgListener {

    void onSubtitleMsg(String subtitleName, int sort, String url, String font, int size, String color,
                       String surroundColor, double bottom, String code);

    void onSecSubtitleMsg(String subtitleName, int sort, String url, String font, int size, String color,
                          String surroundColor, double bottom, String code);

    void onDefSubtitle(int defaultSubtitle);
}

/*
 * A single callback that carries the authorization answer's four values at once.
 */
package com.bokecc.sdk.mobile.play;

/**
 * 授权验证: 是否可看, 试看秒数, 提示, 跑马灯
 */
public interface OnAuthMsgListener {

    void onAuthMsg(int enable, int freetime, String message, MarqueeInfo marqueeInfo);
}

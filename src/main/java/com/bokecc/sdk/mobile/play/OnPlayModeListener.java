/*
 * One callback; check the mode for null before using it.
 */
package com.bokecc.sdk.mobile.play;

/**
 * 默认播放模式的结果: 可播放的模式, 无可用模式时为 null
 */
public interface OnPlayModeListener {

    void onPlayMode(MediaMode mediaMode);
}

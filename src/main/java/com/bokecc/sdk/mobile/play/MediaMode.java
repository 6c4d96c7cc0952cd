/*
 * Each constant carries a fixed int that getMode returns: VIDEO 1, AUDIO 2, VIDEOAUDIO 3.
 */
package com.bokecc.sdk.mobile.play;

/**
 * 播放模式, 其值作为 mediatype 发送; 播放信息中 mediatype "2" 为音频
 */
public enum MediaMode {
    VIDEO(1), AUDIO(2), VIDEOAUDIO(3);

    private final int mode;

    MediaMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }
}

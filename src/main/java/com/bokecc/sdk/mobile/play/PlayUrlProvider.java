/*
 * Callback that takes a playback URL and returns the URL to use in its place.
 */
package com.bokecc.sdk.mobile.play;

/**
 * 为播放地址提供新的地址
 */
public interface PlayUrlProvider {

    String provideNewUrl(String url);
}

/*
 * Play errors arrive here wrapped in a HuodeException.
 */
package com.bokecc.sdk.mobile.play;

import com.bokecc.sdk.mobile.exception.HuodeException;

/**
 * 播放出错回调
 */
public interface OnDreamWinErrorListener {

    void onPlayError(HuodeException e);
}

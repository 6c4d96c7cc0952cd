/*
 * Delivers the danmu list on success, or a failure message.
 */
package com.bokecc.sdk.mobile.play;

import java.util.ArrayList;

/**
 * 弹幕列表结果
 */
public interface OnDanmuListListener {

    void onSuccess(ArrayList<DanmuInfo> danmuInfos);

    void onFail(String msg);
}

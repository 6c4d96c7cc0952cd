/*
 * Callback told the room's new user count each time it changes.
 */
package com.bokecc.sdk.mobile.push.chat.listener;

/**
 * 房间人数变化
 */
public interface OnChatRoomListener {

    void onRoomUserCountUpdate(int count);
}

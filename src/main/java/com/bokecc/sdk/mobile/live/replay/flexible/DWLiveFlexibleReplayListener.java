/*
 * Callbacks for a flexible-classroom replay, covering login, chat and Q&A sets, duration,
 * preparation, play status, buffering, completion and play time.
 */
package com.bokecc.sdk.mobile.live.replay.flexible;

import com.bokecc.sdk.mobile.live.pojo.RoomInfo;
import com.bokecc.sdk.mobile.live.pojo.TemplateInfo;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayChatMsg;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayQAMsg;

import java.util.TreeSet;

/**
 * 灵活课堂回放回调
 */
public interface DWLiveFlexibleReplayListener {

    /**
     * A login failure arrives as message text only, whereas DWLiveReplayLoginListener passes a
     * DWLiveException.
     */
    void onLoginFailed(String msg);

    void onLogin(RoomInfo roomInfo, TemplateInfo templateInfo);

    void onChatMessage(TreeSet<ReplayChatMsg> chatMsgs);

    void onQuestionAnswer(TreeSet<ReplayQAMsg> qaMsgs);

    void onDuration(long duration);

    void onPrepared();

    void onPlayStatusChange(boolean isPlaying);

    void onCompletion();

    void onBufferStart();

    void onBufferEnd();

    void onPlayTime(long time);
}

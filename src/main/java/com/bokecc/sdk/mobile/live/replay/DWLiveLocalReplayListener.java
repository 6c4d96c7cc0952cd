/*
 * Callbacks for a replay stored on the device: room and template info, the broadcast, chat, Q&A
 * and page lists, page changes, the end of setup, and failures.
 */
package com.bokecc.sdk.mobile.live.replay;

import com.bokecc.sdk.mobile.live.Exception.DWLiveException;
import com.bokecc.sdk.mobile.live.pojo.RoomInfo;
import com.bokecc.sdk.mobile.live.pojo.TemplateInfo;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayBroadCastMsg;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayChatMsg;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayPageInfo;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayQAMsg;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * 离线回放回调
 */
public interface DWLiveLocalReplayListener {

    void onInfo(TemplateInfo templateInfo, RoomInfo roomInfo);

    void onBroadCastMessage(ArrayList<ReplayBroadCastMsg> msgs);

    /**
     * Chat and Q&A arrive as TreeSets, so they iterate in their elements' natural order, and
     * elements that compare as equal are dropped.
     */
    void onChatMessage(TreeSet<ReplayChatMsg> chatMsgs);

    void onQuestionAnswer(TreeSet<ReplayQAMsg> qaMsgs);

    void onPageInfoList(ArrayList<ReplayPageInfo> pageInfos);

    void onPageChange(String docId, String docName, int pageNum, int docTotalPage);

    void onInitFinished();

    void onException(DWLiveException exception);
}

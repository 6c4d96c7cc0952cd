/*
 * Callbacks that an implementer receives during a replay: question-and-answer, chat and broadcast
 * messages, page lists and page changes, errors, and the end of initialization.
 */
package com.bokecc.sdk.mobile.live.replay;

import com.bokecc.sdk.mobile.live.Exception.DWLiveException;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayBroadCastMsg;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayChatMsg;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayPageInfo;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayQAMsg;

import java.util.ArrayList;
import java.util.TreeSet;

public interface DWLiveReplayListener {

    /**
     * A TreeSet keeps its entries sorted and drops duplicates according to the set's ordering of
     * the message type.
     */
    void onQuestionAnswer(TreeSet<ReplayQAMsg> qaSet);

    void onChatMessage(TreeSet<ReplayChatMsg> chatMsgQueue);

    void onBroadCastMessage(ArrayList<ReplayBroadCastMsg> msgs);

    void onPageInfoList(ArrayList<ReplayPageInfo> imgsInfo);

    void onPageChange(String docId, String docName, int width, int height, int pageNum, int docTotalPage);

    void onException(DWLiveException e);

    void onInitFinished();
}

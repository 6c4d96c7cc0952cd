/*
 * Runs after socket authorization on a pool thread to load the history and document state and
 * report that initialization finished. It pulls history and all documents through DWLive, then
 * calls onInitFinished with the number of play hosts and the quality list. JSON and SDK failures
 * go to onException instead.
 */
package com.bokecc.sdk.mobile.live;

import com.bokecc.sdk.mobile.live.Exception.DWLiveException;
import com.bokecc.sdk.mobile.live.Exception.ErrorCode;
import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.rtc.RtcClient;

import org.json.JSONException;

/**
 * 授权通过后获取历史推送
 */
class AuthorizedTask implements Runnable {

    final AuthorizedListener listener;

    AuthorizedTask(AuthorizedListener listener){
        this.listener = listener;
    }

    @Override
    public void run() {
        // 连麦中不处理
        if (listener.live.rtcClient != null) {
            // While a co-hosting session is speaking, the task returns at once, so no history is
            // loaded and the final cancel is not reached.
            if (RtcClient.isSpeaking) return;
        }

        try {
            ELog.i(DWLive.TAG, "socket onAuthorized 授权成功");
            listener.live.requestHistory();
            // 历史文档
            listener.live.requestAllDocs();
            // 按是否多清晰度回调初始化完成
            if (listener.live.listener != null) {
                // A room with multiQuality equal to 1 reports the multi-quality list. Any other
                // value reports the single-quality list. The line count is the same in both cases.
                if (listener.live.getRoomInfo().getMultiQuality() == 1) {
                    listener.live.listener.onInitFinished(listener.live.playInfo.getHost(listener.live.useSsl).size(), listener.live.playInfo.getMultiQuality());
                } else {
                    listener.live.listener.onInitFinished(listener.live.playInfo.getHost(listener.live.useSsl).size(), listener.live.playInfo.getQuality());
                }
            }
        } catch (JSONException e) {
            ELog.e(DWLive.TAG, "解析历史数据失败，JSONException：" + e.getLocalizedMessage());
            if (listener.live.listener != null) {
                listener.live.listener.onException(new DWLiveException(ErrorCode.PROCESS_FAIL, e.getMessage()));
            }
        } catch (DWLiveException e) {
            ELog.e(DWLive.TAG, "获取历史直播信息失败，DWLiveException：" + e.getLocalizedMessage());
            if (listener.live.listener != null) {
                listener.live.listener.onException(e);
            }
        }

        // Both the success path and the caught-exception paths end by handing this task to
        // ThreadPoolManager.cancel.
        ThreadPoolManager.getInstance().cancel(this);
    }
}

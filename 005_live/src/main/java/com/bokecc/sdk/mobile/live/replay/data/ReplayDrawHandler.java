/*
 * Fetches the whiteboard drawing record of a replay and loads it into a DrawManager, which then
 * draws on a DocImageView for a given play time and page. setReplayParams must come before
 * requestDraw. showDocDraw and resetDrawInfo only forward to the manager, and release discards it.
 */
package com.bokecc.sdk.mobile.live.replay.data;

import android.util.Log;

import com.bokecc.sdk.mobile.live.logging.LogHelper;
import com.bokecc.sdk.mobile.live.replay.doc.DrawManager;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayPageChange;
import com.bokecc.sdk.mobile.live.util.HttpUtil;
import com.bokecc.sdk.mobile.live.widget.DocImageView;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReplayDrawHandler {
    private static final String TAG = "ReplayDrawHandler";
    private static final int replayTimeout = 10 * 1000;

    private static final String MAIN_INFO = "http://api.replay-service.example/api/view/replay/draw/info";

    private boolean isSecure;
    private Map<String, String> params;
    /**
     * Retry counter for requestDraw, reset only in setReplayParams.
     */
    private int frequency;

    private DrawManager drawManager = new DrawManager();

    public void setReplayParams(boolean isSecure, Map<String, String> params) {
        this.isSecure = isSecure;
        this.params = params;
        frequency = 0;
    }

    public void requestDraw() throws JSONException {

        if(params == null) {
            Log.e(TAG, "params is null, not requestMainInfo");
            return;
        }

        String url = HttpUtil.getUrl(MAIN_INFO, isSecure) + "?" + HttpUtil.createQueryString(params);

        final String result = HttpUtil.retrieve(url, replayTimeout, null, HttpUtil.HttpMethod.GET);

        if(result == null) {
            LogHelper.getInstance().writeLog("获取回放主要信息失败, result == null");
            // A null result is followed by at most three recursive retries, four requests in all,
            // before giving up with only a log line.
            if(frequency < 3) {
                frequency++;
                requestDraw();
            } else {
                Log.e(TAG, "request draw data error");
            }
            return;
        }

        JSONObject replayInfosJsonObject = new JSONObject(result);

        Boolean success = replayInfosJsonObject.getBoolean("success");
        // A response without success throws JSONException; a false one returns before any drawing
        // data is loaded.
        if (!success) {
            LogHelper.getInstance().writeLog("解析回放主要信息失败, success = false");
            return;
        }

        JSONObject datas = replayInfosJsonObject.getJSONObject("datas");
        JSONObject meta = datas.getJSONObject("meta");

        parseDrawingInfo(meta.getJSONArray("draw"));
    }

    private void parseDrawingInfo(JSONArray drawArray) throws JSONException {

        if(drawArray == null) {
            return;
        }

        Log.e(TAG, "画笔数据量 = " + drawArray.length());
        LogHelper.getInstance().writeLog("画笔数据量 = " + drawArray.length());

        // The manager is null after release, so a request made after release builds a fresh one.
        if(drawManager == null) {
            drawManager = new DrawManager();
        }
        drawManager.setDrawData(drawArray);
    }

    public void showDocDraw(DocImageView docImageView, long time, ReplayPageChange replayPageChange) {
        // Returns without drawing while no page change is known or after release.
        if(replayPageChange == null || drawManager == null) {
            return;
        }
        drawManager.showDocDraw(docImageView, time, replayPageChange.getPageNum(), false);
    }

    public void resetDrawInfo() throws JSONException {
        if(drawManager != null) {
            drawManager.resetShowData();
        }
    }

    /**
     * After this, showDocDraw and resetDrawInfo do nothing until requestDraw loads data again.
     */
    public void release() {
        if(drawManager != null) {
            drawManager.release();
            drawManager = null;
        }
    }
}

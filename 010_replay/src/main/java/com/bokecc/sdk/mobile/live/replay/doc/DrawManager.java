/*
 * Lazy singleton that hands replay drawing strokes to document views up to the current playback
 * position. Draws enter through addDrawData (into the store) or addDrawDataLocal (memory only).
 * Each showDocDraw call resolves the page's remaining draws into cachedDraws, sends those with
 * time at or before currentPosition, and removes them so the next call for the same page sends
 * only newer ones. A page change or backward seek drops cachedDraws so the page restarts from its
 * first draw. For the web view, draws come from a snapshot HTTP request until setDrawRequestFinish
 * is called, and from the store afterwards; lastPageNum, lastPosition and cachedDraws are shared
 * by both view paths.
 */
package com.bokecc.sdk.mobile.live.replay.doc;

import android.os.Build;
import android.util.Log;

import com.bokecc.sdk.mobile.live.DWHttpRequest;
import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayDrawData;
import com.bokecc.sdk.mobile.live.util.HttpUtil;
import com.bokecc.sdk.mobile.live.widget.DocImageView;
import com.bokecc.sdk.mobile.live.widget.DocWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DrawManager {
    private static DrawManager instance = null;
    private DrawDataStore drawDataStore;
    private boolean drawRequestFinished = false;
    private Map<String, String> commonParams = new HashMap<>();
    /**
     * Not-yet-shown draws of lastPageNum, consumed from the front as playback advances.
     */
    private List<ReplayDrawData> cachedDraws;
    private int lastPageNum = -1;

    private DrawManager() {
        drawDataStore = new DrawDataStore();
    }

    /**
     * Not synchronized; the first caller builds the instance and its store, which clears any
     * records left in the database.
     */
    public static DrawManager get() {
        if (instance == null) {
            instance = new DrawManager();
        }
        return instance;
    }

    /**
     * Each array element becomes one record; a JSONException stops the loop, leaving earlier
     * elements stored.
     */
    public void addDrawData(JSONArray drawArray) throws JSONException {
        for (int i = 0; i < drawArray.length(); i++) {
            JSONObject drawObject = drawArray.getJSONObject(i);
            ReplayDrawData replayDraw = new ReplayDrawData(drawObject);
            drawDataStore.addData(replayDraw);
        }
    }

    /**
     * Replaces the whole memory map with this array, kept in array order.
     */
    public void addDrawDataLocal(JSONArray drawArray) throws JSONException {
        drawDataStore.clear();
        for (int i = 0; i < drawArray.length(); i++) {
            JSONObject drawObject = drawArray.getJSONObject(i);
            ReplayDrawData replayDraw = new ReplayDrawData(drawObject);
            drawDataStore.addData(replayDraw, true);
        }
    }

    public void showDocDraw(final DocImageView imageView, final long currentPosition, final int pageNum, final boolean isLocal) {
        if (imageView == null) {
            return;
        }
        // The image view accumulates paths, so on a page change or seek backwards its drawn paths
        // are cleared and the page redrawn from the start.
        if (lastPageNum != pageNum || currentPosition < lastPosition) {
            cachedDraws = null;
            imageView.clearDrawInfo();
        }
        lastPosition = currentPosition;
        // After a reset this is a fresh copy from readDrawFromMemCache, so removals below never
        // touch the stored list.
        cachedDraws = resolveDrawsLocal(pageNum);
        if (cachedDraws == null) {
            return;
        }
        final List<ReplayDrawData> showDraws = cachedDraws;
        // Runs later on the view's thread and consumes the same list object that later calls
        // reuse, hence the lock.
        imageView.post(new Runnable() {
            @Override
            public void run() {
                synchronized (DrawManager.class) {
                    Iterator<ReplayDrawData> replayDrawIterator = showDraws.iterator();
                    while (replayDrawIterator.hasNext()) {
                        ReplayDrawData replayDrawInfo = replayDrawIterator.next();
                        if (replayDrawInfo == null)
                            break;
                        int currentTime = replayDrawInfo.getTime();
                        // Relies on time order: with times [5, 8, 12] at position 10, draws 5 and
                        // 8 are added and removed, and 12 waits for a later call.
                        if (currentTime > currentPosition) {
                            break;
                        }
                        try {
                            imageView.addDrawPath(new JSONObject(replayDrawInfo.getData()));
                        } catch (JSONException e) {
                            Log.e("DrawManager", e.getLocalizedMessage());
                        }
                        replayDrawIterator.remove();
                    }
                    imageView.showDrawPath(isLocal);
                }
            }
        });
    }

    /**
     * Playback position of the previous showDocDraw call, used by both overloads to detect seeking
     * backwards.
     */
    private long lastPosition = 0;

    public void showDocDraw(final DocWebView webView, final String docId, final String recorderId, final long currentPosition, final int pageNum, final int currentPageTime) {
        if (webView == null) {
            return;
        }
        // Unlike the image path, the web view is not cleared here.
        if (lastPageNum != pageNum || currentPosition < lastPosition) {
            ELog.e("DrawManager", "发生翻页,或者回拖动");
            cachedDraws = null;
        }
        lastPosition = currentPosition;
        cachedDraws = resolveDrawsRemote(docId, recorderId, pageNum);
        if (cachedDraws == null) {
            return;
        }
        final JSONArray drawDatas = new JSONArray();
        final List<ReplayDrawData> deleteList = new ArrayList<>();
        List<ReplayDrawData> showDraws = cachedDraws;
        for (ReplayDrawData drawInfo : showDraws) {
            int currentTime = drawInfo.getTime();
            if (currentTime > currentPosition) {
                break;
            }
            try {
                // Added before parsing, so a draw whose text is not valid JSON is still removed
                // and not retried.
                deleteList.add(drawInfo);
                JSONObject draw = new JSONObject(drawInfo.toString());
                drawDatas.put(draw);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Removal happens here on the calling thread, before the post, so the next call starts
        // after the sent draws.
        cachedDraws.removeAll(deleteList);
        webView.post(new Runnable() {
            @Override
            public void run() {
                ELog.i("DrawManager", drawDatas.toString());
                // Both branches call window.cacheHistoryDraws with the array as a literal;
                // evaluateJavascript is used from Lollipop on, a javascript: URL before that.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    webView.evaluateJavascript("window.cacheHistoryDraws(" + drawDatas.toString() + ")", null);
                } else {
                    webView.loadUrl("javascript:window.cacheHistoryDraws(" + drawDatas.toString() + ")");
                }
            }
        });
    }

    private List<ReplayDrawData> readDataFromStore(int pageNum) {
        return drawDataStore.readData(pageNum);
    }

    /**
     * The flag is not read.
     */
    private List<ReplayDrawData> readMemDraws(int pageNum, boolean mem) {
        return drawDataStore.readDrawFromMemCache(pageNum);
    }

    /**
     * Before setDrawRequestFinish the page is fetched by HTTP, afterwards read from the store;
     * either way a fetch happens only on a page change or after cachedDraws was dropped, otherwise
     * the remaining cache is reused.
     */
    private List<ReplayDrawData> resolveDrawsRemote(String docId, String recordId, int pageNum) {
        List<ReplayDrawData> data;
        ELog.i("DrawManager", "allDrawDataHasReady" + drawRequestFinished);
        if (!drawRequestFinished) {
            if (pageNum != lastPageNum) {
                ELog.i("DrawManager", "allDrawDataHasReady1");
                data = requestSnapshotDraws(docId, pageNum, recordId);
            } else if (cachedDraws == null) {
                data = requestSnapshotDraws(docId, pageNum, recordId);
                ELog.i("DrawManager", "allDrawDataHasReady1");
            } else {
                ELog.i("DrawManager", "allDrawDataHasReady12");
                data = cachedDraws;
            }
        } else {
            if (pageNum != lastPageNum) {
                data = readDataFromStore(pageNum);
            } else if (cachedDraws == null) {
                data = readDataFromStore(pageNum);
            } else {
                data = cachedDraws;
            }
        }
        // Updated after the choice above, and showDocDraw compares lastPageNum before calling, so
        // both see the previous page.
        lastPageNum = pageNum;
        return data;
    }

    private List<ReplayDrawData> resolveDrawsLocal(int pageNum) {
        List<ReplayDrawData> data;
        if (pageNum != lastPageNum) {
            data = readMemDraws(pageNum, true);
        } else if (cachedDraws == null) {
            data = readMemDraws(pageNum, true);
        } else {
            data = cachedDraws;
        }
        lastPageNum = pageNum;
        return data;
    }

    /**
     * Never returns null: a failed request or parse gives an empty list, which showDocDraw then
     * caches, so the same page is not requested again until a page change or a seek backwards.
     */
    private List<ReplayDrawData> requestSnapshotDraws(String docId, int currentPage, String recordId) {
        List<ReplayDrawData> list = new ArrayList<>();
        HashMap<String, String> params = new HashMap<>();
        // Taken from setParams, so it is null until that has been called.
        params.put("userid", commonParams.get("userid"));
        params.put("docid", docId);
        params.put("currentpage", String.valueOf(currentPage));
        params.put("recordid", recordId);

        String requestUrl = "https://view.replay.example/api/view/replay/v2/draw/snapshot?" + HttpUtil.createQueryString(params);
        ELog.i("DrawManager", "[-->start<--] request data:" + requestUrl);
        // The 3000 is passed to DWHttpRequest.retrieve as its second argument; a null result
        // counts as failure.
        String result = DWHttpRequest.retrieve(requestUrl, 3000);
        if (result == null) {
            ELog.e("DrawManager", "[-->end<--] request snap draw data failed:" + requestUrl);
            return list;
        } else {
            ELog.e("DrawManager", "[-->end<--] request snap draw finished:");
            try {
                list = parseSnapshotDraws(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * 解析获取的回放数据 & 排序
     *
     * @param jsonResult
     * @throws JSONException
     */
    private List<ReplayDrawData> parseSnapshotDraws(String jsonResult) throws JSONException {
        List<ReplayDrawData> result = new ArrayList<>();
        JSONObject replayInfosJsonObject = new JSONObject(jsonResult);
        // getBoolean throws if the key is missing; requestSnapshotDraws catches that and returns
        // an empty list.
        boolean ok = replayInfosJsonObject.getBoolean("success");
        if (!ok) {
            ELog.e("DrawManager", "parse replay snap data failed . success = false");
            return result;
        }
        JSONObject datas = null;
        if (replayInfosJsonObject.has("datas")) {
            datas = replayInfosJsonObject.getJSONObject("datas");
        }
        if (datas == null) {
            ELog.e("DrawManager", "pars snapshotInfo has failed: datas == null? " + (datas == null));
            return result;
        }
        JSONObject meta = null;
        if (datas.has("meta")) {
            meta = datas.getJSONObject("meta");
        }
        if (meta == null) {
            ELog.e("DrawManager", "pars snapshotInfo has failed: meta == null? " + (meta == null));
            return result;
        }
        JSONArray draws = null;
        if (meta.has("draw")) {
            draws = meta.getJSONArray("draw");
        }
        if (draws == null) {
            ELog.e("DrawManager", "pars snapshotInfo has failed: draws == null? " + (draws == null));
            return result;
        }
        for (int i = 0; i < draws.length(); i++) {
            JSONObject drawObject = draws.getJSONObject(i);
            ReplayDrawData replayDraw = new ReplayDrawData(drawObject);
            result.add(replayDraw);
        }
        // Sorted ascending by time, since showDocDraw stops at the first draw past the playback
        // position.
        Collections.sort(result, new Comparator<ReplayDrawData>() {
            @Override
            public int compare(ReplayDrawData o1, ReplayDrawData o2) {
                return o1.time - o2.time;
            }
        });
        return result;
    }

    /**
     * Only drops the static reference; the next get builds a new manager and store, resetting the
     * request flag and params.
     */
    public void release() {
        instance = null;
    }

    /**
     * Replaces, not merges, the query parameters.
     */
    public void setParams(Map<String, String> params) {
        commonParams.clear();
        commonParams.putAll(params);
    }

    public void setDrawRequestFinish() {
        // From now on resolveDrawsRemote reads the store instead of requesting snapshots.
        drawRequestFinished = true;
        ELog.i("DrawManager", "画笔数据全部获取完毕");
    }
}

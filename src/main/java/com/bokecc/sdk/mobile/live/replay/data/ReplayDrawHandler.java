/*
 * Loads whiteboard drawing data for a replay into a DrawManager and renders it for the current
 * playback time. setDrawSuggestInfo picks the mode: with a suggestion of one or fewer requests,
 * requestDraw fetches the whole duration once and replaces the data; otherwise each showDocDraw
 * call on a DocView triggers requestNextRange, which fetches the next interval and appends it.
 * loadedTime and requestEndTime are shared by both paths: they are equal when no range is pending,
 * success moves loadedTime up to requestEndTime, and failure pulls requestEndTime back to
 * loadedTime. For times past loadedTime, a snapshot of the shown page is fetched unless that page
 * is already cached.
 */
package com.bokecc.sdk.mobile.live.replay.data;

import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.replay.doc.DrawManager;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayPageChange;
import com.bokecc.sdk.mobile.live.widget.DocImageView;
import com.bokecc.sdk.mobile.live.widget.DocView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReplayDrawHandler extends ReplayBaseHandler {
  /**
   * 涂抹管理模块
   */
  private DrawManager drawManager;

  /**
   * Same unit as the playback time arguments; the end of the single full request and the cap for
   * incremental ranges.
   */
  private int videoDuration;
  /** 是否只需要发起一次请求 */
  private boolean needRequestOnce;

  /**
   * 已加载到的时间节点
   */
  private int loadedTime;

  /**
   * 请求的截至时间节点
   */
  private int requestEndTime;

  /**
   * 请求间隔时间
   */
  private int interval;

  /**
   * 画笔数据请求重试次数
   */
  private int retryTime;

  /**
   * 已经请求缓存过的快照
   * 快照的区分方式：录制id + docId + 页码
   */
  private Map<String, Boolean> cachedSnapshots;

  /**
   * 上次请求的快照ID
   */
  private String lastSnapshotKey;

  /**
   * 请求参数列表
   */
  private Map<String, String> params;

  /**
   * With videoDuration 0, requestNextRange returns at once and requestDraw does nothing until
   * setDrawSuggestInfo runs.
   */
  public ReplayDrawHandler() {
    drawManager = new DrawManager();
    needRequestOnce = false;
    videoDuration = 0;
  }

  /**
   * Resets the single-mode retry count and the snapshot cache; the map is kept by reference and
   * later receives starttime and endtime.
   */
  public void setReplayParams(Map<String, String> params) {
    this.params = params;
    retryTime = 0;
    cachedSnapshots = new HashMap<String, Boolean>();
    lastSnapshotKey = "";
  }

  //设置视频的时长和建议的请求次数
  public void setDrawSuggestInfo(int videoDuration, int suggestTimes) {
    this.videoDuration = videoDuration;
    // Integer division, e.g. 3600 / 4 gives ranges of 900. Any value of 1 or less switches to a
    // single full request, so its interval is the whole duration.
    this.interval = suggestTimes > 1 ? videoDuration / suggestTimes : videoDuration;
    this.needRequestOnce = suggestTimes <= 1;
    ELog.e("ReplayDrawHandler", "setDrawSuggestInfo():videoDuration=" + videoDuration + " interval=" + interval +
            " isRequestOnce=" + needRequestOnce);
  }

  /**
   * Only acts in single-request mode; in incremental mode ranges are requested from showDocDraw
   * through requestNextRange instead.
   */
  public void requestDraw() {
    if (params == null) {
      ELog.e("ReplayDrawHandler", "requestDraw():params is null, not request drawInfo");
      return;
    }

    //如果只需要发起一次请求，则这里不用考虑其他参数
    if (needRequestOnce) {
      ELog.i("ReplayDrawHandler", "[-->start<--] request draw data.");
      params.put("starttime", "0");
      params.put("endtime", String.valueOf(videoDuration));
      request(drawInfoCallback, "https://view.csslcloud.net/api/view/replay/v2/draw/range", params);
    }
  }

  /**
   * 请求指定时间区间的画笔数据
   * @param startTime 开始时间
   * @param endTime 结束时间
   */
  private void requestDrawRange(int startTime, int endTime) {
    if (params == null) {
      ELog.e("ReplayDrawHandler", "params is null, not request drawInfo");
      return;
    }
    params.put("starttime", String.valueOf(startTime));
    params.put("endtime", String.valueOf(endTime));
    request(drawInfoCallback, "https://view.csslcloud.net/api/view/replay/v2/draw/range", params);
  }

  /**
   * 画笔信息请求的回调
   */
  private RequestCallback drawInfoCallback = new RequestCallback() {
    @Override
    public void onSuccess(String result) {
      // request already sends a null body to onFailure, so this only guards direct calls.
      if (result == null) {
        return;
      }

      try {
        ELog.i("ReplayDrawHandler", "get drawing info finished");

        JSONObject replayInfosJsonObject = new JSONObject(result);
        boolean isSuccess = replayInfosJsonObject.getBoolean("success");
        if (!isSuccess) {
          ELog.e(ReplayDrawHandler.class, "parseDrawingInfo failed, success = false");
          // Pulling requestEndTime back to loadedTime marks the range as not pending, so the next
          // requestNextRange asks for the same range again.
          if (!needRequestOnce) {
            requestEndTime = loadedTime;
          }
          return;
        }


        JSONObject datas = replayInfosJsonObject.getJSONObject("datas");
        JSONObject metas = datas.getJSONObject("meta");
        JSONArray drawDataArray = metas.getJSONArray("draw");
        handleDrawData(drawDataArray);
      } catch (JSONException e) {
        e.printStackTrace();
        ELog.e(ReplayDrawHandler.class, "parseDrawingInfo has JSONException");
        if (!needRequestOnce) {
          requestEndTime = loadedTime;
        }
      }
    }

    @Override
    public void onFailure() {
      ELog.e("ReplayDrawHandler", "replayDrawHandler requestFailed");
      // Incremental mode does not retry here; the rollback lets the next showDocDraw repeat the
      // range. Single mode retries through requestDraw up to three times, counted since
      // setReplayParams.
      if (!needRequestOnce) {
        requestEndTime = loadedTime;
        ELog.e("ReplayDrawHandler", "request failed, but not needRequestOnce, so don't try again!");
        return;
      }
      if (retryTime < 3) {
        ELog.e("ReplayDrawHandler", "request draw data failed, try again. retryTime:" + retryTime);
        retryTime++;
        requestDraw();
      } else {
        ELog.e("ReplayDrawHandler", "request draw data error");
      }
    }
  };

  /**
   * Single mode replaces all draw data and marks the whole video loaded; incremental mode appends
   * and advances loadedTime to the end of the range just fetched, e.g. from 900 to 1800.
   */
  private void handleDrawData(JSONArray drawArray) throws JSONException {
    if (drawArray == null) {
      return;
    }
    ELog.i("ReplayDrawHandler", "画笔数据量 = " + drawArray.length());

    if (drawManager == null) {
      drawManager = new DrawManager();
    }

    //全部加载
    if (needRequestOnce) {
      drawManager.setDrawData(drawArray);
      loadedTime = videoDuration;
    } else {
    //增量加载
      ELog.e("ReplayDrawHandler", "addDrawData");
      drawManager.addDrawData(drawArray);
      loadedTime = requestEndTime;
    }
  }

  /**
   * An empty or missing array returns before the key is cached or cleared, so lastSnapshotKey
   * keeps blocking a repeat request for that page until another page is requested.
   */
  private void handleShowData(JSONArray drawArray) throws JSONException {
    if (drawArray == null || drawArray.length() == 0) {
      return;
    }
    ELog.e("ReplayDrawHandler", "画笔数据量 = " + drawArray.length());

    if (drawManager == null) {
      drawManager = new DrawManager();
    }

    // Only in incremental mode is the snapshot added and its page recorded as cached;
    // lastSnapshotKey is then cleared.
    if (!needRequestOnce) {
      //加入快照数据，并标记该快照已缓存
      drawManager.addShowData(drawArray);
      cachedSnapshots.put(lastSnapshotKey, true);
      lastSnapshotKey = "";
    }
  }

  /**
   * Renders only what DrawManager already holds; unlike the DocView overload it starts no snapshot
   * or range request.
   */
  public void showDocDraw(DocImageView docImageView, long time, ReplayPageChange replayPageChange) {
    if (replayPageChange == null) {
      return;
    }

    if (drawManager != null) {
      drawManager.showDocDraw(docImageView, time, replayPageChange.getPageNum(), false);
    }
  }

  public void showDocDraw(DocView docView, long time, ReplayPageChange replayPageChange,String recordId) {
    if (docView == null) {
      ELog.e("ReplayDrawHandler", "showDocDraw");
      return;
    }

    // Order is snapshot check, then next range, then rendering; both requests block, so rendering
    // already sees the data they return. The range step runs even when replayPageChange is null.
    requestSnapshotIfNeeded(time, replayPageChange, recordId);

    requestNextRange();

    if (replayPageChange == null) {
      return;
    }

    if (drawManager != null) {
      drawManager.showDocDraw(docView.getWebView(), time, replayPageChange.getPageNum());
    }
  }

  private void requestSnapshot(String docId, int currentPage, String recordId) {
    if (params == null) {
      ELog.e("ReplayDrawHandler", "params is null, not request SnapShot");
      return;
    }

    // A copy: the shared params also serve the range and chat requests.
    Map<String, String> snapshotParams = new HashMap<String, String>(params);
    snapshotParams.put("docid", docId);
    snapshotParams.put("currentpage", String.valueOf(currentPage));
    snapshotParams.put("recordid", recordId);
    // Same key form requestSnapshotIfNeeded builds, e.g. recordId r1, docId d9 and page 3 give
    // r1d93. It is set before the request because the callback, run inside request, reads it to
    // mark the page cached.
    lastSnapshotKey = recordId + docId + currentPage;
    request(snapshotCallback, "https://view.csslcloud.net/api/view/replay/v2/draw/snapshot",
            snapshotParams);
  }

  private RequestCallback snapshotCallback = new RequestCallback() {
    @Override
    public void onSuccess(String result) {
      ELog.i("ReplayDrawHandler", "snapshot result:" + result);
      if (result == null) {
        return;
      }

      try {
        JSONObject replayInfosJsonObject = new JSONObject(result);
        boolean isSuccess = replayInfosJsonObject.getBoolean("success");
        if (!isSuccess) {
          ELog.e("ReplayDrawHandler", "parse replay snap data failed . success = false");
          return;
        }

        JSONObject datas = null;
        // Each level, datas, meta and draw, is checked with has before reading, so a missing field
        // logs and returns instead of throwing.
        if (replayInfosJsonObject.has("datas")) {
          datas = replayInfosJsonObject.getJSONObject("datas");
        }

        if (datas == null) {
          ELog.e("ReplayDrawHandler", "pars snapshotInfo has failed: datas == null? " + (datas == null));
          return;
        }

        JSONObject meta = null;
        if (datas.has("meta")) {
          meta = datas.getJSONObject("meta");
        }

        if (meta == null) {
          ELog.e("ReplayDrawHandler", "pars snapshotInfo has failed: meta == null? " + (meta == null));
          return;
        }

        JSONArray draws = null;
        if (meta.has("draw")) {
          draws = meta.getJSONArray("draw");
        }

        if (draws == null) {
          ELog.e("ReplayDrawHandler", "pars snapshotInfo has failed: draws == null? " + (draws == null));
          return;
        }
        handleShowData(draws);
        ELog.e("ReplayDrawHandler", "get snapShot length：" + draws.length());
      } catch (JSONException e) {
        e.printStackTrace();
        ELog.e("ReplayDrawHandler", "pars snapshotInfo has JSONException:" + e.getLocalizedMessage());
      }
    }

    @Override
    public void onFailure() {
      ELog.e("ReplayDrawHandler", "request snap shot error");
    }
  };

  /**
   * 看快照时，选择性地去请求
   */
  private void requestSnapshotIfNeeded(long time, ReplayPageChange replayPageChange, String recordId) {
    if (replayPageChange == null) {
      return;
    }

    if (cachedSnapshots == null) {
      cachedSnapshots = new HashMap<String, Boolean>();
    }

    if (lastSnapshotKey == null) {
      lastSnapshotKey = "";
    }

    // A snapshot is only wanted when playback is past the range data loaded so far, e.g.
    // loadedTime 900 and time 1200 on page 5. It is skipped when the key equals the last requested
    // one or the page is already marked cached.
    if (time > loadedTime) {
      String snapshotKey = recordId + replayPageChange.getEncryptDocId() + replayPageChange.getPageNum();

      if (!snapshotKey.equals(lastSnapshotKey)) {
        if (cachedSnapshots.get(snapshotKey) == null || !cachedSnapshots.get(snapshotKey)) {
          ELog.e("ReplayDrawHandler", "Not Hit Data, request snap shot");
          requestSnapshot(replayPageChange.getEncryptDocId(), replayPageChange.getPageNum(),recordId);
        }
      }
    }
  }

  //增量加载时，上一段加载完成后请求下一个时间区间的画笔数据
  private void requestNextRange() {
    //结束或者请求完毕，就不再请求
    if (needRequestOnce || requestEndTime >= videoDuration) {
      return;
    }

    // Equal values mean no range is pending. With videoDuration 1000 and interval 333 the ranges
    // are 0-333, 333-666, 666-999, then 999-1000 after the cap below, and the check above then
    // stops further requests.
    if (requestEndTime == loadedTime) {

      requestEndTime = loadedTime + interval;
      if (requestEndTime > videoDuration) {
        requestEndTime = videoDuration;
      }
      ELog.e("ReplayDrawHandler", "请求时间区间" + loadedTime + "~~" + requestEndTime);

      requestDrawRange(loadedTime, requestEndTime);
    }
  }

  /**
   * 重置显示数据并清空快照缓存
   * @throws JSONException
   */
  public void resetDrawInfo() throws JSONException {
    // Clears shown snapshot data and the cache so pages are fetched again; loadedTime and
    // requestEndTime are left as they are.
    if (drawManager != null) {
      drawManager.resetShowData();
    }

    if (cachedSnapshots != null && cachedSnapshots.size() > 0) {
      cachedSnapshots.clear();
    }
  }

  /**
   * Drops the DrawManager; handleDrawData and handleShowData create a new one if data arrives
   * afterwards.
   */
  public void release() {
    videoDuration = 0;
    if (drawManager != null) {
      drawManager.release();
      drawManager = null;
    }
  }
}

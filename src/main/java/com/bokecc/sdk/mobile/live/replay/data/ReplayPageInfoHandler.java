/*
 * Fetches a replay's document timeline and plays it back on a DocView as the playback time moves.
 * requestMainInfo makes one blocking request with retries. parseMainInfo hands broadcasts straight
 * to the listener, stores each page change both as a ReplayPageInfo and as a ReplayPageChange draw
 * item, adds animations as draw items, sorts both lists by time and reports the page list.
 * resetDocInfo copies all draw items into pendingItems, and showDocDraw consumes them up to a
 * given time, applying the latest page change and animation to the DocView. Failures after the
 * retries, and malformed responses, are posted as ErrorMsg events on CCEventBus.
 */
package com.bokecc.sdk.mobile.live.replay.data;

import android.content.Context;
import android.util.Log;

import com.bokecc.sdk.mobile.live.DWHttpRequest;
import com.bokecc.sdk.mobile.live.eventbus.CCEventBus;
import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.message.ErrorMsg;
import com.bokecc.sdk.mobile.live.replay.DWLiveReplayListener;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayBroadCastMsg;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayDrawInterface;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayPageAnimation;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayPageChange;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayPageInfo;
import com.bokecc.sdk.mobile.live.util.HttpUtil;
import com.bokecc.sdk.mobile.live.widget.DocView;
import com.bokecc.sdk.mobile.live.widget.DocWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求回放文档信息
 */
public class ReplayPageInfoHandler{

  /**
   * 标签
   */
  private static final String TAG = ReplayPageInfoHandler.class.getSimpleName();

  /**
   * 请求参数
   */
  private Map<String, String> params;
  /**
   * 文档视图
   */
  private DocView docView;

  private Context context;

  /**
   * Retries of the info request; set to 0 by setDocView and by any non-null response.
   */
  private int retryTime;

  /**
   * 是否安全回放
   */
  private boolean isSecure;

  private DWLiveReplayListener listener;

  /**
   * 所有翻页和动画信息
   */
  private ArrayList<ReplayDrawInterface> drawItems;
  /**
   * 在回放过程中，尚未播放到的文档信息
   */
  private ArrayList<ReplayDrawInterface> pendingItems;
  /**
   * Page list for onPageInfoList, built from the same pageChange entries as the ReplayPageChange
   * draw items.
   */
  private ArrayList<ReplayPageInfo> pageInfos;

  /**
   * 保存当前Doc
   */
  private ReplayDrawInterface lastPageChange;

  //是否在解析完成后立即显示首页文档
  private boolean firstLoadDocView = false;

  /**
   * pendingItems stays null until resetDocInfo runs, so showDocDraw does nothing before that.
   */
  public ReplayPageInfoHandler() {
    drawItems = new ArrayList<ReplayDrawInterface>();
    pageInfos = new ArrayList<ReplayPageInfo>();
    lastPageChange = null;
  }

  public void setReplayParams(boolean isSecure, Map<String, String> params) {
    this.isSecure = isSecure;
    this.params = params;
  }

  public void setDocView(DocView docView) {
    this.docView = docView;
    retryTime = 0;
  }

  public void setFirstLoadDocView(boolean firstLoadDocView) {
    this.firstLoadDocView = firstLoadDocView;
  }

  /**
   * 请求主讲师各个文档的图片信息
   */
  public void requestMainInfo(Context context, DWLiveReplayListener listener) throws JSONException {
    // Stored so that parseMainInfo can retry with the same context and listener.
    this.context = context;
    this.listener = listener;
    if (params == null) {
      Log.e(TAG, "params is null, not requestMainInfo");
      return;
    }
    String url = "https://view.csslcloud.net/api/view/replay/v2/info?" + HttpUtil.createQueryString(params);
    ELog.i(TAG, "[-->start<--] request doc pages info.:Url:"+url);
    String result = DWHttpRequest.retrieve(url,10000);
    ELog.i(TAG, "[-->end<--] request doc pages info.");
    parseMainInfo(result);
  }

  /**
   * 解析主讲的各个文档的图片等信息
   */
  private void parseMainInfo(String result) throws JSONException {
    // A null response is retried by recursion: retryTime 0, 1 and 2 each allow another request, so
    // at most four are made before ErrorMsg code 2 is posted.
    if (result == null) {
      if (retryTime < 3) {
        retryTime++;
        ELog.e(TAG, "request dp pageInfo failed, try again. reTryTime:" + retryTime);
        requestMainInfo(context, listener);
      } else {
        ELog.e(TAG, "request replay main info data error");
        CCEventBus.getDefault().post(new ErrorMsg(2, "get page info failed"));
      }
      return;
    }

    // Any response resets the count, so later failures get three fresh retries.
    retryTime = 0;
    JSONObject pageInfoJsonObject = new JSONObject(result);
    boolean isSuccess = pageInfoJsonObject.getBoolean("success");
    if (!isSuccess) {
      ELog.e(TAG, "parse replay info error reason:success = false");
      CCEventBus.getDefault().post(new ErrorMsg(2, "get page info failed"));
      return;
    } else {
      ELog.i(TAG,"parse page info json filed (success) is success.");
    }

    if (!pageInfoJsonObject.has("datas")) {
      ELog.e(TAG, "page info json error: no datas");
      CCEventBus.getDefault().post(new ErrorMsg(3, "reason：have no datas field"));
      return;
    }

    JSONObject datas = pageInfoJsonObject.getJSONObject("datas");
    if (datas == null) {
      ELog.e(TAG, "page info json error, datas == null ? "+(datas == null));
      CCEventBus.getDefault().post(new ErrorMsg(3, "reason：json obj datas is null"));
      return;
    }

    if (!datas.has("meta")) {
      ELog.e(TAG,"page info json error, no meta");
      CCEventBus.getDefault().post(new ErrorMsg(3, "reason：have no meta field"));
      return;
    }

    JSONObject metas = datas.getJSONObject("meta");
    if (metas == null) {
      ELog.e(TAG, "page info json error: metas == null? "+(metas == null));
      CCEventBus.getDefault().post(new ErrorMsg(3, "reason：json obj metas is null"));
      return;
    }

    // Each section is optional; parsed items are appended to drawItems and pageInfos, which only
    // clearData empties, so a second successful parse adds to the earlier items.
    if (metas.has("broadcast")) {
      JSONArray broadcastMsgArray = metas.getJSONArray("broadcast");
      parseBroadcasts(broadcastMsgArray);
    }
    if (metas.has("pageChange")) {
      JSONArray pageChangeArray = metas.getJSONArray("pageChange");
      parsePageChanges(pageChangeArray);
      ELog.i(TAG, "pageChange json page parse finished.");
    }
    if (metas.has("animation")) {
      JSONArray pageAnimationArray = metas.getJSONArray("animation");
      parseAnimations(pageAnimationArray);
    }

    // Collections.sort is stable, so at equal times items keep parse order and page changes come
    // before animations. showDocDraw relies on this time order to stop at the first later item.
    Collections.sort(drawItems, new Comparator() {

      public int compareDrawItems(ReplayDrawInterface o1, ReplayDrawInterface o2) {
        Integer lTime = o1.getTime();
        Integer rTime = o2.getTime();
        if (lTime.intValue() == rTime.intValue()) {
          return 0;
        }
        return lTime.compareTo(rTime);
      }

      @Override
      public int compare(Object o, Object o1) {
        return compareDrawItems((ReplayDrawInterface)o, (ReplayDrawInterface)o1);
      }
    });
    Collections.sort(pageInfos, new Comparator() {
      public int comparePageInfos(ReplayPageInfo o1, ReplayPageInfo o2) {
        Integer lTime = o1.getTime();
        Integer rTime = o2.getTime();
        if (lTime.intValue() == rTime.intValue()) {
          return 0;
        }
        return lTime.compareTo(rTime);
      }

      @Override
      public int compare(Object o, Object o1) {
        return comparePageInfos((ReplayPageInfo)o,(ReplayPageInfo)o1);
      }
    });

    // Runs after sorting because showDocDraw walks pendingItems in time order, and before
    // onPageInfoList is called.
    showFirstDoc();

    if (listener != null) {
      listener.onPageInfoList(pageInfos);
    }
  }

  private void showFirstDoc() {
    if (firstLoadDocView) {
      resetDocInfo();
      // Time 0 applies the last page change and animation whose time is 0 or less, if any.
      showDocDraw(0);
    }
  }

  /**
   * 解析讲课信息
   */
  private void parseBroadcasts(JSONArray broadcastMsgArray) throws JSONException {
    ArrayList<ReplayBroadCastMsg> broadcastMsgs = new ArrayList<>();
    for (int i = 0; i < broadcastMsgArray.length(); i++) {
      ReplayBroadCastMsg broadCastMsg = new ReplayBroadCastMsg(broadcastMsgArray.getJSONObject(i));
      broadcastMsgs.add(broadCastMsg);
    }
    if (listener != null) {
      listener.onBroadCastMessage(broadcastMsgs);
    }
  }

  /**
   * 解析翻页信息
   */
  private void parsePageChanges(JSONArray pageChangeArray) throws JSONException {
    for (int i = 0; i < pageChangeArray.length(); i++) {
      JSONObject pageChangeObject = pageChangeArray.getJSONObject(i);
      // Both objects are built from the same JSON entry; only the ReplayPageChange gets the
      // isSecure flag.
      pageInfos.add(new ReplayPageInfo(pageChangeObject));
      drawItems.add(new ReplayPageChange(pageChangeObject,isSecure));
    }
  }

  /**
   * 解析页面动画信息
   */
  private void parseAnimations(JSONArray pageAnimationArray) throws JSONException {
    for (int i = 0; i < pageAnimationArray.length(); i++) {
      JSONObject pageAnimationObject = pageAnimationArray.getJSONObject(i);
      drawItems.add(new ReplayPageAnimation(pageAnimationObject));
    }
  }

  /**
   * Restarts playback of the timeline: clears the DocView's drawing and makes a fresh copy of
   * every draw item pending, which showDocDraw then consumes.
   */
  public void resetDocInfo() {
    if (docView != null) {
      docView.clearDrawInfo();
    }
    pendingItems = new ArrayList<ReplayDrawInterface>(drawItems);
  }

  /**
   * Unlike the other methods, this does not check docView, so setDocView must come first.
   */
  public void setDocScaleType(DocView.ScaleType type) {
    docView.setDocScaleType(type);
  }

  /**
   * Removes every pending item with time at or before the given time but applies only the last
   * page change and the last animation among them. Example: page changes at 10, 20 and 30 and an
   * animation at 25, called with 27, consume 10, 20 and 25, apply the page change at 20 and the
   * animation at 25, and leave 30 pending. Consumed items only come back through resetDocInfo.
   */
  public void showDocDraw(long time) {
    if (docView == null || pendingItems == null) {
      return;
    }

    Iterator<ReplayDrawInterface> replayDrawIterator = pendingItems.iterator();
    ReplayDrawInterface pageChangeInfo = null;
    ReplayDrawInterface pageAnimationInfo = null;
    while (replayDrawIterator.hasNext()) {
      ReplayDrawInterface replayDrawInfo = replayDrawIterator.next();
      if (replayDrawInfo.getTime() > time) {
        break;
      }

      if (replayDrawInfo instanceof ReplayPageChange) {
        pageChangeInfo = replayDrawInfo;
      } else if (replayDrawInfo instanceof ReplayPageAnimation) {
        pageAnimationInfo = replayDrawInfo;
      }
      replayDrawIterator.remove();
    }

    if (pageChangeInfo != null) {
      lastPageChange = pageChangeInfo;
      // The item's toString text is both passed to changePage and parsed for width and height,
      // which default to 0 when absent; a JSONException skips the onPageChange call.
      String pageChangeString = pageChangeInfo.toString();
      try {
        if (docView != null) {
          docView.changePage(pageChangeString);
        }
        ReplayPageChange pageChange = (ReplayPageChange) pageChangeInfo;
        if (listener != null) {
          int docWidth = 0;
          int docHeight = 0;
          JSONObject pageChangeJson = new JSONObject(pageChangeString);
          if (pageChangeJson.has("width")) {
            docWidth = pageChangeJson.getInt("width");
          }
          if (pageChangeJson.has("height")) {
            docHeight = pageChangeJson.getInt("height");
          }
          listener.onPageChange(pageChange.getEncryptDocId(), pageChange.getDocName(), docWidth, docHeight, pageChange.getPageNum(), pageChange.getDocTotalPage());
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    // The animation is sent to the web view after any page change in the same call.
    if (pageAnimationInfo != null) {
      ReplayPageAnimation pageAnimation = (ReplayPageAnimation) pageAnimationInfo;
      if (docView != null) {
        DocWebView webView = docView.getWebView();
        if (webView != null) {
          webView.animationChange(pageAnimation.toString());
        }
      }
    }
  }

  /**
   * Last page change applied by showDocDraw; resetDocInfo and clearData leave it in place.
   */
  public ReplayDrawInterface getCurrentPageChange() {
    return lastPageChange;
  }

  /**
   * pendingItems is not touched, so items already copied stay pending until the next resetDocInfo.
   */
  public void clearData() {
    if (drawItems != null) {
      drawItems.clear();
    }
    if (pageInfos != null) {
      pageInfos.clear();
    }
  }
}

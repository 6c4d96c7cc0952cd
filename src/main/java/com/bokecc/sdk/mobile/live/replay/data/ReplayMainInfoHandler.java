/*
 * Fetches the replay main info over HTTP, turns its broadcast, page-change and animation entries
 * into objects, and replays the page changes and animations onto a document web view as playback
 * time advances. setReplayParams and setDocView come first. requestMainInfo then fills
 * replayMsgList and replayPageInfoList, sorted by time. resetDocInfo copies replayMsgList into a
 * working list, and showDocDraw consumes that copy up to the current time, pushing the latest page
 * change and animation into the web view as JavaScript calls and telling the listener. Parsed
 * entries pile up across requests until clearData empties them.
 */
package com.bokecc.sdk.mobile.live.replay.data;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import com.bokecc.sdk.mobile.live.logging.LogHelper;
import com.bokecc.sdk.mobile.live.replay.DWLiveReplayListener;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayBroadCastMsg;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayDrawInterface;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayPageAnimation;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayPageChange;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayPageInfo;
import com.bokecc.sdk.mobile.live.util.HttpUtil;
import com.bokecc.sdk.mobile.live.widget.DocImageView;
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

public class ReplayMainInfoHandler {
	private static final String TAG = "ReplayMainInfoHandler";
	//回放主要信息地址
	private static final String MAIN_INFO = "http://view.live-replay.example/api/view/replay/info";
	//回放主要信息超时
	private static final int replayTimeout = 10000;

	private Map<String, String> params;
	private DocImageView docImageView;
	private DocWebView docWebView;
	private DocView docView;
	//翻页信息列表
	private ArrayList<ReplayPageInfo> replayPageInfoList = new ArrayList<ReplayPageInfo>();
	//主要信息列表(翻页、翻页动画)
	private ArrayList<ReplayDrawInterface> replayMsgList = new ArrayList<ReplayDrawInterface>();
	/**
	 * Working copy that showDocDraw removes items from as time passes; it stays null, so nothing
	 * is drawn, until resetDocInfo runs.
	 */
	private ArrayList<ReplayDrawInterface> replayMsgListCopy;
	private DWLiveReplayListener dwLiveReplayListener;
	private boolean isSecure;
	private ReplayDrawInterface currentPageChange = null;
	private Context context;
	/**
	 * Retry counter for requestMainInfo, reset only by setDocView, so retries used by one call
	 * reduce those left for later calls.
	 */
	private int frequency;
	
	public void setReplayParams(boolean isSecure, Map<String, String> params) {
		this.isSecure = isSecure;
		this.params = params;
	}
	
	/**
	 * docView must be non-null here, because its image and web views are read and cached at once.
	 */
	public void setDocView(DocView docView) {
		this.docView = docView;
		docImageView = this.docView.getImageView();
		docWebView = this.docView.getWebView();
		frequency = 0;
	}

	public void requestMainInfo(Context context, DWLiveReplayListener dwLiveReplayListener) throws JSONException {
		this.context = context;
		this.dwLiveReplayListener = dwLiveReplayListener;
		
		if (params == null) {
			//params为null,不请求文档数据
			Log.e(TAG, "params is null, not requestMainInfo");
			return;
		}
		// HttpUtil.retrieve returns the response body as its result, so this method blocks the
		// calling thread for up to replayTimeout per attempt.
		String url = HttpUtil.getUrl(MAIN_INFO, isSecure) + "?" + HttpUtil.createQueryString(params);
		String result = HttpUtil.retrieve(url, replayTimeout, null, HttpUtil.HttpMethod.GET);
		if (result == null) {
			LogHelper.getInstance().writeLog("获取回放主要信息失败, result == null");
			// A null result is retried recursively up to three more times, so at most four
			// attempts in all, after which the failure is only logged.
			if (frequency < 3) {
				Log.e(TAG, "request main info data failed, try again");
				LogHelper.getInstance().writeLog("request main info data failed, try again");
				frequency++;
				requestMainInfo(this.context, dwLiveReplayListener);
			} else {
				LogHelper.getInstance().writeLog("request main info data error");
				Log.e(TAG, "request main info data error");
			}
			return;
		}
		// A malformed body throws JSONException to the caller, and a success=false reply returns
		// without retrying or notifying the listener.
		JSONObject replayInfosJsonObject = new JSONObject(result);
		if (!replayInfosJsonObject.getBoolean("success")) {
			LogHelper.getInstance().writeLog("解析回放主要信息失败, success = false");
			return;
		}
		
		// broadcast is optional, but pageChange and animation are read with getJSONArray, which
		// throws JSONException when either key is missing.
		JSONObject metas = replayInfosJsonObject.getJSONObject("datas").getJSONObject("meta");
		//解析广播信息
		if (metas.has("broadcast")) {
			parseBroadCastMsg(metas.getJSONArray("broadcast"));
		}
		//解析翻页信息
		parsePageChange(metas.getJSONArray("pageChange"));
		//解析翻页动画信息
		parsePageAnimation(metas.getJSONArray("animation"));
		//按时间排序
		Collections.sort(replayMsgList, new Comparator<ReplayDrawInterface>() {
			public int compare(ReplayDrawInterface o1, ReplayDrawInterface o2) {
				return compareByTime(o1, o2);
			}
			private int compareByTime(ReplayDrawInterface o1, ReplayDrawInterface o2) {
				Integer lTime = o1.getTime();
				Integer rTime = o2.getTime();
				if (lTime == rTime) {
					return 0;
				} else {
					return lTime.compareTo(rTime);
				}
			}
		});

		Collections.sort(replayPageInfoList, new Comparator<ReplayPageInfo>() {
			public int compare(ReplayPageInfo o1, ReplayPageInfo o2) {
				return compareByTime(o1, o2);
			}

			private int compareByTime(ReplayPageInfo o1, ReplayPageInfo o2) {
				Integer lTime = o1.getTime();
				Integer rTime = o2.getTime();
				if (lTime == rTime) {
					return 0;
				} else {
					return lTime.compareTo(rTime);
				}
			}
		});
		// The listener receives the field itself, the sorted page info list.
		if (dwLiveReplayListener != null) {
			dwLiveReplayListener.onPageInfoList(replayPageInfoList);
		}
	}
	
	/**
	 * Broadcast messages go to the listener in array order, without sorting.
	 */
	private void parseBroadCastMsg(JSONArray broadcastMsgArray) throws JSONException {
		ArrayList<ReplayBroadCastMsg> broadcastMsgs = new ArrayList<>();
		for (int i = 0; i < broadcastMsgArray.length(); i++) {
			ReplayBroadCastMsg broadCastMsg = new ReplayBroadCastMsg(broadcastMsgArray.getJSONObject(i));
			broadcastMsgs.add(broadCastMsg);
		}
		if (dwLiveReplayListener != null) {
			dwLiveReplayListener.onBroadCastMessage(broadcastMsgs);
		}
	}

	/**
	 * Each page change goes into both lists: one entry for the listener's page info and one for
	 * drawing.
	 */
	private void parsePageChange(JSONArray pageChangeArray) throws JSONException {
		for (int i = 0; i < pageChangeArray.length(); i++) {
			JSONObject pageChangeObject = pageChangeArray.getJSONObject(i);
			replayPageInfoList.add(new ReplayPageInfo(pageChangeObject));
			replayMsgList.add(new ReplayPageChange(pageChangeObject, isSecure));
		}
	}
	
	private void parsePageAnimation(JSONArray pageAnimationArray) throws JSONException {
		for (int i = 0; i < pageAnimationArray.length(); i++) {
			JSONObject pageAnimationObject = pageAnimationArray.getJSONObject(i);
			replayMsgList.add(new ReplayPageAnimation(pageAnimationObject));
		}
	}
	
	/**
	 * The copy lets showDocDraw consume items while replayMsgList keeps them all, so calling this
	 * again is what allows an earlier time to be shown.
	 */
	public void resetDocInfo() {
		//重置文档绘图信息
		if (docImageView != null) {
			docImageView.clearDrawInfo();
		}
		replayMsgListCopy = new ArrayList<>(replayMsgList);
	}
	
	/**
	 * Every item at or before currentTime is removed, but only the last page change and last
	 * animation among them are applied; with page changes at 0 and 5 and time 10, only the one at
	 * 5 is shown.
	 */
	public void showDocDraw(long currentTime) {
		if (docView != null && replayMsgListCopy != null) {
			//设置网络文档页面
			ReplayDrawInterface pageChangeDrawInfo = null;
			ReplayDrawInterface pageAnimationInfo = null;
			ReplayDrawInterface replayDrawInfo;
			Iterator<ReplayDrawInterface> replayDrawIterator = replayMsgListCopy.iterator();
			while (replayDrawIterator.hasNext()) {
				replayDrawInfo = replayDrawIterator.next();
				// Stopping at the first later item relies on the time sort done in
				// requestMainInfo.
				if (replayDrawInfo.getTime() > currentTime) {
					break;
				}
				if (replayDrawInfo instanceof  ReplayPageChange) {
					//翻页
					pageChangeDrawInfo = replayDrawInfo;
				} else if (replayDrawInfo instanceof ReplayPageAnimation) {
					//翻页动画
					pageAnimationInfo = replayDrawInfo;
				}
				replayDrawIterator.remove();
			}

			if (pageChangeDrawInfo != null) {
				// The string is captured in a final local so the posted Runnable can use it; the
				// JavaScript call is queued through the view's post.
				final String pageChangeData = pageChangeDrawInfo.toString();
				docWebView.post(new Runnable() {
					@Override
					public void run() {
						docWebView.loadUrl("javascript:pageChange(" + pageChangeData.toString() + ")");
					}
				});
				//记录翻页信息
				currentPageChange = pageChangeDrawInfo;
				ReplayPageChange pageChange = (ReplayPageChange)pageChangeDrawInfo;
				// The listener is told at once, on the caller's thread, while the posted
				// JavaScript runs later.
				if (dwLiveReplayListener != null) {
					dwLiveReplayListener.onPageChange(pageChange.getEncryptDocId(), pageChange.getDocName(), pageChange.getWidth(), pageChange.getHeight(), pageChange.getPageNum(), pageChange.getDocTotalPage());
				}
			}

			if (pageAnimationInfo != null) {
				final ReplayPageAnimation pageAnimation = (ReplayPageAnimation)pageAnimationInfo;
				docWebView.post(new Runnable() {
					@Override
					public void run() {
						docWebView.loadUrl("javascript:animationChange(" + pageAnimation.toString() + ")");
					}
				});
			}
		}
	}
	
	/**
	 * Null until a page change has been applied; resetDocInfo and clearData leave it as it is.
	 */
	public ReplayDrawInterface getCurrentPageChange() {
		return currentPageChange;
	}

	/**
	 * Only the parsed lists are cleared; the working copy and currentPageChange are kept.
	 */
	public void clearData() {
		if (replayMsgList != null) {
			replayMsgList.clear();
		}
		if (replayPageInfoList != null) {
			replayPageInfoList.clear();
		}
	}
	
	/**
	 * context is set only by requestMainInfo, so this needs that call first.
	 */
	private boolean isPortrait() {
	    int mOrientation = context.getResources().getConfiguration().orientation;
	    return mOrientation == Configuration.ORIENTATION_PORTRAIT;
	}

}

/*
 * Fetches the main replay record, merges its page changes and animations into one time-ordered
 * timeline, and replays that timeline on a DocView as play time advances. requestMainInfo parses
 * broadcasts, page changes and animations, sorts the timeline and the page list, and hands the
 * page list to the listener. resetDocInfo copies the timeline, and each showDocDraw call consumes
 * the copied entries up to the given time, applying only the latest page change and the latest
 * animation among them. A page change is shown either as a web page over an image or as an image
 * alone, with view work posted to the views' queues.
 */
package com.bokecc.sdk.mobile.live.replay.data;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.View;

import com.bokecc.sdk.mobile.live.logging.LogHelper;
import com.bokecc.sdk.mobile.live.pojo.PageInfo;
import com.bokecc.sdk.mobile.live.replay.DWLiveReplayListener;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayBroadCastMsg;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayDrawInterface;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayPageAnimation;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayPageChange;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayPageInfo;
import com.bokecc.sdk.mobile.live.util.DevicesUtil;
import com.bokecc.sdk.mobile.live.util.HttpUtil;
import com.bokecc.sdk.mobile.live.widget.DocImageView;
import com.bokecc.sdk.mobile.live.widget.DocView;
import com.bokecc.sdk.mobile.live.widget.DocWebView;
import com.bokecc.sdk.mobile.live.widget.DocWebViewClient;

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
    private static final int replayTimeout = 10 * 1000;

    private static final String MAIN_INFO = "http://api.replay-service.example/api/view/replay/info";

    private boolean isSecure;
    private Map<String, String> params;
    /**
     * Retries used by requestMainInfo; this counter is reset in setDocView rather than
     * setReplayParams.
     */
    private int frequency;

    /**
     * Page list handed to the listener. Like replayMsgList, it is only appended to by
     * requestMainInfo and emptied by clearData, so a second request without clearData holds every
     * entry twice.
     */
    private ArrayList<ReplayPageInfo> replayPageInfoList = new ArrayList<ReplayPageInfo>();

    private ArrayList<ReplayDrawInterface> replayMsgList = new ArrayList<ReplayDrawInterface>(); // 回放包含 【翻页】 【动画】 消息
    /**
     * Working copy consumed by showDocDraw. It is assigned only in resetDocInfo, which must
     * therefore run before the first showDocDraw.
     */
    private ArrayList<ReplayDrawInterface> replayMsgListCopy;

    /**
     * Last page change applied by showDocDraw; clearData leaves it in place.
     */
    private ReplayDrawInterface currentPageChange = null; // 当前文档信息

    private DocView docView;
    private DocImageView docImageView;
    private DocWebView docWebView;
    private Context context;

    private DWLiveReplayListener dwLiveReplayListener;

    public void setReplayParams(boolean isSecure, Map<String, String> params) {
        this.isSecure = isSecure;
        this.params = params;
    }

    /**
     * Takes the image and web views from the DocView. The page change and animation code uses them
     * without null checks, so this must run before playback.
     */
    public void setDocView(DocView docView) {
        this.docView = docView;
        docImageView = this.docView.getImageView();
        docWebView = this.docView.getWebView();
        frequency = 0;
    }

    public void requestMainInfo(final Context context, final DWLiveReplayListener listener) throws JSONException {

        // The context is kept for isPortrait and the screen width; it and the listener are stored
        // even when the request is skipped.
        this.context = context;
        dwLiveReplayListener = listener;

        if(params == null) {
            Log.e(TAG, "params is null, not requestMainInfo");
            return;
        }

        String url = HttpUtil.getUrl(MAIN_INFO, isSecure) + "?" + HttpUtil.createQueryString(params);

        final String result = HttpUtil.retrieve(url, replayTimeout, null, HttpUtil.HttpMethod.GET);

        if(result == null) {
            LogHelper.getInstance().writeLog("获取回放主要信息失败, result == null");
            // A null result is followed by up to three recursive retries, so at most four requests
            // are made before only a log line remains.
            if(frequency < 3) {
                frequency++;
                requestMainInfo(context, listener);
            } else {
                Log.e(TAG, "request main info data error");
            }
            return;
        }

        JSONObject replayInfosJsonObject = new JSONObject(result);

        Boolean success = replayInfosJsonObject.getBoolean("success");
        if (!success) {
            LogHelper.getInstance().writeLog("解析回放主要信息失败, success = false");
            return;
        }

        JSONObject datas = replayInfosJsonObject.getJSONObject("datas");
        JSONObject meta = datas.getJSONObject("meta");

        // broadcast is optional, while pageChange and animation are required: getJSONArray throws
        // JSONException if either is missing, and broadcasts may already have been delivered by
        // then.
        if (meta.has("broadcast")) {
            parseBroadCastMsg(meta.getJSONArray("broadcast"));
        }

        parsePageChange(meta.getJSONArray("pageChange"));

        parsePageAnimation(meta.getJSONArray("animation"));

        // Orders the timeline by ascending getTime(). Collections.sort is stable, so at equal
        // times page changes stay ahead of animations because they were added first.
        Collections.sort(replayMsgList, new Comparator<ReplayDrawInterface>() {

            @Override
            public int compare(ReplayDrawInterface o1, ReplayDrawInterface o2) {
                Integer lTime = o1.getTime();
                Integer rTime = o2.getTime();
                if (lTime == rTime) {
                    return 0;
                }
                return lTime.compareTo(rTime);
            }
        });

        // Sorted the same way so the listener gets pages in time order.
        Collections.sort(replayPageInfoList, new Comparator<ReplayPageInfo>() {

            @Override
            public int compare(ReplayPageInfo o1, ReplayPageInfo o2) {
                Integer lTime = o1.getTime();
                Integer rTime = o2.getTime();
                if (lTime == rTime) {
                    return 0;
                }
                return lTime.compareTo(rTime);
            }
        });

        if(dwLiveReplayListener != null) {
            dwLiveReplayListener.onPageInfoList(replayPageInfoList);
        }
    }

    private void parseBroadCastMsg(JSONArray broadcastMsgArray) throws JSONException {

        ArrayList<ReplayBroadCastMsg> broadcastMsgs = new ArrayList<ReplayBroadCastMsg>();

        for (int i = 0; i < broadcastMsgArray.length(); i++) {
            ReplayBroadCastMsg broadCastMsg = new ReplayBroadCastMsg(broadcastMsgArray.getJSONObject(i));
            broadcastMsgs.add(broadCastMsg);
        }

        if(dwLiveReplayListener != null) {
            dwLiveReplayListener.onBroadCastMessage(broadcastMsgs);
        }
    }

    /**
     * Each page change yields two objects: a ReplayPageInfo for the listener's page list and a
     * ReplayPageChange for the timeline.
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

    public void resetDocInfo() {
        if (docImageView != null) {
            docImageView.clearDrawInfo();
        }
        // Rebuilds the working copy from the full timeline, so seeking backwards must go through
        // here; showDocDraw alone never restores consumed entries.
        replayMsgListCopy = new ArrayList<ReplayDrawInterface>(replayMsgList);
    }

    public void showDocDraw(long time) {
        if (docView == null)
            return;

        ReplayDrawInterface pageChangeDrawInfo = null;
        ReplayDrawInterface pageAnimationInfo = null;
        // Walks the sorted copy from the front, removing every entry at or before time and keeping
        // the last page change and last animation seen. Example: for entries page@5, animation@8
        // and page@12, showDocDraw(10) removes the first two and applies page@5 and animation@8,
        // and a later showDocDraw(15) applies only page@12.
        Iterator<ReplayDrawInterface> replayDrawIterator = replayMsgListCopy.iterator();
        while (replayDrawIterator.hasNext()) {
            ReplayDrawInterface replayDrawInfo = replayDrawIterator.next();
            if (replayDrawInfo.getTime() > time)
                break;
            if (replayDrawInfo instanceof ReplayPageChange) {
                pageChangeDrawInfo = replayDrawInfo;
            } else if (replayDrawInfo instanceof ReplayPageAnimation) {
                pageAnimationInfo = replayDrawInfo;
            }
            replayDrawIterator.remove();
        }
        // Only the last page change up to time is shown and reported; earlier ones passed over in
        // the same call never reach the view or the listener.
        if (pageChangeDrawInfo != null) {

            doReplayPageChange(pageChangeDrawInfo);

            currentPageChange = pageChangeDrawInfo; // 文档信息

            ReplayPageChange pageChange = (ReplayPageChange)pageChangeDrawInfo;
            if(dwLiveReplayListener != null) {
                dwLiveReplayListener.onPageChange(pageChange.getEncryptDocId(), pageChange.getDocName(),
                        pageChange.getPageNum(), pageChange.getDocTotalPage());
            }
        }

        if (pageAnimationInfo != null)
            doReplayPageAnimation(pageAnimationInfo);
    }

    /**
     * Tells callers which page the last showDocDraw put on screen; null until one has been
     * applied.
     */
    public ReplayDrawInterface getCurrentPageChange() {
        return currentPageChange;
    }

    public void clearData() {
        // Empties the timeline and page list but not the working copy, so showDocDraw keeps using
        // the old entries until resetDocInfo runs.
        if(replayMsgList != null) {
            replayMsgList.clear();
        }
        if(replayPageInfoList != null) {
            replayPageInfoList.clear();
        }
    }

    private void doReplayPageChange(ReplayDrawInterface pageChangeDrawInfo) {
        ReplayPageChange replayPageChange = (ReplayPageChange) pageChangeDrawInfo;
        final PageInfo pageInfo = new PageInfo();
        pageInfo.setPageIndex(replayPageChange.getPageNum());
        pageInfo.setPageUrl(HttpUtil.getUrl(replayPageChange.getUrl(), isSecure));
        pageInfo.setDocId(replayPageChange.getEncryptDocId());
        pageInfo.setUseSDk(replayPageChange.isUseSDK());
        pageInfo.setWidth(replayPageChange.getWidth());
        pageInfo.setHeight(replayPageChange.getHeight());

        // With the SDK flag, the page is scaled to the screen width and shown as a background
        // image and, when its URL ends in .jpg, also as a web page.
        if (pageInfo.isUseSDk()) {
            docWebView.post(new Runnable() {

                @Override
                public void run() {
                    int screenWidth = DevicesUtil.getDeviceScreenWidth(context);
                    // Height is scaled by screenWidth / width before width is overwritten, which
                    // keeps the aspect ratio; for example, 1200x900 on a 1080-wide screen becomes
                    // 1080x810.
                    pageInfo.setHeight((int) (pageInfo.getHeight()
                            * ((float) screenWidth / pageInfo.getWidth())));
                    pageInfo.setWidth(screenWidth);
                    docView.post(new Runnable() {

                        @Override
                        public void run() {
                            docView.setDocLayoutParams(pageInfo.getWidth(),
                                    pageInfo.getHeight(), isPortrait(), false);
                        }
                    });

                    docWebView.setWebViewClient(new DocWebViewClient());
                    docImageView.setVisibility(View.VISIBLE);
                    docImageView.setBackgroundBitmap(pageInfo);
                    // 如果有网页版文档则加载
                    if (pageInfo.getPageUrl() != null
                            && pageInfo.getPageUrl().endsWith(".jpg")) {
                        // The web version sits next to the image, so .../p1.jpg becomes
                        // .../p1/index.html; replace changes every .jpg in the URL, not only the
                        // suffix.
                        String pageLink = pageInfo.getPageUrl().replace(".jpg",
                                "/index.html");
                        docWebView.loadUrl(pageLink);
                    }
                    docWebView.setVisibility(View.VISIBLE);
                }
            });
        } else {
            // 显示背景图片
            docImageView.post(new Runnable() {

                @Override
                public void run() {
                    // Without the SDK flag, the visibility changes are posted to the image view's
                    // queue, while the background bitmap below is set on the calling thread.
                    if (docWebView != null) {
                        docWebView.setVisibility(View.GONE);
                    }
                    if (docImageView != null) {
                        docImageView.setVisibility(View.VISIBLE);
                    }
                }
            });
            docImageView.setBackgroundBitmap(pageInfo);
            docView.post(new Runnable() {

                @Override
                public void run() {
                    // Lays out the page at its unscaled width and height, with the last argument
                    // true where the SDK branch passes false.
                    docView.setDocLayoutParams(pageInfo.getWidth(),
                            pageInfo.getHeight(), isPortrait(), true);
                }
            });
        }
    }

    private void doReplayPageAnimation(ReplayDrawInterface pageAnimationInfo) {
        ReplayPageAnimation replayPageAnimation = (ReplayPageAnimation) pageAnimationInfo;
        try {
            // Builds the argument for the page's script function from the document id, step and
            // page number.
            final JSONObject animation = new JSONObject();
            animation.put("docid", replayPageAnimation.getEncryptDocId());
            animation.put("step", replayPageAnimation.getStep());
            animation.put("page", replayPageAnimation.getPageNum());
            docWebView.post(new Runnable() {

                @Override
                public void run() {
                    // 调用动画播放
                    docWebView.loadUrl("javascript:on_cc_live_dw_animation_change("
                            + animation.toString() + ")");
                    // 确保 webview 显示
                    docWebView.setVisibility(View.VISIBLE);
                }
            });
        } catch (JSONException e) {
            // A JSON failure is only printed, and the animation is skipped.
            e.printStackTrace();
        }
    }

    private boolean isPortrait() {
        // Reads the context stored by requestMainInfo, so that call must have happened before any
        // page change is shown.
        int mOrientation = context.getResources().getConfiguration().orientation;
        return mOrientation == Configuration.ORIENTATION_PORTRAIT;
    }

}

/*
 * Keeps a replay's whiteboard drawing records and draws the ones due by a playback time onto a
 * document view. The full JSON array is kept as the source, and a per-page index of parsed
 * ReplayDraw lists is built from it. setDrawData and resetShowData build this index all at once,
 * and addDrawData extends it. Each showDocDraw overload posts work to the view's thread. It takes
 * entries from the page's list in stored order until one is later than the given time, hands them
 * to the view and removes them from the list. release clears both structures, after which both
 * show calls return early.
 */
package com.bokecc.sdk.mobile.live.replay.doc;

import android.os.Build;
import android.util.Log;
import android.util.SparseArray;

import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayDraw;
import com.bokecc.sdk.mobile.live.widget.DocImageView;
import com.bokecc.sdk.mobile.live.widget.DocWebView;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DrawManager {
    /**
     * Page number mapped to the drawings on that page that have not been shown yet, in the order
     * they were added.
     */
    private SparseArray<ArrayList<ReplayDraw>> showDrawsByPage; // 展示绘图数据
	/**
	 * Every record received, kept unchanged so the page index can be rebuilt after entries have
	 * been removed from it.
	 */
	private JSONArray drawDataArray = new JSONArray(); // 整个回放的绘图数据

	public void setDrawData(JSONArray drawData) throws JSONException { // 设置绘图数据
		// Stored by reference. A null argument leaves an empty index after the rebuild.
		drawDataArray = drawData;
        rebuildShowData(); // 重建展示绘图数据
	}

    public void addDrawData(JSONArray drawData) throws JSONException { // 添加绘图数据
        // Null or empty input changes nothing.
        if (drawData != null && drawData.length() != 0) {
            Log.e("DrawManager", "增加数据" + drawData.length());
            // 整个绘图数据补充
            if (drawDataArray == null) {
                drawDataArray = new JSONArray();
            }
            for (int i = 0; i < drawData.length(); i++) {
                drawDataArray.put(drawData.getJSONObject(i));
            }
            Log.e("DrawManager", "总数据：" + drawDataArray.length());
            // 增加展示绘图数据
            addShowData(drawData);
        }
    }

    private void rebuildShowData() throws JSONException { // 重建展示绘图数据
        // Replaced before the null check, so a null source gives an empty index rather than a
        // stale one.
        showDrawsByPage = new SparseArray<>();
        if (drawDataArray == null) {
            ELog.e("DrawManager", "mDrawDataArray == null?" + (drawDataArray == null));
            return;
        }
        for (int i = 0; i < drawDataArray.length(); i++) {
            JSONObject drawJsonObject = drawDataArray.getJSONObject(i);
            // A record that fails to parse throws JSONException, and the rebuild stops with the
            // index partly filled.
            ReplayDraw replayDraw = new ReplayDraw(drawJsonObject);
            int page = replayDraw.getPageNum();
            if (showDrawsByPage == null) {
                return;
            }
            ArrayList<ReplayDraw> drawList = showDrawsByPage.get(page);
            if (drawList == null) {
                drawList = new ArrayList<ReplayDraw>();
            }
            drawList.add(replayDraw);
            showDrawsByPage.put(page, drawList);
        }
    }

    public void addShowData(JSONArray array) throws JSONException { // 增加展示绘图数据
        if (showDrawsByPage == null) {
            showDrawsByPage = new SparseArray<ArrayList<ReplayDraw>>();
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject drawJsonObject = array.getJSONObject(i);
            ReplayDraw replayDraw = new ReplayDraw(drawJsonObject);
            int page = replayDraw.getPageNum();
            if (showDrawsByPage == null) {
                return;
            }
            ArrayList<ReplayDraw> drawList = showDrawsByPage.get(page);
            if (drawList == null) {
                drawList = new ArrayList<ReplayDraw>();
            }
            drawList.add(replayDraw);
            showDrawsByPage.put(page, drawList);
        }
    }

    /**
     * Restores each page's pending list from the full record set, so entries that showDocDraw
     * removed come back.
     */
    public void resetShowData() throws JSONException { // 重置展示绘图数据
        if (drawDataArray != null) {
		    rebuildShowData();
        }
	}

	public void showDocDraw(DocImageView imageView, long time, final int page, final boolean isDrawText) { // 根据时间展示图片文档绘图
		if (showDrawsByPage == null) {
			return;
		}
		if (imageView == null) {
			return;
		}
		// This check only allows an early return; the runnable looks the list up again because it
		// may have changed before it runs.
		final ArrayList<ReplayDraw> showDraws = showDrawsByPage.get(page);
		if (showDraws == null) {
			return;
		}
		final long currentPosition = time;
		imageView.post(new Runnable() {
			public void run() {
				// Locks on the class object, so the lock is shared by every instance.
				synchronized (DrawManager.class) {
					if (showDrawsByPage == null || showDrawsByPage.get(page) == null) {
						return;
					}
					ArrayList<ReplayDraw> replayDraws = showDrawsByPage.get(page);
					Iterator<ReplayDraw> it = replayDraws.iterator();
					while (it.hasNext()) {
						ReplayDraw replayDraw = it.next();
						if (replayDraw == null) {
							// A null entry ends the scan and is left in the list along with every
							// entry after it.
							break;
						}
						int drawTime = replayDraw.getTime();
                        // With draws at 1000, 2000 and 3000 and a time of 2500, the first two are
                        // drawn and removed, and the third waits for a later call.
                        if (drawTime > currentPosition) {
                            break;
                        }
						try {
							JSONObject drawObject = new JSONObject(replayDraw.getData());
                            imageView.addDrawPath(drawObject);
						} catch (JSONException e) {
							Log.e("DrawManager", e.getLocalizedMessage());
						}
						// Removed even when parsing failed, so a bad record is not tried again.
						it.remove();
					}
					imageView.showDrawPath(isDrawText);
				}
			}
		});
	}

	public void showDocDraw(final DocWebView webview, final long currentPosition, final int page) { // 根据时间展示网页文档绘图
        if (webview == null || showDrawsByPage == null) {
            ELog.e("DrawManager", "showDocDraw: webview == null? true");
            return;
        }
        // Captured now, without the lock. If it is null, the runnable returns without calling the
        // page script.
        final ArrayList<ReplayDraw> showDraws = showDrawsByPage.get(page);

        webview.post(new Runnable() {
            public void run() {
                if (showDrawsByPage == null || showDraws == null) {
                    return;
                }
                Iterator<ReplayDraw> it = showDraws.iterator();
                JSONArray array = new JSONArray();
                try {
                    while (it.hasNext()) {
                        ReplayDraw replayDraw = it.next();
                        int drawTime = replayDraw.getTime();
                        if (drawTime > currentPosition) {
                            break;
                        }
                        try {
                            // Built from the ReplayDraw's string form. If that is not valid JSON,
                            // the entry is skipped but still removed.
                            JSONObject jsonObject = new JSONObject(replayDraw.toString());
                            array.put(jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        it.remove();
                    }
                } catch (Exception e) {
                    Log.e("DrawManager", "catch exception, but not let crash, exception is " + e.getLocalizedMessage());
                }
                // evaluateJavascript exists from API 19 on; older versions fall back to a
                // javascript: URL. An empty array is sent too.
                if (Build.VERSION.SDK_INT >= 19) {
                    webview.evaluateJavascript("window.cacheHistoryDraws(" + array.toString() + ")", null);
                } else {
                    webview.loadUrl("javascript:window.cacheHistoryDraws(" + array.toString() + ")");
                }
            }
        });
	}

	public void release() { // 释放资源
        // addDrawData later creates new structures from scratch.
        drawDataArray = null;
        showDrawsByPage = null;
    }
}

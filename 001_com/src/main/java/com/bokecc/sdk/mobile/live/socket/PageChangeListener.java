/*
 * Handles page-change socket events. It parses the payload, hands the raw JSON to the WebView's
 * saveOriginalPagAction, builds a PageInfo from the "value" object using the flag given at
 * registration, and reads the optional width and height. It then starts a PageChangeTask thread
 * that later applies the page and notifies the listener. Parse failures are logged and nothing is
 * scheduled.
 */
package com.bokecc.sdk.mobile.live.socket;

import android.util.Log;

import com.bokecc.sdk.mobile.live.DWLiveListener;
import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.pojo.PageInfo;
import com.bokecc.sdk.mobile.live.widget.DocWebView;
import com.bokecc.socket.emitter.Emitter;
import com.tencent.smtt.sdk.WebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 监听实现类
 */
class PageChangeListener implements Emitter.Listener {

    /**
     * Passed unchanged to each PageInfo built here.
     */
    private final boolean flag;
    final SocketRoomHandler roomHandler;
    final DocWebView webView;
    final DWLiveListener listener;


    PageChangeListener(SocketRoomHandler roomHandler, DocWebView webView, boolean sFalg, DWLiveListener dwLiveListener) {
        this.roomHandler = roomHandler;
        this.webView = webView;
        this.flag = sFalg;
        this.listener = dwLiveListener;

    }

    public void call(Object... args) {
        try {
            String argsResult = args[0].toString();
            JSONObject message = new JSONObject(argsResult);
            ELog.e(SocketRoomHandler.class.getSimpleName(), "onPageChangeListener........:" + argsResult);
            webView.saveOriginalPagAction(message.toString());
            //获取pageinfo
            PageInfo pageInfo = new PageInfo(message.getJSONObject("value"), flag);
            ((WebView) webView).getWidth();
            ((WebView) webView).getHeight();
            // Width and height stay 0 when the "value" object lacks them. If either is present but
            // cannot be read as an int, getInt throws and the catch drops the whole event.
            int width = 0;
            int height = 0;
            JSONObject valueJson = message.getJSONObject("value");

            if (valueJson.has("width")) {
                width = valueJson.getInt("width");
            }
            if (valueJson.has("height")) {
                height = valueJson.getInt("height");
            }
            new Thread(new PageChangeTask(this, message, pageInfo, width, height)).start();

        } catch (JSONException e) {
            Log.e("SocketRoomHandler", e.getMessage());
        }
    }
}

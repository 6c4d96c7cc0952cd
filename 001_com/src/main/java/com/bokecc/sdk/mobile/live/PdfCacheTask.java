/*
 * Forwards a document-cache payload to the document WebView as a JavaScript call,
 * window.cacheAndDraw(payload). It waits first, then re-serializes the payload as a literal
 * JavaScript argument. The loadUrl call is posted onto the WebView's own thread.
 */
package com.bokecc.sdk.mobile.live;

import android.util.Log;

import com.tencent.smtt.sdk.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 对文档进行缓存
 */
class PdfCacheTask implements Runnable{

    final PdfCacheListener listener;

    final String data;

    PdfCacheTask(PdfCacheListener listener, String data){
        this.listener = listener;
        this.data = data;
    }

    @Override
    public void run() {
        try {
            // Waits 1300 ms when the room delay time is 0, and 3000 ms otherwise.
            Thread.sleep(listener.live.getRoomInfo().getDelayTime() == 0 ? 1300 : 3000);
        } catch (InterruptedException e) {
            Log.e(DWLive.TAG, e + "");
        }
        final String argument = toScriptArgument(data);
        // Nothing is sent if the WebView is missing or the payload could not be turned into a
        // script argument.
        if (listener.live.docWebView != null && argument != null) {
            ((WebView)listener.live.docWebView).post(new Runnable() {
                @Override
                public void run() {
                    listener.live.docWebView.loadUrl("javascript:window.cacheAndDraw(" + argument + ")");
                }
            });
        }
        ThreadPoolManager.getInstance().cancel(this);
    }

    /**
     * Parses raw as exactly one JSON value and writes it back out as source text, so only
     * well-formed JSON reaches the script. Unsupported value types and parse errors give null.
     */
    private static String toScriptArgument(String raw) {
        if (raw == null) {
            return null;
        }
        try {
            Object value = new JSONTokener(raw).nextValue();
            String json;
            if (value instanceof JSONObject || value instanceof JSONArray) {
                json = value.toString();
            } else if (value instanceof String) {
                json = JSONObject.quote((String) value);
            } else if (value instanceof Number) {
                json = JSONObject.numberToString((Number) value);
            } else if (value instanceof Boolean || value == JSONObject.NULL) {
                json = String.valueOf(value);
            } else {
                return null;
            }
            return json.replace("%", "\\u0025")
                    .replace("\u2028", "\\u2028")
                    .replace("\u2029", "\\u2029");
        } catch (JSONException e) {
            Log.e(DWLive.TAG, e + "");
            return null;
        }
    }
}

/*
 * Receives animation events from the socket and ignores them when the template's PDF view is "0".
 * Otherwise it pulls the "value" object out of the payload and hands it to a new AnimationTask
 * thread, which waits and then posts the script to the WebView.
 */
package com.bokecc.sdk.mobile.live.socket;

import com.bokecc.sdk.mobile.live.pojo.TemplateInfo;
import com.bokecc.sdk.mobile.live.widget.DocWebView;
import com.bokecc.socket.emitter.Emitter;

import org.json.JSONException;
import org.json.JSONObject;

class AnimationChangeListener implements Emitter.Listener {
    final SocketRoomHandler roomHandler;
    final TemplateInfo templateInfo;//模板数据内容
    final DocWebView webView;

    AnimationChangeListener(SocketRoomHandler roomHandler, TemplateInfo templateInfo, DocWebView webView) {
        this.roomHandler = roomHandler;
        this.templateInfo = templateInfo;
        this.webView = webView;
    }

    /**
     * 回调方法
     *
     * @param args 数据
     */
    @Override
    public void call(Object... args) {
        //如果不播放PDF，则将无任何效果
        if ("0".equals(templateInfo.getPdfView())) {
            return;
        }

        // Only the first argument is read. A payload that is not a JSON object, or that lacks a
        // "value" object, ends in the catch below and nothing is scheduled.
        String argsResult = args[0].toString();
        try {
            JSONObject message = new JSONObject(argsResult);
            message = message.getJSONObject("value");
            new Thread(new AnimationTask(this, message)).start();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Receives notices from page scripts in a WebView and only logs them. Each method is callable from
 * JavaScript because of its JavascriptInterface annotation, so its name and parameter list must
 * match what the script calls.
 */
package com.bokecc.sdk.mobile.live.widget;

import android.webkit.JavascriptInterface;

import com.bokecc.sdk.mobile.live.logging.ELog;

public class JSCallback {

    public JSCallback(){}

    /**
     * dp框架加载完成后回调
     */
    @JavascriptInterface
    public void dpLoadComplete(){
        // Only writes a log line and notifies nothing else, so code that must react to loading has
        // to be added here.
        ELog.i(this, "dp Load Complete");
    }

    /**
     * 用于回调图片加载完成的RVSize
     */
    @JavascriptInterface
    public void dpImageLoadComplete(int width, int height){
        ELog.i(this, "dp ImageLoad Complete width:" + width + " height:"+height);
    }
    /**
     * 用于回调swf、flv、mp4加载完成的RVSize
     */
    @JavascriptInterface
    public void dpAnimateLoadComplete(int width, int height){
        ELog.i(this, "dp dpAnimateLoadComplete:" + width  + " height:" +height);
    }
}

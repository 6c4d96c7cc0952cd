/*
 * Handles browser callbacks for the document web view. Console, timeout and confirm events are
 * logged and then passed to the base handler. When loading progress reaches 100, it tells the
 * paired page client with the view's current URL and paints the document view white.
 */
package com.bokecc.sdk.mobile.live.widget;

import android.graphics.Color;
import android.util.Log;

import com.bokecc.sdk.mobile.live.logging.ELog;
import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

class DocWebChromeClient extends WebChromeClient {
    private static final String tag = DocWebChromeClient.class.getSimpleName();

    /**
     * The view painted white when a page finishes loading.
     */
    private DocWebView webView;
    private final DocWebViewClient webViewClient;

    public DocWebChromeClient(DocWebView webView, DocWebViewClient webViewClient) {
        this.webView = webView;
        this.webViewClient = webViewClient;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        ELog.d(tag, "onConsoleMessage:" + consoleMessage.message());
        // Returning the base result keeps the default console handling.
        return super.onConsoleMessage(consoleMessage);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        Log.i(tag, "Chrome Client onProgressChanged =" + newProgress);
        DocWebViewClient _webViewClient = webViewClient;
        // Only a progress of exactly 100 counts as loaded, so earlier values are just logged.
        // Nothing happens when no page client was supplied.
        if (newProgress == 100 && _webViewClient != null) {
            _webViewClient.onLoadComplete(view.getUrl());
            ((WebView)webView).setBackgroundColor(Color.WHITE);
        }
    }

    @Override
    public boolean onJsTimeout() {
        Log.e(tag, "Chrome Client onJsTimeout");
        return super.onJsTimeout();
    }

    @Override
    public boolean onJsConfirm(WebView webView, String url, String message, JsResult jsResult) {
        Log.e(tag, "Chrome Client onJsConfirm");
        return super.onJsConfirm(webView, url, message, jsResult);
    }
}

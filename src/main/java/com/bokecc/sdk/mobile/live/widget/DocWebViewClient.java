/*
 * Watches page loads for `DocWebView` to decide whether the dp script loaded. On failure it
 * re-triggers `DocWebView.recover` after fixed delays, and once those are used up it posts an
 * `ErrorMsg` on the event bus. It holds a back-reference to the view until `release`, and each
 * retry callback checks that reference.
 */
package com.bokecc.sdk.mobile.live.widget;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;

import com.bokecc.sdk.mobile.live.URLConstant;
import com.bokecc.sdk.mobile.live.eventbus.CCEventBus;
import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.message.ErrorMsg;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class DocWebViewClient extends WebViewClient {

    private DocWebView docWebView;

    public DocWebViewClient(DocWebView webView) {
        this.docWebView = webView;
    }


    @Override
    public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
        super.onPageStarted(webView, s, bitmap);
        ELog.i("DocWebViewClient", "onPageStarted...");
        // Reset at each page start so every load gets exactly one `checkDpLoad` evaluation.
        loadFinished = false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        checkDpLoad(url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return super.shouldInterceptRequest(view, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request, Bundle bundle) {
        return super.shouldInterceptRequest(view, request, bundle);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        ELog.d(DocWebViewClient.class,"onReceivedError thread:"+Thread.currentThread().getName());
        // Logs the failed load and its error code on Marshmallow and later; no retry or state
        // change happens here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ELog.e("DocWebViewClient", "onReceivedError > 23: error, ErrorCode = "
                    + error.getErrorCode() + " Description " + error.getDescription());
            //  -2 域名解析失败, -8 超时, -5 代理认证失败
            if (error.getErrorCode() != -2 && error.getErrorCode() != -8 && error.getErrorCode() == -5) {
            }
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        ELog.d(DocWebViewClient.class,"onReceivedError thread:"+Thread.currentThread().getName());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            ELog.e("DocWebViewClient", "onReceivedError< 23: error, ErrorCode：" + errorCode
                    + " Description：" + description);
        }
    }


    private boolean loadFinished = false; // 是否加载结束

    // 检查dp.js远端是否正常拉取
    void checkDpLoad(String url) {
        ELog.i("DocWebViewClient", "check dp load:isLoadFinished:" + loadFinished);
        if (loadFinished) {
            return;
        }
        loadFinished = true;
        if (docWebView == null) {
            ELog.i("DocWebViewClient", "webview has release");
            return;
        }
        docWebView.dpLoading = false;
        if (url != null && url.startsWith(URLConstant.BASE_DP_URL)) {
            if (docWebView.dpLoaded) { // 加载资源成功了 重置为0
                retryCount = 0;
            } else { // 对远端进行失败重试
                retryRecoverDp();
            }
        }
    }

    /**
     * Index into `retryDelays` for the next attempt; reset on success, on giving up and by
     * `release`.
     */
    private int retryCount = 0;
    // 重试间隔 1000 1000 2000 2000 3000, 之后通知加载失败
    private int[] retryDelays = {1 * 1000, 1 * 1000, 2 * 1000, 2 * 1000, 3 * 1000};
    private void retryRecoverDp() {
        if (docWebView == null) {
            ELog.e("DocWebViewClient", "tryRecoverDp failed. webView is null");
            onDpLoadFailed();
            return;
        }
        // The retries use the table in order; once it is used up the load has failed.
        if (retryCount >= retryDelays.length) {
            retryCount = 0;
            onDpLoadFailed();
            return;
        }
        // The first failure waits 1000 ms and the fifth 3000 ms, 9000 ms in total. The sixth
        // consecutive failure resets the count and reports failure.
        final int delayTime = retryDelays[retryCount++];
        ELog.i("DocWebViewClient", "start try:" + retryCount);
        docWebView.postDelayed(new Runnable() {
            @Override
            public void run() {
                ELog.i("DocWebViewClient", "try to recover dp. time:" + retryCount + " delayTime:" + delayTime);
                // release() may have dropped the view while this waited.
                DocWebView view = docWebView;
                if (view != null) {
                    view.recover();
                }
            }
        }, delayTime);
    }

    // 无法加载dp.js框架时 进行信号通知
    private void onDpLoadFailed() {
        ELog.e("DocWebViewClient", "load dp framework failed");
        // Code 1 with `dpLoadFailed` is the signal other subscribers receive when the script
        // cannot be loaded.
        CCEventBus.getDefault().post(new ErrorMsg(1, "dpLoadFailed"));
    }


    /**
     * Called from `DocWebView.resetState`; dropping the reference makes later checks and pending
     * retries do nothing.
     */
    public void release() {
        this.docWebView = null;
        retryCount = 0;
    }
}

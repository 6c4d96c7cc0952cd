/*
 * Hosts a remote drawing script (called dp) in a WebView and drives it by running `javascript:`
 * calls for page changes, animations, history restore, background color and clearing.
 * `loadDpFramework` loads the script URL. `DocWebViewClient.checkDpLoad` clears `dpLoading` when
 * that load ends and retries on failure. The script then calls `dpLoadComplete` through the JS
 * bridge, which sets `dpLoaded` and replays whatever was stored meanwhile. Until `dpLoaded` is
 * true, `changePage`, `animationChange`, `setHistoryMeta` and `setBackgroundColor` only record
 * their latest input. A `CoverView` child shows the page image for 500 ms after a size change when
 * the page mode is 0, and the scale type decides both the measured size and the width and height
 * sent to the script.
 */
package com.bokecc.sdk.mobile.live.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import com.bokecc.sdk.mobile.live.eventbus.CCEventBus;
import com.bokecc.sdk.mobile.live.eventbus.Subscribe;
import com.bokecc.sdk.mobile.live.eventbus.ThreadMode;
import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.message.NetMsg;
import com.bokecc.sdk.mobile.live.util.ThreadUtils;
import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocWebView extends WebView {
    /**
     * Latest page-change JSON. `updateScale` re-transforms and re-runs it after a size change, so
     * it always reflects the newest saved instruction.
     */
    private JSONObject lastPageInstruct;
    private DocWebViewClient docWebViewClient;
    private CoverView coverView;
    private boolean showCover = false; // 是否显示封面

    /**
     * Package-visible so `DocWebViewClient` can read `dpLoaded` and reset `dpLoading`. `dpLoaded`
     * is also written from the JS bridge thread in `dpLoadComplete`.
     */
    boolean dpLoaded = false; // 是否加载了dp.js
    boolean dpLoading = false; // 是否正在加载了dp.js
    private String dpUrl = null; // 远端 dp.js地址
    /**
     * Pending `javascript:pageChange(...)` URL, built even before dp loads. `dpLoadComplete` and a
     * network reconnect replay it, and `dpImageLoadComplete` clears it once the script reports the
     * page image loaded.
     */
    private String currentPageJsInstruct = null; // 获取到的当前最后页面指令
    private DocView.ScaleType scaleType = DocView.ScaleType.CENTER_INSIDE; // 缩放类型
    /**
     * Replayed by `dpLoadComplete` and cleared by `dpAnimateLoadComplete`.
     */
    private String lastAnimationInstruct = null; // 对于Pdf ppt这样的动画 存储获取到的当前页面最后动画指令
    private String backgroundColor = "#ffffff"; // 背景颜色
    /**
     * History meta waiting for dp to load; set to null once it has been sent to the script.
     */
    private String historyMeta;
    /**
     * Only decides whether a configuration change triggers `window.resize()` in the page.
     */
    private boolean docFitWidth;
    private boolean scrollable = true;

    public DocWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both constructors share the same setup and leave fit-width off until `setDocFitWidth` is
        // called.
        initWebView(context);
        docFitWidth = false;
    }

    public DocWebView(Context context) {
        super(context);
        initWebView(context);
        docFitWidth = false;
    }

    void setDocFitWidth(boolean docFitWidth) {
        this.docFitWidth = docFitWidth;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (docFitWidth) {
            // Runs the page's `window.resize()` 100 ms after the configuration change, and only
            // when fit-width was enabled.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadUrl("javascript:window.resize()");
                }
            }, 100);
        }
    }

    public void resize() {
        // Unlike the configuration hook, this always posts the resize, with no delay and no
        // fit-width check.
        post(new Runnable() {
            @Override
            public void run() {
                loadUrl("javascript:window.resize()");
            }
        });
    }


    // touch 滑动监听
    private DocView.TouchEventListener touchEventListener;
    // 需要进行裁剪缩放的页面宽高
    private int docWidth;
    private int docHeight;
    /**
     * Kept so a newer size change can cancel the previous delayed hide.
     */
    private HideCoverTask hideCoverTask;

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView(Context context) {
        // Registration lets `onNetWorkChange` receive `NetMsg` events; `resetState` unregisters.
        CCEventBus.getDefault().register(this);
        // The cover fills the view (-1 is `MATCH_PARENT`), sits above the web content and starts
        // invisible; only `onSizeChanged` shows it.
        coverView = new CoverView(context);
        coverView.setBackgroundColor(Color.WHITE);
        addView(coverView, new FrameLayout.LayoutParams(-1, -1));
        bringChildToFront(coverView); // 将覆盖层移动到父控件的最前端
        coverView.setVisibility(INVISIBLE);

        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of the page is turned on only when the app is built debuggable.
            android.webkit.WebView.setWebContentsDebuggingEnabled(
                    (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets the page load mixed HTTP/HTTPS content in compatibility mode on Lollipop and
            // later.
            settings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        //不使用内置缩放控件
        settings.setBuiltInZoomControls(false);
        //支持缩放
        settings.setSupportZoom(true);

        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setTextZoom(100);
        // Every load goes to the network, so a retry of the dp script fetches it again rather than
        // reusing a cached copy.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
        }
        CookieManager.getInstance().setAcceptCookie(true);
        // Kept in a field because the chrome client below also triggers `checkDpLoad`.
        docWebViewClient = new DocWebViewClient(this);
        this.setWebViewClient(docWebViewClient);
        this.setWebChromeClient(new WebChromeClient() {

            // 在控制台打印JS日志进行调试
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                ELog.d("DocWebView", "onConsoleMessage:" + consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public void onProgressChanged(WebView webView, int progress) {
                super.onProgressChanged(webView, progress);
                ELog.d("DocWebView", "Chrome Client  load callback progress=" + progress);
                // Both this and `onPageFinished` call `checkDpLoad`; its `loadFinished` flag turns
                // the second call for the same load into a no-op.
                if (progress == 100) {
                    if (docWebViewClient != null) {
                        docWebViewClient.checkDpLoad(webView.getUrl());
                    }
                }
            }
        });

        // The same object is bound under two names, so the script reaches the
        // `@JavascriptInterface` methods below, including the empty `log`, through either
        // `android` or `console`.
        addJavascriptInterface(this, "android");
        addJavascriptInterface(this, "console");
    }


    // 加载URL 需要在主线程中调用
    @Override
    public void loadUrl(String url) {
        // Only delegates; callers that may run off the main thread post before calling it.
        super.loadUrl(url);
    }


    // 设置背景色
    public void setBackgroundColor(final String color) {
        // dp还未加载成功时JS函数未定义,无法设置背景
        // 记录下颜色,dp加载完成后会再次设置
        post(new Runnable() {
            @Override
            public void run() {
                if (coverView != null) {
                    int color1 = Color.parseColor(color);
                    coverView.setBackgroundColor(color1);
                }
                backgroundColor = color;
                loadUrl("javascript:window.setDocCss(\"background-color:" + backgroundColor + ";\\n\" +\n" +
                        "\"display:inline-block;\")");
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A resize re-runs the page instruction at the new size and shows the cover. Each new size
        // change cancels the pending hide, so the cover stays until 500 ms after the last change.
        if (showCover) { // 大小变化时 去显示封面
            updateScale();
            // 显示封面,一段时间后隐藏
            if (coverView != null) {
                coverView.setVisibility(VISIBLE);
            }

            if (hideCoverTask != null) {
                hideCoverTask.cancel();
            }

            hideCoverTask = new HideCoverTask();
            if (coverView != null) {
                coverView.postDelayed(hideCoverTask, 500);
            }
        }
    }

    /**
     * `postDelayed` runnables are not removed here, so cancelling only sets a flag that makes the
     * queued run do nothing.
     */
    class HideCoverTask implements Runnable {
        boolean cancelled = false;

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            if (coverView != null) {
                coverView.setVisibility(INVISIBLE);
            }
        }
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    public void setTouchEventListener(DocView.TouchEventListener listener) {
        this.touchEventListener = listener;
    }

    /**
     * When not scrollable, every touch is intercepted so children never get it. `onTouchEvent`
     * then returns false without notifying the listener, so the event is not consumed.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (scrollable) {
            return super.onInterceptTouchEvent(ev);
        } else {
            return true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (scrollable) {
            if (touchEventListener != null) {
                touchEventListener.onTouchEvent(event);
            }
            return super.onTouchEvent(event);
        } else {
            return false;
        }
    }

    /**
     * The check runs on the main thread, so calls made while loading or after success are ignored.
     * `dpUrl` is remembered for `recover`.
     */
    void loadDpFramework(final String dpUrl) {
        post(new Runnable() {
            @Override
            public void run() {
                if (dpLoaded || dpLoading) {
                    return;
                }
                dpLoading = true;
                DocWebView.this.dpUrl = dpUrl;
                ELog.i("DocWebView", "webView start load dp...");
                loadUrl(DocWebView.this.dpUrl);
            }
        });
    }

    /**
     * Must run on the main thread. FIT_XY and CROP_CENTER give the cover the same setting,
     * CENTER_INSIDE a different one. `requestLayout` is needed because `onMeasure` depends on the
     * scale type.
     */
    public void setScaleType(DocView.ScaleType scaleType) {
        ThreadUtils.checkIsOnMainThread();
        if (scaleType == this.scaleType) {
            return;
        }
        this.scaleType = scaleType;

        if (scaleType == DocView.ScaleType.FIT_XY) { // 不等比例缩放
            // 拉伸到整个view,可能会变形
            if (coverView != null) {
                coverView.setScaleType(2);
            }
        } else if (scaleType == DocView.ScaleType.CROP_CENTER) { // 多余需要剪裁掉
            if (coverView != null) {
                coverView.setScaleType(2); // CROP_CENTER 跟FIT_XY属性相同,都是控制webView
            }
        } else if (scaleType == DocView.ScaleType.CENTER_INSIDE) { // 比例缩放到一边距离view的长等于view得长
            if (coverView != null) {
                coverView.setScaleType(1);
            }
        }

        // 宽高测量属性会变化
        requestLayout();
    }

    /**
     * Reads the view's current size through `transformInstruction`, so it must run after the new
     * size is applied, as in `onSizeChanged`.
     */
    private void updateScale() {
        ELog.i("DocWebView", "updateScale: width:" + getWidth() + " height:" + getHeight());
        String realPageInstruct = transformInstruction(scaleType, lastPageInstruct);
        if (realPageInstruct != null) {
            runPageChange(realPageInstruct);
        }
    }


    // 只需保存即可 当大小发生变化时 该值会被再次执行
    public void saveLastPageInstruct(String instruction) {
        // Null is ignored; unparsable text is logged and leaves the previous instruction in place.
        if (instruction == null) {
            return;
        }

        try {
            this.lastPageInstruct = new JSONObject(instruction);
        } catch (JSONException e) {
            ELog.i("DocWebView", "saveLastPageInstruct Exception:" + e.getMessage());
        }
    }


    /**
     * 仅保存最新页面指令 显示页面时也只显示最新
     */
    public void changePage(String instruction) {
        // Fields inside a nested `value` object are read first, then top-level fields override
        // them. For example, `{"value":{"mode":1},"mode":0}` yields mode 0. A missing mode stays
        // 0, so the cover is shown. A JSON error stops parsing but keeps any width or height
        // already read.
        if (instruction == null) {
            return;
        }


        // 显示封面
        String url = null;
        int mode = 0;
        try {
            JSONObject pageInfo = new JSONObject(instruction);
            // 兼容 value 包装的指令格式
            if (pageInfo.has("value")) {
                JSONObject value = pageInfo.getJSONObject("value");
                if (value.has("url")) {
                    url = value.getString("url");
                }

                if (value.has("mode")) {
                    mode = value.getInt("mode");
                }

                if (value.has("width")) {
                    docWidth = value.getInt("width");
                }

                if (value.has("height")) {
                    docHeight = value.getInt("height");
                }
            }

            if (pageInfo.has("url")) {
                url = pageInfo.getString("url");
            }
            if (pageInfo.has("mode")) {
                mode = pageInfo.getInt("mode");
            }
            if (pageInfo.has("width")) {
                docWidth = pageInfo.getInt("width");
            }
            if (pageInfo.has("height")) {
                docHeight = pageInfo.getInt("height");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        showCover = mode == 0;
        if (url != null && showCover && coverView != null) {
            coverView.setImageURL(url); // 显示封面
        }


        // If the new text is not valid JSON, `lastPageInstruct` still holds the earlier
        // instruction, and that earlier page is sent again.
        saveLastPageInstruct(instruction);
        if (lastPageInstruct == null) {
            return;
        }

        String realPageInstruct = transformInstruction(scaleType, lastPageInstruct);

        if (realPageInstruct == null) {
            return;
        }
        runPageChange(realPageInstruct);
    }


    /**
     * 根据缩放类型 对最后一条页面推送指令进行转换
     */
    private String transformInstruction(DocView.ScaleType scaleType, JSONObject instruction) {
        if (instruction == null) {
            return null;
        }

        if (scaleType == DocView.ScaleType.FIT_XY) {
            // 需要获取当前view的大小
            try {
                // 此时view的宽高要响应变动 需要方法调用时再去获取
                int viewWidth = getWidth();
                int viewHeight = getHeight();
                // 修改推送的json数据的 width height
                JSONObject jsonObject = new JSONObject(instruction.toString());
                if (jsonObject.has("value")) {
                    JSONObject value = jsonObject.getJSONObject("value");
                    value.put("width", viewWidth);
                    value.put("height", viewHeight);
                    jsonObject.put("value", value);
                } else {
                    jsonObject.put("width", viewWidth);
                    jsonObject.put("height", viewHeight);
                }
                return jsonObject.toString();
            } catch (JSONException e) {
                ELog.e("DocWebView", "set scale type Exception:" + e.getMessage());
            }
            // Reached only when the JSON copy or edit threw.
            ELog.e("DocWebView", "transformInstruction Failed, can't final any doc scale type");
            return null;
        } else {
            return instruction.toString();
        }


    }

    /**
     * The URL is stored before the `dpLoaded` check, so a page changed before dp loads is still
     * shown by `dpLoadComplete`.
     */
    private void runPageChange(final String instruction) {

        // 必须在主线程调用
        post(new Runnable() {
            @Override
            public void run() {
                String pageLiteral = toJsonLiteral(instruction);
                if (pageLiteral == null) {
                    ELog.e("DocWebView", "change page failed, invalid instruction");
                    return;
                }
                DocWebView.this.currentPageJsInstruct = "javascript:pageChange(" + pageLiteral + ")" ;
                ELog.i("DocWebView"," dp hasLoad ? " + dpLoaded);
                ELog.i("DocWebView", "do change page--:" + currentPageJsInstruct);
                if (dpLoaded) {
                    loadUrl(currentPageJsInstruct);
                }
            }
        });
    }


    // 清除页面缓存 显示空白页
    public void clearPageInfo() {
        // Navigates the WebView itself to a blank page rather than calling the script.
        post(new Runnable() {
            @Override
            public void run() {
                loadUrl("about:blank");
            }
        });
    }

    // 清除画笔信息
    void clearDrawInfo() {
        // Skipped before dp loads, since `window.clear` is defined by the script.
        post(new Runnable() {
            @Override
            public void run() {
                if (dpLoaded) {
                    loadUrl("javascript:window.clear()");
                }
            }
        });
    }

    // pdf动画
    public void animationChange(final String instruction) {
        post(new Runnable() {
            @Override
            public void run() {
                // Stored before the `dpLoaded` check, so an animation sent early is replayed once
                // dp loads.
                lastAnimationInstruct = instruction;
                if (dpLoaded) {
                    String animationLiteral = toJsonLiteral(instruction);
                    if (animationLiteral == null) {
                        ELog.e("DocWebView", "animation change failed, invalid instruction");
                        return;
                    }
                    String instruct = "javascript:animationChange(" + animationLiteral + ")";
                    loadUrl(instruct);
                    ELog.i("DocWebView", instruct);
                }
            }
        });

    }

    public void setHistoryMeta(final String meta) {
        post(new Runnable() {
            @Override
            public void run() {
                historyMeta = meta;
                // Updates the cover, page size and `lastPageInstruct` from the meta first, whether
                // or not dp is loaded. If dp is not loaded, the meta stays in `historyMeta` for
                // `dpLoadComplete`.
                restoreHistoryMeta(historyMeta);
                if (dpLoaded && historyMeta != null && !historyMeta.equals("")){
                    String metaLiteral = toJsonLiteral(meta);
                    if (metaLiteral == null) {
                        ELog.e("DocWebView", "reset history meta failed, invalid meta");
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        evaluateJavascript("window.resetWithMeta(" + metaLiteral + ")", null);
                    } else {
                        loadUrl("javascript:window.resetWithMeta(" + metaLiteral + ")");
                    }
                    historyMeta = null;
                }
            }
        });
    }

    // 将JSON文本重新序列化为可直接嵌入脚本的字面量, 非JSON时返回null
    private static String toJsonLiteral(String text) {
        if (text == null) {
            return null;
        }
        String json;
        try {
            json = new JSONObject(text).toString();
        } catch (JSONException e) {
            try {
                json = new JSONArray(text).toString();
            } catch (JSONException e1) {
                return null;
            }
        }
        return json.replace("%", "\\u0025")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    /*
    历史数据需要保存页面信息,但此时不绘制页面
     */
    private void restoreHistoryMeta(String metaStr) {
        if (metaStr == null || metaStr.equals("")){
            return;
        }
        try {
            JSONObject hostoryJsonObj = new JSONObject(metaStr);
            if (hostoryJsonObj.has("pageChange")) {
                JSONArray pageChangeArray = hostoryJsonObj.getJSONArray("pageChange");
                if (pageChangeArray.length() > 0) {
                    JSONObject pageInfo = pageChangeArray.getJSONObject(pageChangeArray.length() - 1);
                    String url = "";
                    if (pageInfo.has("url")) {
                        url = pageInfo.getString("url");
                        if (url != null && coverView != null) {
                            coverView.setImageURL(url);
                        }
                    }
                    // Unlike `changePage`, a missing mode leaves `showCover` as it was.
                    if (pageInfo.has("mode")) {
                        int mode = pageInfo.getInt("mode");
                        //  0显示  其他隐藏
                        showCover = mode == 0;
                    }
                    // width height
                    if (pageInfo.has("width")) {
                        docWidth = pageInfo.getInt("width");
                    }
                    if (pageInfo.has("height")) {
                        docHeight = pageInfo.getInt("height");
                    }

                    // 处理一下推送过来的字段不一致的问题
                    if (pageInfo.has("encryptDocId")) {
                        pageInfo.remove("encryptDocId");
                    }
                    if (pageInfo.has("time")) {
                        pageInfo.remove("time");
                    }

                    if (pageInfo.has("docId")) {
                        String docId = pageInfo.getString("docId");
                        pageInfo.remove("docId");
                        pageInfo.put("docid", docId);
                    }

                    if (pageInfo.has("docName")) {
                        String docName = pageInfo.getString("docName");
                        pageInfo.remove("docName");
                        pageInfo.put("fileName", docName);
                    }

                    if (pageInfo.has("pageNum")) {
                        String pageNum = pageInfo.getString("pageNum");
                        pageInfo.remove("pageNum");
                        pageInfo.put("page", pageNum);

                        String docTotalPage = pageInfo.getString("docTotalPage");
                        pageInfo.remove("docTotalPage");
                        pageInfo.put("totalPage", docTotalPage);
                    }

                    JSONObject pageInstruct = new JSONObject();
                    pageInstruct.put("action", "page_change");
                    pageInstruct.put("time", 0);
                    pageInstruct.put("value", pageInfo);
                    saveLastPageInstruct(pageInstruct.toString());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetWorkChange(NetMsg msg) {
        // Type 1 is handled as connected. The pending page URL is sent whether or not dp is
        // loaded, and the script load is restarted only if it is neither loaded nor in progress.
        if (msg.getType() == 1) { // 网络已连接
            ELog.i("DocWebView", "receive network connect");
            if (currentPageJsInstruct != null) {
                loadUrl(currentPageJsInstruct);
            }

            if (!dpLoaded && !dpLoading) {
                recover();
            }
        }
    }

    // 恢复webview
    public void recover() {
        // Does nothing until `loadDpFramework` has supplied a URL, or after `release` has cleared
        // it.
        post(new Runnable() {
            @Override
            public void run() {
                if (!dpLoaded && !dpLoading && dpUrl != null) {
                    ELog.d("DocWebView", "start recover dp frame");
                    loadDpFramework(dpUrl);
                }
            }
        });

    }

    @JavascriptInterface
    public void dpLoadComplete() {
        // Bridge calls run off the main thread, so the flag is set at once and the replay is
        // posted. `setHistoryMeta`, `animationChange` and `setBackgroundColor` each post again.
        // The page URL is therefore sent first, then history meta, animation and background color,
        // in that order.
        dpLoaded = true;
        post(new Runnable() {
            @Override
            public void run() {
                dpLoaded = true;
                ELog.i("DocWebView", "dpLoadComplete. currentPageJsInstruct = null ?" + (currentPageJsInstruct == null));
                if (historyMeta != null){
                    // The posted runnable captured the meta, so clearing the field right after
                    // does not lose it.
                    setHistoryMeta(historyMeta);
                    historyMeta = null;
                }
                if (currentPageJsInstruct != null) {
                    loadUrl(currentPageJsInstruct);
                }
                if (lastAnimationInstruct != null) {
                    animationChange(lastAnimationInstruct);
                }
                setBackgroundColor(backgroundColor);
            }
        });

    }

    @JavascriptInterface
    public void dpImageLoadComplete(int w, int h) {
        ELog.i("DocWebView","webview inner：width="+getView().getWidth()+" height="+getView().getHeight());
        ELog.i("DocWebView","webview：width="+getWidth()+" height="+getHeight());
        ELog.i("DocWebView", "dp ImageLoad Complete: width:" + w + " height:" + h);
        post(new Runnable() {
            @Override
            public void run() {
                currentPageJsInstruct = null;
            }
        });
    }


    @JavascriptInterface
    public void dpAnimateLoadComplete(int w, int h) {
        ELog.i("DocWebView", "dp dpAnimateLoadComplete:" + w + " height:" + h);
        post(new Runnable() {
            @Override
            public void run() {
                lastAnimationInstruct = null;
            }
        });

    }


    /*
       dp js 日志回调
     */
    @JavascriptInterface
    public void log(String msg) {
    }


    /*
      释放资源 解除循环引用
     */
    public void release() {
        // Posted so the reset runs on the main thread after work already queued.
        post(new Runnable() {
            @Override
            public void run() {
                resetState();
            }
        });
    }

    private void resetState() {
        // Detaching the client makes its pending retries find no view. `clearDrawInfo` runs after
        // `dpLoaded` is false, so only the blank-page load takes effect.
        CCEventBus.getDefault().unregister(this);
        if (docWebViewClient != null) {
            docWebViewClient.release();
        }
        dpUrl = null;
        lastPageInstruct = null;
        dpLoaded = false;
        dpLoading = false;
        currentPageJsInstruct = null;
        lastAnimationInstruct = null;
        historyMeta = null;
        clearPageInfo();
        clearDrawInfo();
        if (coverView != null) {
            coverView.release();
            coverView = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // CROP_CENTER measures to the crop size when the document size is known. FIT_XY measures
        // each side one pixel larger than offered. Every other scale type measures normally.
        int sizeWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int sizeHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        if (scaleType == DocView.ScaleType.CROP_CENTER) {
            ELog.i("DocWebView", "onMeasure CROP_CENTER:width:" + sizeWidth + " height:" + sizeHeight);
            Point point = calculateCropSize(sizeWidth, sizeHeight);
            if (point != null) { // 根据实际的内容进行裁剪
                int widthSpec = View.MeasureSpec.makeMeasureSpec(point.x, View.MeasureSpec.EXACTLY);
                int heightSpec = View.MeasureSpec.makeMeasureSpec(point.y, View.MeasureSpec.EXACTLY);
                super.onMeasure(widthSpec, heightSpec);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else if (scaleType == DocView.ScaleType.FIT_XY) {
            ELog.i("DocWebView", "onMeasure FIT_XY:width:" + sizeWidth + " height:" + sizeHeight);
            // 宽高各 +1 进行测量
            int widthSpec = View.MeasureSpec.makeMeasureSpec(sizeWidth + 1, View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(sizeHeight + 1, View.MeasureSpec.EXACTLY);
            super.onMeasure(widthSpec, heightSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    // 按较大的缩放比例铺满父控件 超出的一边会被裁剪
    private Point calculateCropSize(int parentWidth, int parentHeight) {
        if (docWidth == 0 || docHeight == 0) {
            return null;
        }

        // 算出真实页面跟 parent 的宽高比例
        float scaleW = parentWidth * 1.0f / docWidth;
        float scaleH = parentHeight * 1.0f / docHeight;
        float animWith = 0f;
        float animHeight = 0f;
        // 根据比例算出webview的实际宽高
        if (scaleW < scaleH) { // 按照高度缩放
            animWith = scaleH * docWidth * 1.0f;
            animHeight = parentHeight;
        } else { // 按照宽度进行缩放
            animHeight = scaleW * docHeight * 1.0f;
            animWith = parentWidth;
        }

        return new Point((int) animWith, (int) animHeight);
    }
}

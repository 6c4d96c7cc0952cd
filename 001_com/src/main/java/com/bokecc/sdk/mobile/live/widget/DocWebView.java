/*
 * Hosts an HTML document player in a WebView. Page, animation and history instructions arrive as
 * JSON, are reshaped for the current scale type, and are sent to the page as script calls such as
 * pageChange, animationChange and resetWithMeta. The page reports back through the
 * @JavascriptInterface methods, and dpLoadComplete sets hasLoad. Until then, instructions wait in
 * currentPageJs, pendingAnimation and historyMeta, and are replayed once loading completes. A
 * CoverView child shows the page image while the view resizes. Most work is posted to the view's
 * thread, while pageChangeState is also written directly from bridge callbacks.
 */
package com.bokecc.sdk.mobile.live.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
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

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("JavascriptInterface")
@SuppressWarnings("unused")
public class DocWebView extends WebView {
    /**
     * Inserted as text into the setDocCss script and parsed with Color.parseColor in
     * dpLoadComplete, so it must be a colour string both the page and parseColor accept.
     */
    private String backgroundColor = "#ffffff";
    /**
     * Drives onMeasure, transformScaleInstruction and adjustPageChangeMeta; only setScaleType
     * changes it.
     */
    private DocView.ScaleType scaleType = DocView.ScaleType.CENTER_INSIDE;
    /**
     * Only schedules a page resize after a configuration change and is forwarded to the cover.
     */
    private boolean docFitWidth;
    /**
     * The last page instruction as parsed JSON, kept unscaled so FIT_XY rewriting always starts
     * from the original sizes.
     */
    private JSONObject originalPageAction;
    /**
     * Set by dpLoadComplete and cleared only by reset; every script send except the pageChange
     * replay on reconnect checks it first.
     */
    boolean hasLoad = false;
    /**
     * Set when loadDpFramework issues the load. Together with hasLoad it blocks a second load
     * until reset clears both.
     */
    boolean dpLoadStarted = false;
    /**
     * The last instruction handed to postPageChange; doChangePage drops an identical string so the
     * same page is not sent twice.
     */
    private String lastPageJson = null;
    /**
     * Full "javascript:pageChange(...)" URL of the newest page. It is replayed after load and on
     * reconnect, and cleared once the page reports its image loaded.
     */
    private String currentPageJs = null;
    /**
     * Animation instruction not yet delivered because the player had not loaded; a newer one
     * replaces it.
     */
    String pendingAnimation = null;
    /**
     * Remembered so recover and webviewReload can load the same framework again.
     */
    private String dpFrameworkUrl = null;
    /**
     * History meta waiting for the player to finish loading; cleared once sent.
     */
    private String historyMeta = null;
    private boolean scrollable = true;
    private DocView.TouchEventListener touchEventListener;
    /**
     * True when the latest instruction's mode is 0. Only then does the cover get the page image
     * and appear on size changes.
     */
    private boolean coverEnabled = false;
    private CoverView cover;
    /**
     * Page size from the latest instruction; calcScaledSize needs both width and height to be
     * non-zero.
     */
    private int docWidth;
    private int docHeight;
    private DocWebViewClient webViewClient;
    /**
     * Set once on attach and never cleared here; checkWebViewAttach polls it from other threads.
     */
    private boolean attachedToWindow = false;
    /**
     * 0 means idle, and 1 means an SDK-driven page change was just sent and further ones are held
     * back; see doChangePage.
     */
    AtomicInteger pageChangeState;
    /**
     * Time in milliseconds when pageChangeState last went to 1; used for the 200 ms release in
     * doChangePage.
     */
    private long lastChangeTime;
    private HideCoverTask hideCoverTask;
    private ResizeTask resizeTask;

    DocViewEventListener docViewListener;

    /**
     * The renderer priority call is guarded because that API exists only from Android O; both
     * constructors run the same setup.
     */
    public DocWebView(Context context) {
        super(context);
        initWebView(context);
        docFitWidth = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setRendererPriorityPolicy(2, true);
        }
    }

    public DocWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWebView(context);
        docFitWidth = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setRendererPriorityPolicy(2, true);
        }
    }

    /**
     * Runs window.resize() in the page after a size change. onSizeChanged both cancels and removes
     * a superseded task, so only the newest one acts.
     */
    private class ResizeTask implements Runnable {

        final DocWebView webView;
        boolean cancelled;

        private ResizeTask() {
            this.webView = DocWebView.this;
            cancelled = false;
        }

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            // Lollipop and later use evaluateJavascript; older releases fall back to loading a
            // javascript: URL, the same split used throughout this class.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                evaluateJavascript("javascript:window.resize()", null);
            } else {
                webView.loadUrl("javascript:window.resize()");
            }
        }
    }

    /**
     * Hides the cover 600 ms after a size change, which is 200 ms after ResizeTask is due to run.
     */
    private class HideCoverTask implements Runnable {

        final DocWebView webView;
        boolean cancelled;

        private HideCoverTask() {
            this.webView = DocWebView.this;
            cancelled = false;
        }

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            if (webView.cover != null) {
                webView.cover.setVisibility(INVISIBLE);
            }
        }
    }

    /**
     * Order: register on the event bus, add the hidden cover as the top child, configure settings,
     * install both clients, then expose this object to page scripts.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView(Context context) {
        pageChangeState = new AtomicInteger(0);
        // From here on, onNetWorkChange receives NetMsg events until reset unregisters.
        CCEventBus.getDefault().register(this);
        cover = new CoverView(context);
        cover.setBackgroundColor(Color.WHITE);
        // The cover spans the full width, takes its own content height and is pinned to the top.
        FrameLayout.LayoutParams coverLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        coverLayoutParams.gravity = Gravity.TOP;
        addView(cover, coverLayoutParams);
        bringChildToFront(cover);
        cover.setVisibility(View.INVISIBLE);
        WebSettings  webSettings = getSettings();
        // 使能js
        webSettings.setJavaScriptEnabled(true);
        // 使能localstorage
        webSettings.setDomStorageEnabled(true);
        // Remote content debugging is turned on only when the app is built debuggable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            android.webkit.WebView.setWebContentsDebuggingEnabled(true);
        }
        // 允许混合内容（兼容模式）
        if (Build.VERSION.SDK_INT >= 21){
            webSettings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // 设置页面默认字体大小
        webSettings.setTextZoom(100);
        webSettings.setCacheMode(2);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Third-party cookies are a per-WebView setting available from API 21; plain cookie
            // acceptance is global.
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
        }
        CookieManager.getInstance().setAcceptCookie(true);
        // web client
        webViewClient = new DocWebViewClient(this);
        setWebViewClient(webViewClient);
        // Runs on every load that reaches 100 percent, including blank pages. It tells
        // DocWebViewClient the load finished and reapplies the background colour.
        setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                ELog.d("DocWebView", "onConsoleMessage:" + consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                ELog.d("DocWebView", "Chrome Client  load callback progress=" + newProgress);
                if (newProgress == 100){
                    if (webViewClient != null) {
                        webViewClient.onPageLoaded(view.getUrl());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // With "#ffffff" this builds
                            // window.setDocCss("background-color:#ffffff;\n" +
                            // "display:inline-block;"), so the page receives one CSS string of two
                            // declarations.
                            evaluateJavascript("javascript:window.setDocCss(\"background-color:" + backgroundColor
                                    + ";\\n\" +\n\"display:inline-block;\")", null);
                        } else {
                            loadUrl("javascript:window.setDocCss(\"background-color:" + backgroundColor
                                    + ";\\n\" +\n\"display:inline-block;\")");
                        }
                    }
                }
            }
        });
        // The same object is exposed under two names, so page calls such as
        // android.dpLoadComplete() or console.log(text) reach the annotated methods below.
        addJavascriptInterface(this, "android");
        addJavascriptInterface(this, "console");
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attachedToWindow = true;
    }

    /**
     * When not scrollable, the view claims every gesture before the cover sees it. onTouchEvent
     * then returns false, so the gesture is handled neither by web content nor by children.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // 如果不能滚动 则拦截所有事件
        if (!scrollable) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // While scrollable, a click is performed at ACTION_DOWN, not at release. The touch
        // listener sees every event before the WebView's own handling.
        if (scrollable) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                performClick();
            }
            if (null != touchEventListener) {
                touchEventListener.onTouchEvent(motionEvent);
            }
            return super.onTouchEvent(motionEvent);
        }
        return false;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The resize script runs 100 ms after the change, not immediately, and only in fit-width
        // mode.
        if (docFitWidth) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        evaluateJavascript("javascript:window.resize()", null);
                    } else {
                        loadUrl("javascript:window.resize()");
                    }
                }
            }, 100);
        }
    }

    /**
     * CROP_CENTER sizes the view to cover the available area at the page's aspect ratio, or
     * measures normally while the page size is unknown. FIT_XY forces the available size plus one
     * pixel in each direction. CENTER_INSIDE measures normally.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 根据当前的模式进行尺寸调整
        int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
        int availableHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (scaleType == DocView.ScaleType.CROP_CENTER) {
            ELog.i("DocWebView", "onMeasure CROP_CENTER:width:" + availableWidth + " height:" + availableHeight);
            Point p = calcScaledSize(availableWidth, availableHeight);
            if (p != null) {
                super.onMeasure(MeasureSpec.makeMeasureSpec(p.x, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(p.y, MeasureSpec.EXACTLY));
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else if (scaleType == DocView.ScaleType.FIT_XY){
            ELog.i("DocWebView", "onMeasure FIT_XY:width:" + availableWidth + " height:" + availableHeight);
            // For example, available 1080x1920 gives exact specs of 1081x1921.
            super.onMeasure(MeasureSpec.makeMeasureSpec(availableWidth + 1, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(availableHeight + 1, MeasureSpec.EXACTLY));
        } else {
            ELog.i("DocWebView", "onMeasure CENTER_INSIDE:width:" + availableWidth + " height:" + availableHeight);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Shows the cover at once when enabled, asks the page to resize after 400 ms and hides the
     * cover after 600 ms. Because earlier tasks are cancelled, a burst of size changes yields one
     * resize, 400 ms after the last change.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        ELog.i("DocWebView", "onSizeChanged");
        // 显示像素图，并且稍后隐藏
        if (coverEnabled) {
            ELog.i("DocWebView", "onSizeChanged--->showCover");

            if (resizeTask != null) {
                resizeTask.cancel();
                cover.removeCallbacks(resizeTask);
            }
            resizeTask = new ResizeTask();
            // Both tasks are posted on the cover, so they are removed through the cover's queue as
            // well.
            cover.postDelayed(resizeTask , 400);
            cover.setVisibility(VISIBLE);
            // 隐藏
            if (hideCoverTask != null) {
                hideCoverTask.cancel();
                cover.removeCallbacks(hideCoverTask);
            }
            hideCoverTask = new HideCoverTask();
            cover.postDelayed(hideCoverTask, 600);
        }
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    /**
     * Also unregisters from the event bus, so network messages stop reaching this view afterwards
     * until webviewReload registers it again.
     */
    private void reset() {
        CCEventBus.getDefault().unregister(this);
        if (webViewClient != null) {
            webViewClient.release();
        }
        if (cover != null) {
            cover.release();
        }
        // Clearing these flags is what lets loadDpFramework and recover start a fresh load later.
        dpFrameworkUrl = null;
        originalPageAction = null;
        hasLoad = false;
        dpLoadStarted = false;
        currentPageJs = null;
        lastPageJson = null;
        pendingAnimation = null;
        historyMeta = null;
        // Both calls only post work, so the blank page and clear script run after the current
        // task.
        clearPageInfo();
        clearDrawInfo();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetWorkChange(NetMsg netMsg) {
        if (netMsg.getType() == 1) {
            ELog.i("DocWebView", "receive network connect");
            if (currentPageJs != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    evaluateJavascript(currentPageJs, null);
                } else {
                    loadUrl(currentPageJs);
                }
            }
            if (!hasLoad && !dpLoadStarted) {
                recover();
            }
        }
    }

    public void setTouchEventListener(DocView.TouchEventListener listener) {
        this.touchEventListener = listener;
    }

    public void setDocViewListener(DocViewEventListener listener) {
        this.docViewListener = listener;
    }

    /**
     * The guard makes repeat calls no-ops. Only reset clears the two flags, so after a load has
     * started, neither recover nor a reconnect starts another, even after dpLoadError.
     */
    public void loadDpFramework(final String frameworkUrl) {
        this.post(new Runnable() {
            @Override
            public void run() {
                if (hasLoad || dpLoadStarted) {
                    return;
                }
                dpLoadStarted = true;
                dpFrameworkUrl = frameworkUrl;
                // loadUrl必须与web view在同一个线程
                ELog.i("DocWebView", "webView start load dp...");
                loadUrl(dpFrameworkUrl);
            }
        });
    }

    /**
     * Off the main thread it blocks, polling every 10 ms until onAttachedToWindow has run; on the
     * main thread it returns at once. An interrupt is printed and the wait continues, and the loop
     * has no time limit.
     */
    public void checkWebViewAttach() {
        ELog.i("DocWebView", "checkWebViewAttach:" + attachedToWindow);
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            while(!attachedToWindow) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        ELog.i("DocWebView", "isAttachedWindow:" + attachedToWindow);
    }


    /**
     * Posted version of the page resize, callable from any thread.
     */
    public void resize() {
        this.post(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    evaluateJavascript("javascript:window.resize()", null);
                } else {
                    loadUrl("javascript:window.resize()");
                }
            }
        });
    }

    /**
     * Accepts the page fields either nested under "value" or at top level; top-level keys are read
     * last and win. For {"value":{"mode":0,"url":"a"},"mode":1}, mode ends as 1 and the cover is
     * disabled. A parse error keeps whatever was read before it.
     */
    public void changePage(String pageJson) {
        if (pageJson == null) {
            return;
        }
        String url = null;
        int mode = 0;
        try {
            JSONObject pageChangeWrapper = new JSONObject(pageJson);
            if (pageChangeWrapper.has("value")) {
                JSONObject page = pageChangeWrapper.getJSONObject("value");
                if (page.has("url")) {
                    url = page.getString("url");
                }
                if (page.has("mode")) {
                    mode = page.getInt("mode");
                }
                if (page.has("width")) {
                    docWidth = page.getInt("width");
                }
                if (page.has("height")) {
                    docHeight = page.getInt("height");
                }
            }
            if (pageChangeWrapper.has("url")) {
                url = pageChangeWrapper.getString("url");
            }
            if (pageChangeWrapper.has("mode")) {
                mode = pageChangeWrapper.getInt("mode");
            }
            if (pageChangeWrapper.has("width")) {
                docWidth = pageChangeWrapper.getInt("width");
            }
            if (pageChangeWrapper.has("height")) {
                docHeight = pageChangeWrapper.getInt("height");
            }
        } catch (JSONException e) {
            ELog.e("DocWebView", "changePage：" + e.toString());
        }
        // mode defaults to 0, so an instruction without mode, or one that fails to parse, enables
        // the cover.
        coverEnabled = (mode == 0);
        if (null != url && coverEnabled) {
            cover.setImageURL(url, docWidth, docHeight);
        }

        // Invalid JSON leaves the previous action stored, which is then rescaled and resent;
        // doChangePage drops it if the result equals the last string sent.
        saveOriginalPagAction(pageJson);
        if (originalPageAction == null) {
            return;
        }
        String pageChangeJson = transformScaleInstruction(scaleType, originalPageAction);
        if (pageChangeJson == null) {
            return;
        }
        doChangePage(pageChangeJson);
    }

    /**
     * FIT_XY works on a reparsed copy, so originalPageAction keeps its own sizes. The copy's width
     * and height become the view's current pixel size. Other types pass the instruction through
     * unchanged. Null is returned only on a JSON error.
     */
    private String transformScaleInstruction(DocView.ScaleType sourceScaleType, JSONObject originalInstruction) {
        if (originalInstruction == null) {
            return null;
        }
        try {
            if (sourceScaleType == DocView.ScaleType.FIT_XY) {
                int viewWidth = getWidth();
                int viewHeight = getHeight();
                JSONObject fixedPageJson = new JSONObject(originalInstruction.toString());
                if (fixedPageJson.has("value")) {
                    JSONObject pageJson = fixedPageJson.getJSONObject("value");
                    // For a view 1080 by 607 pixels, the value becomes "width":1080,"height":607;
                    // an unlaid-out view writes 0 and 0.
                    pageJson.put("width", viewWidth);
                    pageJson.put("height", viewHeight);
                    fixedPageJson.put("value", pageJson);
                } else {
                    fixedPageJson.put("width", viewWidth);
                    fixedPageJson.put("height", viewHeight);
                }
                return fixedPageJson.toString();
            } else {
                return originalInstruction.toString();
            }
        } catch (JSONException e) {
            ELog.e("DocWebView", "set scale type Exception:" + e.getMessage());
        }
        ELog.e("DocWebView", "transformInstruction Failed, can't final any doc scale type");
        return null;
    }

    /**
     * Only the last entry of the pageChange array is touched. Under FIT_XY only width and height
     * keys that already exist are overwritten with the view size. The meta is otherwise returned
     * reserialised. Empty input or a JSON error gives null.
     */
    private String adjustPageChangeMeta(String meta) {
        if (null == meta || meta.equals("")) {
            return null;
        }
        try {
            JSONObject metaJson = new JSONObject(meta);
            if (metaJson.has("pageChange")) {
                JSONArray rawPageChange = metaJson.getJSONArray("pageChange");
                if (rawPageChange.length() > 0) {
                    JSONObject pageChange = rawPageChange.getJSONObject(rawPageChange.length() - 1);
                    int viewWidth = getWidth();
                    int viewHeight = getHeight();
                    if (scaleType == DocView.ScaleType.FIT_XY) {
                        if (pageChange.has("width")) {
                            pageChange.put("width", viewWidth);
                        }
                        if (pageChange.has("height")) {
                            pageChange.put("height", viewHeight);
                        }
                    }
                }
            }
            return metaJson.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Synchronized so the duplicate check and the pageChangeState update act as one step for
     * concurrent callers. Unparsable input is logged and never sent.
     */
    private synchronized void doChangePage(String newPageJson) {
        if (TextUtils.isEmpty(newPageJson)) {
            return;
        }
        try {
            JSONObject pageJson = new JSONObject(newPageJson);
            if (newPageJson.equals(lastPageJson)) {
                return;
            }

            // 是否由sdk内部处理
            if (pageJson.has("useSDK")) {
                boolean useSDK = pageJson.getBoolean("useSDK");
                ELog.d("DocWebView", "changePage: doChangePage:useSDK = " + useSDK + "  pageChangeState =  " + pageChangeState.get());
                // Throttle for SDK-driven changes. At state 0 the change is sent and the state
                // becomes 1. While 1, changes are dropped, but a drop more than 200 ms after the
                // last send resets to 0 so the next one passes. Example: sent at 0 ms, dropped at
                // 150, dropped at 250 with reset, sent at 260.
                if (useSDK) {
                    // 处理
                    int state = pageChangeState.get();
                    if (state == 0) {
                        // 继续处理
                        pageChangeState.set(1);
                        lastChangeTime = System.currentTimeMillis();
                        postPageChange(newPageJson);
                    } else {
                        // 是否超过 200ms 没有收到 slider complete 事件
                        if (System.currentTimeMillis() - lastChangeTime > 200) {
                            pageChangeState.set(0);
                        }
                    }
                } else {
                    postPageChange(newPageJson);
                }
            } else {
                postPageChange(newPageJson);
            }
        } catch (JSONException e) {
            ELog.e("DocWebView", e.toString());
        }
    }

    /**
     * lastPageJson is set before posting, inside the synchronized caller, so a duplicate arriving
     * before the post runs is already caught.
     */
    private void postPageChange(final String pageJson) {
        lastPageJson = pageJson;
        this.post(new Runnable() {
            @Override
            public void run() {
                currentPageJs = "javascript:pageChange(" + pageJson + ")";
                ELog.d("DocWebView", "changePage:dp hasLoad ? " + hasLoad);
                // Before load, the URL only sits in currentPageJs; dpLoadComplete or a reconnect
                // sends it later, and only the newest page survives.
                if (hasLoad) {
                    ELog.d("DocWebView", "changePage:do change page--:" + currentPageJs);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        evaluateJavascript(currentPageJs, null);
                    } else {
                        loadUrl(currentPageJs);
                    }
                }
            }
        });
    }

    /**
     * Takes the last pageChange entry of history meta and applies its mode, size and image URL
     * like changePage. It renames the fields and stores the result as originalPageAction under
     * action "page_change". The edits stay in this local copy, since adjustPageChangeMeta reparses
     * the original string for resetWithMeta.
     */
    private void normalizePageChange(String originMeta) {
        if (null == originMeta || originMeta.equals("")) {
            return;
        }
        try {
            JSONObject metaJson = new JSONObject(originMeta);
            if (metaJson.has("pageChange")) {
                JSONArray rawPageChange = metaJson.getJSONArray("pageChange");
                if (rawPageChange.length() > 0) {
                    JSONObject pageChange = rawPageChange.getJSONObject(rawPageChange.length() - 1);
                    JSONObject cleanPageChange = pageChange;
                    if (pageChange.has("mode")) {
                        int mode = pageChange.getInt("mode");
                        // Unlike changePage, a missing mode leaves coverEnabled as it was.
                        coverEnabled = mode == 0;
                    }
                    if (pageChange.has("width")) {
                        docWidth = pageChange.getInt("width");
                    }
                    if (pageChange.has("height")) {
                        docHeight = pageChange.getInt("height");
                    }
                    if (pageChange.has("url")) {
                        String url = pageChange.getString("url");
                        if (null != url) {
                            if (cover != null && coverEnabled) {
                                cover.setImageURL(url, docWidth, docHeight);
                            }
                        }
                    }
                    // Removes encryptDocId and time, maps docId to docid and docName to fileName,
                    // and maps pageNum and docTotalPage to page and totalPage as strings.
                    if (pageChange.has("encryptDocId")) {
                        pageChange.remove("encryptDocId");
                    }
                    if (pageChange.has("time")) {
                        pageChange.remove("time");
                    }
                    if (pageChange.has("docId")) {
                        String docId = pageChange.getString("docId");
                        pageChange.remove("docId");
                        pageChange.put("docid", docId);
                    }
                    if (pageChange.has("docName")) {
                        String name = pageChange.getString("docName");
                        pageChange.remove("docName");
                        pageChange.put("fileName", name);
                    }
                    if (pageChange.has("pageNum")) {
                        // If pageNum is present but docTotalPage is missing, getString throws and
                        // nothing is saved.
                        String pageNum = pageChange.getString("pageNum");
                        pageChange.remove("pageNum");
                        pageChange.put("page", pageNum);
                        String totalPage = pageChange.getString("docTotalPage");
                        pageChange.remove("docTotalPage");
                        pageChange.put("totalPage", totalPage);
                    }
                    // cleanPageChange is the same object as pageChange, so the wrapper carries all
                    // the edits above.
                    JSONObject newAction = new JSONObject();
                    newAction.put("action", "page_change");
                    newAction.put("time", 0);
                    newAction.put("value", cleanPageChange);
                    saveOriginalPagAction(newAction.toString());
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Scales the page by the larger of the two ratios, so one side matches the available size and
     * the other overflows. For 1080x1920 and a 1600x900 page, ratios 0.675 and 2.133 give
     * 3413x1920. Returns null while either page dimension is 0.
     */
    private Point calcScaledSize(int w, int h) {
        if (docWidth != 0  && docHeight != 0) {
            float scaleWidth = (float) w * 1.0f / (float)docWidth;
            float scaleHeight = (float) h * 1.0f / (float)docHeight;
            float width;
            float height;
            if (scaleWidth < scaleHeight) {
                height = (float)h;
                width = (float)docWidth * scaleHeight *  1.0f;
            } else {
                width = (float)w;
                height = (float)docHeight * scaleWidth *  1.0f;
            }
            // Fractions are truncated, not rounded.
            return new Point((int)width, (int)height);
        }
        return null;
    }

    public void setDocFitWidth(boolean docFitWidth) {
        this.docFitWidth = docFitWidth;
        // The cover gets the same flag so its image layout follows the page.
        if (cover != null) {
            cover.setDocFitWidth(docFitWidth);
        }
    }

    /**
     * The colour is stored before posting, so a load completing first already uses it.
     * Color.parseColor throws IllegalArgumentException for strings it does not recognise, inside
     * the posted task on the view's thread.
     */
    public void setBackgroundColor(final String color) {
        backgroundColor = color;
        this.post(new Runnable() {
            @Override
            public void run() {
                if (cover != null) {
                    int bgColor = Color.parseColor(color);
                    cover.setBackgroundColor(bgColor);
                }
                backgroundColor = color;
                ELog.i("DocWebView", "background-color:" + backgroundColor);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    evaluateJavascript("javascript:window.setDocCss(\"background-color:" + backgroundColor
                            + ";\\n\" +\n\"display:inline-block;\")", null);
                } else {
                    loadUrl("javascript:window.setDocCss(\"background-color:" + backgroundColor
                            + ";\\n\" +\n\"display:inline-block;\")");
                }
            }
        });
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    /**
     * No-op for the current type. FIT_XY and CROP_CENTER give the cover the same value, and
     * CENTER_INSIDE gives another. requestLayout makes onMeasure apply the new mode. The page
     * itself only sees new scaling with the next changePage.
     */
    public void setScaleType(DocView.ScaleType scaleType) {
        ThreadUtils.checkIsOnMainThread();
        if (scaleType == this.scaleType) {
            return;
        }
        this.scaleType = scaleType;
        if (scaleType == DocView.ScaleType.FIT_XY) {
            if (cover != null) {
                cover.setScaleType(2);
            }
        } else if (scaleType == DocView.ScaleType.CROP_CENTER){
            if (cover != null) {
                cover.setScaleType(2);
            }
        } else if (scaleType == DocView.ScaleType.CENTER_INSIDE) {
            if (cover != null) {
                cover.setScaleType(1);
            }
        }
        requestLayout();
    }

    /**
     * Invalid JSON is logged and leaves the previous action in place; null is ignored.
     */
    public void saveOriginalPagAction(String page) {
        if (page == null) {
            return;
        }
        try {
            originalPageAction = new JSONObject(page);
        } catch (JSONException e) {
            ELog.i("DocWebView", "saveOriginalPagAction Exception:" + e.getMessage());
        }
    }

    /**
     * Loads a blank page, unloading the player, without touching hasLoad; the chrome client still
     * reports that load at 100 percent.
     */
    public void clearPageInfo() {
        this.post(new Runnable() {
            @Override
            public void run() {
                loadUrl("about:blank");
            }
        });
    }

    /**
     * Asks the player to clear its drawing, but only when hasLoad is true at the time the posted
     * task runs.
     */
    public void clearDrawInfo() {
        this.post(new Runnable() {
            @Override
            public void run() {
                if (hasLoad) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        evaluateJavascript("window.clear()", null);
                    } else {
                        loadUrl("javascript:window.clear()");
                    }
                }
            }
        });
    }

    /**
     * The instruction is stored as pending first. If the player is not loaded it stays pending for
     * dpLoadComplete or the next slider callback; otherwise it is cleared after sending.
     */
    public void animationChange(final String page) {
        this.post(new Runnable() {
            @Override
            public void run() {
                pendingAnimation = page;
                boolean ret = doAnimationChange(pendingAnimation);
                ELog.e("DocWebView", "doAnimationChange: ret:" + ret + "-->" + pendingAnimation);
                if (ret) {
                    pendingAnimation = null;
                }
            }
        });
    }

    /**
     * Returns true only when the instruction was sent; false means not loaded, null input or bad
     * JSON.
     */
    private boolean doAnimationChange(String pageAnimation) {
        if (pageAnimation == null) {
            return false;
        }
        if (hasLoad) {
            ELog.i("DocWebView", "changePage doAnimationChange:currentPage:" + pageAnimation);

            try {
                JSONObject pageAnimationJson = new JSONObject(pageAnimation);
                if (pageAnimationJson.has("pageNum")) {
                    // The value is discarded; this only rejects an instruction whose pageNum
                    // cannot be read as an int.
                    pageAnimationJson.getInt("pageNum");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }

            final String javascript = "javascript:animationChange(" + pageAnimation + ")";
            ELog.i("DocWebView", "execute animationChange:" + javascript);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                evaluateJavascript(javascript, null);
            } else {
                loadUrl(javascript);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Normalises the meta at once, which updates the cover, page size and originalPageAction. If
     * loaded, it sends resetWithMeta with FIT_XY-adjusted sizes and clears the meta; otherwise it
     * is kept for dpLoadComplete.
     */
    public void setHistoryMeta(final String meta) {
        this.post(new Runnable() {
            @Override
            public void run() {
                historyMeta = meta;
                normalizePageChange(historyMeta);
                if (hasLoad  && historyMeta != null && !historyMeta.equals("")) {
                    String adjustedMeta = adjustPageChangeMeta(historyMeta);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        evaluateJavascript("window.resetWithMeta(" + adjustedMeta + ")", null);
                    } else {
                        loadUrl("javascript:window.resetWithMeta(" + adjustedMeta + ")");
                    }
                    historyMeta = null;
                }
            }
        });
    }

    /**
     * Two hops: this posted check, then loadDpFramework's own post, which checks the flags again.
     */
    public void recover() {
        this.post(new Runnable() {
            @Override
            public void run() {
                if (!hasLoad && !dpLoadStarted) {
                    if (dpFrameworkUrl != null) {
                        ELog.d("DocWebView", "start recover dp frame");
                        loadDpFramework(dpFrameworkUrl);
                    }
                }
            }
        });
    }

    public void webviewReload() {
        release();
        // Read before the posted reset() clears dpFrameworkUrl. The load task is queued from a
        // task that runs after reset(), so it runs with the flags already cleared and after the
        // blank page that reset() queues.
        final String url = dpFrameworkUrl;
        this.post(new Runnable() {
            @Override
            public void run() {
                CCEventBus.getDefault().register(DocWebView.this);
                if (url != null) {
                    loadDpFramework(url);
                }
            }
        });
    }

    /**
     * Posted so tasks queued before it still run first; the view stays usable, and webviewReload
     * uses this before loading again.
     */
    public void release() {
        this.post(new Runnable() {
            @Override
            public void run() {
                reset();
            }
        });
    }

    public boolean isDocFitWidth() {
        return docFitWidth;
    }


    @Override
    public void loadUrl(String url) {
        super.loadUrl(url);
    }

    /**
     * Handles the page's slider callback on the view's thread. It retries a pending animation,
     * then frees the page-change throttle, then posts a second task that notifies the listener
     * with index 2. value is only logged.
     */
    class AnimationSliderTask implements Runnable {

        final DocWebView owner;
        final int value;

        AnimationSliderTask(DocWebView owner, int value) {
            this.owner = owner;
            this.value = value;
        }

        @Override
        public void run() {
            ELog.e("DocWebView", "JavascriptInterface dp animationSliderChange:" + value);
            if (pendingAnimation != null) {
                boolean ret = doAnimationChange(pendingAnimation);
                if (ret) {
                    pendingAnimation = null;
                }
            }
            // Returning to 0 lets the next useSDK change through doChangePage without waiting out
            // the 200 ms release.
            owner.pageChangeState.set(0);
            owner.post(new AnimationSliderCompleteTask(this));
        }

        class AnimationSliderCompleteTask implements Runnable {

            final AnimationSliderTask task;

            AnimationSliderCompleteTask(AnimationSliderTask task) {
                this.task = task;
            }

            @Override
            public void run() {
                if (task.owner.docViewListener != null) {
                    task.owner.docViewListener.docLoadCompleteFailedWithIndex(2);
                }
            }
        }
    }

    @JavascriptInterface
    public void animationSliderChange(int value) {
        this.post(new AnimationSliderTask(this, value));
    }

    /**
     * hasLoad is set on the bridge thread before posting, so checks made before the posted task
     * runs already see the player as loaded. The posted task then replays history, page and
     * animation, reapplies the colour and reports index 0.
     */
    @JavascriptInterface
    public void dpLoadComplete() {
        this.hasLoad = true;
        pageChangeState.set(0);
        this.post(new Runnable() {
            @Override
            public void run() {
                DocWebView.this.hasLoad = true;
                ELog.i("DocWebView", "JavascriptInterface dp Load success. currentPageJsInstruct = null ?" + (currentPageJs == null));
                // 恢复状态
                if (historyMeta != null) {
                    // setHistoryMeta captures the value as its argument and posts, so clearing the
                    // field right after does not lose it.
                    setHistoryMeta(historyMeta);
                    historyMeta = null;
                }
                if (currentPageJs != null) {
                    loadUrl(currentPageJs);
                }
                if (pendingAnimation != null) {
                    // animationChange posts again, so the animation goes out after this task and
                    // the page-change replay above.
                    animationChange(pendingAnimation);
                }

                if (cover != null) {
                    int bgColor = Color.parseColor(backgroundColor);
                    cover.setBackgroundColor(bgColor);
                }
                // Sent with loadUrl on all API levels, unlike the other setDocCss calls.
                loadUrl("javascript:window.setDocCss(\"background-color:" + backgroundColor
                        + ";\\n\" +\n\"display:inline-block;\")");

                if (docViewListener != null) {
                    docViewListener.docLoadCompleteFailedWithIndex(0);
                }
            }
        });
    }

    @JavascriptInterface
    public void dpLoadError() {
        this.post(new Runnable() {
            @Override
            public void run() {
                if (docViewListener != null) {
                    docViewListener.docLoadCompleteFailedWithIndex(3);
                }
            }
        });
        ELog.i("DocWebView", "JavascriptInterface dp dpLoadError");
    }

    @JavascriptInterface
    public void dpAnimateComplete(int width, int height) {
        ELog.i("DocWebView", "JavascriptInterface dp dpAnimateLoadComplete:" + width + " height:" + height);
        if (docViewListener != null) {
            docViewListener.docLoadCompleteFailedWithIndex(1);
        }
    }

    @JavascriptInterface
    public void dpAnimateLoadError(String info) {
        this.post(new Runnable() {
            @Override
            public void run() {
                if (docViewListener != null) {
                    docViewListener.docLoadCompleteFailedWithIndex(5);
                }
            }
        });
        ELog.i("DocWebView", "JavascriptInterface dp dpAnimateLoadError:" + info);
    }

    @JavascriptInterface
    public void dpImageLoadComplete(int width, int height) {
        ELog.i("DocWebView", "webview inner：width=" + getView().getWidth() + " height=" + getView().getHeight());
        ELog.i("DocWebView", "webview：width=" + getWidth() + " height=" + getHeight());
        ELog.i("DocWebView", "JavascriptInterface  dp ImageLoad Complete: width:" + width + " height:" + height);
        pageChangeState.set(0);
        DocWebView.this.post(new Runnable() {
            @Override
            public void run() {
                currentPageJs = null;
            }
        });
    }

    @JavascriptInterface
    public void dpImageLoadError(String info) {
        ELog.i("DocWebView", "JavascriptInterface dp dpImageLoadError:" + info);
        pageChangeState.set(0);
        this.post(new Runnable() {
            @Override
            public void run() {
                if (docViewListener != null) {
                    docViewListener.docLoadCompleteFailedWithIndex(4);
                }
            }
        });
    }

    @JavascriptInterface
    public void dpwhiteBoardComplete(int width, int height) {
        ELog.i("DocWebView", "JavascriptInterface dp dpwhiteBoardComplete:" + width + " height:" + height);
    }

    @JavascriptInterface
    public void dpwhiteBoardError(String info) {
        ELog.i("DocWebView", "JavascriptInterface dp dpwhiteBoardError:" + info);
        this.post(new Runnable() {
            @Override
            public void run() {
                if (docViewListener != null) {
                    docViewListener.docLoadCompleteFailedWithIndex(6);
                }
            }
        });
    }

    @JavascriptInterface
    public void log(String info) {
        ELog.i("DocWebView", "JavascriptInterface webveiew:" + info);
    }

    /**
     * Lets callers free the doChangePage throttle without waiting for a page callback.
     */
    public void setPageChangeStateIdle() {
        pageChangeState.set(0);
    }

    /**
     * One callback carrying an index. This class sends 0 on load complete, 1 on animate complete,
     * 2 after a slider change, 3 on load error, 4 on image error, 5 on animate error and 6 on
     * whiteboard error.
     */
    public interface DocViewEventListener {
        void docLoadCompleteFailedWithIndex(final int idx);
    }
}

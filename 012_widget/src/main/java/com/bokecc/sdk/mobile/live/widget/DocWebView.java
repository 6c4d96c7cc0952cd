/*
 * Hosts a JavaScript document-rendering framework, loaded from a URL, inside a WebView. Page
 * changes, animations, history metadata and draw data are passed into it as javascript: calls.
 * Public methods mostly post their work to the view's UI queue. Instructions that arrive before
 * the page reports dpLoadComplete are held in pageJsInstruction, pendingAnimation and historyMeta,
 * and replayed when it does. The page calls back through the "android" and "console" JavaScript
 * interfaces, which set dpLoaded, reset pageChangeState and report results to DocViewEventListener
 * as numeric indices. The scale type decides both the measured size and the width/height sent to
 * the page, and a CoverView child hides the page during resizes while cover mode is on.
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
import org.json.JSONTokener;

@SuppressLint("SetJavaScriptEnabled")
public class DocWebView extends WebView{

	/**
	 * Package-visible so SliderChangeTask logs under the same tag.
	 */
	static final String TAG = DocWebView.class.getSimpleName();  				//webView标识. 
    
    private DocWebViewClient client;

	private CoverView cover;

	private String dpFrameUrl = null;   //文档渲染框架网页地址

	private String pageJsInstruction = null; //页面变化指令

	/**
	 * Package-visible because SliderChangeTask reads it and clears it once runAnimationChange
	 * accepts it.
	 */
	String pendingAnimation = null;   //即将要进行的动画指令

	private String historyMeta = null;  //历史数据

	private String backgroundColor = "#ffffff";  //文档展示背景色

	/**
	 * Set only by dpLoadComplete and cleared only by releaseInternal; page, animation and clear
	 * scripts run only while it is true.
	 */
	boolean dpLoaded = false;	 //文档展示框架是否加载成功

	/**
	 * Once set, only releaseInternal clears it, so loadDpFramework and recover do nothing after a
	 * load has started, even one that finished.
	 */
	boolean dpLoading = false;	 //文档是否正在加载

    private boolean scrollable = true;  //文档是否支持滚动

	/**
	 * When true, each configuration change triggers a delayed window.resize().
	 */
	private boolean docFitWidth;	//当前文档是否适应宽度

	/**
	 * True when the latest page instruction has mode 0, or no mode in changePage; onSizeChanged
	 * shows the cover only then.
	 */
	private boolean coverEnabled = false;   //是否显示封面

	/**
	 * Zero means unknown; scaledSize returns null in that case, and CROP_CENTER measuring falls
	 * back to the parent spec.
	 */
	private int docWidth;  //文档宽度

	private int docHeight; //文档高度

	private DocView.ScaleType scaleType = DocView.ScaleType.CENTER_INSIDE; //当前缩放模式

	/**
	 * Kept unmodified: applyScaleType writes view sizes into a copy, never into this object.
	 */
	private JSONObject originalPageAction;		//原始翻页指令

	private DocView.TouchEventListener touchListener;  //触摸监听

	DocViewEventListener docViewListener;  //文档view监听器

	/**
	 * Set in onAttachedToWindow and polled by checkWebViewAttach.
	 */
	private boolean attachedToWindow = false;	

	private long lastPageChangeTime; //最后一次翻页的时间

	/**
	 * Both task fields are kept so the next size change can cancel timers that are still pending.
	 */
	private HideCoverTask hideCoverTask; //隐藏封面任务

	private ResizeTask showCoverTask;// 重新布局任务

	/**
	 * 0 means idle and 1 means an SDK page change is in flight. It is atomic because the
	 * JavaScript callbacks set it directly rather than through post.
	 */
	AtomicInteger pageChangeState;     //翻页变化的任务状态

    /**
     * Compared by doChangePage so that an identical instruction string is not rendered twice.
     */
    private String lastPageChangeInstruction = null;  //最新的翻页信息

	public DocWebView(Context context) {
		super(context);
		init(context);
		docFitWidth = false;
		// On API 26 and up, asks for a renderer priority that is waived while the view is not
		// visible.
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			setRendererPriorityPolicy(2, true);
		}
	}

	public DocWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
		docFitWidth = false;
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			setRendererPriorityPolicy(2, true);
		}
	}

    /**
     * 创建CoverView，配置WebView，监听WebView加载结果
     */
    private void init(Context context) {
		pageChangeState = new AtomicInteger(0);

		// Needed for onNetWorkChange to receive NetMsg. releaseInternal unregisters and
		// webviewReload registers again.
		CCEventBus.getDefault().register(this);

        // The cover sits on top of the page, full width, and stays invisible until onSizeChanged
        // shows it.
        cover = new CoverView(context);
		cover.setBackgroundColor(Color.WHITE);
		FrameLayout.LayoutParams coverParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		coverParams.gravity = Gravity.TOP;
        addView(cover, coverParams);
		bringChildToFront(cover);
		cover.setVisibility(View.INVISIBLE);

		WebSettings webSettings = getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		// Remote WebView debugging is switched on only for apps built debuggable.
		if (Build.VERSION.SDK_INT
				>= Build.VERSION_CODES.KITKAT
				&& (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
			android.webkit.WebView.setWebContentsDebuggingEnabled(true);
		if (Build.VERSION.SDK_INT
				>= Build.VERSION_CODES.LOLLIPOP)
			webSettings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setSupportZoom(false);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		// A fixed text zoom keeps the system font size from changing the page layout.
		webSettings.setTextZoom(100);
		webSettings.setCacheMode(2);

		if (Build.VERSION.SDK_INT
				>= Build.VERSION_CODES.LOLLIPOP)
			CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
		CookieManager.getInstance().setAcceptCookie(true);

        // Kept in a field so the progress callback and releaseInternal can reach the same client.
        client = new DocWebViewClient(this);
        setWebViewClient(client);
		setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

				ELog.d(TAG, "onConsoleMessage:" + consoleMessage.message());

				return super.onConsoleMessage(consoleMessage);
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				ELog.d(TAG, "Chrome Client  load callback progress=" + newProgress);
				// On full progress the client is told the page loaded, and the stored colour is
				// sent again through the String overload of setBackgroundColor.
				if(newProgress == 100){
					DocWebViewClient dpWebViewClient = client;
					if(dpWebViewClient != null ) {
						dpWebViewClient.onPageLoaded(view.getUrl());
						DocWebView.this.setBackgroundColor(backgroundColor);
					}
				}
			}

		});
		// The same object is exposed under both names, so page calls to either reach the
		// @JavascriptInterface methods below.
		addJavascriptInterface(this, "android");
		addJavascriptInterface(this, "console");

    }

	/**
	 * Empty scripts are ignored. Under evaluateJavascript the leading "javascript:" parses as a
	 * JavaScript statement label, so the same string works on both paths.
	 */
	private synchronized void executeJs(String action) {
		if(TextUtils.isEmpty(action)) {
			return;
		}
		if (Build.VERSION.SDK_INT
				>= Build.VERSION_CODES.LOLLIPOP) {
			evaluateJavascript(action, null);
		} else {
			loadUrl(action);
		}
	}

	/**
	 * Parses data as one JSON value and renders it as a JavaScript literal. A JSON string is
	 * re-quoted and objects, arrays, numbers and booleans keep their text. For example, {"a":1}
	 * stays {"a":1}, and bare abc, which the tokenizer reads as a string, becomes "abc". Null
	 * input or a parse error returns null, and callers then send nothing.
	 */
	private static String toScriptArgument(String data) {
		if (data == null) {
			return null;
		}
		try {
			Object value = new JSONTokener(data).nextValue();
			if (value instanceof String) {
				return JSONObject.quote((String) value);
			}
			return String.valueOf(value);
		} catch (JSONException e) {
			ELog.e(TAG, e.toString());
			return null;
		}
	}

	/**
	 * Returns false for null or before the framework loads, which makes callers keep
	 * pendingAnimation for replay. Once the framework is loaded it returns true whether or not a
	 * script was sent.
	 */
	boolean runAnimationChange(String animation){
		if (animation == null) {
			return false;
		}
		boolean ret = false;
		if (dpLoaded) {
			String argument = toScriptArgument(animation);
			if (argument != null) {
				String changeJs = "javascript:animationChange(" + argument + ")";
				ELog.i(TAG, "execute animationChange:" + changeJs);

				executeJs(changeJs);
			}
			ret = true;
		}
		return ret;
	}

	/**
	 * 改变页面
	 *
	 * @param action
	 */
	private void doChangePage(String action) {
		if(TextUtils.isEmpty(action)) {
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject(action);
			// The duplicate check runs after parsing, so invalid JSON is logged and dropped first.
			if (action.equals(lastPageChangeInstruction)) {  //如果新指令与前一条指令相同则不执行,防止重复渲染
				return;
			}

			if (jsonObject.has("useSDK")) {
				boolean useSDK = jsonObject.getBoolean("useSDK");
				ELog.d(TAG, "changePage: doChangePage:useSDK = " + useSDK + "  pageChangeState =  " + pageChangeState.get());
				if (useSDK) {
					// SDK翻页：空闲时执行翻页，否则舍弃；翻页状态持续超过200ms则重置为空闲
					if (pageChangeState.get() == 0) {
						// Example: an SDK change claims the state at t=0. Another at t=150 ms is
						// dropped. One at t=250 ms only resets the state to idle and is itself
						// dropped. The next one runs. Dropped instructions never reach
						// postPageChange, so resending one later is not treated as a duplicate.
						pageChangeState.set(1);
						lastPageChangeTime = System.currentTimeMillis();
						postPageChange(action);
					} else if (System.currentTimeMillis() - lastPageChangeTime > 200L){
						//重置翻页状态,保证下次翻页能顺利执行
						pageChangeState.set(0);
					}
				} else {
					//非SDK翻页直接执行
					postPageChange(action);
				}
			} else {
				//其他数据渲染
				postPageChange(action);
			}
		} catch (JSONException e) {
			ELog.e(TAG, e.toString());
		}
	}

	/**
	 * Resets everything loadDpFramework and the page instructions depend on, so a later load
	 * starts fresh. The posted clear script runs only if dpLoaded is true again by the time it
	 * executes.
	 */
	private void releaseInternal(){
		CCEventBus.getDefault().unregister(this);
        if (client != null)
            client.release();
        if (cover != null)
            cover.release();
		dpFrameUrl = null;
		originalPageAction = null;
		dpLoaded = false;
		dpLoading = false;
		pageJsInstruction = null;
		pendingAnimation = null;
		historyMeta = null;
		lastPageChangeInstruction = null;
		clearPageInfo();
		clearDrawInfo();
	}

	/**
	 * 调用翻页指令
	 * @param action
	 */
	private void postPageChange(final String action){
		// Recorded at once for the duplicate check. The script itself is built on the UI queue
		// and, if the framework is not loaded, it stays in pageJsInstruction for dpLoadComplete or
		// a network reconnect to replay.
		lastPageChangeInstruction = action;

		post(new Runnable() {

			@Override
			public void run() {
				pageJsInstruction = "javascript:pageChange(" + action + ")";
				ELog.d(TAG, "changePage:dp hasLoad ? " + dpLoaded);
				if (dpLoaded) {

					ELog.d(TAG, "changePage:do change page--:" + pageJsInstruction);
					executeJs(pageJsInstruction);
				}
			}
		});
    }

    /**
	 * 缓存翻页指令json
	 * @param data
	 */
	private void cachePageChange(String data){
    	// Uses only the last entry of the pageChange array. It updates cover mode, document size
    	// and the cover image. It renames keys to the page_change names and drops encryptDocId and
    	// time, then saves the result as {"action":"page_change","time":0,"value":entry}. For
    	// example, {"docId":"d1","pageNum":3,"docTotalPage":10} becomes
    	// {"docid":"d1","page":"3","totalPage":"10"}. A pageNum without docTotalPage throws, and
    	// nothing is saved.
    	if(data != null && !data.equals("")){
			try {
				JSONObject jsonObject = new JSONObject(data);
				if(jsonObject.has("pageChange")){
					JSONArray jsonArray = jsonObject.getJSONArray("pageChange");
					if(jsonArray.length() > 0){
						JSONObject pageChange = jsonArray.getJSONObject(jsonArray.length() - 1);
						if(pageChange.has("mode")){
							int mode = pageChange.getInt("mode");
							coverEnabled = (mode== 0);
						}
						if(pageChange.has("width")){
							docWidth = pageChange.getInt("width");
						}
						if(pageChange.has("height")){
							docHeight = pageChange.getInt("height");
                        }
						if(pageChange.has("url")){
							String url = pageChange.getString("url");
							if(url != null){
								if(cover != null && coverEnabled){
									cover.setImageURL(url, docWidth, docHeight);
								}
							}
                        }
						if (pageChange.has("encryptDocId")) {
							pageChange.remove("encryptDocId");
						}
						if (pageChange.has("time")) {
							pageChange.remove("time");
						}
						if (pageChange.has("docId")) {
							String docId = pageChange.getString("docId");
							pageChange.remove("docId");
							pageChange.put("docid",docId);
						}

						if (pageChange.has("docName")) {
							String fileName = pageChange.getString("docName");
							pageChange.remove("docName");
							pageChange.put("fileName",fileName);
						}

						if (pageChange.has("pageNum")) {
							String page = pageChange.getString("pageNum");
							pageChange.remove("pageNum");
							pageChange.put("page",page);
							String totalPage = pageChange.getString("docTotalPage");
							pageChange.remove("docTotalPage");
							pageChange.put("totalPage",totalPage);
						}

						JSONObject originAction = new JSONObject();
						originAction.put("action", "page_change");
						originAction.put("time", 0);
						originAction.put("value", pageChange);
						saveOriginalPagAction(originAction.toString());
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

    /**
     * 获取按原始文档比例铺满视图的宽高
     *
     * @param width
     * @param height
     * @return
     */
	private Point scaledSize(int width, int height) {
		// Returns the size that covers the view at the document's aspect ratio. Example: a
		// 1000x500 document in a 400x400 view gives scales 0.4 and 0.8, so the width becomes
		// 1000*0.8=800 and the result is (800,400).
		if (docWidth == 0 || docHeight == 0) {
			return null;
		}
		float scaleWidth = width * 1f / docWidth;
		float scaleHeight = height * 1f / docHeight;
		if (scaleWidth < scaleHeight) {
			width = (int) (docWidth * scaleHeight * 1f);
		} else {
			height = (int) (docHeight * scaleWidth * 1f);
		}

		return new Point(width, height);
	}

    /**
     * 根据视图宽高适应文档大小
     * @param data
     * @return
     */
    private String fitPageSize(String data){
        // Only FIT_XY changes anything: the last pageChange entry's width and height, where
        // present, are replaced by the view size. Other modes return the input re-serialized.
        // Empty or invalid input returns null.
        if(data != null && !data.equals("")){

            try {
                JSONObject jsonObject = new JSONObject(data);
                if(jsonObject.has("pageChange")){
                    JSONArray jsonArray = jsonObject.getJSONArray("pageChange");
                    if(jsonArray.length() > 0){
                        JSONObject pageChange = jsonArray.getJSONObject(jsonArray.length() - 1);
                        int currentWidth = getWidth();
                        int currentHeight = getHeight();
                        if(scaleType == DocView.ScaleType.FIT_XY){    //平布
                            if(pageChange.has("width")){         //拉伸                                                    
                                pageChange.put("width", currentWidth);
                            }
                            if(pageChange.has("height")){
                                pageChange.put("height", currentHeight);
                            }
                        }
                    }
                }
                return jsonObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 根据当前展示的模式拼接数据
     * @param type
     * @param originJSON
     * @return
     */
    private String applyScaleType(DocView.ScaleType type, JSONObject originJSON) {
		// FIT_XY copies the object through a toString round trip so originalPageAction stays
		// untouched. It writes the view size into "value" when that key exists, else at the top
		// level. Before layout, getWidth and getHeight are 0.
		if(originJSON == null)
            return null;

		//平布模式, 根据View实际大小适应
		if(type ==  DocView.ScaleType.FIT_XY){
			try {
				int width = getWidth();
				int height = getHeight();
				JSONObject mData = new JSONObject(originJSON.toString());
				if(mData.has("value")){
					JSONObject subJSON = mData.getJSONObject("value");
					subJSON.put("width", width);
					subJSON.put("height", height);
					mData.put("value", subJSON);
				}else{
					mData.put("width", width);
					mData.put("height", height);
				}
				return mData.toString();
			} catch (JSONException e) {
				ELog.e(TAG, "set scale type Exception:" + e.getMessage());
				ELog.e(TAG, "transformInstruction Failed, can't final any doc scale type");
				return null;
			}
		}else{  // 适应上一次原始的形式
			return originJSON.toString();
		}

    }

    public void loadDpFramework(final String dpFrameLoadUrl) {
		post(new Runnable() {
			@Override
			public void run() {
				// Posted so the flag checks and the load happen on the UI queue in order with
				// release and reload tasks.
				if (dpLoaded || dpLoading) {
					return;
				}
				dpLoading = true;
				dpFrameUrl = dpFrameLoadUrl;
				ELog.i(TAG, "webView start load dp...");
				loadUrl(dpFrameUrl);
			}

		});
	}

	public void checkWebViewAttach() {
		ELog.i(TAG, "checkWebViewAttach:" + attachedToWindow);
		// Waits in 10 ms steps only off the main thread, because on the main thread the wait would
		// block the attach it waits for. An interrupt is logged and the loop continues.
		if(Thread.currentThread() != Looper.getMainLooper().getThread()){
			while (!attachedToWindow) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		ELog.i(TAG, "isAttachedWindow:" + attachedToWindow);
	}

	public void resize() {
		post(new Runnable() {
			@Override
			public void run() {
				executeJs("javascript:window.resize()");
			}
		});
	}

	/**
	 * Reads url, mode, width and height first from a nested "value" and then from the top level,
	 * so top-level keys win. For example, {"value":{"mode":1,"width":800},"width":600} gives
	 * docWidth 600 and cover off. On a parse error, mode stays 0 and originalPageAction keeps its
	 * earlier value.
	 */
	public void changePage(String action) {
		if(action == null){
			return;
		}
		String url = null;
		int mode = 0;
		try {
            JSONObject jsonObject = new JSONObject(action);
			if(jsonObject.has("value")){
				JSONObject value = jsonObject.getJSONObject("value");
				if(value.has("url")){
					url = value.getString("url");
				}
				if(value.has("mode")){
					mode = value.getInt("mode");
				}
				if(value.has("width")){
					docWidth = value.getInt("width");
				}
				if(value.has("height")){
					docHeight = value.getInt("height");
				}
			}
			if(jsonObject.has("url")){
				url = jsonObject.getString("url");
			}
			if(jsonObject.has("mode")){
				mode = jsonObject.getInt("mode");
			}
			if(jsonObject.has("width")){
				docWidth = jsonObject.getInt("width");
			}
			if(jsonObject.has("height")){
				docHeight = jsonObject.getInt("height");
			}
		} catch (JSONException e) {
			ELog.e(TAG, "changePage：" + e.toString());
		}
		coverEnabled = (mode == 0);
		if(url != null && coverEnabled){
			cover.setImageURL(url, docWidth, docHeight);
		}

		//保存原始翻页指令
		saveOriginalPagAction(action);

		if(originalPageAction == null){
			return;
		}

		String newAction = applyScaleType(scaleType, originalPageAction);
		if(newAction == null){
			return;
		}

		doChangePage(newAction);

    }


	public void setDocFitWidth(boolean docFitWidth){
		this.docFitWidth = docFitWidth;
		if(cover != null)
			cover.setDocFitWidth(docFitWidth);
	}

	public void setBackgroundColor(final String color) {
		// Stored at once so the progress callback and dpLoadComplete use the latest colour.
		// Color.parseColor in the posted task throws on a string it cannot parse. JSONObject.quote
		// makes the CSS text a valid JavaScript string literal.
		backgroundColor = color;
		post(new Runnable() {
			@Override
			public void run() {
				if(cover != null){
					cover.setBackgroundColor(Color.parseColor(color));
				}

				backgroundColor = color;
				ELog.i(TAG, "background-color:" + backgroundColor);
				executeJs("javascript:window.setDocCss(" + JSONObject.quote(
						"background-color:" + backgroundColor + ";\n" +
						"display:inline-block;") + ")");
			}
		});
	}

	public void setScrollable(boolean scrollable){
		this.scrollable = scrollable;
	}

	public void setScaleType(final DocView.ScaleType scaleType){

		// Main thread only, and the same type is a no-op. The page already shown is not resent;
		// the next changePage or history meta uses the new type, while requestLayout re-runs
		// onMeasure at once.
		ThreadUtils.checkIsOnMainThread();

		if(scaleType == this.scaleType)
			return;

		this.scaleType = scaleType;
		if (scaleType == DocView.ScaleType.FIT_XY) {
			if(cover != null)
				cover.setScaleType(2);
		}else if(scaleType == DocView.ScaleType.CROP_CENTER){
			if(cover != null)
				cover.setScaleType(2);
		}else if(scaleType == DocView.ScaleType.CENTER_INSIDE){
			if(cover != null)
				cover.setScaleType(1);
		}
		requestLayout();
	}

	/**
	 * Invalid JSON leaves the previous action in place.
	 */
	public void saveOriginalPagAction(String data){
		if(data == null){
			return;
		}

		try {
			originalPageAction = new JSONObject(data);
		} catch (JSONException e) {
			ELog.i(TAG, "saveOriginalPagAction Exception:" + e.getMessage());
		}
	}

	/**
	 * Only blanks the page; dpLoaded is not changed here.
	 */
	public void clearPageInfo() {
		post(new Runnable() {
				@Override
				public void run() {
					loadUrl("about:blank");
				}
			});
	}
	
	public void clearDrawInfo() {
		post(new Runnable() {
				@Override
				public void run() {
					if (dpLoaded) {
						executeJs("javascript:window.clear()");
					}
				}
			});
	}

	/**
	 * Stored as pending first; it is cleared only when runAnimationChange accepts it, otherwise
	 * dpLoadComplete or a slider change replays it.
	 */
	public void animationChange(final String action) {
		post(new Runnable() {
				@Override
				public void run() {
					pendingAnimation = action;
					boolean ret = runAnimationChange(pendingAnimation);
					ELog.e(TAG, "doAnimationChange: ret:" + ret + "-->" + pendingAnimation);
					if (ret) {
						pendingAnimation = null;
					}
				}
			});
	}

    /**
     * Without a loaded framework the metadata stays in historyMeta, and dpLoadComplete calls this
     * method again. With one, a size-adjusted copy goes to resetWithMeta and the field is cleared.
     */
    public void setHistoryMeta(final String data) {

         post(new Runnable() {
            @Override
            public void run() {
                historyMeta = data;
                cachePageChange(historyMeta);
                if (dpLoaded && historyMeta != null && !historyMeta.equals("")) {
                	String size = fitPageSize(historyMeta);
                    executeJs("javascript:window.resetWithMeta(" + size + ")");
                    historyMeta = null;
                }
            }
        });

    }

    /**
     * @param data js
     */
    public void cacheAndDraw(final String data) {

        // Unlike page changes there is no dpLoaded check; invalid data is skipped by
        // toScriptArgument.
        post(new Runnable() {
            @Override
            public void run() {
                String argument = toScriptArgument(data);
                if (argument != null) {
                    executeJs("javascript:window.cacheAndDraw(" + argument + ")");
                }
            }
        });
    }

	public void recover() {
		post(new Runnable() {
			@Override
			public void run() {
				// Reloads only when nothing is loaded or loading and a framework URL is still
				// recorded.
				if(!dpLoaded && !dpLoading && dpFrameUrl != null){
					ELog.d(TAG, "start recover dp frame");
					loadDpFramework(dpFrameUrl);
				}
			}
		});
	}

	public void webviewReload(){
		// The release and the reload run in one posted task, so the blank page posted by the
		// release loads before the framework. The executeJs below runs at once, before both.
		final String frameUrl = dpFrameUrl;
		post(new Runnable() {

			@Override
			public void run() {
				releaseInternal();
				CCEventBus.getDefault().register(DocWebView.this);
				if(frameUrl != null) {
					loadDpFramework(frameUrl);
				}
			}
		});
		executeJs(pageJsInstruction);
	}

	public void release(){
		post(new Runnable() {

			@Override
			public void run() {
				releaseInternal();
			}
		});
	}

	public boolean isDocFitWidth() {
		return docFitWidth;
	}

	/**
	 * Runs on the JavaScript bridge; SliderChangeTask does the work on the UI queue.
	 */
	@JavascriptInterface
	public void animationSliderChange(int index) {
		post(new SliderChangeTask(this, index));
    }

    @JavascriptInterface
    public void dpLoadComplete() {
		// Set before posting so checks made outside the UI queue see the loaded state at once.
		dpLoaded = true;
		pageChangeState.set(0);
        post(new Runnable() {

            @Override
            public void run() {
                dpLoaded = true;
                ELog.i(TAG, "JavascriptInterface dp Load success. currentPageJsInstruct = null ?" + (pageJsInstruction == null));
                if (historyMeta != null) {
                    // The posted task captured the value, so clearing the field right after does
                    // not lose it.
                    setHistoryMeta(historyMeta);
                    historyMeta = null;
                }
                if (pageJsInstruction != null) {
                    // Replays the page instruction that arrived before loading;
                    // dpImageLoadComplete clears it once the page image is shown.
                    loadUrl(pageJsInstruction);
                }
				if (pendingAnimation != null) {
					animationChange(pendingAnimation);
				}
				if (cover != null){
					cover.setBackgroundColor(Color.parseColor(backgroundColor));
				}

				loadUrl("javascript:window.setDocCss(" + JSONObject.quote(
						"background-color:" + backgroundColor + ";\n" +
						"display:inline-block;") + ")");
				// Index 0 reports a successful framework load.
				if(docViewListener != null)
					docViewListener.docLoadCompleteFailedWithIndex(0);
            }
        });
    }

    @JavascriptInterface
    public void dpLoadError() {
        post(new Runnable() {

            @Override
            public void run() {
                if(docViewListener != null)
                    docViewListener.docLoadCompleteFailedWithIndex(3);
            }
        });

        ELog.i(TAG, "JavascriptInterface dp dpLoadError");
    }

    @JavascriptInterface
    public void dpAnimateComplete(int width, int height) {
        ELog.i(TAG, "JavascriptInterface dp dpAnimateLoadComplete:" + width + " height:" + height);
		// Index 1 is reported on the calling thread, without post, unlike the other callbacks.
		if(docViewListener != null)
			docViewListener.docLoadCompleteFailedWithIndex(1);
    }

    @JavascriptInterface
    public void dpAnimateLoadError(String msg) {
        post(new Runnable() {

            @Override
            public void run() {
                if(docViewListener != null)
                    docViewListener.docLoadCompleteFailedWithIndex(5);
            }
        });

        ELog.i(TAG, "JavascriptInterface dp dpAnimateLoadError:" + msg);
    }

    @JavascriptInterface
    public void dpImageLoadComplete(int width, int height) {
        ELog.i(TAG, "webview inner：" + "width=" + getView().getWidth() + " height=" + getView().getHeight());
        ELog.i(TAG, "webview：" + "width=" + getWidth() + " height=" + getHeight());
        ELog.i(TAG, "JavascriptInterface  dp ImageLoad Complete: width:" + width + " height:" + height);
		// Frees the page-change state and clears pageJsInstruction, so a network reconnect does
		// not resend a page already shown.
		pageChangeState.set(0);
        post(new Runnable() {

            @Override
            public void run() {
				pageJsInstruction = null;

            }
        });
    }

	@JavascriptInterface
	public void dpImageLoadError(String msg) {
		ELog.i(TAG, "JavascriptInterface dp dpImageLoadError:" + msg);
		pageChangeState.set(0);
		post(new Runnable() {

			@Override
			public void run() {

				if(docViewListener != null) {
					// Index 4 reports an image load error, after the page-change state has been
					// freed.
					docViewListener.docLoadCompleteFailedWithIndex(4);
				}
			}
		});

	}

	@JavascriptInterface
	public void dpwhiteBoardComplete(int width, int height) {
		ELog.i(TAG, "JavascriptInterface dp dpwhiteBoardComplete:" + width + " height:" + height);
	}

	@JavascriptInterface
	public void dpwhiteBoardError(String msg) {
		ELog.i(TAG, "JavascriptInterface dp dpwhiteBoardError:" + msg);
		post(new Runnable() {

			@Override
			public void run() {

				if(docViewListener != null)
					docViewListener.docLoadCompleteFailedWithIndex(6);

			}
		});
	}

	@JavascriptInterface
	public void log(String message) {
		ELog.i(TAG, "JavascriptInterface webveiew:" + message);
	}

	@Override
	public void loadUrl(String url) {
		super.loadUrl(url);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attachedToWindow = true;
	}

	/**
	 * When scrolling is off, every event is taken from children. onTouchEvent then returns false,
	 * so the events go back to the parent.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		//不可滚动时拦截所有触摸事件
		if(scrollable){
			return super.onInterceptTouchEvent(ev);
		}
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(scrollable) {
			// The touch listener is called only in scrollable mode.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				performClick();
			}
			if (touchListener != null) {
				touchListener.onTouchEvent(event);
			}

			return super.onTouchEvent(event);
		}else{
			return false;
		}
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(docFitWidth){
			// Delayed 100 ms so the page is resized after the new configuration has been laid out.
			postDelayed(new Runnable() {
				@Override
				public void run() {
					executeJs("javascript:window.resize()");
				}
			}, 100);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);//View宽度
		int parentHeight = MeasureSpec.getSize(heightMeasureSpec);//View高度

		if (scaleType == DocView.ScaleType.CROP_CENTER){ //按原文档比例缩放
			ELog.i(TAG, "onMeasure CROP_CENTER:width:" + parentWidth + " height:" + parentHeight);
			// The view is measured exactly to the covering size from scaledSize, so it can be
			// larger than the parent in one direction.
			Point point = scaledSize(parentWidth, parentHeight);
			if (point != null) {
				super.onMeasure(
						MeasureSpec.makeMeasureSpec(point.x, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(point.y, MeasureSpec.EXACTLY));
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}else if(scaleType == DocView.ScaleType.FIT_XY){ //按View比例缩放

			ELog.i(TAG, "onMeasure FIT_XY:width:" + parentWidth + " height:" + parentHeight);
			//宽高各多出1像素
			super.onMeasure(
					MeasureSpec.makeMeasureSpec(parentWidth + 1, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(parentHeight + 1, MeasureSpec.EXACTLY));
		}else { //保持原文档比例缩放

			ELog.i(TAG, "onMeasure CENTER_INSIDE:width:" + parentWidth + " height:" + parentHeight);
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

	}

	/**
	 * A cancel flag and removeCallbacks together make sure a replaced task never runs.
	 */
	private class ResizeTask implements Runnable{
		final DocWebView webView;
		boolean cancelled = false;
		private ResizeTask(){
			webView = DocWebView.this;
		}
		public void cancel(){
			cancelled = true;
		}
		@Override
		public void run() {
			if(cancelled)
				return;
			webView.executeJs("javascript:window.resize()");
		}
	}

	private class HideCoverTask implements Runnable{
		final DocWebView webView;
		boolean cancelled = false;
		private HideCoverTask(){
			webView = DocWebView.this;
		}
		public void cancel(){
			cancelled = true;
		}
		@Override
		public void run() {
			if(cancelled)
				return;
			if(webView.cover != null){
				webView.cover.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		ELog.i(TAG, "onSizeChanged");
		// With the cover on, the cover shows at once, the page resizes at 400 ms and the cover
		// hides at 600 ms, so the redraw happens behind it. Pending tasks from an earlier size
		// change are cancelled first.
		if(coverEnabled){
			ELog.i(TAG, "onSizeChanged--->showCover");
			if(showCoverTask != null){
				showCoverTask.cancel();
				cover.removeCallbacks(showCoverTask);
			}
			showCoverTask = new ResizeTask();
			cover.postDelayed(showCoverTask, 400);
			cover.setVisibility(View.VISIBLE);
			if(hideCoverTask != null){
				hideCoverTask.cancel();
				cover.removeCallbacks(hideCoverTask);
			}
			hideCoverTask = new HideCoverTask();
			cover.postDelayed(hideCoverTask, 600);
		}else{
			if(showCoverTask != null){
				showCoverTask.cancel();
				cover.removeCallbacks(showCoverTask);
			}
			// Without the cover, the page is resized on the next pass of the cover's queue.
			showCoverTask = new ResizeTask();
			cover.post(showCoverTask);

		}
	}

	@Override
	public void destroy() {
		super.destroy();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onNetWorkChange(NetMsg msg) {
		int changeType = msg.getType();
		if (changeType == 1) {
			// 连接成功
			ELog.i(TAG, "receive network connect");
			// A non-null instruction has not yet been confirmed by dpImageLoadComplete, so it is
			// sent again.
			if(pageJsInstruction != null) {
				executeJs(pageJsInstruction);
            }

			if(!dpLoaded && !dpLoading){
				recover();
			}
		}
	}

	public void setTouchEventListener(DocView.TouchEventListener touchEventListener) {
		this.touchListener = touchEventListener;
	}

	public void setDocViewListener(DocViewEventListener docViewListener) {
		this.docViewListener = docViewListener;
	}

	/**
	 * Indices sent by the shown code: 0 load complete, 1 animation complete, 2 slider change, 3
	 * load error, 4 image error, 5 animation error, 6 whiteboard error.
	 */
	public interface DocViewEventListener {

		void docLoadCompleteFailedWithIndex(int index);
	}

	/**
	 * Lets the host free the state so the next SDK page change is not dropped.
	 */
	public void setPageChangeStateIdle() {
		pageChangeState.set(0);
	}
}

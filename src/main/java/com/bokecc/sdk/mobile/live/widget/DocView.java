/*
 * Stacks a DocImageView on top of a DocWebView, both filling this layout, and forwards document
 * commands to them. Most calls go only to the web view: framework loading, page changes, scale
 * type, scrolling, background colour and the touch listener. clearDrawInfo() reaches both
 * children, and the image view is exposed through getImageView() for page and stroke drawing.
 * After release() the web view field is null, so the web-view calls here then do nothing.
 */
package com.bokecc.sdk.mobile.live.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bokecc.sdk.mobile.live.logging.ELog;

public class DocView extends RelativeLayout {

    private DocImageView  imageView;
    private DocWebView    webView;

    private Context       mContext;

    public interface TouchEventListener {
        void onTouchEvent(MotionEvent event);
    }

    public enum ScaleType {
        CENTER_INSIDE,
        FIT_XY,
        CROP_CENTER
    }

    public DocView(Context context) {
        super(context);
        // This constructor keeps the application context, while the XML constructors keep the
        // passed context; both children are built from it.
        mContext = context.getApplicationContext();
        init();
    }

    public DocView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public DocView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }

    private void init() {
        webView = new DocWebView(mContext);
        imageView = new DocImageView(mContext);
        LayoutParams params = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        webView.setLayoutParams(params);
        imageView.setLayoutParams(params);
        addView(webView);
        // Added second, so the image view is drawn above the web view.
        addView(imageView);
    }

    /**
     * 画布布局设置，子视图统一铺满
     *
     * @param viewWidth
     * @param viewHeight
     * @param isFullScreen
     */
    public void setDocLayoutParams(int viewWidth, int viewHeight, boolean isFullScreen,
            boolean isOnlyImg) {
        // Every call lays out both children to fill this view and centres the content.
        webView.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setGravity(Gravity.CENTER);
    }

    /**
     * Overrides the View callback, widened to public, and reapplies the same fill-parent layout as
     * setDocLayoutParams() after a configuration change.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        webView.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setGravity(Gravity.CENTER);
    }

    /**
     * 加载文档框架
     * @param javaScriptInterfaceName
     */
    public void loadDpFramework(String javaScriptInterfaceName) {
        // The log shows whether the web view still exists, since release() sets it to null.
        ELog.d("DocView",
                "loadDpFramework mWebView = null ?" + (webView == null));
        if (webView != null)
            webView.loadDpFramework(javaScriptInterfaceName);
    }

    /**
     * 清空画布和画笔数据
     */
    public void clearDrawInfo() {
        // Empties the image view's strokes and the web view's drawing together.
        if (imageView != null)
            imageView.clearDrawInfo();
        if (webView != null)
            webView.clearDrawInfo();
    }

    public DocImageView getImageView() {
        return imageView;
    }

    public DocWebView getWebView() {
        return webView;
    }

    public void setTouchEventListener(TouchEventListener touchEventListener) {
        if (webView != null) {
            webView.setTouchEventListener(touchEventListener);
        }
    }

    public void setScrollable(boolean isAllowScroll) {
        if (webView != null) {
            webView.setScrollable(isAllowScroll);
        }
    }

    public void setDocFitWidth(boolean isDocFitWidth) {
        if (webView != null) {
            webView.setDocFitWidth(isDocFitWidth);
        }
    }

    /**
     * 改变文档画布的背景颜色
     * @param colorString
     */
    public void changeBackgroundColor(String colorString) {
        if (webView != null) {
            webView.setBackgroundColor(colorString);
        }
    }

    /**
     * 设置文档缩放模式
     *
     * @param scaleType
     */
    public void setDocScaleType(ScaleType scaleType) {
        if (webView != null) {
            webView.setScaleType(scaleType);
        }
    }

    /**
     * 改变PPT的页码
     *
     * @param json
     */
    public void changePage(String json) {
        ELog.i("DocView", "changePage (mWebView != null ? " + (webView != null) + ").");
        if (webView != null) {
            webView.changePage(json);
        }

    }

    public void recover() {
    }

    public void release() {
        // Only the web view is released and dropped; the image view stays attached. A second call
        // does nothing.
        if (webView != null) {
            webView.release();
            webView = null;
        }
    }

}

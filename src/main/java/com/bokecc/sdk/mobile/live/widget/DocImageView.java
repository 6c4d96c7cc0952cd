/*
 * Renders one document page as an image with pen strokes painted on top. setBackgroundBitmap()
 * chooses the background: a blank canvas for SDK-drawn pages and "#" white boards, otherwise a
 * page image loaded by BitmapLoadTask, whose result reaches onBitmapLoaded(). startDrawing()
 * builds a fresh bitmap from that background, lets DrawInfo paint the stored strokes onto it, and
 * posts the bitmap to the view. Stroke data arrives through drawPath(), or through addDrawPath()
 * followed by showDrawPath(). Both redraw only when pageIndex and docId match the current
 * PageInfo. In fast-doc mode drawBlank is never changed, and every redraw starts from a
 * transparent canvas of the page size.
 */
package com.bokecc.sdk.mobile.live.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.pojo.PageInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("AppCompatCustomView")
public class DocImageView extends ImageView {

    private DrawInfo          drawInfo;

    /**
     * A single canvas is reused for every redraw; startDrawing() points it at each new drawBitmap.
     */
    private Canvas            drawCanvas;

    private Bitmap            drawBitmap;
    /**
     * The last decoded page image. It is copied on each redraw, so strokes never land on it.
     */
    private Bitmap            fileBitmap;

    /**
     * pageIndex and docId identify the page whose background is shown; pageIndex is -1 until the
     * first page is set.
     */
    private int               pageIndex     = -1;
    private String            docId;
    private PageInfo          pageInfo;
    /**
     * Decides whether the next non-fast redraw starts from a blank canvas instead of fileBitmap.
     */
    private boolean           drawBlank;

    private boolean           fastDoc       = false;

    public DocImageView(Context context) {
        super(context);
        drawCanvas = new Canvas();
        drawInfo = new DrawInfo();
    }

    public DocImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        drawCanvas = new Canvas();
        drawInfo = new DrawInfo();
    }

    public void setFastDoc(boolean fastDoc) {
        this.fastDoc = fastDoc;
    }

    public void setBackgroundBitmap(PageInfo pageInfo) {
        setBackgroundBitmap(pageInfo, false, null);
    }

    /**
     * 设置背景图
     *
     * @param pageInfo
     */
    public void setBackgroundBitmap(PageInfo pageInfo, boolean isLocal, String pathName) {
        this.pageInfo = pageInfo;
        // SDK-drawn pages and white boards have no page image, so the page identity is recorded
        // here and drawing starts at once.
        if (pageInfo.isUseSDk()) {
            pageIndex = pageInfo.getPageIndex();
            docId = pageInfo.getDocId();
            if (!fastDoc) {
                drawBlank = true;
            }
            startDrawing();
            return;
        } else if ("#".equals(pageInfo.getPageUrl())) {
            // 文档白板的情况
            this.pageIndex = pageInfo.getPageIndex();
            this.docId = pageInfo.getDocId();
            if (!fastDoc) {
                drawBlank = true;
            }
            startDrawing();
            return;
        }
        // For an image page the identity fields change only in onBitmapLoaded(), so strokes for
        // this page are not drawn until its image arrives.
        if (!fastDoc) {
            drawBlank = false;
        }
        // When isLocal is set, the image is read from pathName instead of the page URL.
        new BitmapLoadTask().execute(isLocal ? pathName : pageInfo.getPageUrl());

    }

    /**
     * 添加画笔数据并在当前页匹配时绘制
     * @param jsonObject
     * @param isLocal
     */
    public void drawPath(JSONObject jsonObject, boolean isLocal) throws JSONException {
        if (fastDoc) {
            drawInfo.addDrawInfo(jsonObject);
        } else {
            // When addDrawInfo returns false, the next redraw starts from a blank canvas instead
            // of the page image.
            if (!drawInfo.addDrawInfo(jsonObject)) {
                /**
                 * 添加失败时需要重绘空白画布
                 */
                drawBlank = true;
            }
        }
        // The strokes are stored either way, but a redraw happens only when the shown page is the
        // one the current PageInfo names. With isLocal set, strokes are stored without redrawing.
        if (pageInfo == null || pageInfo.getPageIndex() != pageIndex
                || !pageInfo.getDocId().equals(docId)) {
            return; // 数据不匹配的情况下返回
        }
        if (!isLocal) {
            startDrawing();
        }
    }

    /**
     * 添加画笔数据
     * @param jsonObject
     * @throws JSONException
     */
    public void addDrawPath(JSONObject jsonObject) throws JSONException {
        if (fastDoc) {
            drawInfo.addDrawInfo(jsonObject);
        } else {
            if (!drawInfo.addDrawInfo(jsonObject)) {
                /**
                 * 添加失败时需要重绘空白画布
                 */
                drawBlank = true;
            }
        }

    }

    /**
     * Redraws with strokes already added, using the same page check as drawPath().
     */
    public void showDrawPath(boolean isLocal) {
        if (pageInfo == null || pageInfo.getPageIndex() != pageIndex
                || !pageInfo.getDocId().equals(docId)) {
            return; // 数据不匹配的情况下返回
        }
        if (!isLocal) {
            startDrawing();
        }
    }

    public void startDrawing() {
        // Fast mode needs a non-zero page size to build its canvas.
        if (fastDoc && (pageInfo == null || pageInfo.getWidth() == 0 || pageInfo.getHeight() == 0)) {
            ELog.e("DocImageView", "startDrawing failed, pageInfo data is invalid");
            return;
        }
        if (fastDoc) {
            // Fast mode starts from a page-sized bitmap; the alpha-0 rectangle leaves it
            // transparent.
            drawBitmap = Bitmap.createBitmap(pageInfo.getWidth(), pageInfo.getHeight(),
                    Bitmap.Config.ARGB_8888);
            if (!drawBitmap.isRecycled()) {
                drawCanvas.setBitmap(drawBitmap);
                Paint paint = new Paint();
                paint.setARGB(0, 255, 255, 255);
                if (pageInfo.isUseSDk()) {
                    drawCanvas.drawRect(0, 0, pageInfo.getWidth(), pageInfo.getHeight(), paint);
                } else {
                    drawCanvas.drawRect(0, 0, 1000, 600, paint);
                }
            }
            if (drawInfo != null) {
                drawInfo.startDrawing(pageInfo, drawCanvas);
            }
            // post() hands the finished bitmap to the UI thread for display.
            post(new Runnable() {
                @Override
                public void run() {
                    setImageBitmap(drawBitmap);
                }
            });
        } else {
            // A blank non-fast canvas is transparent at page size for SDK pages, and opaque white
            // at 1000x600 for other pages.
            if (drawBlank) {
                if (pageInfo.isUseSDk()) {
                    drawBitmap = Bitmap.createBitmap(pageInfo.getWidth(), pageInfo.getHeight(),
                            Bitmap.Config.ARGB_8888);
                } else {
                    drawBitmap = Bitmap.createBitmap(1000, 600, Bitmap.Config.ARGB_8888);
                }
                if (!drawBitmap.isRecycled()) {
                    drawCanvas.setBitmap(drawBitmap);
                    Paint paint = new Paint();
                    if (pageInfo.isUseSDk()) {
                        paint.setARGB(0, 255, 255, 255);
                        drawCanvas.drawRect(0, 0, pageInfo.getWidth(), pageInfo.getHeight(), paint);
                    } else {
                        paint.setARGB(255, 255, 255, 255);
                        drawCanvas.drawRect(0, 0, 1000, 600, paint);
                    }
                }
            } else {
                // With no decoded page image there is nothing to draw on, so the redraw is
                // skipped.
                if (fileBitmap == null || fileBitmap.isRecycled()) {
                    return;
                }
                // A mutable copy sized like the page image, so the strokes never touch fileBitmap.
                drawBitmap = Bitmap.createBitmap(fileBitmap.getWidth(), fileBitmap.getHeight(),
                        Bitmap.Config.ARGB_8888);
                drawCanvas.setBitmap(drawBitmap);
                drawCanvas.drawBitmap(fileBitmap, 0, 0, null);
            }
            if (drawInfo != null) {
                drawInfo.startDrawing(pageInfo, drawCanvas);
            }
            post(new Runnable() {
                @Override
                public void run() {
                    setImageBitmap(drawBitmap);
                }
            });
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * 后台加载Bitmap文件
     *
     * @see AsyncTask
     */
    private class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> {

        /**
         * Captures the page that is current when the task is created, so a result for a page that
         * has since been replaced is dropped.
         */
        private final PageInfo requestPage = pageInfo;

        /**
         * 在后台线程中解码图片文件
         */
        @Override
        protected Bitmap doInBackground(String... params) {
            return decodeBitmap(params);
        }

        /**
         * Only the first path is used: a local file, or an http(s) page image that is downloaded.
         * A missing or undecodable image gives null, and onPostExecute then ignores the result.
         */
        protected Bitmap decodeBitmap(String... params) {
            if (params[0] == null || !params[0].startsWith("http")) {
                return BitmapFactory.decodeFile(params[0]);
            }
            HttpURLConnection urlConnection = null;
            try {
                urlConnection = (HttpURLConnection) new URL(params[0]).openConnection();
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(5000);
                urlConnection.setRequestProperty("User-Agent", "Android");
                return BitmapFactory.decodeStream(urlConnection.getInputStream());
            } catch (IOException e) {
                ELog.e("DocImageView", "page image not loaded, url:" + params[0] + " " + e);
                return null;
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }

        /**
         * Runs on the UI thread after {@link #doInBackground(String...)}
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap == null || requestPage != pageInfo) {
                return;
            }
            onBitmapLoaded(bitmap);
        }

        /**
         * Runs on the UI thread after {@link #cancel(boolean)} is invoked and
         * {@link #doInBackground(String...)} has finished.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

    }

    /**
     * Bitmap图像文件加载完毕通知函数
     */
    private void onBitmapLoaded(Bitmap bitmap) {
        // Only at this point does the view take on the loaded page's identity, which lets
        // drawPath() and showDrawPath() redraw for that page.
        fileBitmap = bitmap;
        pageIndex = pageInfo.getPageIndex();
        docId = pageInfo.getDocId();
        startDrawing();
    }

    /**
     * Shows a fresh, transparent 1000x600 bitmap and discards all stroke data; fileBitmap and the
     * page identity are kept.
     */
    public void clear() {
        post(new Runnable() {
            @Override
            public void run() {
                setImageBitmap(Bitmap.createBitmap(1000, 600, Bitmap.Config.ARGB_8888));
            }
        });
        drawInfo.clear();
    }

    /**
     * 清空画布和画笔数据
     */
    public void clearDrawInfo() {
        // Same effect as clear().
        post(new Runnable() {
            @Override
            public void run() {
                setImageBitmap(Bitmap.createBitmap(1000, 600, Bitmap.Config.ARGB_8888));
            }
        });
        drawInfo.clear();
    }
}

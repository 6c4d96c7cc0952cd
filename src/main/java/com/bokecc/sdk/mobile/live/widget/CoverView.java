/*
 * Shows one cover image fetched from a URL, scaled to fit the view. setImageURL() downloads the
 * image on a background thread and posts the decoded bitmap to a Handler, which stores it and
 * recomputes the draw rectangle. onSizeChanged() repeats that computation whenever the view is
 * resized. Sizes are converted from pixels to dp for the fit and back to pixels for the rectangle
 * that onDraw() uses. An empty or "#" URL switches to white-board mode, which suppresses drawing.
 */
package com.bokecc.sdk.mobile.live.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;

import com.bokecc.sdk.mobile.live.logging.ELog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 封面显示View
 */
public class CoverView extends View {

    public static final int GET_DATA_SUCCESS = 1;
    public static final int NETWORK_ERROR = 2;
    public static final int SERVER_ERROR = 3;
    public static final int GET_WHITE_BOARD = 4;

    public static final int CENTER_INSIDE = 1;
    public static final int FIT_XY = 2;

    private Bitmap bitmap;

    private int width;
    private int height;

    private int bitmapWidth;
    private int bitmapHeight;

    private int scaledWidth;
    private int scaledHeight;

    private int scaleType = CENTER_INSIDE;

    private RectF drawRect;

    private boolean whiteBoard = false;

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that created
     * the view. Network and server errors are ignored and leave the previous image in place.
     */
    private Handler handler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case GET_DATA_SUCCESS:
                    // A successful download clears any white-board mode set by an earlier empty or
                    // "#" URL.
                    whiteBoard = false;
                    Bitmap resultBitmap = (Bitmap) msg.obj;
                    setBitmap(resultBitmap);
                    break;
                case NETWORK_ERROR:
                    break;
                case SERVER_ERROR:
                    break;
                case GET_WHITE_BOARD:
                    whiteBoard = true;
                    break;
            }
        }

        ;
    };

    private final float density;

    public CoverView(Context context) {
        super(context);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        this.density = metrics.density;
        ELog.i("CoverView", "density:" + this.density);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // View size is kept in dp and rounded up; for example, 1080 px at density 3.0 gives 360.
        width = (int) Math.ceil(getWidth() / density);
        height = (int) Math.ceil(getHeight() / density);
        setCoverImageSize(width, height, bitmapWidth, bitmapHeight);
    }

    private void setBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        this.bitmap = bitmap;
        width = (int) Math.ceil(getWidth() / density);
        height = (int) Math.ceil(getHeight() / density);
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();

        setCoverImageSize(width, height, bitmapWidth, bitmapHeight);
        invalidate();
    }

    /**
     * 设置封面图显示尺寸参数
     * @param width
     * @param height
     * @param bitmapWidth
     * @param bitmapHeight
     */
    public void setCoverImageSize(int width, int height, int bitmapWidth, int bitmapHeight) {
        // Guards the divisions below. Zero also means no bitmap has arrived yet, because
        // onSizeChanged passes the stored bitmap sizes.
        if (bitmapWidth == 0 || bitmapHeight == 0) {
            return;
        }

        // The smaller ratio makes the whole image fit. A 300x200 view and a 1200x400 bitmap give
        // min(0.25, 0.5) = 0.25, so the scaled size is 300x100.
        float scale = Math.min(width * 1.0f / bitmapWidth, height * 1.0f / bitmapHeight);

        scaledWidth = (int) (bitmapWidth * scale);
        scaledHeight = (int) (bitmapHeight * scale);

        computeDrawRect();
    }

    private void computeDrawRect() {
        // FIT_XY stretches the image over the full view in pixels and ignores the scaled size.
        if (scaleType == FIT_XY) {
            drawRect = new RectF(0, 0, getWidth(), getHeight());

        } else {
            // Width and height stay zero until the view has a size, so no rectangle is made before
            // layout.
            if (width == 0 || height == 0) {
                return;
            }
            // Centres the scaled image in dp and then multiplies by density to get pixels. The
            // 300x100 image in a 300x200 view gives left 0, top 50, right 300, bottom 150.
            int left = (width - scaledWidth) / 2;
            int top = (int) Math.ceil((height - scaledHeight) / 2f);
            int right = width - left;
            int bottom = top + scaledHeight;

            float leftF = left * density;
            float topF = top * density;
            float rightF = right * density;
            float bottomF = bottom * density;
            ELog.i("CoverView", "draw: leftF:" + leftF + " topF:" + topF + " rightF:" + rightF + " bottomF:" + bottomF);
            drawRect = new RectF(leftF, topF, rightF, bottomF);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn while in white-board mode, or until both a bitmap and a rectangle
        // exist.
        if (!whiteBoard && bitmap != null && drawRect != null) {
            canvas.drawBitmap(bitmap, null, drawRect, null);
        }
    }

    /**
     * 根据URL地址去下载图片
     * @param path
     */
    public void setImageURL(final String path) {
        // A null path throws here; an empty or "#" path means there is no cover image.
        if (path.equals("") || path.equals("#")) {
            this.handler.sendEmptyMessage(GET_WHITE_BOARD);
        } else {
            new Thread() {
                public void run() {
                    try {
                        URL url = new URL(path);
                        HttpURLConnection con = (HttpURLConnection) url.openConnection();
                        con.setRequestMethod("GET");
                        con.setConnectTimeout(10000);
                        int code = con.getResponseCode();
                        // Only HTTP 200 delivers a bitmap. decodeStream can still return null, and
                        // setBitmap ignores that.
                        if (code == 200) {
                            InputStream is = con.getInputStream();
                            Bitmap resultBitmap = BitmapFactory.decodeStream(is);
                            Message message = Message.obtain();
                            message.obj = resultBitmap;
                            message.what = GET_DATA_SUCCESS;
                            CoverView.this.handler.sendMessage(message);
                            is.close();
                        } else {
                            CoverView.this.handler.sendEmptyMessage(SERVER_ERROR);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        CoverView.this.handler.sendEmptyMessage(NETWORK_ERROR);
                    }
                }
            }.start();
        }
    }

    /**
     * The new type applies on the next rectangle computation, that is, the next size change or
     * bitmap.
     */
    public void setScaleType(int scaleType) {
        this.scaleType = scaleType;
    }

    /**
     * 资源释放
     */
    public void release() {
        // After recycle() the bitmap is unusable, so the field is cleared and onDraw skips drawing
        // until a new image arrives.
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        } else {
            bitmap.recycle();
            bitmap = null;
        }
    }

}

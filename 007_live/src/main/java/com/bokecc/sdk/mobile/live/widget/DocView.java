/*
 * Shows one document page as an image, with strokes from JSON draw events painted over it.
 * setBackgroundBitmap either marks the page blank (URL "#") and redraws a white 1000x600 canvas,
 * or starts a PageLoadTask that downloads and decodes the image in the background and then stores
 * it and calls redraw. redraw copies the source onto a fresh bitmap through the shared canvas,
 * lets DrawInfo paint strokes, and posts the result to the view. drawPath always records strokes
 * but repaints only when the requested page matches the one last shown.
 */
package com.bokecc.sdk.mobile.live.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.bokecc.sdk.mobile.live.pojo.PageInfo;
import com.bokecc.sdk.mobile.live.util.SSLClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PPTView
 */
public class DocView extends ImageView {
	/**
	 * Decoded page image, never drawn on, so each redraw starts from a clean copy.
	 */
	private Bitmap sourceBitmap;
	/**
	 * Copy of the page, or the white blank, with strokes; scalePic reads it.
	 */
	private Bitmap renderedBitmap;
	/**
	 * Reused for every redraw, retargeted with setBitmap to each new renderedBitmap.
	 */
	private Canvas canvas;
	private PageLoadTask loadTask;
	/**
	 * Index and doc id of the page actually shown; -1 until one is shown. They may lag pageInfo
	 * while a download is in flight.
	 */
	private int pageIndex = -1;
	private String docId;
	private DrawInfo drawInfo;
	/**
	 * Most recently requested page, possibly not yet displayed.
	 */
	private PageInfo pageInfo;
	private final String TAG = "pptview";
	private boolean blankPage = false;

	public DocView(Context context, AttributeSet attrs) {
		super(context, attrs);
		canvas = new Canvas();
		// Placeholder task in PENDING state, so the status check in setBackgroundBitmap works
		// before the first load.
		loadTask = new PageLoadTask();
		drawInfo = new DrawInfo();
	}

	public void setBackgroundBitmap(PageInfo pageInfo) {
		this.pageInfo = pageInfo;
		// A cancelled AsyncTask skips onPostExecute, so an older, slower download cannot overwrite
		// the new page.
		if (loadTask.getStatus() == AsyncTask.Status.RUNNING) {
			loadTask.cancel(true);
		}
		if ("#".equals(pageInfo.getPageUrl())) {
			pageIndex = pageInfo.getPageIndex();
			docId = pageInfo.getDocId();
			blankPage = true;
			redraw();
		} else {
			blankPage = false;
			// An AsyncTask executes only once, so each load needs a new instance.
			loadTask = new PageLoadTask();
			loadTask.execute(pageInfo);
		}
	}

	public void drawPath(JSONObject json) throws JSONException {
		// Stored before the page check, so strokes for another page are kept for later.
		drawInfo.addDrawInfo(json);
		// Null-safe doc id comparison: both null counts as a match.
		if (pageInfo == null || pageInfo.getPageIndex() != pageIndex
				|| !(docId == null ? pageInfo.getDocId() == null : docId.equals(pageInfo.getDocId()))) {
			return;
		}
		redraw();
	}

	private void redraw() {
		if (blankPage) {
			renderedBitmap = Bitmap.createBitmap(1000, 600, Bitmap.Config.ARGB_8888);
			if(!renderedBitmap.isRecycled()){
				canvas.setBitmap(renderedBitmap);
				Paint paint = new Paint();
				paint.setARGB(255, 255, 255, 255);
				canvas.drawRect(0, 0, 1000, 600, paint);
			}
		} else {
			// With no source yet (download pending or failed), nothing is repainted; strokes stay
			// in drawInfo.
			if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
				renderedBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(),
						Bitmap.Config.ARGB_8888);
				canvas.setBitmap(renderedBitmap);
				canvas.drawBitmap(sourceBitmap, 0, 0, null);
			} else {
				return;
			}
		}
		if (drawInfo != null) {
			drawInfo.startDrawing(pageInfo, canvas);
		}
		// post runs setImageBitmap on the view's UI thread, whichever thread called redraw.
		post(new Runnable() {
			@Override
			public void run() {
				DocView.this.setImageBitmap(renderedBitmap);
			}
		});
	}

	public void scalePic(float scale, float pivotX, float pivotY) {
		// Pivots are fractions of the bitmap size; values outside 0..1 fall back to 0.5, e.g.
		// pivotX 1.3 on a 1000-wide bitmap gives a pivot at 500px.
		float x = 0.5f;
		float y = 0.5f;
		if (!(pivotX > 1 || pivotX < 0)) {
			x = pivotX;
		}
		if (!(pivotY > 1 || pivotY < 0)) {
			y = pivotY;
		}
		if (null == renderedBitmap || renderedBitmap.isRecycled()) {
			return;
		}
		Matrix mMatrix = new Matrix();
		// Example: scale 2 with x 0.25 on width 1000 scales about pixel 250.
		mMatrix.setScale(scale, scale, renderedBitmap.getWidth() * x, renderedBitmap.getHeight() * y);
		Bitmap bmp = null;
		Canvas canvas = null;
		// Same size as renderedBitmap, so scaled content past the edges is cropped. renderedBitmap
		// is left unchanged, so repeated calls do not compound.
		bmp = Bitmap.createBitmap(renderedBitmap.getWidth(), renderedBitmap.getHeight(), renderedBitmap.getConfig());
		canvas = new Canvas(bmp);
		Paint paint = new Paint();
		canvas.drawBitmap(renderedBitmap, mMatrix, paint);
		setImageBitmap(bmp);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	private class PageLoadTask extends AsyncTask<PageInfo, Void, Bitmap> {
		private PageInfo pageInfo;

		@Override
		protected Bitmap doInBackground(PageInfo... params) {
			return loadBitmap(params);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			showBitmap(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		protected Bitmap loadBitmap(PageInfo... params) {
			// Kept so showBitmap uses the index and doc id of the page this task fetched.
			pageInfo = params[0];
			Bitmap bitmap = null;
			HttpURLConnection urlConnection = null;
			try {
				URL url = new URL(pageInfo.getPageUrl());
				urlConnection = SSLClient.getUrlConnection(pageInfo.getPageUrl(), url);
				// Five-second connect and read limits; a timeout ends in the IOException branch
				// and a null result.
				urlConnection.setConnectTimeout(5000);
				urlConnection.setReadTimeout(5000);
				urlConnection.setRequestProperty("User-Agent", "Android");
				// decodeStream yields null for undecodable data, which showBitmap ignores.
				bitmap = BitmapFactory.decodeStream(urlConnection.getInputStream());
			} catch (MalformedURLException e) {
				Log.e(TAG, "URL can not reached, url:" + pageInfo.getPageUrl());
			} catch (IOException e) {
				Log.e(TAG, e + "");
			} catch (Throwable e) {
				// any other failure is swallowed and the current result returned
			} finally {
				if (urlConnection != null)
					urlConnection.disconnect();
			}
			return bitmap;
		}

		protected void showBitmap(Bitmap bitmap) {
			// A failed load keeps the previous page and pageIndex, so drawPath for the new page
			// will not repaint.
			if (bitmap == null) {
				return;
			}
			sourceBitmap = bitmap;
			pageIndex = pageInfo.getPageIndex();
			docId = pageInfo.getDocId();
			redraw();
		}
	}

	public void clear() {
		// Fields are nulled at once so redraw stops using them. The recycling is posted after the
		// view switches to an empty bitmap, so the view never draws a recycled one.
		final Bitmap oldSource = sourceBitmap;
		final Bitmap oldRendered = renderedBitmap;
		sourceBitmap = null;
		renderedBitmap = null;
		post(new Runnable() {
			@Override
			public void run() {
				setImageBitmap(Bitmap.createBitmap(1000, 600, Bitmap.Config.ARGB_8888));
				if (oldSource != null) {
					oldSource.recycle();
				}
				if (oldRendered != null) {
					oldRendered.recycle();
				}
			}
		});
		// Runs immediately on the calling thread, before the posted swap.
		drawInfo.clear();
	}
	/**
	 * Drops strokes and shows an empty bitmap but keeps sourceBitmap, so the next redraw shows the
	 * page without old strokes.
	 */
	public void clearDrawInfo() {
		post(new Runnable() {
			@Override
			public void run() {
				setImageBitmap(Bitmap.createBitmap(1000, 600, Bitmap.Config.ARGB_8888));
			}
		});
		drawInfo.clear();
	}
}

/*
 * Keeps a whiteboard's drawing commands, received as JSON, grouped by document id and then page
 * number, and paints the stored shapes for one page onto an Android Canvas. addDrawInfo either
 * builds a Graphic subclass from the JSON and appends it through addGraphic, or changes the stored
 * lists (clear, undo, delete by id, reset). startDrawing later looks up the list for the
 * PageInfo's document and page and draws each entry in the order it was added, so later shapes
 * cover earlier ones. Coordinates are stored as fractions and multiplied by the canvas size at
 * draw time, so the same data fits any canvas size.
 */
package com.bokecc.sdk.mobile.live.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;

import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.pojo.PageInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DrawInfo {

    private final String TAG = "DrawInfo";

    /**
     * Document id to page number to the graphics in insertion order; the position in the list
     * decides both draw order and which graphic an undo removes.
     */
    private Map<String, Map<Integer ,List<Graphic>>> graphicsByDocId;

    public DrawInfo(){
        graphicsByDocId = new HashMap<>();
    }

    public void clear(){
        graphicsByDocId.clear();
    }

    /**
     * Returns false only for a page turn (type 6); every other type, including unknown ones,
     * returns true. The type is required and a missing one throws, but a missing docid leaves null
     * and a missing page leaves -1, and HashMap accepts both as keys, so such graphics are still
     * stored and looked up under those values.
     */
    public boolean addDrawInfo(JSONObject drawInfo) throws JSONException {
        boolean isSave = true;
        // type
        int type = drawInfo.getInt("type");
        String docid = null;
        try {
            docid = drawInfo.getString("docid");
        } catch (JSONException e) {
            Log.e(TAG, "docid is null, draw info type is " + type);

        }
        int page = -1;
        try {
            page = drawInfo.getInt("page");
        } catch (JSONException e) {
            Log.e(TAG, "page is null, draw info type is " + type);
        }
        String drawId = "";
        // Only a delete command reads drawid here; the shape constructors read their own drawid in
        // Graphic.
        if (type == 9 && drawInfo.has("drawid")) {
            drawId = drawInfo.getString("drawid");
        }

        switch (type) {
            case 0: // 清屏
                if (graphicsByDocId.containsKey(docid) && graphicsByDocId.get(docid).containsKey(page)) {
                    graphicsByDocId.get(docid).get(page).clear();
                }
                break;
            case 1: // 撤回
                if (graphicsByDocId.containsKey(docid) && graphicsByDocId.get(docid).containsKey(page)) {
                    List<Graphic> docPageList = graphicsByDocId.get(docid).get(page);
                    if (docPageList.size() > 0) {
                        // Undo drops the most recently added graphic on that page; an empty or
                        // unknown page is left alone.
                        docPageList.remove(docPageList.size() - 1);
                    }
                }
                break;
            case 2: // 曲线
                addGraphic(docid, page, new PolylineGraphic(drawInfo));
                break;
            case 3: // 矩形
                addGraphic(docid, page, new RectGraphic(drawInfo));
                break;
            case 4: // 椭圆
                addGraphic(docid, page, new OvalGraphic(drawInfo));
                break;
            case 5: // 文本
                addGraphic(docid, page, new TextGraphic(drawInfo));
                break;
            case 6: // 翻页
                if (graphicsByDocId.containsKey(docid)) {
                    // Drops every page of this document, not just the current one.
                    graphicsByDocId.get(docid).clear();
                }
                isSave = false;
                break;
            case 7: // 清屏+翻页
            case 8: // 清除全部
                // Both types discard the data of every document, not only the current docid.
                graphicsByDocId.clear();
                break;
            case 9: // 删除
                // 只有type=9的时候才有 drawId
                if (TextUtils.isEmpty(drawId)) {
                    break;
                }
                if (graphicsByDocId.containsKey(docid) && graphicsByDocId.get(docid).containsKey(page)) {
                    List<Graphic> docPageList = graphicsByDocId.get(docid).get(page);
                    Iterator<Graphic> graphicIterator = docPageList.iterator();
                    while (graphicIterator.hasNext()) {
                        Graphic graphic = graphicIterator.next();
                        if (!TextUtils.isEmpty(graphic.drawId) &&  graphic.drawId.equals(drawId)) {
                            // Removing through the iterator avoids a
                            // ConcurrentModificationException, and every match is removed, not
                            // only the first.
                            graphicIterator.remove();
                        }
                    }
                }
                break;
        }
        return isSave;
    }

    /**
     * Appends the graphic to the page list, creating the document map and page list if they are
     * missing; an existing list keeps its order.
     */
    private void addGraphic(String docid, int page, Graphic graphic){
        if(graphicsByDocId.containsKey(docid)){
            // 新添加的是文本的话，检测如果列表中是否有相同Id的文本，有的话先删除
            // 防止编辑后存在隐藏的之前的文本块
            if (graphic instanceof TextGraphic) {
                // The earlier graphic with the same non-empty drawId is removed whatever its type,
                // and the new text is then appended at the end, so an edited text block moves to
                // the top of the draw order. When the document is new this branch is skipped, as
                // there is nothing to replace.
                List<Graphic> docPageList = graphicsByDocId.get(docid).get(page);
                if (docPageList != null && docPageList.size() > 0) {
                    Iterator<Graphic> graphicIterator = docPageList.iterator();
                    while (graphicIterator.hasNext()) {
                        Graphic graphic1 = graphicIterator.next();
                        if (TextUtils.isEmpty(graphic1.drawId)) {
                            continue;
                        }
                        if (graphic1.drawId.equals(graphic.drawId)) {
                            graphicIterator.remove();
                        }
                    }

                }
            }
            if (graphicsByDocId.get(docid).containsKey(page)) {
                graphicsByDocId.get(docid).get(page).add(graphic);
            } else {
                List<Graphic> graphics = new ArrayList<>();
                graphics.add(graphic);
                graphicsByDocId.get(docid).put(page, graphics);
            }
        } else {
            List<Graphic> graphics = new ArrayList<>();
            graphics.add(graphic);
            Map<Integer, List<Graphic>> pageIntegerListMap = new HashMap<>();
            pageIntegerListMap.put(page, graphics);
            graphicsByDocId.put(docid, pageIntegerListMap);
        }
    }

	/**
	 * Returns quietly after logging when the inputs are null or nothing is stored for that
	 * document or page, so the caller's canvas is left untouched.
	 */
	public void startDrawing(PageInfo pageInfo, Canvas canvas){

        if (pageInfo == null || canvas == null) {
            ELog.e(TAG, "startDrawing pageInfo == null?" + (pageInfo == null) + " canvas == null ?" + (canvas == null));
            return;
        }

        int page = pageInfo.getPageIndex();
        String docId = pageInfo.getDocId();

        if (graphicsByDocId == null) {
            ELog.e(TAG, "drawingData == null");
            return;
        }

        Map<Integer, List<Graphic>> integerListMap = graphicsByDocId.get(docId);
        if (integerListMap == null) {
            ELog.e(TAG, "integerListMap == null , docId ="+docId);
            return;
        }
        List<Graphic> graphicList = integerListMap.get(page);
        if (graphicList == null) {
            ELog.e(TAG, "drawGraphicList == null , pageIndex ="+page);
            return;
        }
        for(int i = 0; i < graphicList.size(); i++){
            Graphic graphic = graphicList.get(i);
            if (graphic != null) {
                graphic.draw(canvas);
            }
        }
    }

	/**
	 * Shared paint setup for every shape: colour, opacity, line width and an optional drawId that
	 * delete and text replacement match on.
	 */
	private abstract class Graphic{

		protected Paint paint;
		protected String drawId;

		public Graphic(JSONObject info) throws JSONException {
		    paint = new Paint();
			// Alpha arrives as a fraction, e.g. 0.5 gives (int)127.5 = 127.
			int alpha = (int)(info.getDouble("alpha") * 255);
            int[] rgb = parseColor(info.getInt("color"));
			paint.setARGB(alpha, rgb[0], rgb[1], rgb[2]);
			// Outlines only; TextGraphic copies this paint and switches it to FILL.
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(info.getInt("thickness"));
			paint.setAntiAlias(true);
			if (info.has("drawid")) {
                drawId = info.getString("drawid");
            } else {
			    drawId = "";
            }
		}

		public abstract void draw(Canvas canvas);
	}

	/**
	 * Stores the points of a freehand line in JSON order and joins them with straight segments
	 * when drawn.
	 */
	private class PolylineGraphic extends Graphic{

	    private List<Map<String,Double>> points;

		public PolylineGraphic(JSONObject info) throws JSONException {
			super(info);
			points = new ArrayList<>();

			JSONArray lineArray = info.getJSONArray("draw");
			for(int i = 0; i < lineArray.length(); i++) {
			    JSONObject coordinateInfo = (JSONObject) lineArray.get(i);
				Map<String,Double> map = new HashMap<>();
				map.put("x", coordinateInfo.getDouble("x"));
				map.put("y", coordinateInfo.getDouble("y"));
				points.add(map);
			}
		}

		public void draw(Canvas canvas) {
			int width = canvas.getWidth();
			int height = canvas.getHeight();

			Path path = new Path();

			// Each fraction is scaled by the canvas size, e.g. x = 0.25 on an 800 px wide canvas
			// becomes 200 px.
			float startXCordinate =
					(float)(points.get(0).get("x") * width);
			float startYCordinate =
					(float)(points.get(0).get("y") * height);
			path.moveTo(startXCordinate, startYCordinate);
			
			Map<String,Double> coordinateInfo;
			// The first point was used by moveTo, so only the remaining points are added with
			// lineTo.
			List<Map<String,Double>> subPoints = points.subList(1, points.size());
			ListIterator<Map<String,Double>> it = subPoints.listIterator();
			while(it.hasNext()) {
				coordinateInfo = it.next();
				float xCordinate = (float) (coordinateInfo.get("x") * width);
				float yCordinate = (float) (coordinateInfo.get("y") * height);
				path.lineTo(xCordinate, yCordinate);
			}

			canvas.drawPath(path, paint);
		}

	}

	/**
	 * x, y, width and height are fractions of the canvas size, with (x, y) as the top-left corner.
	 */
	private class RectGraphic extends Graphic{

		private float x;
		private float y;
		private float width;
		private float height;

		public RectGraphic(JSONObject jsonObject) throws JSONException {
			super(jsonObject);

            JSONObject info = jsonObject.getJSONObject("draw");

            x = (float)info.getDouble("x");
			y = (float)info.getDouble("y");
			width = (float)info.getDouble("width");
			height = (float)info.getDouble("height");
		}

		@Override
		public void draw(Canvas canvas) {
			int width = canvas.getWidth();
			int height = canvas.getHeight();
			
			// E.g. x = 0.1 and width = 0.2 on a 1000 px canvas give left 100 and right 300; the
			// int casts truncate any fraction of a pixel.
			int left = (int)(x * width);
			int right = (int)((x + this.width) * width);
			int top = (int)(y * height);
			int bottom = (int)((y + this.height) * height);
			
			Rect rect = new Rect(left, top, right, bottom);
			
			canvas.drawRect(rect, paint);
		}

	}

	/**
	 * The draw object gives a corner point and two radii as fractions of the canvas size.
	 */
	private class OvalGraphic extends Graphic{

		private float x;
		private float y;
		private float widthRadius;
		private float heightRadius;

		public OvalGraphic(JSONObject info) throws JSONException {
			super(info);

			JSONObject jsonObject = info.getJSONObject("draw");

			x = (float)jsonObject.getDouble("x");
			y = (float)jsonObject.getDouble("y");
			widthRadius = (float)jsonObject.getDouble("widthRadius");
			heightRadius = (float)jsonObject.getDouble("heightRadius");
		}

		@Override
		public void draw(Canvas canvas) {

			int width = canvas.getWidth();
			int height = canvas.getHeight();

			// (x, y) is used as the bottom-right corner of the bounding box, which extends twice
			// each radius to the left and upward; e.g. x = 0.5 and widthRadius = 0.1 on 1000 px
			// give left 300 and right 500.
			RectF rectF = new RectF(
					(x - 2 * widthRadius) * width,
					y * height - 2 * heightRadius * height,
					x * width,
					y * height);
			canvas.drawOval(rectF, paint);
		}

	}

	/**
	 * Text with a fractional position and a font size in pixels; the JSON width and height are
	 * read only if present and stay 0 otherwise.
	 */
	private class TextGraphic extends Graphic{

		private String label;
		private int width;
		private int height;
		private TextPaint textPaint;

		private float x;
		private float y;

		public TextGraphic(JSONObject info) throws JSONException {
		    super(info);

            JSONObject jsonObject = info.getJSONObject("draw");
		    x = (float) jsonObject.getDouble("x");
		    y = (float) jsonObject.getDouble("y");
			label = jsonObject.getString("label");

			if (jsonObject.has("width")) {
                width = jsonObject.getInt("width");
            }
			if (jsonObject.has("height")) {
                height = jsonObject.getInt("height");
            }

			// Copies colour and alpha from the base paint, then fills the glyphs because the
			// stroke style would draw only their outlines.
			textPaint = new TextPaint(paint);
			textPaint.setStyle(Paint.Style.FILL);
			// font
			textPaint.setTextSize(jsonObject.getInt("size"));
		}

		@Override
		public void draw(Canvas canvas) {
			int canvasWidth = canvas.getWidth();
			int canvasHeight = canvas.getHeight();

            // A label without a line break gives one element and is drawn as a single line.
            String[] splitText = this.label.split("\n");
            if(splitText.length == 1) {
                // 在canvas上坐标变换
                canvas.translate(x * canvasWidth, (float) (y*canvasHeight + textPaint.getTextSize()));
                // 坐标变换只对绘制新图形生效 所以先进行变换 然后在text中绘制 基线起始点即为(x, y)
                canvas.drawText(label, x, y, textPaint);
                // 对坐标进行回路变换
                canvas.translate(-x * canvasWidth, -(float) (y*canvasHeight + textPaint.getTextSize()));
            } else if(splitText.length > 1) {
                // Line i has its baseline i + 1 text sizes below y times the canvas height, e.g. y
                // = 0.1, height 500 and size 20 give baselines at 70, 90 and so on. Each translate
                // is undone after drawText so later lines and graphics are not shifted.
                for(int i = 0; i < splitText.length; i ++) {
                    // 在canvas上坐标变换
                    canvas.translate(x * canvasWidth, (float) (y * canvasHeight + (i + 1) * textPaint.getTextSize()));
                    // 坐标变换只对绘制新图形生效 所以先进行变换 然后在text中绘制 基线起始点即为(x, y)
                    canvas.drawText(splitText[i], x, y, textPaint);
                    // 对坐标进行回路变换
                    canvas.translate(-x * canvasWidth, -(float) (y * canvasHeight + (i + 1) * textPaint.getTextSize()));
                }
            }
		}
	}

	/**
	 * Splits a 24-bit RGB int into its channels through a hex string padded to six digits, e.g.
	 * 65280 gives "ff00", padded to "00ff00", and so returns {0, 255, 0}.
	 */
	private int[] parseColor(int color) {
		int[] rgb = new int[3];

		StringBuilder colorString = new StringBuilder(Integer.toHexString(color));
		int length = colorString.length();

		for(int i = 0; i < 6 - length; i ++) {
			colorString.insert(0, "0");
		}

		rgb[0] = Integer.parseInt(colorString.substring(0, 2), 16);
		rgb[1] = Integer.parseInt(colorString.substring(2, 4), 16);
		rgb[2] = Integer.parseInt(colorString.substring(4, 6), 16);

		return rgb;
	}

}

/*
 * Exercises the document widgets under Robolectric: DocView's retrying of a dp page that never
 * reports completion, CoverView's download and recycling of a page image served by StandInServer,
 * and DocImageView's drawing of strokes over a page image. Page events are fed by hand through the
 * shadow WebView's client. Downloads finish off the main thread, so the tests alternate idling the
 * main looper with short sleeps until a bitmap appears. DocView's errors arrive on CCEventBus and
 * are collected by onError only while this test object is registered.
 */
package com.bokecc.sdk.mobile.live.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.bokecc.sdk.mobile.live.URLConstant;
import com.bokecc.sdk.mobile.live.eventbus.CCEventBus;
import com.bokecc.sdk.mobile.live.eventbus.Subscribe;
import com.bokecc.sdk.mobile.live.message.ErrorMsg;
import com.bokecc.sdk.mobile.live.pojo.PageInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DocWidgetTest {

    private static final String DP_URL = URLConstant.BASE_DP_URL + "1&t=1";
    /**
     * A concurrent list, so the test loop can read it while the bus adds to it.
     */
    private final List<ErrorMsg> errors = new CopyOnWriteArrayList<>();

    /**
     * CCEventBus calls this for every ErrorMsg posted between register and unregister.
     */
    @Subscribe
    public void onError(ErrorMsg msg) {
        errors.add(msg);
    }

    private static DocView attachedDocView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DocView docView = new DocView(activity);
        // Making the DocView the activity's content attaches it to a window before any page is
        // loaded.
        activity.setContentView(docView);
        return docView;
    }

    /** What the dp page's load reports to the WebView's client, as a page that never calls dpLoadComplete. */
    private static void pageLoaded(DocWebView web, String url) {
        // getView gives the Android WebView inside DocWebView. Its shadow holds the client that
        // DocView installed, which receives the simulated start and finish.
        android.webkit.WebView view = (android.webkit.WebView) web.getView();
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
    }

    @Test
    public void aDpPageThatNeverLoadsIsRetriedThenReported() throws Exception {
        DocView docView = attachedDocView();
        DocWebView web = docView.getWebView();
        CCEventBus.getDefault().register(this);
        docView.loadDpFramework(DP_URL);
        // Runs the work the load posted to the main looper, so the client is in place before page
        // events are sent.
        shadowOf(Looper.getMainLooper()).idle();
        // A first page event with a null URL comes before the counted ones; the loop below still
        // expects exactly six dp loads.
        pageLoaded(web, null);
        int loads = 0;
        // Each round reports one finished load of the dp page and then advances 3 s of looper time
        // so a pending retry can fire. The loop stops at the first error or after ten rounds, so
        // endless retrying would show up as loads reaching 10.
        for (; loads < 10 && errors.isEmpty(); loads++) {
            pageLoaded(web, DP_URL);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
        CCEventBus.getDefault().unregister(this);
        // Six loads without dpLoadComplete give exactly one ErrorMsg, of type 1.
        assertEquals(1, errors.size());
        assertEquals(1, errors.get(0).getType());
        assertEquals("the first load and five retries", 6, loads);
    }

    @Test
    public void aReleasedViewIgnoresAPendingRetryAndLatePages() throws Exception {
        DocView docView = attachedDocView();
        DocWebView web = docView.getWebView();
        docView.loadDpFramework(DP_URL);
        shadowOf(Looper.getMainLooper()).idle();
        // One finished load leaves a retry pending when release runs.
        pageLoaded(web, DP_URL);
        docView.release();
        // The 3 s advance lets that retry come due after release. The test passes if neither this
        // nor the late changePage below throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        web.changePage(new JSONObject().put("value", new JSONObject().put("mode", 0)
                .put("url", "https://image.live-cloud.example/doc/none/d1/0_10x10.png")).toString());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theCoverImageIsDownloadedAndRecycledOnRelease() throws Exception {
        // Each test opens its own StandInServer room, so served page images do not mix between
        // tests.
        StandInServer.Room room = StandInServer.get().openRoom("acct", "room-cover", "Cover");
        CoverView cover = new CoverView(Robolectric.buildActivity(Activity.class).setup().get());
        // The page image is 40 px wide and 30 px high; the download runs off the main thread.
        cover.setImageURL(room.pageImage("d1", 0, 40, 30));
        // The bitmap field is private, so reflection reads it. The loop polls up to 200 times,
        // about 10 s, idling the main looper so results posted from the download are applied.
        Field field = CoverView.class.getDeclaredField("bitmap");
        field.setAccessible(true);
        for (int i = 0; i < 200 && field.get(cover) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Bitmap bitmap = (Bitmap) field.get(cover);
        assertNotNull(bitmap);
        assertEquals(40, bitmap.getWidth());
        cover.release();
        // release is expected to recycle the very Bitmap object read before it.
        assertTrue(bitmap.isRecycled());
    }

    private static Bitmap shown(DocImageView view) {
        // Idling first applies any pending draw, so the returned bitmap shows the latest stroke.
        // The drawable must be a BitmapDrawable.
        shadowOf(Looper.getMainLooper()).idle();
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /**
     * Fields shared by every stroke: doc d1, page 0, colour 0xff0000 (red), full alpha, 4 px
     * thickness. drawid names a stroke so a later message can remove it.
     */
    private static JSONObject stroke(int type, String drawId) throws Exception {
        return new JSONObject().put("type", type).put("docid", "d1").put("page", 0).put("color", 0xff0000)
                .put("alpha", 1).put("thickness", 4).put("drawid", drawId);
    }

    @Test
    public void imagePagesGetEveryStrokeTypeDrawnOverThem() throws Exception {
        StandInServer.Room room = StandInServer.get().openRoom("acct", "room-image", "Images");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DocImageView view = new DocImageView(activity);
        activity.setContentView(view);
        PageInfo page = new PageInfo();
        page.setDocId("d1");
        page.setPageIndex(0);
        page.setPageUrl(room.pageImage("d1", 0, 200, 100));
        view.setBackgroundBitmap(page, false, null);
        // setBackgroundBitmap loads the 200x100 page image in the background; the loop polls for
        // up to about 10 s until a drawable is shown.
        for (int i = 0; i < 200 && view.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(200, shown(view).getWidth());
        assertEquals(Color.WHITE, shown(view).getPixel(50, 25));

        // On the 200x100 page the fractions give a box from (50, 25) to (150, 75). Pixel (50, 50)
        // lies on its left edge, inside the 4 px stroke.
        JSONObject rect = stroke(3, "r1").put("draw", new JSONObject().put("x", 0.25).put("y", 0.25).put("width", 0.5).put("height", 0.5));
        view.drawPath(rect, false);
        assertEquals(Color.RED, shown(view).getPixel(50, 50));
        // After a type 1 message with no drawid, the rectangle's pixel is white again.
        view.drawPath(stroke(1, ""), false);
        assertEquals(Color.WHITE, shown(view).getPixel(50, 50));
        view.drawPath(rect, false);
        // The type 9 message names r1 and takes only that rectangle away.
        view.drawPath(stroke(9, "r1"), false);
        assertEquals(Color.WHITE, shown(view).getPixel(50, 50));
        // The points run from (0, 50) to (200, 50), so pixel (100, 50) is on the line.
        view.drawPath(stroke(2, "p1").put("draw", new JSONArray().put(new JSONObject().put("x", 0).put("y", 0.5))
                .put(new JSONObject().put("x", 1).put("y", 0.5))), false);
        assertEquals(Color.RED, shown(view).getPixel(100, 50));
        view.drawPath(stroke(0, ""), false);
        assertEquals(Color.WHITE, shown(view).getPixel(100, 50));
        // (x, y) is the bottom-right corner of the oval's box: 20 px wide, 60 px high, centred at (90, 60)
        view.drawPath(stroke(4, "o1").put("draw", new JSONObject().put("x", 0.5).put("y", 0.9)
                .put("widthRadius", 0.05).put("heightRadius", 0.3)), false);
        // Rows 30 and 89 are the top and bottom of the oval's outline; its centre, (90, 60), stays
        // white.
        assertEquals(Color.RED, shown(view).getPixel(90, 30));
        assertEquals(Color.RED, shown(view).getPixel(90, 89));
        assertEquals(Color.WHITE, shown(view).getPixel(90, 60));
        view.drawPath(stroke(5, "t1").put("draw", new JSONObject().put("x", 0.1).put("y", 0.9).put("label", "Hi").put("size", 40)), false);
        // After the text stroke, a type 8 message leaves the oval's top pixel white again.
        view.drawPath(stroke(8, ""), false);
        assertEquals(Color.WHITE, shown(view).getPixel(90, 30));
        // After a type 6 message, the next stroke is drawn on a 1000 px wide board instead of the
        // page image.
        view.drawPath(stroke(6, ""), false);
        view.drawPath(rect, false);
        assertEquals("a turned page draws on a blank board", 1000, shown(view).getWidth());

        // An 80x60 PNG written to a temp file, whose size differs from the served 200x100 page.
        File local = File.createTempFile("page", ".png");
        local.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(local)) {
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // With true and a path, the page is taken from the local file rather than pageUrl. The
        // loop polls shown() until the 80 px wide image appears, which can take up to about 10 s.
        view.setBackgroundBitmap(page, true, local.getPath());
        for (int i = 0; i < 200 && shown(view).getWidth() != 80; i++) Thread.sleep(50);
        assertEquals(60, shown(view).getHeight());
    }
}

/*
 * Robolectric test of the document area. A DocView in a real activity joins a room holding one
 * two-page deck. The test follows the room's page changes, animation steps and drawings into the
 * URLs and scripts the DocView's WebView is given. Then it checks DWLive's document controls.
 * until polls a condition, and web and lastUrl read the WebView's shadow.
 */
package com.bokecc.sdk.mobile.live;

import static com.bokecc.sdk.mobile.live.LiveRoomTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;

import com.bokecc.sdk.mobile.live.widget.DocView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class DWLiveDocumentTest {

    @After
    public void leave() {
        DWLive.getInstance().stop();
    }

    static ShadowWebView web(DocView docView) {
        // The view is cast to the platform WebView so Robolectric's shadow can report loaded URLs
        // and evaluated scripts.
        return shadowOf((android.webkit.WebView) docView.getWebView().getView());
    }

    static String lastUrl(DocView docView) {
        // String.valueOf turns a missing URL into "null", so the startsWith checks simply fail
        // until a load happens.
        return String.valueOf(web(docView).getLastLoadedUrl());
    }

    @Test
    public void theRoomsPagesAnimationsAndDrawingsReachTheDocumentPage() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DocView docView = new DocView(activity);
        activity.setContentView(docView);
        LiveRoomTestSupport ann = new LiveRoomTestSupport("room-doc");
        ann.room.delayTime = 0;
        ann.room.docs.add(new JSONObject().put("docId", "d1").put("docName", "Deck").put("mode", 0).put("docTotalPage", 2)
                .put("pages", new JSONArray().put(new JSONObject().put("pageIndex", 0).put("src", ann.room.pageImage("d1", 0, 400, 300)))
                        .put(new JSONObject().put("pageIndex", 1).put("src", ann.room.pageImage("d1", 1, 400, 300)))));
        // A page change set before join gives the joining viewer page 0 of d1 as the current page.
        ann.room.pageChange("d1", "Deck", 0, 2, 400, 300);
        ann.join("Ann", new DWLivePlayer(activity), docView);

        until(() -> lastUrl(docView).startsWith("file:///android_asset/dp/dp/dp.html?displayMode=1&t="));
        // Robolectric does not run the page's scripts, so the load-complete signal is sent by
        // hand; only after it is resetWithMeta evaluated with the deck's metadata.
        docView.getWebView().dpLoadComplete();
        until(() -> String.valueOf(web(docView).getLastEvaluatedJavascript()).startsWith("window.resetWithMeta("));
        assertTrue(web(docView).getLastEvaluatedJavascript().contains("\"docId\":\"d1\""));

        ann.room.pageChange("d1", "Deck", 1, 2, 400, 300);
        until(() -> lastUrl(docView).startsWith("javascript:pageChange(") && lastUrl(docView).contains("\"page\":1"));
        // The first onPageChange, from the join, has page index 0 in slot 4; the move to page 1 is
        // the second, with width 400 in slot 2.
        assertEquals(0, ann.await("onPageChange")[4]);
        until(() -> ann.all("onPageChange").size() == 2);
        Object[] page = ann.all("onPageChange").get(1);
        assertEquals("d1", page[0]);
        assertEquals(400, page[2]);
        assertEquals(1, page[4]);
        ann.room.animation("d1", 1, 2);
        until(() -> lastUrl(docView).startsWith("javascript:animationChange(") && lastUrl(docView).contains("\"step\":2"));
        ann.room.draw(new JSONObject().put("type", 3).put("docid", "d1").put("page", 1).put("color", 0xff0000)
                .put("alpha", 1).put("thickness", 2).put("draw", new JSONObject().put("x", 0.1).put("y", 0.1).put("width", 0.5).put("height", 0.5)));
        until(() -> lastUrl(docView).startsWith("javascript:window.cacheAndDraw("));

        assertTrue(DWLive.getInstance().getRoomDocInfos().containsKey("d1"));
        // In NORMAL_MODE changePageTo returns false; after switching to FREE_MODE it returns true
        // and page 0 is loaded.
        assertFalse(DWLive.getInstance().changePageTo("d1", 0));
        DWLive.getInstance().changeDocModeType(DWLive.DocModeType.FREE_MODE);
        assertTrue(DWLive.getInstance().changePageTo("d1", 0));
        until(() -> lastUrl(docView).contains("\"page\":0"));
        DWLive.getInstance().changeDocModeType(DWLive.DocModeType.NORMAL_MODE);
        DWLive.getInstance().changeDocBackgroundColor("#000000");
        until(() -> lastUrl(docView).startsWith("javascript:window.setDocCss(\"background-color:#000000;"));
        // With FIT_XY set, isDocFitWidth is false even after a configuration change is applied.
        DWLive.getInstance().setDocScaleType(DocView.ScaleType.FIT_XY);
        DWLive.getInstance().docApplyNewConfig(new Configuration());
        assertFalse(DWLive.getInstance().isDocFitWidth());
    }
}

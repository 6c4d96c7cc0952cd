/*
 * Tests offline replay from a folder (DWLiveLocalReplay and LocalTask) and the flexible classroom
 * replay (DWLiveFlexibleReplay) against StandInServer. recording builds a proxy for any listener
 * interface that appends each call to calls as a name and its args, and await polls that list with
 * until. folder writes a temporary replay folder: an optional video, a meta.json and a 200x100
 * page image. meta builds the JSON such a folder holds, with one broadcast, one chat, one page
 * change and one red stroke, so the tests check page pixels for red.
 */
package com.bokecc.sdk.mobile.live.replay;

import static com.bokecc.sdk.mobile.live.LiveRoomTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.bokecc.sdk.mobile.live.Exception.ErrorCode;
import com.bokecc.sdk.mobile.live.Exception.DWLiveException;
import com.bokecc.sdk.mobile.live.eventbus.CCEventBus;
import com.bokecc.sdk.mobile.live.eventbus.Subscribe;
import com.bokecc.sdk.mobile.live.replay.flexible.DWLiveFlexibleReplay;
import com.bokecc.sdk.mobile.live.replay.flexible.DWLiveFlexibleReplayListener;
import com.bokecc.sdk.mobile.live.replay.local.LocalTask;
import com.bokecc.sdk.mobile.live.replay.local.LocalTaskAck;
import com.bokecc.sdk.mobile.live.widget.DocView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class OfflineAndFlexibleReplayTest {

    private final List<Object[]> calls = new CopyOnWriteArrayList<>();
    private final List<Integer> acks = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    private <T> T recording(Class<T> listener) {
        // Every method is recorded, equals and hashCode included, and returns null, so these
        // proxies only fit interfaces of void callbacks.
        return (T) Proxy.newProxyInstance(listener.getClassLoader(), new Class<?>[]{listener}, (proxy, method, args) -> {
            calls.add(new Object[]{method.getName(), args});
            return null;
        });
    }

    private Object[] await(String name) throws Exception {
        until(() -> calls.stream().anyMatch(c -> c[0].equals(name)));
        // Returns the args of the earliest matching call; this is null for a no-argument callback.
        return (Object[]) calls.stream().filter(c -> c[0].equals(name)).findFirst().get()[1];
    }

    private static JSONObject stroke() throws Exception {
        // Red with alpha 1 and thickness 4. If the page is 200x100, x 0.25 with width 0.5 covers
        // 50 to 150 and y 0.25 with height 0.5 covers 25 to 75, so pixel (50,50) lies on the left
        // edge, where the tests expect red.
        return new JSONObject().put("type", 3).put("docid", "d1").put("page", 0).put("color", 0xff0000).put("alpha", 1)
                .put("thickness", 4).put("draw", new JSONObject().put("x", 0.25).put("y", 0.25).put("width", 0.5).put("height", 0.5));
    }

    /** A downloaded replay: meta.json as the offline format gives it, the video and a page image. */
    private static File folder(boolean withVideo, String meta) throws Exception {
        File dir = Files.createTempDirectory("replay").toFile();
        if (withVideo) {
            // A tiny c.mp4; the tests only check that its path reaches the player.
            Files.write(new File(dir, "c.mp4").toPath(), new byte[]{0, 0, 0, 24});
        }
        Files.write(new File(dir, "meta.json").toPath(), meta.getBytes("UTF-8"));
        // The page image sits at image/<docid>/<page>.jpg, here d1 page 0, although the bytes
        // written are PNG.
        File page = new File(dir, "image/d1/0.jpg");
        page.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(page)) {
            // A blank 200x100 bitmap. Tests recognise it by its width of 200 and by red appearing
            // once the stroke is drawn on it.
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return dir;
    }

    private static String meta() throws Exception {
        JSONObject metas = new JSONObject()
                .put("broadcast", new JSONArray().put(new JSONObject().put("content", "welcome").put("time", 0)
                        .put("publisherId", "t").put("publisherName", "Teacher")))
                .put("chatLog", new JSONArray().put(new JSONObject().put("content", "hi").put("userName", "Ann")
                        .put("userId", "v1").put("time", 0)))
                .put("question", new JSONArray()).put("answer", new JSONArray())
                .put("pageChange", new JSONArray().put(new JSONObject().put("time", 1).put("docName", "Deck")
                        .put("encryptDocId", "d1").put("url", "http://image.live-cloud.example/doc/r1/d1/0.jpg").put("pageNum", 0).put("useSDK", false).put("docTotalPage", 1)))
                .put("draw", new JSONArray().put(new JSONObject().put("time", 1).put("pageNum", 0).put("data", stroke().toString())));
        // The envelope is success plus datas, holding the template, room and meta sections.
        return new JSONObject().put("success", true).put("datas", new JSONObject()
                .put("template", new JSONObject().put("type", "5").put("name", "r").put("desc", "").put("pdfView", "1")
                        .put("chatView", "1").put("qaView", "1"))
                .put("room", new JSONObject().put("id", "r1").put("name", "Offline").put("desc", "").put("barrage", "0").put("playPass", "0"))
                .put("meta", metas)).toString();
    }

    @Test
    public void anOfflineFolderReplaysItsMessagesPagesAndStrokes() throws Exception {
        ReplayTestSupport support = new ReplayTestSupport();
        DocView docView = new DocView(support.activity);
        support.activity.setContentView(docView);
        DWReplayPlayer player = new DWReplayPlayer(support.activity);
        File dir = folder(true, meta());
        // The arguments are the recording listener, the player, the document view and the folder
        // path.
        DWLiveLocalReplay.getInstance().setReplayParams(recording(DWLiveLocalReplayListener.class), player, docView, dir.getPath());
        DWLiveLocalReplay.getInstance().start(null);
        // onInfo's second argument is the RoomInfo, named after meta's room name.
        assertEquals("Offline", ((com.bokecc.sdk.mobile.live.pojo.RoomInfo) await("onInfo")[1]).getName());
        for (String callback : new String[]{"onBroadCastMessage", "onChatMessage", "onQuestionAnswer", "onPageInfoList", "onInitFinished"}) {
            await(callback);
        }
        until(player::isPlaying);
        assertEquals(new File(dir, "c.mp4").getAbsolutePath(), player.getDataSource());
        // Advances looper time in 500 ms steps, up to 300 rounds, until the page change, timed at
        // 1 in meta, fires.
        for (int i = 0; i < 300 && calls.stream().noneMatch(c -> c[0].equals("onPageChange")); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
        }
        assertEquals("d1", await("onPageChange")[0]);
        // A bitmap 200 wide shows that the page image written to the folder was loaded.
        until(() -> docView.getImageView().getDrawable() != null
                && ((BitmapDrawable) docView.getImageView().getDrawable()).getBitmap().getWidth() == 200);
        // Red at (50,50) shows that the stroke was drawn onto that page image.
        until(() -> ((BitmapDrawable) docView.getImageView().getDrawable()).getBitmap().getPixel(50, 50) == Color.RED);

        DWLiveLocalReplay.getInstance().onDestroy();
        assertFalse("onDestroy stops the player", player.isPlaying());
    }

    @Test
    public void aFolderWithoutVideoOrWithBrokenMetaIsRefused() throws Exception {
        ReplayTestSupport support = new ReplayTestSupport();
        DWReplayPlayer player = new DWReplayPlayer(support.activity);
        DWLiveLocalReplay.getInstance().setReplayParams(recording(DWLiveLocalReplayListener.class), player, null,
                folder(false, "{\"success\":").getPath());
        DWLiveLocalReplay.getInstance().start(null);
        assertEquals(ErrorCode.PROCESS_FAIL, ((DWLiveException) await("onException")[0]).getErrorCode());
        // A refused folder never hands the player a source.
        assertNull("no video is handed to the player", player.getDataSource());
        DWLiveLocalReplay.getInstance().onDestroy();
    }

    /**
     * The test object itself subscribes in the default mode and collects each ack type in the
     * order it arrives.
     */
    @Subscribe
    public void onAck(LocalTaskAck ack) {
        acks.add(ack.getType());
    }

    @Test
    public void theLocalTaskPostsItsAcksInOrder() throws Exception {
        new ReplayTestSupport();
        CCEventBus.getDefault().register(this);
        LocalTask task = new LocalTask(folder(true, meta()).getPath());
        // LocalTask runs as a thread; join waits up to 10 s for it, and unregister follows so
        // later posts are not collected.
        task.start();
        task.join(10000);
        CCEventBus.getDefault().unregister(this);
        // Expected order: play URL, template and room, live info, broadcast, chat, Q&A, then page
        // and draw.
        assertEquals(Arrays.asList(LocalTaskAck.GET_PLAY_URL, LocalTaskAck.GET_TEMPLATE_ROOM, LocalTaskAck.GET_LIVEINFO,
                LocalTaskAck.GET_BROADCAST, LocalTaskAck.GET_CHATMSG, LocalTaskAck.GET_QAMSG, LocalTaskAck.GET_PAGE_DRAW), acks);
    }

    @Test
    public void aFlexibleClassroomReplayPlaysItsImagePagesAndStrokes() throws Exception {
        StandInServer.Room room = StandInServer.get().openRoom("acct", "room-flexible", "Flexible");
        room.pageChange("d1", "Deck", 0, 1, 200, 100);
        room.draw(stroke());
        // Moving liveStart back 5000 ms places d2, changed after it, about 5 s further into the
        // recording; the 6 s advance below passes that point.
        room.liveStart -= 5000;
        // Page changes from here on are animated, so d2 is loaded into the web view as a page URL
        // rather than shown as an image.
        room.animatedPages = true;
        room.pageChange("d2", "Animated", 0, 1, 200, 100);
        ReplayTestSupport support = new ReplayTestSupport();
        DocView docView = new DocView(support.activity);
        support.activity.setContentView(docView);
        android.webkit.WebView web = (android.webkit.WebView) docView.getWebView().getView();
        // Kept so the test can check later that loading the animated page leaves the document's
        // client in place.
        Object client = shadowOf(web).getWebViewClient();

        DWLiveFlexibleReplay flexible = DWLiveFlexibleReplay.getInstance();
        flexible.setDWLiveFlexibleReplayListener(recording(DWLiveFlexibleReplayListener.class));
        flexible.setDocView(docView);
        com.bokecc.sdk.mobile.live.replay.pojo.ReplayLoginInfo wrong = ReplayTestSupport.info(room);
        wrong.setRecordId("rec-other");
        // A wrong record id must end in onLoginFailed with a message that names the id. The same
        // instance is then started again with the right info.
        flexible.startPlayReplay(support.activity, wrong);
        assertTrue(((String) await("onLoginFailed")[0]).contains("rec-other"));

        flexible.startPlayReplay(support.activity, ReplayTestSupport.info(room));
        await("onLogin");
        await("onChatMessage");
        await("onPrepared");
        // The duration comes as a long, 60000.
        assertEquals(60000L, await("onDuration")[0]);
        until(() -> docView.getImageView().getDrawable() != null
                && ((BitmapDrawable) docView.getImageView().getDrawable()).getBitmap().getPixel(50, 50) == Color.RED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // The animated page's URL ends in d2 page 0 at the page's 200x100 size.
        until(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).endsWith("/d2/0_200x100/index.html"));
        assertTrue("the page keeps its document client", client == shadowOf(web).getWebViewClient());
        await("onPlayTime");

        flexible.setPlaySpeed(1.5f);
        flexible.setSeekPosition(30000);
        await("onBufferEnd");
        // After these toggles and the pause, at least one onPlayStatusChange must have reported
        // false.
        flexible.changePlayerStatus(false);
        flexible.changePlayerStatus(true);
        flexible.onPause();
        assertTrue(calls.stream().anyMatch(c -> c[0].equals("onPlayStatusChange") && Boolean.FALSE.equals(((Object[]) c[1])[0])));
        // Releases the flexible replay, which is a singleton like the others.
        flexible.onDestroy();
    }
}

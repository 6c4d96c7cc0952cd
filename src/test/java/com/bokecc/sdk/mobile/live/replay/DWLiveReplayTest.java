/*
 * Runs replays against rooms on StandInServer. The first test records a live session through
 * LiveRoomTestSupport (chat, an answered question, a broadcast, a page change and a draw) and
 * stops it. It then logs in to the replay of that room, starts DWLiveReplay with a player and
 * document view, and checks each replay callback, the page change, the draw requests, speed, pause
 * and stop. The other tests cover a refused login with an unplayable recording, and a
 * token-protected recording played through a local proxy. DWLiveReplay is a singleton, so
 * onDestroy after each test resets it.
 */
package com.bokecc.sdk.mobile.live.replay;

import static com.bokecc.sdk.mobile.live.LiveRoomTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bokecc.sdk.mobile.live.DWHttpRequest;
import com.bokecc.sdk.mobile.live.DWLive;
import com.bokecc.sdk.mobile.live.Exception.DWLiveException;
import com.bokecc.sdk.mobile.live.Exception.ErrorCode;
import com.bokecc.sdk.mobile.live.LiveRoomTestSupport;
import com.bokecc.sdk.mobile.live.pojo.Question;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayBroadCastMsg;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayChatMsg;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayQAMsg;
import com.bokecc.sdk.mobile.live.widget.DocView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DWLiveReplayTest {

    @After
    public void destroy() {
        // Resets the singleton so that state left by one test does not reach the next.
        DWLiveReplay.getInstance().onDestroy();
    }

    @Test
    public void aRecordedSessionReplaysItsChatQuestionsPagesAndDraws() throws Exception {
        LiveRoomTestSupport ann = new LiveRoomTestSupport("room-replay").join("Ann");
        StandInServer.Room room = ann.room;
        DWLive.getInstance().sendPublicChatMsg("hello");
        ann.await("onPublicChatMessage");
        DWLive.getInstance().sendQuestionMsg("why?");
        // The answer uses the id from the live viewer's onQuestion, so it attaches to the question
        // just asked.
        room.answer(((Question) ann.await("onQuestion")[0]).getId(), "because", false);
        room.broadcast("welcome");
        room.pageChange("d1", "Deck", 0, 2, 400, 300);
        // One draw on page 0 of d1 with a single point. The later snapshot request is expected to
        // name this docid.
        room.draw(new JSONObject().put("type", 2).put("docid", "d1").put("page", 0).put("color", 0).put("alpha", 1)
                .put("thickness", 2).put("draw", new org.json.JSONArray().put(new JSONObject().put("x", 0).put("y", 0))));
        DWLive.getInstance().stop();
        // Set once the live session has stopped; the range and snapshot requests checked later
        // depend on this value.
        room.drawRequestTime = 4;

        ReplayTestSupport bob = new ReplayTestSupport();
        DocView docView = new DocView(bob.activity);
        bob.activity.setContentView(docView);
        // Login must finish within 20 s, and the template it returns is checked for its chat view
        // value before the replay starts.
        assertEquals("1", ReplayTestSupport.login(ReplayTestSupport.info(room)).get(20, TimeUnit.SECONDS).getChatView());
        DWReplayPlayer player = new DWReplayPlayer(bob.activity);
        DWLiveReplay.getInstance().setReplayParams(bob.listener, bob.activity, player, docView);
        DWLiveReplay.getInstance().start();

        // Replay chat and Q&A arrive as TreeSets and broadcasts as an ArrayList; the first chat
        // must be the message sent during the live session.
        assertEquals("hello", ((TreeSet<ReplayChatMsg>) bob.await("onChatMessage")[0]).first().getContent());
        assertEquals(1, ((TreeSet<ReplayQAMsg>) bob.await("onQuestionAnswer")[0]).size());
        assertEquals("welcome", ((ArrayList<ReplayBroadCastMsg>) bob.await("onBroadCastMessage")[0]).get(0).getContent());
        assertEquals(1, ((ArrayList<?>) bob.await("onPageInfoList")[0]).size());
        bob.await("onInitFinished");
        until(player::isPlaying);
        assertEquals("https://stream.live-host.example/replay/room-replay.flv", player.getDataSource());

        // Marks the document's web page as loaded before the page change is waited for.
        docView.getWebView().dpLoadComplete();
        // Each round advances the looper clock by 500 ms, for up to 300 rounds, so page changes
        // driven by timers can fire; a plain idle would not move time forward.
        for (int i = 0; i < 300 && !bob.called("onPageChange"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
        }
        assertEquals("d1", bob.await("onPageChange")[0]);
        // The last JavaScript sent to the web view must carry the d1 document id inside its
        // escaped JSON.
        until(() -> String.valueOf(shadowOf((android.webkit.WebView) docView.getWebView().getView())
                .getLastEvaluatedJavascript()).contains("\"docid\\\":\\\"d1\\\""));
        // Past the first loaded range (60 s in 4 ranges of 15 s) the page's draws come as a snapshot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        // This room must have sent the server at least one snapshot request and more than one
        // range request.
        until(() -> !queries("snapshot", room).isEmpty() && queries("range", room).size() > 1);
        assertEquals("d1", queries("snapshot", room).get(0).get("docid"));
        // Only snapshot requests carry docid.
        assertTrue("a range request carries no snapshot parameters",
                queries("range", room).stream().noneMatch(q -> q.containsKey("docid")));

        DWLiveReplay.getInstance().setSpeed(1.5f);
        assertEquals(1.5f, DWLiveReplay.getInstance().getSpeed(), 0f);
        DWLiveReplay.getInstance().pause();
        assertFalse(player.isPlaying());
        Field docTimer = DWLiveReplay.class.getDeclaredField("timer");
        docTimer.setAccessible(true);
        // stop is called after timer has been made readable, so the assertion below can read the
        // field.
        DWLiveReplay.getInstance().stop();
        assertNull("stop cancels the document timer", docTimer.get(DWLiveReplay.getInstance()));
    }

    /**
     * Returns the recorded query maps of one draw endpoint, snapshot or range, kept to this room's
     * id because the server is shared across tests.
     */
    private static java.util.List<java.util.Map<String, String>> queries(String draws, StandInServer.Room room) {
        return StandInServer.get().requests("/api/view/replay/v2/draw/" + draws).stream()
                .filter(q -> room.id.equals(q.get("roomid"))).collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void aRefusedLoginAndAnUnplayableRecordingReachTheListeners() throws Exception {
        StandInServer.Room room = StandInServer.get().openRoom("acct", "room-replay-refused", "Nothing recorded");
        // Zero duration and a zero drawRequestTime set up the recording whose start is expected to
        // fail with PROCESS_FAIL.
        room.duration = "0";
        room.drawRequestTime = 0;
        com.bokecc.sdk.mobile.live.replay.pojo.ReplayLoginInfo wrong = ReplayTestSupport.info(room);
        // A record id the room does not have must make login fail, with a message that names that
        // id.
        wrong.setRecordId("rec-other");
        try {
            ReplayTestSupport.login(wrong).get(20, TimeUnit.SECONDS);
            // Reached only if login succeeded; a refusal arrives as the ExecutionException caught
            // below.
            throw new AssertionError("login was not refused");
        } catch (ExecutionException e) {
            assertTrue(e.getCause().getMessage().contains("rec-other"));
        }

        ReplayTestSupport bob = new ReplayTestSupport();
        ReplayTestSupport.loggedIn(ReplayTestSupport.info(room));
        DWLiveReplay.getInstance().setReplayParams(bob.listener, bob.activity, new DWReplayPlayer(bob.activity), null);
        DWLiveReplay.getInstance().start();
        assertEquals(ErrorCode.PROCESS_FAIL, ((DWLiveException) bob.await("onException")[0]).getErrorCode());
    }

    /** A token-protected recording, a login without listener and a non-integer duration. */
    @Test
    public void aProtectedRecordingPlaysThroughTheLocalProxy() throws Exception {
        StandInServer.Room room = StandInServer.get().openRoom("acct", "room-replay-drm", "Protected");
        room.pcmToken = "token-1";
        // A non-integer duration, which login and start must accept.
        room.duration = "60.5";
        ReplayTestSupport bob = new ReplayTestSupport();
        // Login without a listener. The test notices that login finished by polling
        // getTemplateInfo until it is set.
        DWLiveReplay.getInstance().setLoginParams(null, ReplayTestSupport.info(room));
        DWLiveReplay.getInstance().startLogin();
        until(() -> DWLiveReplay.getInstance().getTemplateInfo() != null);
        DWReplayPlayer player = new DWReplayPlayer(bob.activity);
        DWLiveReplay.getInstance().setReplayParams(bob.listener, bob.activity, player, null);
        DWLiveReplay.getInstance().start();
        bob.await("onInitFinished");
        until(() -> player.getDataSource() != null);
        String proxied = player.getDataSource();
        // With a token the player does not get the stream address. It gets a loopback proxy URL
        // whose url parameter is that address, URL-encoded.
        assertTrue(proxied, proxied.startsWith("http://127.0.0.1:") && proxied.endsWith("/?url=http%3A%2F%2Fstream.live-host.example%2Freplay%2Froom-replay-drm.flv"));
        // Fetched through the proxy, the body starts with the bytes FLV.
        assertTrue(DWHttpRequest.retrieve(proxied, 5000).startsWith("FLV"));
        HttpURLConnection ranged = (HttpURLConnection) new URL(proxied).openConnection();
        // Range bytes=1-2 asks for the second and third bytes, so the 206 partial response must
        // hold exactly LV.
        ranged.setRequestProperty("Range", "bytes=1-2");
        assertEquals(206, ranged.getResponseCode());
        assertEquals("LV", new String(ranged.getInputStream().readAllBytes(), "UTF-8"));
    }
}

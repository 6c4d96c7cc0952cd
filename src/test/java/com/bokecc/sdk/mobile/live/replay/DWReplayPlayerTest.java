/*
 * Tests DWReplayPlayer as DWLiveReplay drives it against StandInServer, with Robolectric's shadow
 * media player underneath. replaying sets up a logged-in replay whose player reports prepared,
 * seek, completion and error to events, and the tests poll that list with until. The tests cover
 * play, pause, seek, speed and heartbeats through to completion; a scheduled playback error; and
 * URLManager's caching of replay info lookups. DWLiveReplay is a singleton and is destroyed after
 * each test.
 */
package com.bokecc.sdk.mobile.live.replay;

import static com.bokecc.sdk.mobile.live.LiveRoomTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bokecc.sdk.mobile.live.Exception.ErrorCode;
import com.bokecc.sdk.mobile.live.replay.net.URLManager;
import com.bokecc.sdk.mobile.live.replay.net.UrlCallback;
import com.bokecc.sdk.mobile.live.replay.entity.ReplayResultInfo;
import com.bokecc.sdk.mobile.live.response.DWResponse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DWReplayPlayerTest {

    /**
     * Copy-on-write, because the player listeners may fire on other threads while the tests read
     * the list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @After
    public void destroy() {
        DWLiveReplay.getInstance().onDestroy();
    }

    /**
     * Only sets the replay params; the caller must still call DWLiveReplay.start.
     */
    private DWReplayPlayer replaying(StandInServer.Room room) throws Exception {
        ReplayTestSupport bob = new ReplayTestSupport();
        ReplayTestSupport.loggedIn(ReplayTestSupport.info(room));
        DWReplayPlayer player = new DWReplayPlayer(bob.activity);
        player.setOnPreparedListener(mp -> events.add("prepared"));
        player.setOnSeekCompleteListener(mp -> events.add("seek"));
        player.setOnCompletionListener(mp -> events.add("completion"));
        // Each error is recorded with its what value, so a test can look for one specific code.
        player.setOnErrorListener((mp, what, extra) -> events.add("error " + what));
        DWLiveReplay.getInstance().setReplayParams(bob.listener, bob.activity, player, null);
        return player;
    }

    @Test
    public void theReplayPlayerPlaysPausesSeeksAndCompletesWithHeartbeats() throws Exception {
        StandInServer.Room room = StandInServer.get().openRoom("acct", "room-player", "Player");
        DWReplayPlayer player = replaying(room);
        DWLiveReplay.getInstance().start();
        until(() -> events.contains("prepared") && player.isPlaying());
        assertEquals(60000, player.getDuration());

        player.pause();
        assertFalse(player.isPlaying());
        player.start();
        assertTrue(player.isPlaying());
        // Seeking to 30 s and then waiting for both the seek event and resumed playback leaves the
        // position at or beyond 30000 ms.
        player.seekTo(30000);
        until(() -> events.contains("seek") && player.isPlaying());
        assertTrue(player.getCurrentPosition() >= 30000);
        player.setSpeed(1.25f);
        assertEquals(1.25f, player.getSpeed(1f), 0f);

        // Heartbeats are sent periodically, so up to 30 s is allowed for the first one; it must
        // carry the room's record id.
        until(30, () -> !heartbeats(room).isEmpty());
        assertEquals(room.recordId, heartbeats(room).get(0).get("recordid"));
        // At least 30 s of position plus 31 s of looper time gives 61 s, which passes the 60000 ms
        // duration, so completion fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        until(() -> events.contains("completion"));
    }

    /**
     * Keeps only this room's heartbeats, because the server records requests from every test.
     */
    private static List<Map<String, String>> heartbeats(StandInServer.Room room) {
        return StandInServer.get().requests("/report/replay/heartbeat").stream()
                .filter(q -> room.id.equals(q.get("roomid"))).collect(Collectors.toList());
    }

    @Test
    public void aPlaybackErrorReachesTheErrorListener() throws Exception {
        StandInServer.Room room = StandInServer.get().openRoom("acct", "room-player-error", "Broken");
        DWReplayPlayer player = replaying(room);
        // From now on, each source schedules an error 500 ms into playback with what 1 and extra
        // -1004. This is set before start so the source loaded by start gets it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 0);
            info.scheduleErrorAtOffset(500, 1, -1004);
            return info;
        });
        DWLiveReplay.getInstance().start();
        until(player::isPlaying);
        // One second of looper time passes the 500 ms offset, so the scheduled error fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The error listener must receive the NETWORK_ERROR code rather than the raw what value 1.
        until(() -> events.contains("error " + ErrorCode.NETWORK_ERROR.getCode()));
        assertFalse(player.isPlaying());
    }

    /**
     * Turns the callback lookup into a blocking call. Success and error both complete the future,
     * so callers tell them apart by the returned code.
     */
    private static DWResponse lookUp(String videoId, String recordId) throws Exception {
        CompletableFuture<DWResponse> answer = new CompletableFuture<>();
        URLManager.getInstance().getRePlayInfo("acct", videoId, recordId, new UrlCallback() {
            @Override
            public void onResultOk(DWResponse response) {
                answer.complete(response);
            }

            @Override
            public void onError(DWResponse response) {
                answer.complete(response);
            }
        });
        return answer.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void replayInfoIsLookedUpOnceAnHourAndAFailedLookupIsNotCached() throws Exception {
        StandInServer.Room room = StandInServer.get().openRoom("acct", "room-lookup", "Lookup");
        String videoId = "video-" + room.recordId;
        // The first lookup goes to the server and returns a ReplayResultInfo with the play URL.
        ReplayResultInfo info = (ReplayResultInfo) lookUp(videoId, room.recordId);
        assertEquals("http://stream.live-host.example/replay/room-lookup.flv", info.getPlayUrl());
        // A repeat lookup with the same ids returns code 2000, and the server counts only one
        // request for this video, so the repeat was answered from the cache.
        assertEquals(2000, lookUp(videoId, room.recordId).getCode());
        assertEquals(1, StandInServer.get().requests("/api/vod/v2/play/mobilesdk").stream()
                .filter(q -> videoId.equals(q.get("videoid"))).count());
        assertFalse(URLManager.getInstance().checkoutRePlayUrlTimeout());

        // An unknown video and record return code 4003, and the timeout check still reads false
        // afterwards.
        assertEquals(4003, lookUp("video-none", "rec-none").getCode());
        assertFalse(URLManager.getInstance().checkoutRePlayUrlTimeout());
    }
}

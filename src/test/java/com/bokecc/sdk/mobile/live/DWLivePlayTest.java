/*
 * Checks how DWLive picks and plays a room's stream. Each test opens a room through
 * LiveRoomTestSupport and sets its fields (status, host lists, delay, multi-quality, dvr) before
 * join. It then compares the URL the player was given, read with playing(), and the queries the
 * StandInServer recorded. Line, quality and audio switches, time-shift playback, the interval
 * video, reload after an error, reports and the file log are covered. The After hook stops the
 * shared DWLive, and a test that changes its settings puts them back in finally.
 */
package com.bokecc.sdk.mobile.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.Surface;

import com.bokecc.sdk.mobile.live.logging.LogHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.StandInServer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class DWLivePlayTest {

    @After
    public void leave() {
        DWLive.getInstance().stop();
    }

    @Test
    public void watchingPlaysTheStreamTheServerNames() throws Exception {
        LiveRoomTestSupport ann = new LiveRoomTestSupport("room-watch").join("Ann");
        assertEquals(DWLive.PlayStatus.PLAYING, ann.await("onLiveStatus")[0]);
        assertEquals(1, ann.await("onInitFinished")[0]);
        // The second onInitFinished argument is a list, expected to hold two entries for this
        // room.
        assertEquals(2, ((List<?>) ann.await("onInitFinished")[1]).size());
        String url = ann.playing();
        assertEquals("http://stream.live-host.example/live/room-watch.flv", url);
        // retrieve fetches the URL with a 5000 timeout; a body starting with FLV shows the URL
        // really serves a stream.
        assertTrue(DWHttpRequest.retrieve(url, 5000).startsWith("FLV"));
        assertEquals(DWLive.PlayStatus.PLAYING, DWLive.getInstance().getPlayStatus());
    }

    /** The not-live room is watched by an app that never set a player, as in a fresh process. */
    @Test
    public void aRoomNotLiveYetOrEndedIsReportedWithOrWithoutAPlayer() throws Exception {
        // Reflection clears DWLive's private livePlayer so the join below runs with no player set.
        Field livePlayer = DWLive.class.getDeclaredField("livePlayer");
        livePlayer.setAccessible(true);
        livePlayer.set(DWLive.getInstance(), null);
        LiveRoomTestSupport early = new LiveRoomTestSupport("room-not-yet");
        // A room status of 1 must come through as onLiveStatus PREPARING. stop() then ends that
        // session before the second room is joined.
        early.room.status = 1;
        early.join("Ann", null);
        assertEquals(DWLive.PlayStatus.PREPARING, early.await("onLiveStatus")[0]);
        DWLive.getInstance().stop();

        LiveRoomTestSupport late = new LiveRoomTestSupport("room-ended");
        // A room status of 2 must come through as onStreamEnd(true), with the play status left at
        // PREPARING.
        late.room.status = 2;
        late.join("Ann");
        assertEquals(true, late.await("onStreamEnd")[0]);
        assertEquals(DWLive.PlayStatus.PREPARING, DWLive.getInstance().getPlayStatus());
    }

    @Test
    public void linesQualitiesAndTheAudioStreamSwitch() throws Exception {
        LiveRoomTestSupport ann = new LiveRoomTestSupport("room-switch");
        // Two hosts give two lines; changePlaySource(1) picks the second, as the first assertion
        // shows.
        ann.room.hosts = Arrays.asList("stream.live-host.example", "stream-api.example");
        // secureHosts is given the same list, so the https audio URL below comes from the same
        // second host.
        ann.room.secureHosts = ann.room.hosts;
        ann.join("Ann");
        try {
            DWLive.getInstance().changePlaySource(1);
            assertEquals("http://stream-api.example/live/room-switch.flv", ann.playing());
            DWLive.getInstance().setQuality(1);
            // After setQuality(1) and a restart, the stream name carries the _low suffix.
            DWLive.getInstance().restartVideo(null);
            assertEquals("http://stream-api.example/live/room-switch_low.flv", ann.playing());
            // SOUND mode switches to the _audio stream, and here the URL is https.
            DWLive.getInstance().changePlayMode(null, DWLive.PlayMode.SOUND);
            assertEquals("https://stream-api.example/live/room-switch_audio.flv", ann.playing());
        } finally {
            DWLive.getInstance().setDefaultPlayMode(DWLive.PlayMode.VIDEO);
            DWLive.getInstance().setQuality(0);
            DWLive.getInstance().changePlaySource(0);
        }
        assertEquals("http://stream.live-host.example/live/room-switch.flv", ann.playing());
    }

    @Test
    public void aLowLatencyMultiQualityRoomPlaysOverHttpsFromTheSecureLines() throws Exception {
        LiveRoomTestSupport ann = new LiveRoomTestSupport("room-multi");
        // With delayTime 0 and multiQuality 1, the lines come from secureHosts over https; the
        // single plain host is never used, as both URLs show.
        ann.room.delayTime = 0;
        ann.room.multiQuality = 1;
        ann.room.hosts = Arrays.asList("stream-api.example");
        ann.room.secureHosts = Arrays.asList("stream.live-host.example", "room.live-host.example");
        ann.join("Ann");
        DWLive.getInstance().changePlaySource(0);
        assertEquals("https://stream.live-host.example/live/room-multi.flv", ann.playing());
        DWLive.getInstance().changePlaySource(1);
        assertEquals("https://room.live-host.example/live/room-multi.flv", ann.playing());
        DWLive.getInstance().changePlaySource(0);

        // The next room, a delayed one, asks for its stream without the low-latency flag.
        DWLive.getInstance().stop();
        new LiveRoomTestSupport("room-delayed").join("Ann");
        // requests returns one map of query parameters per recorded call. The checks require
        // room-multi to ask with lowlatency=1 and room-delayed to leave the key out entirely.
        List<Map<String, String>> plays = StandInServer.get().requests("/api/rtmp/play");
        assertTrue(plays.stream().anyMatch(q -> "room-multi".equals(q.get("roomid")) && "1".equals(q.get("lowlatency"))));
        assertTrue(plays.stream().anyMatch(q -> "room-delayed".equals(q.get("roomid"))));
        assertTrue(plays.stream().noneMatch(q -> "room-delayed".equals(q.get("roomid")) && q.containsKey("lowlatency")));
    }

    @Test
    public void timeShiftReadsThePlayedTimeAndPlaysBackWithinTheDvrWindow() throws Exception {
        LiveRoomTestSupport ann = new LiveRoomTestSupport("room-dvr");
        ann.room.dvr = 1;
        // The live start is set 100,000 ms in the past, and dvr is 1, before joining.
        ann.room.liveStart = System.currentTimeMillis() - 100_000;
        ann.join("Ann");
        DWLive.getInstance().getLivePlayedTime();
        assertEquals(94, ann.await("onLivePlayedTime")[0]);
        // Playing back over the DVR window reloads the stream with a wsStreamTimeREL parameter
        // added to the URL.
        DWLive.getInstance().startPlayedBackPlay(9000);
        assertEquals("http://stream.live-host.example/live/room-dvr.flv?wsStreamTimeREL=3600", ann.playing());
        // all returns every recorded call of that name; the latest isPlayedBack call must be true
        // after the switch.
        assertEquals(true, ann.all("isPlayedBack").get(ann.all("isPlayedBack").size() - 1)[0]);
    }

    @Test
    public void theIntervalVideoLoopsAndIsFetchedOncePerRoom() throws Exception {
        LiveRoomTestSupport ann = new LiveRoomTestSupport("room-interval");
        ann.room.status = 1;
        ann.join("Ann");
        IjkMediaPlayer player = new IjkMediaPlayer();
        // new String makes a separate instance equal to the room id, so the once-per-room fetch
        // must match rooms by value, not by reference.
        DWLiveIntervalPlayController.getInstance().playVideo(new DWHttpRequest(), new String("room-interval"), player, null);
        assertEquals("http://view.example/ad/ad-room-interval.flv", player.getDataSource());
        assertTrue(DWHttpRequest.retrieve(player.getDataSource(), 5000).startsWith("FLV"));
        // Running the main looper's queued work lets the prepared player start, which the next
        // assertion expects.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        // A second call for the same room plays the already-fetched video, so only one ad_video
        // request is recorded.
        DWLiveIntervalPlayController.getInstance().playVideo(new DWHttpRequest(), new String("room-interval"), player, null);
        assertEquals(1, StandInServer.get().requests("/v21/cc/ad_video").stream()
                .filter(q -> "room-interval".equals(q.get("roomid"))).count());

        IjkMediaPlayer other = new IjkMediaPlayer();
        // The room without a video fails on both tries, and each try reaches the server (count 2).
        // The failure is not remembered, and other never gets a data source.
        for (int i = 0; i < 2; i++) {
            try {
                DWLiveIntervalPlayController.getInstance().playVideo(new DWHttpRequest(), "room-without-ad", other, null);
            } catch (Exception expected) {
                // no interval video for this room
            }
        }
        assertNull("a room whose fetch failed plays no other room's video", other.getDataSource());
        assertEquals(2, StandInServer.get().requests("/v21/cc/ad_video").stream()
                .filter(q -> "room-without-ad".equals(q.get("roomid"))).count());
    }

    /** A read error (ijk's -10000) is followed by one reload once the network checks out, and play resumes. */
    @Test
    public void aPlayErrorReloadsTheStreamOnce() throws Exception {
        LiveRoomTestSupport ann = new LiveRoomTestSupport("room-reload").join("Ann");
        // A Surface built on a SurfaceTexture gives the player something to render to before
        // waiting for playback.
        ann.player.setSurface(new Surface(new SurfaceTexture(0)));
        LiveRoomTestSupport.until(() -> ann.player.isPlaying());
        ann.player.start();
        // Every stream load adds one isPlayedBack call, so this count is the baseline for spotting
        // the reload.
        int loads = ann.all("isPlayedBack").size();
        // Reflection walks from DWLivePlayer to its IjkMediaPlayer and then to the Android
        // MediaPlayer, whose Robolectric shadow can fire the error listener.
        Field ijk = DWLivePlayer.class.getDeclaredField("mediaPlayer");
        ijk.setAccessible(true);
        Field androidPlayer = IjkMediaPlayer.class.getDeclaredField("player");
        androidPlayer.setAccessible(true);
        shadowOf((MediaPlayer) androidPlayer.get(ijk.get(ann.player))).invokeErrorListener(-10000, 0);
        // Waits up to 15 for the reload to be recorded and playback to resume.
        LiveRoomTestSupport.until(15, () -> ann.all("isPlayedBack").size() > loads && ann.player.isPlaying());
        // Then keeps the main looper running for about 8 s (160 × 50 ms), so a second reload would
        // have time to show up before counting.
        for (int i = 0; i < 160; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals("one reload", loads + 1, ann.all("isPlayedBack").size());
        assertTrue(ann.player.isPlaying());
    }

    @Test
    public void reportsCarryTheRoomsIdsWhileWatching() throws Exception {
        final LiveRoomTestSupport ann = new LiveRoomTestSupport("room-reports").join("Ann");
        ann.player.start();
        String viewerId = DWLive.getInstance().getViewer().getId();
        // Up to 400 rounds of 50 ms, about 20 s, idling the main looper until a heartbeat report
        // for this room is recorded.
        for (int i = 0; i < 400 && reports("heartbeat", "room-reports").isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Each of login, play and heartbeat must be sent exactly once in that window, with userid
        // acct, this viewer's id and liveid live-room-reports.
        for (String report : new String[]{"login", "play", "heartbeat"}) {
            List<Map<String, String>> sent = reports(report, "room-reports");
            assertEquals(report, 1, sent.size());
            assertEquals("acct", sent.get(0).get("userid"));
            assertEquals(viewerId, sent.get(0).get("viewerid"));
            assertEquals("live-room-reports", sent.get(0).get("liveid"));
        }
        assertEquals("0", reports("play", "room-reports").get(0).get("result"));
    }

    /**
     * Keeps only the /report/live/<report> requests for roomId, so reports from other rooms are
     * left out.
     */
    private static List<Map<String, String>> reports(String report, String roomId) {
        return StandInServer.get().requests("/report/live/" + report).stream()
                .filter(q -> roomId.equals(q.get("roomid"))).collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void theFileLogWritesADatedFileInTheRoomsFolder() throws Exception {
        // true and room-log are passed to init; the log file lands under room-log/cclivelog on
        // external storage.
        LogHelper.getInstance().init(RuntimeEnvironment.getApplication(), true, "room-log");
        LogHelper.getInstance().writeLog("player started");
        // The name holds the current date as yyyy-MM-dd, formatted with Locale.CHINA.
        File log = new File(android.os.Environment.getExternalStorageDirectory(), "room-log/cclivelog/cclive-"
                + new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date()) + ".log");
        // The file appears after writeLog returns, so the loop polls up to 15 s for it to exist
        // and hold data.
        for (int i = 0; i < 300 && (!log.exists() || log.length() == 0); i++) Thread.sleep(50);
        // The line must end with the message after a full-width colon following the closing
        // bracket, plus a newline.
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").endsWith("]： player started\n"));
    }
}

/*
 * Exercises the on-demand players end to end: play info, errors, offline playback, danmu and
 * exercise statistics, download info and the DRM proxy. Each test registers videos with
 * StandInServer under the user "vod-user" and an API key, drives a player or helper through its
 * asynchronous calls, and waits with until or CompletableFuture timeouts for the listener
 * callbacks. Results land in two per-test collections, got (the last value per listener) and
 * errors (every error in arrival order), which the assertions then read. Later asserts rely on
 * ordering: errors from several players share one list, so their indexes count across players.
 */
package com.bokecc.sdk.mobile.play;

import static com.bokecc.sdk.mobile.live.LiveRoomTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bokecc.sdk.mobile.download.DownloadInfo;
import com.bokecc.sdk.mobile.download.DownloadModel;
import com.bokecc.sdk.mobile.download.DownloaderHelper;
import com.bokecc.sdk.mobile.drm.DRMServer;
import com.bokecc.sdk.mobile.exception.ErrorCode;
import com.bokecc.sdk.mobile.exception.HuodeException;
import com.bokecc.sdk.mobile.live.DWHttpRequest;
import com.bokecc.sdk.mobile.util.DWSdkStorage;
import com.bokecc.sdk.mobile.util.DWStorageUtil;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class VodTest {

    /**
     * Keyed by listener name, holding the last value that listener handed out; a concurrent map
     * because callbacks arrive on other threads while the test thread polls. A listener handing
     * out null would throw here, since ConcurrentHashMap rejects null values.
     */
    private final Map<String, Object> got = new ConcurrentHashMap<>();
    /**
     * Shared by every player a test creates, so an index or size counts errors from all of them in
     * arrival order.
     */
    private final List<HuodeException> errors = new CopyOnWriteArrayList<>();

    /**
     * Builds a player for "vod-user" with verification code "vc" and wires its error listener into
     * errors; only the API key varies, so a key that differs from the registered one yields a
     * refused request.
     */
    private DWMediaPlayer player(String videoId, String apiKey) {
        DWMediaPlayer player = new DWMediaPlayer();
        player.setVideoPlayInfo(videoId, "vod-user", apiKey, "vc", RuntimeEnvironment.getApplication());
        player.setOnDreamWinErrorListener(errors::add);
        return player;
    }

    /**
     * The play info reaches every listener; the play step then stops at the hidden host test (extractHost).
     * A player reset onto another video asks for that video's play info.
     */
    @Test
    public void onlinePlaybackHandsOutThePlayInfoThenStopsAtTheHiddenHostTest() throws Exception {
        // Both videos share one key so the same player can be reset from vid1 onto vid2 without a
        // new signature setup.
        StandInServer.get().video("vod-user", "key-1", "vid1", "Lesson one");
        StandInServer.get().video("vod-user", "key-1", "vid2", "Lesson two");
        DWMediaPlayer player = player("vid1", "key-1");
        // Keeps only the first marquee action, whose duration is asserted as 4000 below.
        player.setOnAuthMsgListener((enable, freetime, message, marquee) -> got.put("auth", marquee.getAction().get(0)));
        player.setOnHotspotListener(hotspots -> got.put("hotspots", hotspots));
        player.setOnQAMsgListener(qa -> got.put("qa", qa));
        player.setOnSubtitleMsgListener(new OnSubtitleMsgListener() {
            @Override
            public void onSubtitleMsg(String name, int sort, String url, String font, int size, String color, String surroundColor, double bottom, String code) {
                got.put("subtitle", name);
            }

            @Override
            public void onSecSubtitleMsg(String name, int sort, String url, String font, int size, String color, String surroundColor, double bottom, String code) {
            }

            @Override
            public void onDefSubtitle(int defaultSubtitle) {
            }
        });
        player.setOnVisitMsgListener((appearTime, imageURL, isJump, jumpURL, title, visitorId, messages) -> got.put("visitor", visitorId));
        player.setOnExercisesMsgListener(exercises -> got.put("exercises", exercises));
        player.prepareAsync();
        // The error is reported after the play info has been handed out, so waiting for it is
        // enough to have every listener's value in got.
        until(() -> !errors.isEmpty());

        assertEquals(4000, ((MarqueeAction) got.get("auth")).getDuration());
        assertEquals("intro", ((Map<?, ?>) got.get("hotspots")).get(10));
        assertEquals("Ready?", ((JSONArray) got.get("qa")).getJSONObject(0).getString("content"));
        assertEquals("English", got.get("subtitle"));
        assertEquals("visitor-vid1", got.get("visitor"));
        assertEquals("e1", ((JSONArray) got.get("exercises")).getJSONObject(0).getString("id"));
        assertEquals("Lesson one", player.getVideoTitle());
        assertEquals(2, player.getDefinitions().size());
        // Play info was accepted, yet the play step still fails with this code.
        assertEquals(ErrorCode.PLAY_REQUEST_UNKNOW_ERROR, errors.get(0).getErrorCode());
        // The error listener is not set again, so the second error reaching errors shows it
        // survives reset; the title check shows the new video's play info was fetched.
        player.reset();
        player.setVideoPlayInfo("vid2", "vod-user", "key-1", "vc", RuntimeEnvironment.getApplication());
        player.prepareAsync();
        until(() -> errors.size() == 2);
        assertEquals("Lesson two", player.getVideoTitle());

        // Same sequence on the ijk player; its errors follow the two above, hence indexes 2 and
        // then size 4.
        DWIjkMediaPlayer ijk = new DWIjkMediaPlayer();
        ijk.setVideoPlayInfo("vid1", "vod-user", "key-1", "vc", RuntimeEnvironment.getApplication());
        ijk.setOnDreamWinErrorListener(errors::add);
        ijk.prepareAsync();
        until(() -> errors.size() == 3);
        assertEquals(ErrorCode.PLAY_REQUEST_UNKNOW_ERROR, errors.get(2).getErrorCode());
        ijk.reset();
        ijk.setVideoPlayInfo("vid2", "vod-user", "key-1", "vc", RuntimeEnvironment.getApplication());
        ijk.prepareAsync();
        until(() -> errors.size() == 4);
        assertEquals("Lesson two", ijk.getVideoTitle());
    }

    @Test
    public void aDeletedVideoAndABadSignatureReachTheErrorListener() throws Exception {
        // The status is changed on the registered video before the request, so the play info
        // answer carries it and VIDEO_IS_DELETED is expected first.
        StandInServer.get().video("vod-user", "key-2", "vid-deleted", "Gone").status = 6;
        player("vid-deleted", "key-2").prepareAsync();
        until(() -> !errors.isEmpty());
        assertEquals(ErrorCode.VIDEO_IS_DELETED, errors.get(0).getErrorCode());
        StandInServer.get().video("vod-user", "key-3", "vid-signed", "Signed");
        // Registered under key-3 but built with another key, so the hash salted with that key does
        // not match and the server refuses.
        DWMediaPlayer unsigned = player("vid-signed", "not-the-key");
        unsigned.prepareAsync();
        until(() -> errors.size() == 2);
        // The refusal (result 0) is reported through reportPlayInfoError, whose hidden host test
        // turns REQUEST_FAIL into PLAY_REQUEST_UNKNOW_ERROR; no play info was taken.
        assertEquals(ErrorCode.PLAY_REQUEST_UNKNOW_ERROR, errors.get(1).getErrorCode());
        // Null title proves nothing from the refused answer was stored.
        assertEquals(null, unsigned.getVideoTitle());
    }

    /** Released while it plays, without a stop, neither player's play timer polls it any more. */
    @Test
    public void anOfflineFilePlaysPausesAndSeeks() throws Exception {
        // Every source reports a 60000 ms duration and a preparation delay of 0, so prepareAsync
        // completes at once and seeking to 20000 stays in range.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // As on a device, a call on a released player throws.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        File video = File.createTempFile("offline", ".mp4");
        video.deleteOnExit();
        List<Throwable> timerFailures = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler uncaught = Thread.getDefaultUncaughtExceptionHandler();
        // Timer threads have no caller to fail into, so their uncaught exceptions are collected
        // here and checked at the end; the previous handler is restored afterwards.
        Thread.setDefaultUncaughtExceptionHandler((thread, failure) -> timerFailures.add(failure));
        DWMediaPlayer player = new DWMediaPlayer();
        player.setOnPreparedListener(mp -> mp.start());
        player.setOnSeekCompleteListener(mp -> got.put("seek", mp.getCurrentPosition()));
        player.setOfflineVideoPath(video.getPath(), RuntimeEnvironment.getApplication());
        player.prepareAsync();
        // The prepared listener calls start, so isPlaying turning true shows preparation finished.
        until(player::isPlaying);
        player.pause();
        assertFalse(player.isPlaying());
        // The seek position is read back in the completion listener, checking it is applied rather
        // than just accepted.
        player.seekTo(20000);
        until(() -> got.containsKey("seek"));
        assertEquals(20000, got.get("seek"));

        DWIjkMediaPlayer ijk = new DWIjkMediaPlayer();
        ijk.setOfflineVideoPath(video.getPath(), RuntimeEnvironment.getApplication());
        ijk.prepareAsync();
        until(ijk::isPlaying);
        player.release();
        ijk.release();
        // Gives any play-timer tick still scheduled after release time to run, and throw on the
        // released player if it polls it.
        Thread.sleep(2500);
        Thread.setDefaultUncaughtExceptionHandler(uncaught);
        assertEquals(List.of(), timerFailures);
    }

    @Test
    public void danmuAndExerciseStatisticsReachTheServerAndTheListeners() throws Exception {
        StandInServer.get().video("vod-user", "key-4", "vid-danmu", "Danmu");
        DWMediaPlayer player = player("vid-danmu", "key-4");
        // Completed with the failure message on onFail, so a refusal shows up as a mismatching
        // value instead of a timeout.
        CompletableFuture<Object> sent = new CompletableFuture<>();
        player.sendDanmu("vid-danmu", "nice", 12, "#ffffff", new OnSendDanmuListener() {
            @Override
            public void onSuccess() {
                sent.complete("ok");
            }

            @Override
            public void onFail(String msg) {
                sent.complete(msg);
            }
        });
        assertEquals("ok", sent.get(20, TimeUnit.SECONDS));
        CompletableFuture<ArrayList<DanmuInfo>> listed = new CompletableFuture<>();
        player.setOnDanmuListListener(new OnDanmuListListener() {
            @Override
            public void onSuccess(ArrayList<DanmuInfo> danmuInfos) {
                listed.complete(danmuInfos);
            }

            @Override
            public void onFail(String msg) {
                listed.completeExceptionally(new AssertionError(msg));
            }
        });
        // Lists from offset 0; the danmu sent above must be among them.
        player.getDanmuList("vid-danmu", 0);
        assertTrue(listed.get(20, TimeUnit.SECONDS).stream().anyMatch(d -> "nice".equals(d.getContent())));

        CompletableFuture<JSONArray> accuracy = new CompletableFuture<>();
        InfoCollector collector = new InfoCollector();
        collector.setOnExerciseStatisticsListener(new OnExerciseStatisticsListener() {
            @Override
            public void onSuccess(JSONArray result) {
                accuracy.complete(result);
            }

            @Override
            public void onError(String msg) {
                accuracy.completeExceptionally(new AssertionError(msg));
            }
        });
        // Reports an answer for exercise e1 with an empty answer list; the statistics returned
        // must count one answer for it.
        collector.reportExerciseInfo("e1", "[]", "vid-danmu", "vod-user");
        assertEquals(1, accuracy.get(20, TimeUnit.SECONDS).getJSONObject(0).getInt("answers"));
    }

    /**
     * Turns the callback into a blocking call; get throws TimeoutException if no callback arrives
     * within 20 seconds.
     */
    private static List<DownloadInfo> downloadInfos(List<DownloadModel> models, String apiKey) throws Exception {
        CompletableFuture<List<DownloadInfo>> infos = new CompletableFuture<>();
        new DownloaderHelper("vod-user", apiKey).getDownloadInfos(models, infos::complete);
        return infos.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void downloadInfoListsEachVideosCopiesAndStoresTheProtectedKey() throws Exception {
        StandInServer.get().video("vod-user", "key-5", "vid-down", "Download");
        StandInServer.get().video("vod-user", "key-5", "vid-pcm", "Protected").pcm = true;
        Map<String, String> keys = new ConcurrentHashMap<>();
        // Captures what the download step stores per video id, so the protected video's key can be
        // checked after the call.
        DWStorageUtil.setDWSdkStorage(new DWSdkStorage() {
            @Override
            public void put(String videoId, String decryptString) {
                keys.put(videoId, decryptString);
            }

            @Override
            public String get(String videoId) {
                return keys.get(videoId);
            }
        });
        // Results come back in model order, so index 0 is vid-down; only vid-pcm is protected and
        // so only it gets a stored key.
        List<DownloadInfo> infos = downloadInfos(List.of(new DownloadModel("vid-down", "vc"), new DownloadModel("vid-pcm", "vc")), "key-5");
        assertEquals(2, infos.size());
        assertEquals("Download", infos.get(0).getTitle());
        assertTrue(infos.get(0).getQualities().get(0).getCopies().get(0).getUrl().contains("/vod/vid-down_"));
        assertEquals("token-vid-pcm", keys.get("vid-pcm"));

        // Ten empty ids followed by one real id: the empty result shows only the first ten models
        // are requested, leaving vid-down out.
        List<DownloadModel> unnamed = new ArrayList<>(Collections.nCopies(10, new DownloadModel("", "vc")));
        unnamed.add(new DownloadModel("vid-down", "vc"));
        assertTrue("only the first ten are requested", downloadInfos(unnamed, "key-5").isEmpty());
    }

    @Test
    public void theDrmProxyServesLocalFilesAndStreamsWithRanges() throws Exception {
        StandInServer.get().video("vod-user", "key-6", "vid-proxy", "Proxy");
        DRMServer server = new DRMServer();
        server.start();
        // The proxy listens on its own port; a plain GET on the root answers "OK".
        String base = "http://127.0.0.1:" + server.getPort();
        assertEquals("OK", DWHttpRequest.retrieve(base, 5000));
        File file = File.createTempFile("video", ".pcm");
        file.deleteOnExit();
        Files.write(file.toPath(), "PCMdata".getBytes("UTF-8"));
        // The proxied local file holds "PCMdata"; the range bytes=3- skips P, C and M, so a 206
        // partial answer with body "data" is expected.
        HttpURLConnection ranged = (HttpURLConnection) new URL(base + "/?url=" + URLEncoder.encode(file.getPath(), "UTF-8")).openConnection();
        ranged.setRequestProperty("Range", "bytes=3-");
        assertEquals(206, ranged.getResponseCode());
        assertEquals("data", new String(ranged.getInputStream().readAllBytes(), "UTF-8"));
        String remote = "https://stream.live-host.example/vod/vid-proxy_10.mp4?v=1";
        // A remote URL passed through the proxy is fetched and relayed; the body must start with
        // "FLV".
        assertTrue(DWHttpRequest.retrieve(base + "/?url=" + URLEncoder.encode(remote, "UTF-8"), 5000).startsWith("FLV"));
        // Reset then stop; the port is kept from getPort so the loop below can probe it after the
        // server stops.
        server.reset();
        server.stop();
        // The listening socket closes once its accepting thread has let go of it.
        until(() -> {
            // A successful connection means the socket still accepts, so the probe returns false
            // and until retries; a refused connection ends the wait.
            try (java.net.Socket refused = new java.net.Socket("127.0.0.1", server.getPort())) {
                return false;
            } catch (java.io.IOException expected) {
                return true;
            }
        });
    }
}

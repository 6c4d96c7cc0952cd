/*
 * Tests the publisher side: DWPushSession logs in to a StandInServer room, previews a camera
 * through a DWTextureView, chats, and pushes an encoded stream whose messages the server records.
 * Before each test the engine is initialised if needed, and Robolectric is given two cameras plus
 * AVC and AAC encoders that emit fixed bytes, so the encoding path runs without hardware. Tests
 * reach private state such as client, the filter fields and createCall by reflection through field
 * and client. They wait on background work with until or with login's looper loop, and end with
 * onDestory.
 */
package com.bokecc.sdk.mobile.push;

import static com.bokecc.sdk.mobile.live.LiveRoomTestSupport.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Surface;

import com.bokecc.sdk.mobile.push.chat.listener.OnChatMsgListener;
import com.bokecc.sdk.mobile.push.chat.model.ChatMsg;
import com.bokecc.sdk.mobile.push.chat.model.ChatUser;
import com.bokecc.sdk.mobile.push.client.DWClient;
import com.bokecc.sdk.mobile.push.core.DWPushConfig;
import com.bokecc.sdk.mobile.push.core.DWPushSession;
import com.bokecc.sdk.mobile.push.core.listener.DWOnPushStatusListener;
import com.bokecc.sdk.mobile.push.core.listener.OnLoginStatusListener;
import com.bokecc.sdk.mobile.push.core.service.HeartBeatIntentService;
import com.bokecc.sdk.mobile.push.exception.DWPushException;
import com.bokecc.sdk.mobile.push.filter.audiofilter.BaseAudioFilter;
import com.bokecc.sdk.mobile.push.filter.videofilter.BaseVideoFilter;
import com.bokecc.sdk.mobile.push.filter.videofilter.IconFilter;
import com.bokecc.sdk.mobile.push.tools.BluetoothMicTool;
import com.bokecc.sdk.mobile.push.tools.BluetoothScoHelper;
import com.bokecc.sdk.mobile.push.tools.CameraHelper;
import com.bokecc.sdk.mobile.push.view.DWTextureView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DWPushSessionTest {

    /**
     * One string per callback, either "name arg" from status() or labelled lines from the chat
     * listeners; assertions look for exact strings.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void engineAndCameras() {
        // A second DWPushEngine.init throws ExceptionInInitializerError, as the first test shows,
        // so init runs only while no instance exists.
        if (DWPushEngine.getInstance() == null) {
            DWPushEngine.init(RuntimeEnvironment.getApplication(), true, true);
        }
        // Camera 0 keeps CameraInfo's default facing, which is back, and orientation 90; camera 1
        // is the front one with 270. Tests that ask for cameraType 1 or switch cameras expect id 1
        // to be opened.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        // The device's AVC encoder: SPS and PPS in its output format, then a start code and a
        // slice per frame, an IDR slice every 20th.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720))
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
                .build());
        // addCodec lists the encoder, taking Surface input, for codec lookup; addEncoder supplies
        // its behaviour. The two 64s are the input and output buffer sizes.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(64, 64,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    // Counts processed buffers, so frames 0, 20, 40 and so on get the IDR slice.
                    private int frames;

                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        // Moving the position to the limit marks the whole input buffer as
                        // consumed.
                        in.position(in.limit());
                        out.put(new byte[]{0, 0, 0, 1, (byte) (frames++ % 20 == 0 ? 0x65 : 0x41), 1});
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        // Writing csd-0 and csd-1 in onConfigured puts them in the codec's output
                        // format, where the session reads them.
                        format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x67, 0x42, 0, 0x1E}));
                        format.setByteBuffer("csd-1", ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x68, (byte) 0xCE}));
                    }
                }));
        // The device's AAC encoder: its AudioSpecificConfig in the output format, two bytes a frame.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(2048, 64,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        in.position(in.limit());
                        out.put(new byte[]{0x21, 0x10});
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0x12, 0x08}));
                    }
                }));
    }

    /** Logs in as the room's publisher; completes with null or the failure. */
    static DWPushException login(StandInServer.Room room, String password) throws Exception {
        // A failed login completes the future normally with its exception, so callers can assert
        // on the message. Success completes it with null.
        CompletableFuture<DWPushException> result = new CompletableFuture<>();
        DWPushSession.getInstance().login(room.userId, room.id, "Teacher", password, new OnLoginStatusListener() {
            @Override
            public void successed() {
                result.complete(null);
            }

            @Override
            public void failed(DWPushException e) {
                result.complete(e);
            }
        });
        // Up to 400 rounds, each advancing 50 ms of looper time and sleeping 50 ms of real time,
        // about 20 s in all. This lets both main-looper posts and network threads progress. If the
        // future is still open, get then throws TimeoutException.
        for (int i = 0; i < 400 && !result.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        return result.get(1, TimeUnit.SECONDS);
    }

    @Test
    public void thePublisherLogsInAndItsNodesAreRanked() throws Exception {
        StandInServer.Room room = StandInServer.get().openRoom("push-acct", "push-login", "Push lesson");
        // isSecure is true after the init done in engineAndCameras.
        assertTrue(DWPushEngine.getInstance().isSecure());
        try {
            // The second init must throw; reaching the next line fails the test.
            DWPushEngine.init(RuntimeEnvironment.getApplication(), true, true);
            throw new AssertionError("a second init");
        } catch (ExceptionInInitializerError expected) {
        }
        // A wrong password fails with a message that mentions the password; login returns the
        // exception instead of throwing it.
        assertTrue(login(room, "wrong").getErrorMessage().contains("password"));
        assertEquals(null, login(room, "publish"));
        assertEquals("Push lesson", DWPushSession.getInstance().getLiveRoomName());
        assertEquals(1, DWPushSession.getInstance().getRtmpNodes().size());
        assertTrue(DWPushSession.getInstance().getRtmpNodes().get(0).getConnectTime() < Long.MAX_VALUE);
        assertEquals(1000, DWPushSession.getInstance().getMaxBitrate());
        // +, & and = would change a query string if sent unencoded, yet this login must still
        // succeed.
        room.publisherPassword = "p+q&r=1";
        assertEquals("a password with query characters", null, login(room, "p+q&r=1"));

        // A session that never prepared can be destroyed.
        java.lang.reflect.Field broadcasts = DWPushSession.class.getDeclaredField("localBroadcastManager");
        // The private localBroadcastManager is cleared by reflection before onDestory runs.
        broadcasts.setAccessible(true);
        broadcasts.set(DWPushSession.getInstance(), null);
        DWPushSession.getInstance().onDestory();
    }

    /**
     * Both are set by publisherWithPreview and read by the test that called it.
     */
    private StandInServer.Room room;
    private DWTextureView preview;

    /** Logs in to a new room as its publisher and gives the session a preview view on screen. */
    private DWPushSession publisherWithPreview(String roomId) throws Exception {
        // A new room per test keeps live ids, recorded messages and chat clients apart between
        // tests.
        room = StandInServer.get().openRoom("push-acct", roomId, "Push " + roomId);
        assertEquals(null, login(room, "publish"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        preview = new DWTextureView(activity);
        activity.setContentView(preview);
        // The preview view is given after login. Tests that need the camera to preview give it a
        // SurfaceTexture afterwards.
        DWPushSession.getInstance().setTextureView(preview);
        return DWPushSession.getInstance();
    }

    private DWOnPushStatusListener status() {
        return (DWOnPushStatusListener) Proxy.newProxyInstance(DWOnPushStatusListener.class.getClassLoader(),
                new Class<?>[]{DWOnPushStatusListener.class}, (proxy, method, args) -> {
                    // Only the method name and the first argument are kept, and null is returned,
                    // so only void callbacks are expected.
                    events.add(method.getName() + (args == null ? "" : " " + args[0]));
                    return null;
                });
    }

    /** Runs the heartbeat service once the session asks for it (when its stream is open), as the system would. */
    private static void runStartedService() throws InterruptedException {
        // Robolectric records started services without running them; this waits for the session's
        // start request.
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(HeartBeatIntentService.class.getName(), started.getComponent().getClassName());
        // create then startCommand with no flags and start id 1, the order the system would use.
        Robolectric.buildService(HeartBeatIntentService.class, started).create().startCommand(0, 1);
    }

    private static long tags(String stream, int type) {
        // StandInServer keeps each message received on a stream as an array whose first element is
        // its type. 0x12, 9 and 8 are the RTMP/FLV types for data, video and audio.
        return StandInServer.get().tags(stream).stream().filter(t -> t[0] == type).count();
    }

    @Test
    public void aPushCreatesTheLiveBeatsAndStreamsUntilStopped() throws Exception {
        DWPushSession session = publisherWithPreview("push-live");
        // 20 fps and resolution 0. The bitrate keeps its default, which the end of the test
        // expects in the create request as 450.
        DWPushConfig config = new DWPushConfig.DWPushConfigBuilder().fps(20).videoResolution(0).build();
        // Two complete pushes on one session show that a stopped session can start again; each
        // start gets the next live id.
        for (int push = 1; push <= 2; push++) {
            session.start(config, status());
            // StandInServer names lives "push-" plus the room id plus a running count, giving
            // "push-push-live-1" for the first push here.
            final String liveId = "push-push-live-" + push;
            until(() -> events.contains("onConfigMessage " + liveId));
            runStartedService();
            // StandInServer's entry for the live becomes positive once the heartbeat service has
            // run, and -1 once stop ends the live.
            until(() -> room.pushLives.getOrDefault(liveId, 0) > 0);
            // The stream path carries the publisher token and the live id; tags are looked up
            // under this exact key.
            String stream = "/live/push-live?token=" + StandInServer.get().publisherToken(room) + "&liveid=" + liveId;
            // One metadata message and more than two video and two audio messages show both
            // encoders feeding the stream.
            until(() -> tags(stream, 0x12) == 1 && tags(stream, 9) > 2 && tags(stream, 8) > 2);
            session.stop();
            until(() -> room.pushLives.get(liveId) == -1);
        }
        // A stop while the create request is out: its answer starts no stream.
        session.start(config, status());
        // stop comes before the create answer has arrived.
        session.stop();
        // Waits until the server has seen the third create and the session has handled its answer
        // and cleared createCall.
        until(() -> room.pushLives.containsKey("push-push-live-3") && field(session, "createCall") == null);
        assertFalse(events.toString(), events.contains("onConfigMessage push-push-live-3"));
        // Of all requests recorded for /api/live/create, one for this room must carry bitrate 450.
        assertTrue("the default bitrate goes out in kbps", StandInServer.get().requests("/api/live/create").stream()
                .anyMatch(q -> "push-live".equals(q.get("roomid")) && "450".equals(q.get("bitrate"))));
        session.onDestory();
    }

    @Test
    public void theRoomsChatCountAndKickOutReachThePublisher() throws Exception {
        DWPushSession session = publisherWithPreview("push-chat");
        session.setOnChatMsgListener(new OnChatMsgListener() {
            @Override
            public void onReceivedPublic(ChatUser from, ChatMsg msg, boolean isSelf) {
                events.add("public " + from.getUserName() + " " + msg.getMsg() + " " + isSelf);
            }

            @Override
            public void onReceivedPrivate(ChatUser from, ChatUser to, ChatMsg msg, boolean isSelf) {
            }

            @Override
            public void onError(String errorMsg) {
                events.add("error " + errorMsg);
            }
        });
        session.setOnCustomMsgListener(msg -> events.add("custom " + msg));
        session.setOnChatRoomListener(count -> events.add("count " + count));
        // register takes the kick-out callback.
        session.register(() -> events.add("kicked"));
        // Levels 0 and 11 read back as 5, while 3 is kept.
        session.setBeautifulLevel(0, 11, 3);
        assertEquals(5, session.getWhiteLevel());
        assertEquals(5, session.getSkinBlurLevel());
        assertEquals(3, session.getPinkLevel());
        // prepare connects the session to the room's chat namespace; the wait ends when the server
        // sees a client.
        assertTrue(session.prepare(new DWPushConfig.DWPushConfigBuilder().build()));
        until(() -> !room.namespace.getAllClients().isEmpty());

        session.sendChatMsgToAll("hello class");
        until(() -> events.stream().anyMatch(e -> e.startsWith("public")));
        // The publisher's own message comes back as public, from the login name "Teacher", with
        // isSelf true.
        assertTrue(events.toString(), events.contains("public Teacher hello class true"));
        // The custom listener receives value.message from the emitted JSON.
        room.emit("custom_message", "{\"value\":{\"message\":\"quiz\"}}");
        until(() -> events.contains("custom quiz"));
        // The count answer arrives later; 1 is the publisher alone.
        session.getRoomUserCount();
        until(() -> events.contains("count 1"));
        room.emit("kick_out", "{}");
        until(() -> events.contains("kicked"));
        // Listeners are dropped before onDestory.
        session.unregisterAll();
        session.onDestory();
    }

    /** Reads a private field, searching the class and its superclasses. */
    private static Object field(Object owner, String name) {
        // Walks up from the runtime class because getDeclaredField sees only fields declared by
        // that exact class. A miss at one level falls through to the superclass, and the walk ends
        // after Object.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                java.lang.reflect.Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (ReflectiveOperationException e) {
                // looks further up
            }
        }
        throw new AssertionError("no field " + name);
    }

    private static DWClient client(DWPushSession session) {
        // The session's private client, which holds the filters and the preview state.
        return (DWClient) field(session, "client");
    }

    @Test
    public void aSurfaceReadyBeforePreparePreviewsTheConfiguredCameraUntilDestroyed() throws Exception {
        DWPushSession session = publisherWithPreview("push-preview");
        // With the surface ready before prepare, the preview starts inside prepare, so the checks
        // below need no waiting.
        preview.setSurfaceTexture(new SurfaceTexture(0));
        // At 10 fps the chosen range, 15-15 fps, starts above the video's rate.
        assertTrue(session.prepare(new DWPushConfig.DWPushConfigBuilder().cameraType(1).fps(10).build()));
        // The camera that the session opened.
        Camera camera = CameraHelper.openHelper().getCamera();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera).isPreviewing());
        assertTrue(client(session).isPreviewing());
        int[] fps = new int[2];
        camera.getParameters().getPreviewFpsRange(fps);
        // Whatever range the session chose has to be one that the camera lists as supported.
        assertTrue(Arrays.toString(fps), camera.getParameters().getSupportedPreviewFpsRange().stream()
                .anyMatch(range -> Arrays.equals(range, fps)));
        session.onDestory();
        // onDestory releases the camera.
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void theCameraSwitchesAndItsTorchToggles() throws Exception {
        DWPushSession session = publisherWithPreview("push-camera");
        preview.setSurfaceTexture(new SurfaceTexture(0));
        assertTrue(session.prepare(new DWPushConfig.DWPushConfigBuilder().cameraType(0).build()));
        // Switches from camera 0, the back one, to camera 1.
        session.switchCamera();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Camera camera = CameraHelper.openHelper().getCamera();
        // Shadow camera parameters start with no flash modes, so toggling reports false.
        assertFalse("no flash modes", session.toggleFlashlight());
        shadowOf(camera.getParameters()).setSupportedFlashModes("off", "torch");
        // Once off and torch are supported, each toggle returns true and alternates torch then
        // off.
        assertTrue(session.toggleFlashlight());
        assertEquals("torch", camera.getParameters().getFlashMode());
        assertTrue(session.toggleFlashlight());
        assertEquals("off", camera.getParameters().getFlashMode());
        session.onDestory();
    }

    @Test
    public void beautyLevelsReachTheFilterChainAndBeautyTurnsOffAndOn() throws Exception {
        DWPushSession session = publisherWithPreview("push-beauty");
        // Levels set before prepare with beauty(true): white 2 and skin blur 4 show up as ratio
        // 0.85 and stepScale 2.0.
        session.setBeautifulLevel(2, 4, 9);
        assertTrue(session.prepare(new DWPushConfig.DWPushConfigBuilder().beauty(true).build()));
        DWClient client = client(session);
        BaseVideoFilter filter = client.acquireVideoFilter();
        assertEquals(0.85f, (float) field(field(filter, "whiteFilter"), "ratio"), 0f);
        assertEquals(2.0f, (float) field(field(filter, "skinBlurFilter"), "stepScale"), 0f);
        // The update is applied later, hence the wait. White 9 gives ratio 0.5, and skin blur 1
        // gives stepScale 0.
        session.updateBeautifulLevel(9, 1, 3);
        until(() -> (float) field(field(filter, "whiteFilter"), "ratio") == 0.5f);
        assertEquals(0f, (float) field(field(filter, "skinBlurFilter"), "stepScale"), 0f);
        // While beauty is closed the client has no video filter and level updates are ignored.
        // openBeauty puts the same filter object back.
        session.closeBeauty();
        assertEquals(null, client.acquireVideoFilter());
        session.updateBeautifulLevel(1, 1, 1);
        assertEquals("ignored while off", 9, session.getWhiteLevel());
        session.openBeauty();
        assertSame(filter, client.acquireVideoFilter());
        session.onDestory();
    }

    @Test
    public void aWatermarkSetAfterPrepareJoinsTheChainAndMoves() throws Exception {
        DWPushSession session = publisherWithPreview("push-icon");
        assertTrue(session.prepare(new DWPushConfig.DWPushConfigBuilder().beauty(true).build()));
        Bitmap icon = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        // An icon set after prepare is appended as the last wrapper in filterWrappers, each
        // wrapper holding its filter.
        session.setIcon(icon, new Rect(0, 0, 16, 16));
        DWClient client = client(session);
        List<?> chain = (List<?>) field(client.acquireVideoFilter(), "filterWrappers");
        Object iconFilter = field(chain.get(chain.size() - 1), "filter");
        assertTrue(iconFilter instanceof IconFilter);
        assertSame(icon, field(iconFilter, "icon"));
        Rect moved = new Rect(20, 20, 36, 36);
        // A null bitmap keeps the current icon and changes only the position, applied later, hence
        // the wait.
        session.updateIcon(null, moved);
        until(() -> moved.equals(field(iconFilter, "position")));
        assertSame(icon, field(iconFilter, "icon"));
        session.onDestory();
    }

    @Test
    public void theVolumeScalesTheMicrophoneSamplesAndZeroMutes() throws Exception {
        DWPushSession session = publisherWithPreview("push-volume");
        // The volume is set before prepare and configures the audio filter.
        session.setVolume(3);
        assertTrue(session.prepare(new DWPushConfig.DWPushConfigBuilder().build()));
        BaseAudioFilter filter = client(session).acquireAudioFilter();
        byte[] samples = {100, 0, (byte) 0x9C, (byte) 0xFF, (byte) 0xFF, 0x7F};
        byte[] out = new byte[samples.length];
        filter.onFrame(samples, out, 0, 0);
        // Read as little-endian 16-bit samples, the input is tripled and held at 32767. For
        // example, 100 becomes 300 (bytes 44, 1), -100 becomes -300 (0xD4, 0xFE), and 32767 stays
        // put.
        assertArrayEquals(new byte[]{44, 1, (byte) 0xD4, (byte) 0xFE, (byte) 0xFF, 0x7F}, out);
        // updateVolume takes effect later, so the frame is filtered again until the output is all
        // zeros.
        session.updateVolume(0);
        until(() -> {
            filter.onFrame(samples, out, 0, 1);
            return Arrays.equals(new byte[samples.length], out);
        });
        // 11 is not kept as given; the volume reads back as 1.
        session.setVolume(11);
        assertEquals(1, session.getVolume());
        session.onDestory();
    }

    @Test
    public void aBluetoothMicrophoneStartsScoAndFollowsItsState() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // SCO must be reported available outside calls, or starting it is not attempted.
        shadowOf(audio).setIsBluetoothScoAvailableOffCall(true);
        BluetoothMicTool tool = new BluetoothMicTool();
        BluetoothScoHelper helper = new BluetoothScoHelper();
        // Round 0 drives BluetoothMicTool and round 1 BluetoothScoHelper, with the same
        // expectations.
        for (int round = 0; round < 2; round++) {
            if (round == 0) tool.startAndRegister(app); else helper.start(app);
            // Idling delivers the connected-state broadcast to the started receiver, after which
            // SCO is expected to be on.
            app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                    .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(audio.isBluetoothScoOn());
            // Stopping turns SCO off and unregisters the receiver, leaving none registered.
            if (round == 0) tool.stopAndUnregister(app); else helper.stop(app);
            assertFalse(audio.isBluetoothScoOn());
            assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        }
    }
}

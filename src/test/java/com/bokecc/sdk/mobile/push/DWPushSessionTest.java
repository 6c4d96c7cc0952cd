package com.bokecc.sdk.mobile.push;

import static com.bokecc.sdk.mobile.live.LiveRoomTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import com.bokecc.sdk.mobile.push.chat.listener.OnChatMsgListener;
import com.bokecc.sdk.mobile.push.chat.model.ChatMsg;
import com.bokecc.sdk.mobile.push.chat.model.ChatUser;
import com.bokecc.sdk.mobile.push.core.DWPushConfig;
import com.bokecc.sdk.mobile.push.core.DWPushSession;
import com.bokecc.sdk.mobile.push.core.listener.DWOnPushStatusListener;
import com.bokecc.sdk.mobile.push.core.listener.OnLoginStatusListener;
import com.bokecc.sdk.mobile.push.core.service.HeartBeatIntentService;
import com.bokecc.sdk.mobile.push.exception.DWPushException;
import com.bokecc.sdk.mobile.push.view.DWTextureView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DWPushSessionTest {

    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void engineAndCameras() {
        if (DWPushEngine.getInstance() == null) {
            DWPushEngine.init(RuntimeEnvironment.getApplication(), true, true);
        }
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
    }

    /** Logs in as the room's publisher; completes with null or the failure. */
    static DWPushException login(StandInServer.Room room, String password) throws Exception {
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
        for (int i = 0; i < 400 && !result.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        return result.get(1, TimeUnit.SECONDS);
    }

    @Test
    public void thePublisherLogsInAndItsNodesAreRanked() throws Exception {
        StandInServer.Room room = StandInServer.get().openRoom("push-acct", "push-login", "Push lesson");
        assertTrue(DWPushEngine.getInstance().isSecure());
        try {
            DWPushEngine.init(RuntimeEnvironment.getApplication(), true, true);
            throw new AssertionError("a second init");
        } catch (ExceptionInInitializerError expected) {
        }
        assertTrue(login(room, "wrong").getErrorMessage().contains("password"));
        assertEquals(null, login(room, "publish"));
        assertEquals("Push lesson", DWPushSession.getInstance().getLiveRoomName());
        assertEquals(1, DWPushSession.getInstance().getRtmpNodes().size());
        assertTrue(DWPushSession.getInstance().getRtmpNodes().get(0).getConnectTime() < Long.MAX_VALUE);
        assertEquals(1000, DWPushSession.getInstance().getMaxBitrate());

        // A session that never prepared can be destroyed.
        java.lang.reflect.Field broadcasts = DWPushSession.class.getDeclaredField("localBroadcastManager");
        broadcasts.setAccessible(true);
        broadcasts.set(DWPushSession.getInstance(), null);
        DWPushSession.getInstance().onDestory();
    }

    private DWOnPushStatusListener status() {
        return (DWOnPushStatusListener) Proxy.newProxyInstance(DWOnPushStatusListener.class.getClassLoader(),
                new Class<?>[]{DWOnPushStatusListener.class}, (proxy, method, args) -> {
                    events.add(method.getName() + (args == null ? "" : " " + args[0]));
                    return null;
                });
    }

    /** Runs the heartbeat service once the session asks for it (when its stream is open), as the system would. */
    private static void runStartedService() throws InterruptedException {
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(HeartBeatIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(HeartBeatIntentService.class, started).create().startCommand(0, 1);
    }

    private static long tags(String stream, int type) {
        return StandInServer.get().tags(stream).stream().filter(t -> t[0] == type).count();
    }

    @Test
    public void aPushCreatesTheLiveBeatsAndStreamsUntilStopped() throws Exception {
        StandInServer.Room room = StandInServer.get().openRoom("push-acct", "push-live", "Push live");
        assertEquals(null, login(room, "publish"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DWTextureView preview = new DWTextureView(activity);
        activity.setContentView(preview);
        DWPushSession session = DWPushSession.getInstance();
        session.setTextureView(preview);
        DWPushConfig config = new DWPushConfig.DWPushConfigBuilder().fps(20).videoResolution(0).build();
        for (int push = 1; push <= 2; push++) {
            session.start(config, status());
            final String liveId = "push-push-live-" + push;
            until(() -> events.contains("onConfigMessage " + liveId));
            runStartedService();
            until(() -> room.pushLives.getOrDefault(liveId, 0) > 0);
            String stream = "/live/push-live?token=" + StandInServer.get().publisherToken(room) + "&liveid=" + liveId;
            until(() -> tags(stream, 0x12) == 1 && tags(stream, 9) > 2 && tags(stream, 8) > 2);
            session.stop();
            until(() -> room.pushLives.get(liveId) == -1);
        }
        assertTrue("the default bitrate goes out in kbps", StandInServer.get().requests("/api/live/create").stream()
                .anyMatch(q -> "push-live".equals(q.get("roomid")) && "450".equals(q.get("bitrate"))));
        session.onDestory();
    }

    @Test
    public void theRoomsChatCountAndKickOutReachThePublisher() throws Exception {
        StandInServer.Room room = StandInServer.get().openRoom("push-acct", "push-chat", "Push chat");
        assertEquals(null, login(room, "publish"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DWTextureView preview = new DWTextureView(activity);
        activity.setContentView(preview);
        DWPushSession session = DWPushSession.getInstance();
        session.setTextureView(preview);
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
        session.register(() -> events.add("kicked"));
        session.setBeautifulLevel(0, 11, 3);
        assertEquals(5, session.getWhiteLevel());
        assertEquals(5, session.getSkinBlurLevel());
        assertEquals(3, session.getPinkLevel());
        assertTrue(session.prepare(new DWPushConfig.DWPushConfigBuilder().build()));
        until(() -> !room.namespace.getAllClients().isEmpty());

        session.sendChatMsgToAll("hello class");
        until(() -> events.stream().anyMatch(e -> e.startsWith("public")));
        assertTrue(events.toString(), events.contains("public Teacher hello class true"));
        room.emit("custom_message", "{\"value\":{\"message\":\"quiz\"}}");
        until(() -> events.contains("custom quiz"));
        session.getRoomUserCount();
        until(() -> events.contains("count 1"));
        room.emit("kick_out", "{}");
        until(() -> events.contains("kicked"));
        session.unregisterAll();
        session.onDestory();
    }
}

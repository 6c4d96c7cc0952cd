/*
 * Exercises the speak (RTC) flow for video and voice calls: the viewer's request, the room's
 * accept, the SDP offer and the hang-up. The Before hook registers two Robolectric cameras, the
 * second facing front. It hands DWLive a proxy RtcClientListener that records each callback as its
 * name plus first argument, so tests wait for strings like "onEnterSpeak 640x480". Messages the
 * viewer sends are read back from the room's received lists, and the After hook stops DWLive.
 */
package com.bokecc.sdk.mobile.live;

import static com.bokecc.sdk.mobile.live.LiveRoomTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;

import com.bokecc.sdk.mobile.live.rtc.RtcClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.webrtc.SurfaceViewRenderer;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DWLiveRtcTest {

    /**
     * A copy-on-write list, because callbacks append from other threads while the test reads it.
     */
    private final List<String> rtcCalls = new CopyOnWriteArrayList<>();

    @Before
    public void frontCamera() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera 0 keeps CameraInfo's default facing, which is back; camera 1 faces front.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, front);
        DWLive.getInstance().setRtcClientParameters((RtcClient.RtcClientListener) Proxy.newProxyInstance(
                RtcClient.RtcClientListener.class.getClassLoader(), new Class<?>[]{RtcClient.RtcClientListener.class},
                (proxy, method, args) -> {
                    // Records the method name, plus " " and the first argument when there are
                    // arguments; returning null serves every callback.
                    rtcCalls.add(method.getName() + (args == null ? "" : " " + args[0]));
                    return null;
                }), new SurfaceViewRenderer(RuntimeEnvironment.getApplication()), new SurfaceViewRenderer(RuntimeEnvironment.getApplication()));
    }

    @After
    public void leave() {
        DWLive.getInstance().stop();
    }

    /** The viewer's offer among its speak messages (its candidates may come first). */
    private static JSONObject offer(StandInServer.Room room) throws Exception {
        // Waits until some speak_message holds an offer event, then parses the first one found,
        // skipping earlier candidate messages.
        until(() -> room.received("speak_message").stream().anyMatch(m -> m.toString().contains("\"event\":\"offer\"")));
        for (Object message : room.received("speak_message")) {
            if (message.toString().contains("\"event\":\"offer\"")) return new JSONObject(message.toString());
        }
        return null;
    }

    /**
     * Parses the most recent message of the event; with none received, get fails.
     */
    private static JSONObject last(StandInServer.Room room, String event) throws Exception {
        List<Object> sent = room.received(event);
        return new JSONObject(String.valueOf(sent.get(sent.size() - 1)));
    }

    @Test
    public void aVideoCallIsRequestedAcceptedNegotiatedAndHungUp() throws Exception {
        LiveRoomTestSupport ann = new LiveRoomTestSupport("room-rtc").join("Ann");
        // Speaking is enabled, and the test waits until the listener has seen it before asking to
        // speak.
        ann.room.emit("room_setting", "{\"allow_speak_interaction\":true}");
        until(() -> rtcCalls.contains("onAllowSpeakStatus true"));

        DWLive.getInstance().startRtcConnect();
        // Checked with no wait, so onCameraOpen must already be recorded when startRtcConnect
        // returns.
        assertTrue(rtcCalls.toString(), rtcCalls.stream().anyMatch(c -> c.startsWith("onCameraOpen")));
        until(() -> !ann.room.received("request_speak").isEmpty());
        assertEquals("audiovideo", last(ann.room, "request_speak").getString("type"));

        // The room accepts this viewer's session at 640x480, and onEnterSpeak must report that
        // resolution.
        ann.room.acceptSpeak(StandInServer.get().session(DWLive.getInstance().getViewer().getKey()), "640x480");
        until(() -> rtcCalls.contains("onEnterSpeak 640x480"));
        until(() -> !ann.room.received("speak_enter").isEmpty());
        JSONObject offer = offer(ann.room);
        // The offer goes to toid teacher. Its data field is a JSON string whose sdp has both audio
        // and video m-lines.
        assertEquals("teacher", offer.getString("toid"));
        String sdp = new JSONObject(offer.getString("data")).getString("sdp");
        assertTrue(sdp, sdp.contains("m=audio") && sdp.contains("m=video"));
        // Also waits for a speak_message whose event field is an empty string.
        until(() -> ann.room.received("speak_message").stream().anyMatch(m -> m.toString().contains("\"event\":\"\"")));

        // The local render is removed before hanging up. The call then ends with onDisconnectSpeak
        // and a hangup_interaction sent to the room.
        DWLive.getInstance().removeLocalRender();
        DWLive.getInstance().disConnectSpeak();
        until(() -> rtcCalls.contains("onDisconnectSpeak"));
        until(() -> !ann.room.received("hangup_interaction").isEmpty());
    }

    @Test
    public void aVoiceCallOffersAudioOnlyAndAnAcceptWithoutRequestIsIgnored() throws Exception {
        LiveRoomTestSupport ann = new LiveRoomTestSupport("room-voice").join("Ann");
        StandInServer.Session me = StandInServer.get().session(DWLive.getInstance().getViewer().getKey());
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The default uncaught-exception handler is swapped to collect errors raised on other
        // threads when an accept arrives with no request; finally restores it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            ann.room.acceptSpeak(me, "640x480");
            // A later announcement still reaching the listener shows the event stream kept working
            // after the unrequested accept.
            ann.room.emit("announcement", "{\"action\":\"release\",\"announcement\":\"after the accept\"}");
            ann.await("onAnnouncement");
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertTrue(uncaught.toString(), uncaught.isEmpty());
        // The accept with no request must not have started a call.
        assertFalse(rtcCalls.toString(), rtcCalls.stream().anyMatch(c -> c.startsWith("onEnterSpeak")));

        DWLive.getInstance().startVoiceRTCConnect();
        until(() -> !ann.room.received("request_speak").isEmpty());
        assertEquals("audio", last(ann.room, "request_speak").getString("type"));
        // Withdrawing the pending request sends cancel_request_speak. A second request is then
        // accepted at 0x0, and its offer must be audio-only.
        DWLive.getInstance().disConnectApplySpeak();
        until(() -> !ann.room.received("cancel_request_speak").isEmpty());
        DWLive.getInstance().startVoiceRTCConnect();
        ann.room.acceptSpeak(me, "0x0");
        String sdp = new JSONObject(offer(ann.room).getString("data")).getString("sdp");
        assertTrue(sdp, sdp.contains("m=audio") && !sdp.contains("m=video"));
        // Closing the camera also ends the call, which the wait for onDisconnectSpeak checks.
        DWLive.getInstance().closeCamera();
        until(() -> rtcCalls.contains("onDisconnectSpeak"));
    }
}

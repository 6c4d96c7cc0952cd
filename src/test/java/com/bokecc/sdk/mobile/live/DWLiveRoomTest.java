/*
 * Checks that the room's socket events reach the DWLive listener, and how history and the
 * user-count timer behave. The room emits raw events, and the test waits for the matching callback
 * by name. History is built up in one session, DWLive is stopped and started again, and later
 * viewers joined to the same room object see what the server replays to them. Each viewer's join
 * takes over the singleton DWLive, so messages are always sent as the latest viewer.
 */
package com.bokecc.sdk.mobile.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bokecc.sdk.mobile.live.pojo.Answer;
import com.bokecc.sdk.mobile.live.pojo.BroadCastMsg;
import com.bokecc.sdk.mobile.live.pojo.ChatMessage;
import com.bokecc.sdk.mobile.live.pojo.Question;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DWLiveRoomTest {

    @After
    public void leave() {
        DWLive.getInstance().stop();
    }

    @Test
    public void theRoomsEventsReachTheListener() throws Exception {
        LiveRoomTestSupport viewer = new LiveRoomTestSupport("room-events").join("Ann");
        viewer.room.emit("announcement", "{\"action\":\"release\",\"announcement\":\"Quiz at ten\"}");
        assertEquals("Quiz at ten", viewer.await("onAnnouncement")[1]);
        // getAnnouncement keeps the last released announcement after the callback.
        assertEquals("Quiz at ten", DWLive.getInstance().getAnnouncement());
        viewer.room.broadcast("Welcome");
        assertEquals("Welcome", viewer.await("onBroadcastMsg")[0]);
        viewer.room.emit("ban_stream", "{\"reason\":\"rules\"}");
        assertEquals("rules", viewer.await("onBanStream")[0]);
        viewer.room.emit("unban_stream");
        viewer.await("onUnbanStream");
        viewer.room.emit("switch_source", "line 2");
        assertEquals("line 2", viewer.await("onSwitchSource")[0]);
        // Two room_setting events change layout_video_main; the awaited onSwitchVideoDoc is
        // expected to carry false, the second setting's value.
        viewer.room.emit("room_setting", "{\"allow_speak_interaction\":true,\"layout_video_main\":\"true\"}");
        viewer.room.emit("room_setting", "{\"allow_speak_interaction\":true,\"layout_video_main\":\"false\"}");
        assertEquals(false, viewer.await("onSwitchVideoDoc")[0]);
        // The name change shows up on the viewer later, so the loop polls up to 15 s.
        DWLive.getInstance().changeNickName("Annie");
        for (int i = 0; i < 300 && !"Annie".equals(DWLive.getInstance().getViewer().getName()); i++) Thread.sleep(50);
        assertEquals("Annie", DWLive.getInstance().getViewer().getName());
        viewer.room.emit("end_stream", "{\"value\":{\"endNormal\":false}}");
        assertEquals(false, viewer.await("onStreamEnd")[0]);
        // The kick_out_type string "10" arrives as the int 10. The session then ends, and the loop
        // waits up to 15 s for the room's client list to empty.
        viewer.room.emit("kick_out", "{\"kick_out_type\":\"10\"}");
        assertEquals(10, viewer.await("onKickOut")[0]);
        for (int i = 0; i < 300 && !viewer.room.namespace.getAllClients().isEmpty(); i++) Thread.sleep(50);
        assertTrue("kick out stops the session", viewer.room.namespace.getAllClients().isEmpty());
    }

    /** History with a broadcast, questions and answers, one of them private to another viewer. */
    @Test
    public void historyLoadsBeforeInitFinishedWithOthersPrivateAnswersLeftOut() throws Exception {
        LiveRoomTestSupport ann = new LiveRoomTestSupport("room-history").join("Ann");
        ann.room.broadcast("Welcome");
        DWLive.getInstance().sendQuestionMsg("Why is the sky blue?");
        ann.room.answer(((Question) ann.await("onQuestion")[0]).getId(), "Rayleigh scattering", true);
        ann.await("onAnswer");
        DWLive.getInstance().sendPublicChatMsg("Hello");
        ann.await("onPublicChatMessage");
        // Stop, clear the recorded calls, then start(null) again, so the callbacks that follow
        // come only from the restart.
        DWLive.getInstance().stop();
        ann.calls.clear();
        DWLive.getInstance().start(null);
        // The first history chat message is the public "Hello".
        assertTrue(((ArrayList<ChatMessage>) ann.await("onHistoryChatMessage")[0]).get(0).isPublic());
        // Ann's own question was answered with the private flag set, and it is replayed with
        // isPrivate 1.
        assertEquals("the answer to her own question stays private", 1, ((Answer) ann.await("onAnswer")[0]).getIsPrivate());

        // Bob joins the same room object, so he shares its history, including the earlier
        // broadcast.
        LiveRoomTestSupport bob = new LiveRoomTestSupport(ann.room).join("Bob");
        assertEquals("Welcome", ((ArrayList<BroadCastMsg>) bob.await("onHistoryBroadcastMsg")[0]).get(0).getContent());
        // DWLive now acts as Bob, so this question is his.
        DWLive.getInstance().sendQuestionMsg("What about sunsets?");
        String sunsets = ((Question) bob.await("onQuestion")[0]).getId();
        // Publishing the question and answering it with the private flag off makes both visible to
        // every viewer.
        ann.room.publishQuestion(sunsets);
        ann.room.answer(sunsets, "Longer path", false);
        bob.await("onAnswer");

        LiveRoomTestSupport carol = new LiveRoomTestSupport(ann.room).join("Carol");
        // Carol gets only Bob's published question and its public answer. Ann's question and her
        // private answer are left out, and no onException is raised.
        assertEquals(1, carol.all("onQuestion").size());
        assertEquals(sunsets, ((Question) carol.all("onQuestion").get(0)[0]).getId());
        assertEquals(1, carol.all("onAnswer").size());
        assertEquals("Longer path", ((Answer) carol.all("onAnswer").get(0)[0]).getContent());
        assertFalse(carol.names().contains("onException"));
    }

    /** The count is asked every 15 s, once the socket is up; a failed reconnect must not add a second asker. */
    @Test
    public void aFailedReconnectLeavesOneUserCountTimer() throws Exception {
        LiveRoomTestSupport viewer = new LiveRoomTestSupport("room-reconnect").join("Ann");
        // reconnect_failed is emitted right after joining, and the wait starts from here.
        viewer.room.emit("reconnect_failed");
        long reconnected = System.currentTimeMillis();
        // 16 s covers one interval. Only one room_user_count must arrive, so a second timer would
        // have added another.
        Thread.sleep(16000);
        assertEquals(1, viewer.room.received("room_user_count").size());
        assertEquals(1, viewer.await("onUserCountMessage")[0]);
        // The elapsed time must stay under 29 s, because a longer wait would let a single timer
        // ask twice and hide a duplicate.
        assertTrue(System.currentTimeMillis() - reconnected < 29000);
    }
}

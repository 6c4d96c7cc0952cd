/*
 * Robolectric tests of DWLive's chat and question features against a LiveRoomTestSupport room.
 * Each test joins a named room as Ann and sends through DWLive. It then checks what the room
 * received and which listener callbacks fired, with await handing back a callback's arguments and
 * room.emit pushing server events. The After hook stops the DWLive singleton so no session carries
 * into the next test.
 */
package com.bokecc.sdk.mobile.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bokecc.sdk.mobile.live.pojo.Answer;
import com.bokecc.sdk.mobile.live.pojo.ChatMessage;
import com.bokecc.sdk.mobile.live.pojo.PrivateChatInfo;
import com.bokecc.sdk.mobile.live.pojo.Question;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DWLiveChatTest {

    @After
    public void leave() {
        DWLive.getInstance().stop();
    }

    @Test
    public void chatMessagesGoOutAndComeBack() throws Exception {
        LiveRoomTestSupport ann = new LiveRoomTestSupport("room-chat").join("Ann");
        String me = DWLive.getInstance().getViewer().getId();
        DWLive.getInstance().sendPublicChatMsg("hello all");
        // The viewer's own public message comes back through the room as onPublicChatMessage,
        // attributed to the joined name.
        ChatMessage chat = (ChatMessage) ann.await("onPublicChatMessage")[0];
        assertEquals("hello all", chat.getMessage());
        assertEquals("Ann", chat.getUserName());

        DWLive.getInstance().sendPrivateChatMsg("teacher", "psst");
        PrivateChatInfo self = (PrivateChatInfo) ann.await("onPrivateChatSelf")[0];
        assertEquals("psst", self.getMsg());
        // The room's copy of the outgoing private_chat event names the receiver in touserid.
        assertEquals("teacher", new JSONObject((String) ann.room.received("private_chat").get(0)).getString("touserid"));
        // An incoming private message addressed to this viewer's id arrives through onPrivateChat,
        // separate from the onPrivateChatSelf echo of a sent one.
        ann.room.emit("private_chat", new JSONObject().put("fromuserid", "teacher").put("fromusername", "Teacher")
                .put("touserid", me).put("msg", "see me").put("time", "10:00:00").toString());
        assertEquals("see me", ((PrivateChatInfo) ann.await("onPrivateChat")[0]).getMsg());

        ann.room.emit("custom_message", "{\"message\":\"confetti\"}");
        assertEquals("confetti", ann.await("onCustomMessage")[0]);
        // A silenced user's message has its own callback, not the public chat one.
        ann.room.emit("silence_user_chat_message", "{\"userid\":\"v9\",\"username\":\"Zed\",\"msg\":\"spam\",\"time\":\"10:00:01\"}");
        assertEquals("spam", ((ChatMessage) ann.await("onSilenceUserChatMessage")[0]).getMessage());
        // chat_log_manage's status is passed on as the string "2".
        ann.room.emit("chat_log_manage", "{\"status\":\"2\"}");
        assertEquals("2", ann.await("onChatMessageStatus")[0]);
        // ban and unban deliver userId as an int, so the assertions compare with 7, not "7".
        ann.room.emit("ban_chat", "{\"userId\":7}");
        assertEquals(7, ann.await("onBanChat")[0]);
        ann.room.emit("unban_chat", "{\"userId\":7}");
        assertEquals(7, ann.await("onUnBanChat")[0]);
    }

    @Test
    public void questionsAndAnswersGoThroughTheRoom() throws Exception {
        LiveRoomTestSupport ann = new LiveRoomTestSupport("room-qa").join("Ann");
        DWLive.getInstance().sendQuestionMsg("Is it on the test?");
        Question question = (Question) ann.await("onQuestion")[0];
        assertEquals("Is it on the test?", question.getContent());
        // The room publishes and answers the id that onQuestion reported, closing the loop from
        // asking to answer.
        ann.room.publishQuestion(question.getId());
        assertEquals(question.getId(), ann.await("onPublishQuestion")[0]);
        ann.room.answer(question.getId(), "Yes", false);
        assertEquals("Yes", ((Answer) ann.await("onAnswer")[0]).getContent());
        ann.room.emit("private_question", new JSONObject().put("userid", "v9").put("username", "Zed")
                .put("msg", "Just me?").put("time", "10:00:02").toString());
        assertEquals("Just me?", ((ChatMessage) ann.await("onPrivateQuestionChatMessage")[0]).getMessage());
        // The private answer arrives as a ChatMessage whose user name comes from fromusername.
        ann.room.emit("private_answer", new JSONObject().put("fromuserid", "teacher").put("fromusername", "Teacher")
                .put("msg", "Only you").put("time", "10:00:03").toString());
        ChatMessage privateAnswer = (ChatMessage) ann.await("onPrivateAnswerChatMessage")[0];
        assertEquals("Only you", privateAnswer.getMessage());
        assertEquals("Teacher", privateAnswer.getUserName());
    }

    @Test
    public void aTemplateWithoutChatSendsNothing() throws Exception {
        LiveRoomTestSupport ann = new LiveRoomTestSupport("room-no-chat");
        // Set before join so the room is entered with chat turned off.
        ann.room.chatView = "0";
        ann.join("Ann");
        DWLive.getInstance().sendPublicChatMsg("anyone?");
        DWLive.getInstance().sendPrivateChatMsg("teacher", "anyone?");
        // Each blocked send reports through onInformation instead of reaching the room: two sends,
        // two notices.
        assertEquals(2, ann.all("onInformation").size());
        ann.room.emit("chat_message", "{\"userid\":\"v9\",\"username\":\"Zed\",\"msg\":\"hi\",\"time\":\"10:00:01\"}");
        // The custom message is emitted after the chat one, so once it is awaited the chat event
        // has been handled before the empty checks run.
        ann.room.emit("custom_message", "{\"message\":\"after\"}");
        ann.await("onCustomMessage");
        // Nothing went out as chat_message, and the incoming chat never reached
        // onPublicChatMessage.
        assertTrue(ann.room.received("chat_message").isEmpty());
        assertTrue(ann.all("onPublicChatMessage").isEmpty());
    }
}

/*
 * Drives one joined viewer through the room's interactive features in a single session: roll call,
 * single- and multi-choice votes, a lottery win and a prize. For each one the room emits a start
 * event, the test waits for the named listener callback, then calls the DWLive sender and reads
 * back what the room received. Each answer must carry the id the room last announced. DWLive is
 * used through getInstance(), so the After hook stops it to leave no open session behind.
 */
package com.bokecc.sdk.mobile.live;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DWLiveInteractionTest {

    @After
    public void leave() {
        DWLive.getInstance().stop();
    }

    /**
     * Polls every 50 ms for up to 200 rounds, about 10 s, until the room holds at least count
     * payloads for event, then parses the count-th one. If the wait runs out, the list get(count -
     * 1) throws instead of an assertion failing.
     */
    private static JSONObject received(LiveRoomTestSupport viewer, String event, int count) throws Exception {
        for (int i = 0; i < 200 && viewer.room.received(event).size() < count; i++) Thread.sleep(50);
        return new JSONObject((String) viewer.room.received(event).get(count - 1));
    }

    @Test
    public void rollCallVotesLotteryAndPrizes() throws Exception {
        LiveRoomTestSupport ann = new LiveRoomTestSupport("room-interaction").join("Ann");
        // The logged-in viewer's id, used to check the roll-call answer and to address the lottery
        // win and prize to this viewer.
        String me = DWLive.getInstance().getViewer().getId();

        ann.room.emit("start_rollcall", "{\"duration\":30,\"rollcallId\":\"rc1\",\"publisherId\":\"teacher\"}");
        assertEquals(30, ann.await("onRollCall")[0]);
        // sendRollCall takes no ids; the assertions show it answers the roll call announced just
        // above, rc1, as this viewer.
        DWLive.getInstance().sendRollCall();
        JSONObject rollCall = received(ann, "answer_rollcall", 1);
        assertEquals("rc1", rollCall.getString("rollcallId"));
        assertEquals(me, rollCall.getString("userId"));

        ann.room.emit("start_vote", "{\"voteCount\":4,\"voteType\":1,\"voteId\":\"vote1\",\"publisherId\":\"teacher\"}");
        assertEquals(4, ann.await("onVoteStart")[0]);
        DWLive.getInstance().sendVoteResult(2);
        assertEquals(2, received(ann, "reply_vote", 1).getInt("voteOption"));
        // A multi-choice reply is the second reply_vote message, with voteOption sent as a JSON
        // array, here [0,3].
        DWLive.getInstance().sendVoteResult(new ArrayList<>(Arrays.asList(0, 3)));
        JSONObject multi = received(ann, "reply_vote", 2);
        assertEquals("vote1", multi.getString("voteId"));
        assertEquals("[0,3]", multi.getJSONArray("voteOption").toString());
        ann.room.emit("stop_vote", "{}");
        ann.await("onVoteStop");
        ann.room.emit("vote_result", "{\"voteId\":\"vote1\",\"answerCount\":1}");
        assertEquals(1, ((JSONObject) ann.await("onVoteResult")[0]).getInt("answerCount"));

        ann.room.emit("start_lottery", "{\"lotteryId\":\"lot1\"}");
        assertEquals("lot1", ann.await("onStartLottery")[0]);
        // The winner's viewerId is this viewer's, so onLotteryResult reports true with the lottery
        // code X7.
        ann.room.emit("win_lottery", new JSONObject().put("remainNum", 0).put("lotteryCode", "X7")
                .put("viewerId", me).put("viewerName", "Ann").put("lotteryId", "lot1").toString());
        Object[] result = ann.await("onLotteryResult");
        assertEquals(true, result[0]);
        assertEquals("X7", result[1]);
        ann.room.emit("stop_lottery", "{\"lotteryId\":\"lot1\"}");
        assertEquals("lot1", ann.await("onStopLottery")[0]);

        ann.room.emit("prize_send", new JSONObject().put("viewerId", me).put("viewerName", "Ann").put("type", 2).toString());
        assertEquals(2, ann.await("onPrizeSend")[0]);
    }
}

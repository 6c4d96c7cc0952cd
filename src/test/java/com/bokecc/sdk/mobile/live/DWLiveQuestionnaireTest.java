/*
 * Takes questionnaires and practices from publication through answering to statistics for one
 * joined viewer. The room publishes a JSON questionnaire or practice, and the test waits for the
 * listener callback and answers through DWLive. The room then publishes counts, in which the
 * single answer must show up. Stopping, closing, an external questionnaire and a failed submit are
 * checked too. submit() wraps sendQuestionnaireAnswer's listener in a future so its success flag
 * can be read in line.
 */
package com.bokecc.sdk.mobile.live;

import static org.junit.Assert.assertEquals;

import com.bokecc.sdk.mobile.live.pojo.PracticeInfo;
import com.bokecc.sdk.mobile.live.pojo.PracticeStatisInfo;
import com.bokecc.sdk.mobile.live.pojo.PracticeSubmitResultInfo;
import com.bokecc.sdk.mobile.live.pojo.QuestionnaireInfo;
import com.bokecc.sdk.mobile.live.pojo.QuestionnaireStatisInfo;
import com.bokecc.sdk.mobile.live.socket.SocketQuestionnaireHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DWLiveQuestionnaireTest {

    @After
    public void leave() {
        DWLive.getInstance().stop();
    }

    /**
     * Blocks up to 20 s for onSubmitResult and returns {success, msg}; if the listener never
     * fires, get throws TimeoutException.
     */
    private static Object[] submit(String questionnaireId, String answers) throws Exception {
        final CompletableFuture<Object[]> result = new CompletableFuture<>();
        DWLive.getInstance().sendQuestionnaireAnswer(new SocketQuestionnaireHandler.QuestionnaireListener() {
            @Override
            public void onSubmitResult(boolean success, String msg) {
                result.complete(new Object[]{success, msg});
            }
        }, questionnaireId, answers);
        return result.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void aQuestionnaireIsPublishedAnsweredAndCounted() throws Exception {
        LiveRoomTestSupport ann = new LiveRoomTestSupport("room-questionnaire").join("Ann");
        // Two options for subject s1; o2, Blue at index 1, is the one marked correct.
        JSONArray options = new JSONArray().put(new JSONObject().put("id", "o1").put("index", 0).put("content", "Red"))
                .put(new JSONObject().put("id", "o2").put("index", 1).put("content", "Blue").put("correct", 1));
        ann.room.publishQuestionnaire(new JSONObject().put("id", "qn1").put("title", "Colours").put("subjects",
                new JSONArray().put(new JSONObject().put("id", "s1").put("index", 0).put("type", 0)
                        .put("content", "Sky?").put("options", options))));
        QuestionnaireInfo published = (QuestionnaireInfo) ann.await("onQuestionnairePublish")[0];
        assertEquals("Colours", published.getTitle());
        assertEquals("Blue", published.getSubjects().get(0).getOptions().get(1).getContent());

        // answers is a JSON array string of {subjectId, selectedOptionIds}. Choosing o2 makes
        // option index 1 show one selection in the statistics below.
        assertEquals(true, submit("qn1", "[{\"subjectId\":\"s1\",\"selectedOptionIds\":[\"o2\"]}]")[0]);
        ann.room.publishQuestionnaireStatis("qn1");
        QuestionnaireStatisInfo statis = (QuestionnaireStatisInfo) ann.await("onQuestionnaireStatis")[0];
        assertEquals(1, statis.getSubmitAnswerViewerCount());
        assertEquals(1, statis.getSubjects().get(0).getOptions().get(1).getSelectedCount());
        ann.room.emit("questionnaire_publish_stop", "{\"questionnaireId\":\"qn1\"}");
        assertEquals("qn1", ann.await("onQuestionnaireStop")[0]);

        ann.room.publishExternalQuestionnaire("https://survey.example/form", "Feedback");
        // The external questionnaire callback carries the URL at index 0 and the title at index 1.
        assertEquals("Feedback", ann.await("onExeternalQuestionnairePublish")[1]);
        // fetchQuestionnaire asks again, and the answer comes as a second
        // onExeternalQuestionnairePublish call; the loop waits up to 10 s for it.
        DWLive.getInstance().fetchQuestionnaire();
        for (int i = 0; i < 200 && ann.all("onExeternalQuestionnairePublish").size() < 2; i++) Thread.sleep(50);
        assertEquals("https://survey.example/form", ann.all("onExeternalQuestionnairePublish").get(1)[0]);
    }

    @Test
    public void aFailedSubmitReachesTheListener() throws Exception {
        new LiveRoomTestSupport("room-questionnaire-missing").join("Ann");
        // An unknown questionnaire id with an empty answer list must make onSubmitResult report
        // false.
        assertEquals(false, submit("no-such-questionnaire", "[]")[0]);
    }

    @Test
    public void aPracticeIsPublishedAnsweredAndCounted() throws Exception {
        LiveRoomTestSupport ann = new LiveRoomTestSupport("room-practice").join("Ann");
        // Published with 4 as the third argument, which the option count of 4 checked below
        // matches.
        ann.room.publishPractice("p1", 0, 4, "B");
        assertEquals("p1", ((PracticeInfo) ann.await("onPracticePublish")[0]).getId());
        // getRealTimePractice delivers the current practice again as a second onPracticePublish
        // call, polled for up to 10 s.
        DWLive.getInstance().getRealTimePractice();
        for (int i = 0; i < 200 && ann.all("onPracticePublish").size() < 2; i++) Thread.sleep(50);
        assertEquals(4, ((PracticeInfo) ann.all("onPracticePublish").get(1)[0]).getOptions().size());

        // Answering B gives answerResult 1 and, as the only answer, one correct person and a rate
        // of "100%".
        DWLive.getInstance().sendPracticeAnswer("p1", new ArrayList<>(Collections.singletonList("B")));
        PracticeSubmitResultInfo result = (PracticeSubmitResultInfo) ann.await("onPracticeSubmitResult")[0];
        assertEquals(1, result.getAnswerResult());
        DWLive.getInstance().getPracticeStatis("p1");
        PracticeStatisInfo statis = (PracticeStatisInfo) ann.await("onPracticStatis")[0];
        assertEquals(1, statis.getCorrectPersonNum());
        assertEquals("100%", statis.getCorrectRate());

        // endPractice(false) must lead to onPracticeStop and endPractice(true) to onPracticeClose,
        // each carrying the id p1.
        ann.room.endPractice(false);
        assertEquals("p1", ann.await("onPracticeStop")[0]);
        ann.room.endPractice(true);
        assertEquals("p1", ann.await("onPracticeClose")[0]);
    }
}

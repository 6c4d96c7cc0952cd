/*
 * Turns questionnaire events from the live socket into DWLiveListener callbacks and fetches or
 * submits questionnaires over HTTP. Each register method attaches one listener to the socket. The
 * publish and statistics listeners use the event's questionnaireId to fetch details over HTTP,
 * sending the viewer's key as a sessionid cookie. fetchQuestionnaire and submitQuestionnaire each
 * start a new thread, so their callbacks run on that thread, not on the caller's. JSON failures
 * are printed or logged instead of reaching the listener, except in submitQuestionnaire, which
 * reports them as a failed submit.
 */
package com.bokecc.sdk.mobile.live.socket;

import android.util.Log;

import com.bokecc.sdk.mobile.live.DWLiveListener;
import com.bokecc.sdk.mobile.live.pojo.QuestionnaireInfo;
import com.bokecc.sdk.mobile.live.pojo.QuestionnaireStatisInfo;
import com.bokecc.sdk.mobile.live.pojo.RoomInfo;
import com.bokecc.sdk.mobile.live.pojo.Viewer;
import com.bokecc.sdk.mobile.live.util.ApiConstant;
import com.bokecc.sdk.mobile.live.util.HttpUtil;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link Socket}问卷事件回调处理类
 */
public class SocketQuestionnaireHandler {

    // Log信息
    private static final String TAG = "SocketQuestionnaire";
    /**
     * Timeout passed to HttpUtil.retrieve by retrieveDatas and submitQuestionnaire; the publish
     * listener passes its own 5000 instead.
     */
    private static final int REQUEST_TIME_OUT = 10000;

    /**
     * 注册questionnaire_publish事件
     *
     * @param dwLiveListener 回调接口
     * @param socket         通信使用
     */
    public void registQuestionnaireListener(final DWLiveListener dwLiveListener, Socket socket, final boolean isSecure, final Viewer viewer) {
        // With a null listener or socket, nothing is registered and the caller is not told.
        if (dwLiveListener == null || socket == null) {
            return;
        }
        // questionnaire_publish事件监听器
        Emitter.Listener onQuestionnaireListener = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try {
                    JSONObject dataJsonObject = new JSONObject(args[0].toString());
                    String createUrl = HttpUtil.getUrl("https://survey.service-host.example/api/questionnaire/info", isSecure);
                    String questionUrl = createUrl + "?questionnaireId=" + dataJsonObject.getString("questionnaireId");
                    String retrieve = HttpUtil.retrieve(questionUrl, 5000, "sessionid=" + viewer.getKey());
                    // A null response means the request failed, so the error is logged and
                    // onQuestionnairePublish is not called.
                    if (retrieve == null) {
                        Log.e(TAG, "获取问卷的详细信息失败");
                        return;
                    }
                    JSONObject resultJson = new JSONObject(retrieve);
                    if (resultJson.getBoolean("success")) {
                        // datas is read with getString and parsed again, so it is accepted either
                        // as a nested object or as JSON text.
                        JSONObject dataJson = new JSONObject(resultJson.getString("datas"));
                        JSONObject qstJson = dataJson.getJSONObject("questionnaire");
                        QuestionnaireInfo questionnaire = new QuestionnaireInfo(qstJson);
                        dwLiveListener.onQuestionnairePublish(questionnaire);
                    } else {
                        // errorCode is required here; if it is absent, getInt throws and the catch
                        // below prints the trace instead.
                        Log.e(TAG, "获取问卷的详细信息失败，错误码 " + resultJson.getInt("errorCode"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        // Only events that arrive after this call reach the listener.
        socket.on("questionnaire_publish", onQuestionnaireListener);
    }

    /**
     * 注册questionnaire_publish_stop事件
     *
     * @param dwLiveListener 回调接口
     * @param socket         通信使用
     */
    public void registQuestionnaireStopListener(final DWLiveListener dwLiveListener, Socket socket) {
        if (dwLiveListener == null || socket == null) {
            return;
        }
        // questionnaire_publish_stop事件监听器
        Emitter.Listener onQuestionnaireStopListener = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try {
                    JSONObject resultJson = new JSONObject(args[0].toString());
                    // The questionnaireId is passed through as it is, with no HTTP lookup.
                    dwLiveListener.onQuestionnaireStop(resultJson.getString("questionnaireId"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        socket.on("questionnaire_publish_stop", onQuestionnaireStopListener);
    }

    /**
     * 注册external_questionnaire_publish事件（数据 {"url","title"}）
     *
     * @param dwLiveListener 回调接口
     * @param socket         通信使用
     */
    public void registExeternalQuestionnaireListener(final DWLiveListener dwLiveListener, Socket socket, final boolean isSecure, final Viewer viewer) {
        if (dwLiveListener == null || socket == null) {
            return;
        }
        socket.on(SocketEventString.EXTERANL_QUESTIONNAIRE_PUBLISH, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try {
                    JSONObject external = new JSONObject(args[0].toString());
                    // Both url and title are required; if either is missing, no callback is made.
                    dwLiveListener.onExeternalQuestionnairePublish(external.getString("url"), external.getString("title"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 注册questionnaire_publish_statis事件：按数据里的questionnaireId取问卷统计
     *
     * @param dwLiveListener 回调接口
     * @param socket         通信使用
     */
    public void registQuestionnaireStatisListener(final DWLiveListener dwLiveListener, Socket socket, final boolean isSecure, final Viewer viewer) {
        if (dwLiveListener == null || socket == null) {
            return;
        }
        socket.on(SocketEventString.QUESTIONNAIRE_PUBLISH_STATIS, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try {
                    // Only the id is taken from the event; the statistics themselves come from the
                    // HTTP request below.
                    String questionnaireId = new JSONObject(args[0].toString()).getString("questionnaireId");
                    JSONObject datas = retrieveDatas(HttpUtil.getUrl(ApiConstant.QUESTIONNAIRE_PUBLISH_STATIS, isSecure)
                            + "?questionnaireId=" + questionnaireId, viewer);
                    // A null result means the request failed or was refused, and retrieveDatas has
                    // already logged it.
                    if (datas != null) {
                        dwLiveListener.onQuestionnaireStatis(new QuestionnaireStatisInfo(datas.getJSONObject("questionnaire")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 获取已发布的课外问卷（应答 datas {"url","title"}），有则回调onExeternalQuestionnairePublish
     */
    public void fetchQuestionnaire(final DWLiveListener dwLiveListener, final boolean isSecure, final Viewer viewer) {
        // Checks viewer here because retrieveDatas reads viewer.getKey() for the cookie.
        if (dwLiveListener == null || viewer == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject datas = retrieveDatas(HttpUtil.getUrl(ApiConstant.QUESTIONNAIRE_INFO, isSecure), viewer);
                    // The callback runs only when the server returned a url; title is then
                    // required as well, or the catch logs a parse failure.
                    if (datas != null && datas.has("url")) {
                        dwLiveListener.onExeternalQuestionnairePublish(datas.getString("url"), datas.getString("title"));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "parse external questionnaire failed");
                }
            }
        }).start();
    }

    /**
     * GET with the viewer's session cookie; the answer's datas (an object or JSON text), or null
     * when the request or the server failed.
     */
    private JSONObject retrieveDatas(String url, Viewer viewer) throws JSONException {
        // The viewer's key goes in as a sessionid cookie, the same way the socket listeners send
        // it.
        String retrieve = HttpUtil.retrieve(url, REQUEST_TIME_OUT, "sessionid=" + viewer.getKey());
        if (retrieve == null) {
            Log.e(TAG, "request failed: " + url);
            return null;
        }
        JSONObject resultJson = new JSONObject(retrieve);
        // success is required, while msg is read with optString, so a missing message is logged as
        // an empty string.
        if (!resultJson.getBoolean("success")) {
            Log.e(TAG, "request refused: " + resultJson.optString("msg"));
            return null;
        }
        return new JSONObject(resultJson.getString("datas"));
    }

    /**
     * 提交问卷
     *
     * @param listener        问卷提交回调接口
     * @param viewer          本地参播者
     * @param roomInfo        房间信息
     * @param isSecure        是否是https请求
     * @param userId          账户的id
     * @param questionnaireid 问卷id
     * @param answer          问卷答案字符串
     */
    public void submitQuestionnaire(final QuestionnaireListener listener, final Viewer viewer, final RoomInfo roomInfo, final boolean isSecure, final String userId, final String questionnaireid, final String answer) {
        // The request and the listener callback both run on this new thread, not on the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Six parameters go into the query string, with answer sent as one string under
                // "answers".
                Map<String, String> params = new HashMap<String, String>();
                params.put("userid", userId);
                params.put("roomid", roomInfo.getId());
                params.put("questionnaireid", questionnaireid);
                params.put("viewerid", viewer.getId());
                params.put("viewername", viewer.getName());
                params.put("answers", answer);
                String createUrl = HttpUtil.getUrl("https://survey.service-host.example/api/questionnaire/submit", isSecure);
                String questionUrl = createUrl + "?" + HttpUtil.createQueryString(params);
                String retrieve = HttpUtil.retrieve(questionUrl, REQUEST_TIME_OUT, "sessionid=" + viewer.getKey());
                try {
                    if (retrieve == null) {
                        // A null response gives a failed result with a fixed message and no server
                        // text.
                        listener.onSubmitResult(false, "提交问卷失败！");
                        return;
                    }
                    JSONObject resultJson = new JSONObject(retrieve);
                    // The server's success flag and msg are passed through; if either is missing,
                    // the catch below reports a failure with the same fixed message.
                    listener.onSubmitResult(resultJson.getBoolean("success"), resultJson.getString("msg"));

                } catch (JSONException e) {
                    Log.e(TAG, "parse data failed");
                    listener.onSubmitResult(false, "提交问卷失败！");
                }
            }
        }).start();
    }


    /**
     * 问卷提交回调接口
     */
    public interface QuestionnaireListener {

        /**
         * 提交问卷的回调接口
         *
         * @param success 是否成功
         * @param msg     描述信息
         */
        void onSubmitResult(boolean success, String msg);
    }

}

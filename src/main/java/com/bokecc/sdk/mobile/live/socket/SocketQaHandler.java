/*
 * Registers socket.io listeners for question, answer and private chat events, and emits the local
 * viewer's own questions. Each regist method returns silently if any argument is null; otherwise
 * it attaches an Emitter.Listener. On every event that listener checks the TemplateInfo visibility
 * flag: qa view for question and answer events, chat view for private ones. If the flag allows it,
 * the listener parses args[0] as JSON and passes a model object or id to the DWLiveListener. JSON
 * errors are logged and that one event is dropped. sendQuestionMsg applies the same qa view check
 * before it emits.
 */
package com.bokecc.sdk.mobile.live.socket;

import android.util.Log;

import com.bokecc.sdk.mobile.live.DWLiveListener;
import com.bokecc.sdk.mobile.live.pojo.Answer;
import com.bokecc.sdk.mobile.live.pojo.ChatMessage;
import com.bokecc.sdk.mobile.live.pojo.Question;
import com.bokecc.sdk.mobile.live.pojo.TemplateInfo;
import com.bokecc.sdk.mobile.live.pojo.Viewer;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link SocketQaHandler}在线交流模块的回调处理类
 */
public final class SocketQaHandler {

    // Log信息
    private static final String TAG = "SocketQaHandler";
    /**
     * Sent through onInformation when sendQuestionMsg refuses to send because the qa view is
     * hidden.
     */
    private static final String NO_QUESTION_AUTHORITY = "您没有提问的权限";

    // 栏目的显隐状态
    private static final String FLAG_VIEW_INVISIBLE = "0";

    /**
     * 注册question事件
     *
     * @param dwLiveListener 回调接口
     * @param socket         通信使用
     */
    public void registQuestionListener(final DWLiveListener dwLiveListener, Socket socket, final TemplateInfo templateInfo) {
        // If an argument is null, the listener is never attached and no error is reported.
        if (dwLiveListener == null || socket == null || templateInfo == null) {
            return;
        }
        // question事件监听器
        Emitter.Listener onQuestionListener = new Emitter.Listener() {

            @Override
            public void call(Object... args) {
                // 问答主持隐藏，不处理
                if (FLAG_VIEW_INVISIBLE.equals(templateInfo.getQaView())) {
                    return;
                }
                try {
                    // The whole payload object goes to Question, so its fields are read there.
                    JSONObject questionJsonObject = new JSONObject((String) args[0]);
                    dwLiveListener.onQuestion(new Question(questionJsonObject));
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        };
        socket.on("question", onQuestionListener);
    }

    /**
     * 注册publish_question事件
     *
     * @param dwLiveListener 回调接口
     * @param socket         通信使用
     */
    public void registPublishQuestionListener(final DWLiveListener dwLiveListener, Socket socket, final TemplateInfo templateInfo) {
        if (dwLiveListener == null || socket == null || templateInfo == null) {
            return;
        }
        // publish_question事件监听器
        Emitter.Listener onPublishQuestionListener = new Emitter.Listener() {

            @Override
            public void call(Object... args) {
                // 问答状态置为不可见时，直接返回
                if (FLAG_VIEW_INVISIBLE.equals(templateInfo.getQaView())) {
                    return;
                }
                try {
                    // toString rather than a cast, then a second parse. The "value" field is
                    // itself a JSON string, so {"value":"{\"questionId\":\"q1\"}"} yields "q1".
                    JSONObject dataJsonObject = new JSONObject(args[0].toString());
                    JSONObject valJsonObject = new JSONObject(dataJsonObject.getString("value"));
                    dwLiveListener.onPublishQuestion(valJsonObject.getString("questionId"));
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        };
        socket.on("publish_question", onPublishQuestionListener);
    }

    /**
     * 注册answer监听器
     *
     * @param dwLiveListener 回调接口
     * @param socket         通信使用
     * @param viewer         本地参播者
     */
    public void registAnswerListener(final DWLiveListener dwLiveListener, Socket socket, final TemplateInfo templateInfo, final Viewer viewer) {
        if (dwLiveListener == null || socket == null || templateInfo == null || viewer == null) {
            return;
        }
        Emitter.Listener onAnswerListener = new Emitter.Listener() {

            @Override
            public void call(Object... args) {
                // 问答主持隐藏，不处理
                if (FLAG_VIEW_INVISIBLE.equals(templateInfo.getQaView())) {
                    return;
                }
                try {
                    JSONObject answerJSONObject = new JSONObject((String) args[0]);
                    // Unlike publish_question, value is read here as a nested object, not as a
                    // string to re-parse.
                    JSONObject valJSONObject = answerJSONObject.getJSONObject("value");
                    // A missing isPrivate throws JSONException, so the answer is logged and
                    // dropped.
                    int isPrivate = valJSONObject.getInt("isPrivate");
                    // 1表示私有回答，只有提问者才会收到回答消息
                    if (isPrivate == 1) {
                        String answerUserID = valJSONObject.getString("questionUserId");
                        // Example: isPrivate 1, questionUserId "u2", local viewer id "u1" means
                        // the answer is skipped. With a matching id, or isPrivate 0, the full
                        // outer object goes to Answer.
                        if (!viewer.getId().equals(answerUserID)) {
                            return;
                        }
                    }
                    dwLiveListener.onAnswer(new Answer(answerJSONObject));
                } catch (JSONException e) {
                    Log.e(TAG, e + "");
                }

            }
        };
        socket.on("answer", onAnswerListener);
    }

    /**
     * 注册private_question事件
     *
     * @param dwLiveListener 回调接口
     * @param socket         通信使用
     */
    public void registPrivateQuestionListener(final DWLiveListener dwLiveListener, Socket socket, final TemplateInfo templateInfo) {
        if (dwLiveListener == null || socket == null || templateInfo == null) {
            return;
        }
        // private_question事件监听器
        Emitter.Listener onPrivateQuestionChatMsgListener = new Emitter.Listener() {

            @Override
            public void call(Object... args) {
                // 聊天室状态置为不可见时，直接返回
                if (FLAG_VIEW_INVISIBLE.equals(templateInfo.getChatView())) {
                    return;
                }
                try {
                    JSONObject chatMsgJsonObject = new JSONObject((String) args[0]);
                    // Built straight from the payload, whereas private_answer fills an empty
                    // ChatMessage through setPrivateAnswer.
                    ChatMessage privateChatMsg = new ChatMessage(chatMsgJsonObject, false);
                    dwLiveListener.onPrivateQuestionChatMessage(privateChatMsg);
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }

            }
        };
        socket.on("private_question", onPrivateQuestionChatMsgListener);
    }

    /**
     * 注册private_answer事件
     *
     * @param dwLiveListener 回调接口
     * @param socket         通信使用
     */
    public void registPrivateAnswerListener(final DWLiveListener dwLiveListener, Socket socket, final TemplateInfo templateInfo) {
        if (dwLiveListener == null || socket == null || templateInfo == null) {
            return;
        }
        // private_answer事件监听器
        Emitter.Listener onPrivateAnswerChatMsgListener = new Emitter.Listener() {

            @Override
            public void call(Object... args) {
                // 聊天室状态置为不可见时，直接返回
                if (FLAG_VIEW_INVISIBLE.equals(templateInfo.getChatView())) {
                    return;
                }
                try {
                    JSONObject chatMsgJsonObject = new JSONObject((String) args[0]);
                    ChatMessage privateChatMsg = new ChatMessage();
                    privateChatMsg.setPrivateAnswer(chatMsgJsonObject, false);
                    dwLiveListener.onPrivateAnswerChatMessage(privateChatMsg);
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }

            }
        };
        socket.on("private_answer", onPrivateAnswerChatMsgListener);
    }

    /**
     * 提问，发送question事件
     *
     * @param liveListener 回调接口
     * @param socket       通信使用
     * @param viewer       本地参播者
     * @param question     提问的内容
     * @throws JSONException json解析异常
     */
    public void sendQuestionMsg(DWLiveListener liveListener, Socket socket, final TemplateInfo templateInfo, Viewer viewer, String question) throws JSONException {
        // 问答主持隐藏，不处理
        if (FLAG_VIEW_INVISIBLE.equals(templateInfo.getQaView())) {
            // The listener is optional on this path, but templateInfo, socket and viewer have no
            // null guard, unlike the regist methods.
            if (liveListener != null) {
                liveListener.onInformation(NO_QUESTION_AUTHORITY);
            }
            return;
        }
        // While disconnected the question is dropped with no callback. When connected it sends
        // {"value":{"userId","userName","content"},"action":"question"} as a string on the
        // "question" event.
        if (socket.connected()) {
            JSONObject jsonObject = new JSONObject();
            JSONObject valueJsonObject = new JSONObject();
            valueJsonObject.put("userId", viewer.getId());
            valueJsonObject.put("userName", viewer.getName());
            valueJsonObject.put("content", question);
            jsonObject.put("value", valueJsonObject);
            jsonObject.put("action", "question");
            socket.emit("question", jsonObject.toString());
        }
    }
}

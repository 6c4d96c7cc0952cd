/*
 * Connects question-and-answer traffic on a socket to DWLiveListener. Three registration methods
 * attach listeners for incoming questions, published questions and answers. Each listener drops
 * its event when the template's QA view setting is "0", and that setting is read each time an
 * event arrives rather than at registration. sendQuestionMsg goes the other way: it emits the
 * viewer's question when the same setting allows it and the socket is connected.
 */
package com.bokecc.sdk.mobile.live.socket;

import android.util.Log;

import com.bokecc.sdk.mobile.live.DWLiveListener;
import com.bokecc.sdk.mobile.live.pojo.Answer;
import com.bokecc.sdk.mobile.live.pojo.Question;
import com.bokecc.sdk.mobile.live.pojo.TemplateInfo;
import com.bokecc.sdk.mobile.live.pojo.Viewer;
import com.bokecc.socket.client.Socket;
import com.bokecc.socket.emitter.Emitter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 问答相关Socket处理器
 * 
 */
public final class SocketQaHandler {
	
	public void registQuestionListener(final DWLiveListener dwLiveListener,
			Socket socket, final TemplateInfo templateInfo) {
		if (dwLiveListener == null || socket == null || templateInfo == null) {
			return;
		}
		Emitter.Listener onQuestionListener = new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				if ("0".equals(templateInfo.getQaView())) {
					return;
				}
				try {
					// args[0] must be a String here; the cast fails for any other type, and only
					// JSONException is caught.
					dwLiveListener.onQuestion(new Question(new JSONObject(
							(String) args[0])));
				} catch (JSONException e) {
					Log.e("SocketQaHandler", e.getMessage());
				}
			}
		};
		socket.on(SocketEventString.QUESTION, onQuestionListener);
	}

	public void registPublishQuestionListener(final DWLiveListener dwLiveListener,
			Socket socket, final TemplateInfo templateInfo) {
		if (dwLiveListener == null || socket == null || templateInfo == null) {
			return;
		}
		Emitter.Listener onPublishQuestionListener = new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				if ("0".equals(templateInfo.getQaView())) {
					return;
				}
				try {
					JSONObject questionObject = new JSONObject(args[0]
							.toString());
					// The "value" field is itself read as text and parsed again to reach
					// questionId, which alone is passed on.
					JSONObject question = new JSONObject(
							questionObject.getString("value"));
					dwLiveListener.onPublishQuestion(question
							.getString("questionId"));
				} catch (JSONException e) {
					Log.e("SocketQaHandler", e.getMessage());
				}
			}

			
		};
		socket.on(SocketEventString.PUBLISH_QUESTION,
				onPublishQuestionListener);
	}

	public void registAnswerListener(final DWLiveListener dwLiveListener,
			Socket socket, final TemplateInfo templateInfo, final Viewer viewer) {
		if (dwLiveListener == null || socket == null || templateInfo == null
				|| viewer == null) {
			return;
		}
		Emitter.Listener onAnswerListener = new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				if ("0".equals(templateInfo.getQaView())) {
					return;
				}
				try {
					JSONObject answerJsonObject = new JSONObject(
							(String) args[0]);
					JSONObject valueJsonObject = answerJsonObject
							.getJSONObject("value");
					int isPrivate = valueJsonObject.getInt("isPrivate");
					// Private answers reach only the viewer who asked. With isPrivate 1 and
					// questionUserId "u2", a viewer whose id is "u1" gets nothing, while isPrivate
					// 0 goes to everyone. Answer receives the whole event object, not just value.
					if (isPrivate == 1
							&& !viewer.getId().equals(
									valueJsonObject.getString("questionUserId"))) {
						return;
					}
					dwLiveListener.onAnswer(new Answer(answerJsonObject));
				} catch (JSONException e) {
					Log.e("SocketQaHandler", e + "");
				}
			}
		};
		socket.on(SocketEventString.ANSWER, onAnswerListener);
	}

	public void sendQuestionMsg(final DWLiveListener dwLiveListener,
			Socket socket, final TemplateInfo templateInfo, Viewer viewer,
			String question) throws JSONException {

		// templateInfo and socket are used without null checks, so both must be set; a null
		// listener simply hears nothing about the refusal.
		if ("0".equals(templateInfo.getQaView())) {
			if (dwLiveListener != null) {
				dwLiveListener.onInformation("您没有提问的权限");
			}
			return;
		}

		// When the socket is not connected, the question is dropped with no callback.
		if (socket.connected()) {
			JSONObject questionObject = new JSONObject();
			JSONObject valueObject = new JSONObject();
			valueObject.put("userId", viewer.getId());
			valueObject.put("userName", viewer.getName());
			valueObject.put("content", question);
			questionObject.put("value", valueObject);
			questionObject.put("action", "question");
			// Emits under the literal "question", the same string as SocketEventString.QUESTION.
			// The JSON is serialized to a string holding action "question" and a value with
			// userId, userName and content.
			socket.emit("question", new Object[] { questionObject.toString() });
		}
	}
}

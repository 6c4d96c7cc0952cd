/*
 * Connects practice events from a Socket.IO connection to a DWLiveListener and runs the practice
 * HTTP requests. The publish handler and getRealTimePractice both query the practice info endpoint
 * and call onPracticePublish only when the response has success true and datas.isExist equal to 1,
 * while the stop and close handlers pass the event's practiceId straight through. submitPractice
 * and getPracticeStatis each start a new thread, send the viewer key both in the query and as
 * retrieve's third argument, and report the parsed result. A null response or a JSONException ends
 * a call with no callback.
 */
package com.bokecc.sdk.mobile.live.socket;

import com.bokecc.sdk.mobile.live.DWHttpRequest;
import com.bokecc.sdk.mobile.live.DWLiveListener;
import com.bokecc.sdk.mobile.live.pojo.PracticeInfo;
import com.bokecc.sdk.mobile.live.pojo.PracticeStatisInfo;
import com.bokecc.sdk.mobile.live.pojo.PracticeSubmitResultInfo;
import com.bokecc.sdk.mobile.live.pojo.Viewer;
import com.bokecc.sdk.mobile.live.util.HttpUtil;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketPracticeHandler {
	/**
	 * Does nothing if the listener or the socket is null; viewer is not checked here and is first
	 * read when the event fires.
	 */
	public void registPracticePublishListener(final DWLiveListener dwLiveListener, Socket eventSocket,
			final Viewer viewer) {
		if (dwLiveListener != null && eventSocket != null) {
			Emitter.Listener onPracticePublishListener = new Emitter.Listener() {

				@Override
				public void call(Object... args) {
					try {
						// The payload's string form must hold a practiceId, otherwise the
						// JSONException is caught and the event is dropped without any callback or
						// log.
						JSONObject practiceJSONObject = new JSONObject(args[0].toString());
						String practiceId = practiceJSONObject.getString("practiceId");

						Map<String, String> map = new HashMap<String, String>();
						map.put("sessionId", viewer.getKey());
						map.put("practiceId", practiceId);

						String url_practice_info = HttpUtil.getUrl("https://practice.live.example/api/practice/info", true);
						String url_public = url_practice_info + "?" + HttpUtil.createQueryString(map);

						// This HTTP request runs synchronously inside the socket event callback,
						// on whatever thread the socket delivers events on.
						String response = DWHttpRequest.retrieve(url_public, 5000,
								"sessionId=" + viewer.getKey());

						// A null response produces no callback.
						if (response == null) {
							return;
						}

						JSONObject result = new JSONObject(response);
						if (result.getBoolean("success")) {
							// datas is read as a string value and parsed a second time.
							JSONObject datasJSONObject = new JSONObject(result.getString("datas"));
							int isPublishing = datasJSONObject.getInt("isExist");
							// Any isExist other than 1 is ignored quietly, so the listener hears
							// nothing.
							if (isPublishing == 1) {
								JSONObject practiceJSONObject1 = datasJSONObject.getJSONObject("practice");
								PracticeInfo practiceInfo = new PracticeInfo(practiceJSONObject1);
								dwLiveListener.onPracticePublish(practiceInfo);
							}
						}
					} catch (JSONException e) {
					}
				}
			};
			// Socket.on adds a listener each time, so registering twice gives duplicate
			// onPracticePublish calls for one event.
			eventSocket.on("practice_publish", onPracticePublishListener);
		}
	}

	public void registPracticeStopListener(final DWLiveListener dwLiveListener, Socket eventSocket) {
		if (dwLiveListener != null && eventSocket != null) {
			Emitter.Listener onPracticeStopListener = new Emitter.Listener() {

				@Override
				public void call(Object... args) {
					try {
						// A payload without practiceId is dropped after printing the stack trace,
						// unlike the publish handler, which stays silent.
						JSONObject practiceJSONObject = new JSONObject(args[0].toString());

						String practiceId = practiceJSONObject.getString("practiceId");
						dwLiveListener.onPracticeStop(practiceId);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};
			eventSocket.on("practice_stop", onPracticeStopListener);
		}
	}

	public void registPracticeCloseListener(final DWLiveListener dwLiveListener, Socket eventSocket) {
		if (dwLiveListener != null && eventSocket != null) {
			Emitter.Listener onPracticeCloseListener = new Emitter.Listener() {

				@Override
				public void call(Object... args) {
					try {
						// Same contract as the stop handler: the payload must carry practiceId.
						JSONObject practiceJSONObject = new JSONObject(args[0].toString());

						String practiceId = practiceJSONObject.getString("practiceId");
						dwLiveListener.onPracticeClose(practiceId);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};
			eventSocket.on("practice_close", onPracticeCloseListener);
		}
	}

	/**
	 * Makes the same info request as the publish handler but leaves practiceId out of the query;
	 * eventSocket is only null-checked, never used.
	 */
	public void getRealTimePractice(final DWLiveListener dwLiveListener, Socket eventSocket, final Viewer viewer) {

		if (dwLiveListener != null && eventSocket != null) {
			// The fresh thread keeps the caller from blocking, and the listener callback arrives
			// on that thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Map<String, String> map = new HashMap<String, String>();

						map.put("sessionId", viewer.getKey());

						String url_practice_info = HttpUtil.getUrl("https://practice.live.example/api/practice/info", true);
						String url_public = url_practice_info + "?" + HttpUtil.createQueryString(map);

						String response = DWHttpRequest.retrieve(url_public, 5000,
								"sessionId=" + viewer.getKey());

						if (response == null) {
							return;
						}

						JSONObject result = new JSONObject(response);
						if (result.getBoolean("success")) {
							JSONObject datasJSONObject = new JSONObject(result.getString("datas"));
							int isPublishing = datasJSONObject.getInt("isExist");
							if (isPublishing == 1) {
								JSONObject practiceJSONObject1 = datasJSONObject.getJSONObject("practice");
								PracticeInfo practiceInfo = new PracticeInfo(practiceJSONObject1);
								dwLiveListener.onPracticePublish(practiceInfo);
							}
						}
					} catch (JSONException e) {
					}
				}
			}).start();
		}
	}

	public void submitPractice(final Viewer viewer, final DWLiveListener dwLiveListener, final String practiceId,
			final ArrayList<String> answerOptions) {
		if (dwLiveListener != null && viewer != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Turn "[a, b]" into "a,b"
					String answerOptionString = answerOptions.toString();
					// Example: options A and C give "[A, C]", length 6, which trims to "A, C"; an
					// empty list gives "[]", length 2, which becomes an empty string.
					// answerOptions is not null-checked, and a null list throws on this thread.
					if (answerOptionString.length() > 2) {
						answerOptionString = answerOptionString.substring(1, answerOptionString.length() - 1);
					} else {
						answerOptionString = "";
					}
					// Removes the spaces after commas, so "A, C" becomes "A,C", and also any
					// spaces inside an option value.
					answerOptionString = answerOptionString.replaceAll(" ", "");
					Map<String, String> map = new HashMap<String, String>();

					map.put("practiceId", practiceId);
					map.put("sessionId", viewer.getKey());
					map.put("options", answerOptionString);

					String url_practice_info = HttpUtil.getUrl("https://practice.live.example/api/practice/submit", true);
					String url_public = url_practice_info + "?" + HttpUtil.createQueryString(map);

					String response = DWHttpRequest.retrieve(url_public, 5000,
							"sessionId=" + viewer.getKey());

					if (response == null) {
						return;
					}
					try {
						JSONObject result = new JSONObject(response);
						// When success is false, no callback is made, so the caller cannot tell
						// failure from no answer.
						if (result.getBoolean("success")) {
							JSONObject datasJSONObject = new JSONObject(result.getString("datas"));
							JSONObject practiceJSONObject1 = datasJSONObject.getJSONObject("practice");
							PracticeSubmitResultInfo practiceSubmitResultInfo = new PracticeSubmitResultInfo(
									practiceJSONObject1);
							dwLiveListener.onPracticeSubmitResult(practiceSubmitResultInfo);
						}
					} catch (JSONException e) {
					}
				}
			}).start();
		}
	}

	/**
	 * Guarded only on listener and viewer; a null practiceId still goes into the query map.
	 */
	public void getPracticeStatis(final Viewer viewer, final DWLiveListener dwLiveListener, final String practiceId) {
		if (dwLiveListener != null && viewer != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					Map<String, String> map = new HashMap<String, String>();

					map.put("practiceId", practiceId);
					map.put("sessionId", viewer.getKey());

					String url_practice_info = HttpUtil.getUrl("https://practice.live.example/api/practice/statis", true);
					String url_public = url_practice_info + "?" + HttpUtil.createQueryString(map);

					String response = DWHttpRequest.retrieve(url_public, 5000,
							"sessionId=" + viewer.getKey());

					if (response == null) {
						return;
					}
					try {
						JSONObject result = new JSONObject(response);
						// Same parsing path as submitPractice: the practice object inside datas is
						// turned into PracticeStatisInfo.
						if (result.getBoolean("success")) {
							JSONObject datasJSONObject = new JSONObject(result.getString("datas"));
							JSONObject practiceJSONObject1 = datasJSONObject.getJSONObject("practice");
							PracticeStatisInfo practiceStatisInfo = new PracticeStatisInfo(practiceJSONObject1);
							dwLiveListener.onPracticStatis(practiceStatisInfo);
						}
					} catch (JSONException e) {
					}
				}
			}).start();
		}
	}
}

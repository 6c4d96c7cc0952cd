/*
 * Connects the live SDK's practice feature to its socket events and HTTP endpoints, and reports
 * everything through DWLiveListener. Three register methods attach socket listeners for publish,
 * stop and close. The publish listener then fetches the practice details over HTTP before it
 * notifies. The fetch, submit, statistics and ranking methods each run one blocking request as a
 * task on the ThreadPoolManager pool. Each parses a JSON envelope in which the boolean "success"
 * gates a "datas" string holding the payload, then calls the matching listener method. JSON errors
 * in those HTTP paths are caught silently, so the listener is simply not called.
 */
package com.bokecc.sdk.mobile.live.socket;

import com.bokecc.sdk.mobile.live.DWHttpRequest;
import com.bokecc.sdk.mobile.live.DWLiveListener;
import com.bokecc.sdk.mobile.live.pojo.PracticeInfo;
import com.bokecc.sdk.mobile.live.pojo.PracticeRankInfo;
import com.bokecc.sdk.mobile.live.pojo.PracticeStatisInfo;
import com.bokecc.sdk.mobile.live.pojo.PracticeSubmitResultInfo;
import com.bokecc.sdk.mobile.live.pojo.Viewer;
import com.bokecc.sdk.mobile.live.pojo.ViewerRankInfo;
import com.bokecc.sdk.mobile.live.util.HttpUtil;
import com.bokecc.sdk.mobile.live.util.ThreadPoolManager;
import com.bokecc.socket.client.Socket;
import com.bokecc.socket.emitter.Emitter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocketPracticeHandler {

	/**
	 * Info endpoint shared by the publish listener, which adds a practiceId to the query, and by
	 * getRealTimePractice, which sends only the session.
	 */
	public static final String PRACTICE_INFO = "https://api.example/api/practice/info";

	public void registPracticePublishListener(final DWLiveListener listener, Socket socket, final Viewer viewer) {
		if (listener == null || socket == null)
			return;
		socket.on("practice_publish", new Emitter.Listener() {

			@Override
			public void call(Object... args) {
				try {
					// The event's first argument is parsed as JSON text; a missing practiceId
					// throws JSONException, which is caught below without notifying.
					JSONObject message = new JSONObject(args[0].toString());
					String practiceId = message.getString("practiceId");
					Map<String, String> args2 = new HashMap<String, String>();
					args2.put("sessionId", viewer.getKey());
					args2.put("practiceId", practiceId);
					// Starts at the device clock, so the practice still carries a time if the
					// response's Date header cannot be parsed.
					long serverTime = System.currentTimeMillis();
					DWHttpRequest.Response response = null;
					// The viewer key is sent both as a query parameter and as the third argument
					// of the request, with the limit 5000 given to the request.
					response = DWHttpRequest.retrieveHeader(
							HttpUtil.getUrl(PRACTICE_INFO, true) + "?" + HttpUtil.createQueryString(args2), 5000,
							"sessionId=" + viewer.getKey());
					// With no response the event is dropped and the listener hears nothing.
					if (response == null)
						return;
					// The pattern matches HTTP Date headers; Locale.ENGLISH keeps day and month
					// names parsing on devices that use other languages.
					DateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.ENGLISH);
					try {
						serverTime = dateFormat.parse(response.date).getTime();
					} catch (ParseException e) {
						e.printStackTrace();
					}
					JSONObject json = new JSONObject(response.result);
					// "datas" holds a JSON string rather than an object, so it is parsed a second
					// time.
					if (json.getBoolean("success")) {
						JSONObject data = new JSONObject(json.getString("datas"));
						// Only an isExist value of 1 produces a callback; any other value silently
						// means there is no practice.
						if (data.getInt("isExist") == 1) {
							JSONObject practice = data.getJSONObject("practice");
							PracticeInfo practiceInfo = new PracticeInfo(practice);
							practiceInfo.setServerTime(serverTime);
							listener.onPracticePublish(practiceInfo);
						}
					}

				} catch (JSONException e) {

				}
			}
		});

	}

	public void registPracticeStopListener(final DWLiveListener listener, Socket socket) {

		if (listener == null || socket == null)
			return;
		socket.on("practice_stop", new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				try {
					JSONObject message = new JSONObject(args[0].toString());
					String practiceId = message.getString("practiceId");
					// Stop events carry only the id, so no HTTP lookup is made.
					listener.onPracticeStop(practiceId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void registPracticeCloseListener(final DWLiveListener listener, Socket socket) {
		if (listener == null || socket == null)
			return;
		socket.on("practice_close", new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				try {
					JSONObject message = new JSONObject(args[0].toString());
					String practiceId = message.getString("practiceId");
					// Handled the same way as stop, but reported through onPracticeClose.
					listener.onPracticeClose(practiceId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Asks the info endpoint what it holds for the session alone, with no practiceId, and reports
	 * any existing practice through the same onPracticePublish callback.
	 */
	public void getRealTimePractice(final DWLiveListener listener, final Viewer viewer) {
		if (listener == null)
			return;
		ThreadPoolManager.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, String> args = new HashMap<String, String>();
					args.put("sessionId", viewer.getKey());
					// Unlike the socket path, the time defaults to 0 here, so a Date header that
					// cannot be parsed leaves the practice with time 0.
					long serverTime = 0;
					DWHttpRequest.Response response = null;
					response = DWHttpRequest.retrieveHeader(
							HttpUtil.getUrl(PRACTICE_INFO, true) + "?" + HttpUtil.createQueryString(args), 5000,
							"sessionId=" + viewer.getKey());
					if (response == null)
						return;
					DateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.ENGLISH);
					try {
						serverTime = dateFormat.parse(response.date).getTime();
					} catch (ParseException e) {
						e.printStackTrace();
					}
					JSONObject json = new JSONObject(response.result);
					if (json.getBoolean("success")) {
						JSONObject data = new JSONObject(json.getString("datas"));
						if (data.getInt("isExist") == 1) {
							JSONObject practice = data.getJSONObject("practice");
							PracticeInfo practiceInfo = new PracticeInfo(practice);
							practiceInfo.setServerTime(serverTime);
							listener.onPracticePublish(practiceInfo);
						}
					}
				} catch (JSONException e) {

				}
				// Runs after parsing, whether the parsing succeeded or threw JSONException, and
				// removes this task from the pool manager.
				ThreadPoolManager.getInstance().cancel(this);
			}

		});
	}

	public void submitPractice(final Viewer viewer, final DWLiveListener listener, final String practiceId,
			final ArrayList<String> optionList) {
		if (listener == null || viewer == null)
			return;
		ThreadPoolManager.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				String result = null;
				// ArrayList.toString gives "[A, B]". The brackets are cut off for anything longer
				// than "[]", so ["A","B"] becomes "A, B" and then "A,B" after the next line, while
				// an empty list becomes "".
				String options = optionList.toString();
				if (options.length() > 2) {
					options = options.substring(1, options.length() - 1);
				} else {
					options = "";
				}
				// Every space is removed, including any inside an option string itself.
				options = options.replaceAll(" ", "");
				Map<String, String> args = new HashMap<String, String>();
				args.put("practiceId", practiceId);
				args.put("sessionId", viewer.getKey());
				args.put("options", options);
				result = DWHttpRequest.retrieve(
						HttpUtil.getUrl("https://api.example/api/practice/submit", true) + "?"
								+ HttpUtil.createQueryString(args), 5000, "sessionId=" + viewer.getKey());
				// A null result ends the task without any listener call.
				if (result == null)
					return;
				try {
					JSONObject json = new JSONObject(result);
					if (json.getBoolean("success")) {
						// The submit response's "practice" object is handed whole to
						// PracticeSubmitResultInfo to parse.
						JSONObject data = new JSONObject(json.getString("datas"));
						JSONObject practice = data.getJSONObject("practice");
						PracticeSubmitResultInfo submitInfo = new PracticeSubmitResultInfo(practice);
						listener.onPracticeSubmitResult(submitInfo);
					}
				} catch (JSONException e) {
				}
				ThreadPoolManager.getInstance().cancel(this);
			}
		});
	}

	public void getPracticeStatis(final Viewer viewer, final DWLiveListener listener, final String practiceId) {
		if (listener == null || viewer == null)
			return;
		ThreadPoolManager.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				String result = null;
				Map<String, String> args = new HashMap<String, String>();
				args.put("practiceId", practiceId);
				args.put("sessionId", viewer.getKey());
				result = DWHttpRequest.retrieve(
						HttpUtil.getUrl("https://api.example/api/practice/statis", true) + "?"
								+ HttpUtil.createQueryString(args), 5000, "sessionId=" + viewer.getKey());
				if (result == null)
					return;
				try {
					JSONObject json = new JSONObject(result);
					if (json.getBoolean("success")) {
						JSONObject data = new JSONObject(json.getString("datas"));
						JSONObject practice = data.getJSONObject("practice");
						// As with submit, the statistics object is parsed by its constructor and
						// reported through onPracticStatis.
						PracticeStatisInfo practiceStatisInfo = new PracticeStatisInfo(practice);
						listener.onPracticStatis(practiceStatisInfo);
					}
				} catch (JSONException e) {
				}
				ThreadPoolManager.getInstance().cancel(this);
			}
		});

	}

	public void getPracticeRanking(final Viewer viewer, final DWLiveListener listener, final String practiceId) {
		if (listener == null || viewer == null)
			return;
		ThreadPoolManager.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				String result = null;
				Map<String, String> args = new HashMap<String, String>();
				args.put("practiceId", practiceId);
				args.put("sessionId", viewer.getKey());
				result = DWHttpRequest.retrieve(
						HttpUtil.getUrl("https://api.example/api/practice/ranking", true) + "?"
								+ HttpUtil.createQueryString(args), 5000, "sessionId=" + viewer.getKey());
				if (result == null)
					return;
				try {
					JSONObject json = new JSONObject(result);
					if (json.getBoolean("success")) {
						JSONObject data = new JSONObject(json.getString("datas"));
						JSONObject practice = data.getJSONObject("practice");
						// The ranking takes its id from the response rather than from the
						// requested practiceId, which this local variable shadows.
						String practiceId = practice.getString("id");
						PracticeRankInfo practiceRank = new PracticeRankInfo(practiceId);
						JSONArray rankings = practice.getJSONArray("ranking");
						// Entries are added in the order the server lists them; each one needs
						// viewerId, viewerName and an integer costTime, or the whole ranking is
						// dropped through JSONException.
						for (int i = 0; i < rankings.length(); i++) {
							JSONObject ranking = rankings.getJSONObject(i);
							String viewerId = ranking.getString("viewerId");
							String viewerName = ranking.getString("viewerName");
							int costTime = ranking.getInt("costTime");
							ViewerRankInfo viewerRankInfo = new ViewerRankInfo(viewerId, viewerName, costTime);
							practiceRank.addRandkInfo(viewerRankInfo);
						}
						listener.onPracticRanking(practiceRank);
					}
				} catch (JSONException e) {
				}
				ThreadPoolManager.getInstance().cancel(this);
			}
		});
	}
}

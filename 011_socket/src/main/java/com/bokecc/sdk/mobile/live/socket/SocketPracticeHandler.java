/*
 * Connects classroom practice events to DWLiveListener callbacks. Three registration methods
 * attach socket listeners for publish, stop and close. Stop and close pass the practice id
 * straight on, while publish first fetches the full practice over HTTP. The other four methods
 * each start a new thread that calls a practice HTTP endpoint with the viewer's key and, on a
 * success reply, parse "datas" and hand a model object to the listener, so those callbacks run off
 * the caller's thread. A null response or a JSONException ends the work with no callback.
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
import com.bokecc.socket.client.Socket;
import com.bokecc.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocketPracticeHandler {
    public void registPracticePublishListener(final DWLiveListener dwLiveListener,
                                              Socket socket, final Viewer viewer) {
        // If the listener or socket is null, no handler is attached; viewer is not checked and is
        // only read when an event arrives.
        if (dwLiveListener == null || socket == null) {
            return;
        }
        Emitter.Listener onPracticePublishListener = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try {
                    // The event carries only the practice id. The details come from a blocking
                    // HTTP request made inside the socket callback, so the thread delivering
                    // socket events waits on that request.
                    JSONObject practiceJSONObject = new JSONObject(args[0].toString());
                    String practiceId = practiceJSONObject.getString("practiceId");
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("sessionId", viewer.getKey());
                    params.put("practiceId", practiceId);
                    String url = HttpUtil.getUrl(PRACTICE_INFO, true) + "?"
                            + HttpUtil.createQueryString(params);
                    String result = DWHttpRequest.retrieve(url, 5000,
                            "sessionId=" + viewer.getKey());
                    if (result == null) {
                        return;
                    }
                    // The reply needs a boolean "success", and "datas" is read as text and parsed
                    // again. isExist must equal 1; any other value means there is no practice and
                    // no callback is made.
                    JSONObject resultJson = new JSONObject(result);
                    if (resultJson.getBoolean("success")) {
                        JSONObject datasJson = new JSONObject(resultJson.getString("datas"));
                        int isPublishing = datasJson.getInt("isExist");
                        if (isPublishing == 1) {
                            JSONObject practiceJson = datasJson.getJSONObject("practice");
                            PracticeInfo info = new PracticeInfo(practiceJson);
                            dwLiveListener.onPracticePublish(info);
                        }
                    }
                } catch (JSONException e) {

                }

            }
        };
        socket.on(SocketEventString.PRACTICE_PUBLISH, onPracticePublishListener);
    }

    public void registPracticeStopListener(final DWLiveListener dwLiveListener,
                                           Socket socket) {
        if (dwLiveListener == null || socket == null) {
            return;
        }
        Emitter.Listener onPracticeStopListener = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try {
                    // Stop needs no HTTP call: the payload's practiceId is passed to the listener
                    // unchanged.
                    JSONObject practiceJSONObject = new JSONObject(args[0].toString());
                    String practiceId = practiceJSONObject.getString("practiceId");
                    dwLiveListener.onPracticeStop(practiceId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        socket.on(SocketEventString.PRACTICE_STOP, onPracticeStopListener);
    }

    public void registPracticeCloseListener(final DWLiveListener dwLiveListener,
                                            Socket socket) {
        if (dwLiveListener == null || socket == null) {
            return;
        }
        Emitter.Listener onPracticeCloseListener = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try {
                    // Same handling as the stop event; only the listener callback differs.
                    JSONObject practiceJSONObject = new JSONObject(args[0].toString());
                    String practiceId = practiceJSONObject.getString("practiceId");
                    dwLiveListener.onPracticeClose(practiceId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        socket.on(SocketEventString.PRACTICE_CLOSE, onPracticeCloseListener);
    }

    public void getRealTimePractice(final DWLiveListener dwLiveListener,
                                    final Viewer viewer) {
        // Only the listener is checked, so viewer must be non-null or the worker thread throws
        // when it reads the key.
        if (dwLiveListener == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Unlike the publish listener, this request sends no practiceId, so it asks
                    // for whatever practice is current. When isExist is 1, the listener gets the
                    // same onPracticePublish callback as for a pushed event.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("sessionId", viewer.getKey());
                    String url = HttpUtil.getUrl(PRACTICE_INFO, true) + "?"
                            + HttpUtil.createQueryString(params);
                    String result = DWHttpRequest.retrieve(url, 5000,
                            "sessionId=" + viewer.getKey());
                    if (result == null) {
                        return;
                    }
                    JSONObject resultJson = new JSONObject(result);
                    if (resultJson.getBoolean("success")) {
                        JSONObject datasJson = new JSONObject(resultJson.getString("datas"));
                        int isPublishing = datasJson.getInt("isExist");
                        if (isPublishing == 1) {
                            JSONObject practiceJson = datasJson.getJSONObject("practice");
                            PracticeInfo info = new PracticeInfo(practiceJson);
                            dwLiveListener.onPracticePublish(info);
                        }
                    }
                } catch (JSONException e) {

                }
            }
        }).start();

    }

    public void submitPractice(final Viewer viewer,
                               final DWLiveListener dwLiveListener, final String practiceId,
                               final ArrayList<String> answerOptions) {
        if(dwLiveListener==null||viewer==null)
            return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // ArrayList.toString gives "[A, B]"; dropping the brackets and then all spaces
                // sends "A,B". A single "[A]" becomes "A", and an empty list prints "[]" (length
                // 2) and becomes "". Spaces inside an option are removed too, and answerOptions
                // must not be null.
                String options = answerOptions.toString();
                if (options.length() > 2) {
                    options = options.substring(1, options.length() - 1);
                } else {
                    options = "";
                }
                options = options.replaceAll(" ", "");
                Map<String, String> params = new HashMap<String, String>();
                params.put("practiceId", practiceId);
                params.put("sessionId", viewer.getKey());
                params.put("options", options);
                String url = HttpUtil.getUrl("https://practice.service.example/api/practice/submit", true)
                        + "?" + HttpUtil.createQueryString(params);
                String result = DWHttpRequest.retrieve(url, 5000, "sessionId="
                        + viewer.getKey());
                if (result == null) {
                    return;
                }
                try {
                    JSONObject resultJson = new JSONObject(result);
                    if (resultJson.getBoolean("success")) {
                        JSONObject datasJson = new JSONObject(resultJson.getString("datas"));
                        // The submit reply's datas.practice object becomes a
                        // PracticeSubmitResultInfo.
                        JSONObject practiceSubmitResultJson = datasJson.getJSONObject("practice");
                        PracticeSubmitResultInfo info = new PracticeSubmitResultInfo(practiceSubmitResultJson);
                        dwLiveListener.onPracticeSubmitResult(info);
                    }
                } catch (JSONException e) {

                }
            }
        }).start();


    }

    public void getPracticeStatis(final Viewer viewer,
                                  final DWLiveListener dwLiveListener, final String practiceId) {
        if(dwLiveListener==null||viewer==null)
            return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Same request parameters as submit, without options; the reply's datas.practice
                // object becomes a PracticeStatisInfo passed to onPracticStatis.
                Map<String, String> params = new HashMap<String, String>();
                params.put("practiceId", practiceId);
                params.put("sessionId", viewer.getKey());
                String url = HttpUtil.getUrl("https://practice.service.example/api/practice/statis", true) + "?"
                        + HttpUtil.createQueryString(params);
                String result = DWHttpRequest.retrieve(url, 5000, "sessionId="
                        + viewer.getKey());
                if (result == null) {
                    return;
                }
                try {
                    JSONObject resultJson = new JSONObject(result);
                    if (resultJson.getBoolean("success")) {
                        JSONObject datasJson = new JSONObject(resultJson.getString("datas"));
                        JSONObject practiceStatisJson = datasJson.getJSONObject("practice");
                        PracticeStatisInfo info = new PracticeStatisInfo(practiceStatisJson);
                        dwLiveListener.onPracticStatis(info);
                    }
                } catch (JSONException e) {

                }
            }
        }).start();
    }

    public void getPracticeRanking(final Viewer viewer,
                                   final DWLiveListener dwLiveListener, final String practiceId) {
        if(dwLiveListener==null||viewer==null)
            return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("practiceId", practiceId);
                params.put("sessionId", viewer.getKey());
                String url = HttpUtil.getUrl("http://practice.service.example/api/practice/ranking", true) + "?"
                        + HttpUtil.createQueryString(params);
                String result = DWHttpRequest.retrieve(url, 5000, "sessionId="
                        + viewer.getKey());
                if (result == null) {
                    return;
                }
                try {
                    JSONObject resultJson = new JSONObject(result);
                    if (resultJson.getBoolean("success")) {
                        JSONObject datasJson = new JSONObject(resultJson.getString("datas"));
                        // The ranking reply nests an id and a "ranking" array under
                        // datas.practice. Entries are added in array order, and each needs
                        // viewerId, viewerName and an integer costTime. One malformed entry drops
                        // the whole result, because the JSONException skips the callback.
                        JSONObject practice = datasJson.getJSONObject("practice");
                        String id = practice.getString("id");
                        PracticeRankInfo info = new PracticeRankInfo(id);

                        JSONArray array = practice.getJSONArray("ranking");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject rank = array.getJSONObject(i);
                            ViewerRankInfo rankInfo = new ViewerRankInfo(rank.getString("viewerId"),
                                    rank.getString("viewerName"), rank.getInt("costTime"));
                            info.addRandkInfo(rankInfo);
                        }
                        dwLiveListener.onPracticRanking(info);

                    }
                } catch (JSONException e) {

                }
            }
        }).start();
    }
    /**
     * Info endpoint shared by the publish listener and getRealTimePractice; the submit, statis and
     * ranking endpoints are written inline.
     */
    public static final String PRACTICE_INFO = "https://practice.service.example/api/practice/info";
}

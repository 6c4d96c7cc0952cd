/*
 * Subscribes to the live room's interactive Socket.IO events (lottery, roll call, vote, prize) and
 * sends the viewer's roll-call and vote answers back. Each regist method attaches one
 * Emitter.Listener that parses the first event argument as JSON and passes selected fields to the
 * DWLiveListener. Roll-call and vote listeners also keep the session's id and publisher id in
 * instance fields, and the send methods copy them into the reply. The matching start event must
 * therefore reach this same instance before the viewer answers, or the reply goes out without
 * those ids.
 */
package com.bokecc.sdk.mobile.live.socket;

import android.util.Log;

import com.bokecc.sdk.mobile.live.DWLiveListener;
import com.bokecc.sdk.mobile.live.pojo.Viewer;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SocketEventHandler {

    // 抽奖
    public void registStartLotteryListener(final DWLiveListener dwLiveListener, Socket socket) {
        if (dwLiveListener != null && socket != null) {
            Emitter.Listener onStartLottery = new Emitter.Listener() {

                @Override
                public void call(Object... arg0) {
                    try {
                        JSONObject data = new JSONObject(arg0[0].toString());
                        String lotteryId = data.getString("lotteryId");
                        dwLiveListener.onStartLottery(lotteryId);
                    } catch (JSONException e1) {
                        Log.e("SocketEventHandler", e1.getLocalizedMessage());
                    }
                }
            };
            socket.on("start_lottery", onStartLottery);
        }
    }

    public void registStopLotteryListener(final DWLiveListener dwLiveListener, Socket socket) {
        if (dwLiveListener != null && socket != null) {
            Emitter.Listener onStopLottery = new Emitter.Listener() {

                @Override
                public void call(Object... arg0) {
                    try {
                        JSONObject data = new JSONObject(arg0[0].toString());
                        String lotteryId = data.getString("lotteryId");
                        dwLiveListener.onStopLottery(lotteryId);
                    } catch (JSONException e) {
                        Log.e("SocketEventHandler", e.getLocalizedMessage());
                    }
                }
            };
            socket.on("stop_lottery", onStopLottery);
        }
    }

    /**
     * All five keys are read before any callback fires, so a payload missing any one of them
     * produces no callback at all. The viewer argument is the local user, compared against the
     * winner named in the event.
     */
    public void registWinLotteryListener(final DWLiveListener dwLiveListener, Socket socket, final Viewer viewer) {
        if (dwLiveListener != null && socket != null) {
            Emitter.Listener onWinLottery = new Emitter.Listener() {

                @Override
                public void call(Object... arg0) {
                    try {
                        JSONObject data = new JSONObject(arg0[0].toString());
                        int remainNum = data.getInt("remainNum");
                        String lotteryCode = data.getString("lotteryCode");
                        String viewerId = data.getString("viewerId");
                        String viewerName = data.getString("viewerName");
                        String lotteryId = data.getString("lotteryId");
                        // A positive remainNum announces the same lottery as started again before
                        // the result is reported. For example, remainNum 2 gives
                        // onStartLottery(lotteryId) and then onLotteryResult, while remainNum 0
                        // gives only the result.
                        if (remainNum > 0) {
                            dwLiveListener.onStartLottery(lotteryId);
                        }
                        // The viewer counts as the winner only when both id and name match. Only
                        // the winner receives lotteryCode; every other viewer gets null for the
                        // code but still gets the winner's name.
                        if (viewer.getId().equals(viewerId) && viewer.getName().equals(viewerName)) {
                            dwLiveListener.onLotteryResult(
                                    true, lotteryCode, lotteryId, viewerName);
                        } else {
                            dwLiveListener.onLotteryResult(false, null, lotteryId, viewerName);
                        }
                    } catch (JSONException e1) {
                        Log.e("SocketEventHandler", e1.getLocalizedMessage());
                    }

                }

            };
            socket.on("win_lottery", onWinLottery);
        }
    }

    /**
     * Both fields are written by the start_rollcall listener and read by sendRollCall. Each new
     * roll call overwrites them, and they stay null until the first one arrives.
     */
    private String rollCallId;
    private String rollCallPublisherId;

    /**
     * The duration is passed on, but the two ids are only stored. Those stored ids are what later
     * tie the viewer's answer to this roll call.
     */
    public void registRollCallListener(final DWLiveListener dwLiveListener, Socket socket) {
        if (dwLiveListener != null && socket != null) {
            Emitter.Listener onStartRollCall = new Emitter.Listener() {

                @Override
                public void call(Object... arg0) {
                    try {
                        JSONObject data = new JSONObject(arg0[0].toString());
                        int duration = data.getInt("duration");
                        rollCallId = data.getString("rollcallId");
                        rollCallPublisherId = data.getString("publisherId");
                        dwLiveListener.onRollCall(duration);
                    } catch (JSONException e1) {
                        Log.e("SocketEventHandler", e1.getLocalizedMessage());
                    }
                }
            };
            socket.on("start_rollcall", onStartRollCall);
        }
    }

    /**
     * Nothing is sent, and no error is raised, when the socket is null or not connected. With
     * org.json a null value removes the key, so an answer sent before any roll call carries only
     * userId and userName.
     */
    public void sendRollCall(Socket socket, String userId, String userName) {
        if (socket != null && socket.connected()) {
            try {
                JSONObject data = new JSONObject();
                data.put("userId", userId);
                data.put("userName", userName);
                data.put("rollcallId", rollCallId);
                data.put("publisherId", rollCallPublisherId);
                socket.emit("answer_rollcall", data.toString());
            } catch (JSONException e) {
                Log.e("SocketEventHandler", e.getLocalizedMessage());
            }
        }
    }

    // 投票
    private String voteId;
    private String votePublisherId;

    /**
     * voteId and votePublisherId are set here and reused by both sendVoteResult overloads. A later
     * start_vote replaces them, so an answer always refers to the most recent vote received.
     */
    public void registStartVoteListener(final DWLiveListener dwLiveListener, Socket socket) {
        if (dwLiveListener != null && socket != null) {
            Emitter.Listener onStartVote = new Emitter.Listener() {

                @Override
                public void call(Object... arg0) {
                    try {
                        JSONObject data = new JSONObject(arg0[0].toString());
                        int voteCount = data.getInt("voteCount");
                        int voteType = data.getInt("voteType");
                        voteId = data.getString("voteId");
                        votePublisherId = data.getString("publisherId");
                        dwLiveListener.onVoteStart(voteCount, voteType);
                    } catch (JSONException e1) {
                        Log.e("SocketEventHandler", e1.getLocalizedMessage());
                    }
                }
            };
            socket.on("start_vote", onStartVote);
        }
    }

    /**
     * The stop_vote payload is ignored. The stored vote ids are not cleared, so a later
     * sendVoteResult still uses them.
     */
    public void registStopVoteListener(final DWLiveListener dwLiveListener, Socket socket) {
        if (dwLiveListener != null && socket != null) {
            Emitter.Listener onStopVote = new Emitter.Listener() {

                @Override
                public void call(Object... arg0) {
                    dwLiveListener.onVoteStop();
                }
            };
            socket.on("stop_vote", onStopVote);
        }
    }

    /**
     * The whole parsed payload goes to onVoteResult without any field being read, so the listener
     * must interpret its structure.
     */
    public void registVoteResultListener(final DWLiveListener dwLiveListener, Socket socket) {
        if (dwLiveListener != null && socket != null) {
            Emitter.Listener onVoteResult = new Emitter.Listener() {

                @Override
                public void call(Object... arg0) {
                    try {
                        JSONObject data = new JSONObject(arg0[0].toString());
                        dwLiveListener.onVoteResult(data);
                    } catch (JSONException e1) {
                        Log.e("SocketEventHandler", e1.getLocalizedMessage());
                    }
                }
            };
            socket.on("vote_result", onVoteResult);
        }
    }

    /**
     * Type, viewer id and viewer name are passed through unchanged. A missing key drops the event
     * and logs the error.
     */
    public void registPrizeSendListener(final DWLiveListener dwLiveListener, Socket socket) {
        if (dwLiveListener != null && socket != null) {
            Emitter.Listener onPrizeSend = new Emitter.Listener() {

                @Override
                public void call(Object... arg0) {
                    try {
                        JSONObject data = new JSONObject(arg0[0].toString());
                        String viewerId = data.getString("viewerId");
                        String viewerName = data.getString("viewerName");
                        int type = data.getInt("type");
                        dwLiveListener.onPrizeSend(type, viewerId, viewerName);
                    } catch (JSONException e1) {
                        Log.e("SocketEventHandler", e1.getLocalizedMessage());
                    }
                }
            };
            socket.on("prize_send", onPrizeSend);
        }
    }

    /**
     * Single-choice answer: voteOption is a plain number, e.g. choiceId 2 gives "voteOption":2
     * alongside the stored voteId and publisherId.
     */
    public void sendVoteResult(Socket socket, int choiceId) {
        if (socket != null && socket.connected()) {
            try {
                JSONObject data = new JSONObject();
                data.put("voteId", voteId);
                data.put("voteOption", choiceId);
                data.put("publisherId", votePublisherId);
                socket.emit("reply_vote", data.toString());
            } catch (JSONException e) {
                Log.e("SocketEventHandler", e.getLocalizedMessage());
            }
        }
    }

    /**
     * Multi-choice answer: the list becomes a JSON array, e.g. [1, 3] gives "voteOption":[1,3].
     * Both overloads emit reply_vote, so the receiver tells them apart by the type of voteOption.
     */
    public void sendVoteResult(Socket socket, ArrayList<Integer> choiceId) {
        if (socket != null && socket.connected()) {
            try {
                JSONObject data = new JSONObject();
                data.put("voteId", voteId);
                data.put("voteOption", new JSONArray(choiceId));
                data.put("publisherId", votePublisherId);
                socket.emit("reply_vote", data.toString());
            } catch (JSONException e) {
                Log.e("SocketEventHandler", e.getLocalizedMessage());
            }
        }
    }

}

/*
 * Registers listeners for the room's socket events and turns each payload into DWLiveListener
 * callbacks, RoomInfo updates or RtcClient calls. It also holds document state shared with the
 * page and animation classes: docModeType, which their runners read; pendingScript, the last page
 * or animation script; and historyDocChangeInfo, a saved document state that those runners clear.
 * When normal mode is entered, changeDocModeType replays historyDocChangeInfo in preference to
 * pendingScript. The layout flag videoMainFlag is static, so every instance shares it until
 * setVideoMainNULL resets it.
 */
package com.bokecc.sdk.mobile.live.socket;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.bokecc.sdk.mobile.live.DWLive;
import com.bokecc.sdk.mobile.live.DWLiveListener;
import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.pojo.BroadCastAction;
import com.bokecc.sdk.mobile.live.pojo.BroadCastMsg;
import com.bokecc.sdk.mobile.live.pojo.RoomInfo;
import com.bokecc.sdk.mobile.live.pojo.SettingInfo;
import com.bokecc.sdk.mobile.live.pojo.TeacherInfo;
import com.bokecc.sdk.mobile.live.pojo.TemplateInfo;
import com.bokecc.sdk.mobile.live.rtc.RtcClient;
import com.bokecc.sdk.mobile.live.widget.DocView;
import com.bokecc.sdk.mobile.live.widget.DocWebView;
import com.bokecc.socket.client.Socket;
import com.bokecc.socket.emitter.Emitter;
import com.tencent.smtt.sdk.WebView;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SocketRoomHandler {
    /**
     * Read by the animation and page runners on the WebView thread; only NORMAL_MODE lets them
     * touch the page.
     */
    DWLive.DocModeType docModeType;
    /**
     * Holds a full javascript: URL, either pageChange(...) or animationChange(...), written by the
     * runners. It stays null until the first runner runs.
     */
    String pendingScript = null;
    /**
     * JSON text passed to window.resetWithMeta. It is set through setHistoryDocChangeInfo and
     * cleared by each page or animation runner, so it only applies while no newer change has
     * arrived.
     */
    String historyDocChangeInfo = null;
    /**
     * The last layout sent through onSwitchVideoDoc. Null means none has been sent yet, so the
     * next room_setting carrying layout_video_main always reports.
     */
    private static Boolean videoMainFlag;

    /**
     * 设置PPT模式
     */
    public void setDocModeType(DWLive.DocModeType docModeType) {
        // Unlike changeDocModeType, this only stores the mode and replays nothing.
        this.docModeType = docModeType;
    }

    /**
     * 切换PPT模式
     *
     * @param docModeType 类型
     * @param docView     {@link DocView}
     */
    public void changeDocModeType(DWLive.DocModeType docModeType, final DocView docView) {
        this.docModeType = docModeType;
        // The mode is stored even when the view or its WebView is missing; only the replay is
        // skipped.
        if (docView == null || docView.getWebView() == null) {
            return;
        }
        // Entering normal mode restores the document. A non-empty saved history wins; otherwise
        // the latest pending script is replayed. Other modes do nothing more.
        if (this.docModeType == DWLive.DocModeType.NORMAL_MODE) {
            if (!TextUtils.isEmpty(historyDocChangeInfo)) {
                if (Build.VERSION.SDK_INT < 21) {
                    // Below API 21 the call goes through a javascript: URL; from 21 on, the bare
                    // expression is evaluated without a result callback.
                    docView.getWebView().loadUrl("javascript:window.resetWithMeta(" + historyDocChangeInfo + ")");
                } else {
                    ((WebView) docView.getWebView()).evaluateJavascript("window.resetWithMeta(" + historyDocChangeInfo + ")", null);
                }
            } else if (!TextUtils.isEmpty(pendingScript)) {
                ((WebView) docView.getWebView())
                        .post(new Runnable() {
                            @Override
                            public void run() {
                                // pendingScript is read when the posted runnable runs, not when it
                                // is posted, so a newer script written in between is the one
                                // replayed.
                                if (Build.VERSION.SDK_INT < 21) {
                                    docView.getWebView().loadUrl(pendingScript);
                                } else {
                                    ((WebView) docView.getWebView()).evaluateJavascript(pendingScript, null);
                                }
                            }
                        });
            }
        }
    }

    /**
     * The stored JSON is replayed by changeDocModeType until a page or animation runner clears it.
     */
    public void setHistoryDocChangeInfo(String json) {
        this.historyDocChangeInfo = json;
    }

    public void registBroadcastMsgListener(final Socket socket, final DWLiveListener listener) {
        if (socket == null) {
            return;
        }
        // Registration needs only a socket. With a null listener, messages are still parsed and
        // then dropped.
        socket.on("broadcast_msg", new Emitter.Listener() {

            @Override
            public void call(Object... args) {
                if (args[0] == null || args[0].toString().isEmpty()) {
                    return;
                }
                try {
                    // The broadcast payload is double-encoded: the outer object's "value" is
                    // itself JSON text, which is parsed a second time.
                    JSONObject json1 = new JSONObject(args[0].toString());
                    String value = json1.getString("value");
                    JSONObject json = new JSONObject(value);
                    BroadCastMsg broadCastMsg = new BroadCastMsg(json);
                    if (listener != null) {
                        // The listener gets the content text first, then the full BroadCastMsg. A
                        // missing "content" throws after BroadCastMsg is built and skips both
                        // calls.
                        listener.onBroadcastMsg(json.getString("content"));
                        listener.onBroadcastMsg(broadCastMsg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        });

    }

    public void registBroadcastMsgActionListener(Socket socket,
                                                 final DWLiveListener listener) {
        if (socket == null) {
            return;
        }
        socket.on("broadcast_action", new Emitter.Listener() {

            @Override
            public void call(Object... args) {
                if(args[0] == null || args[0].toString().isEmpty()) {
                    return;
                }
                JSONObject json;
                try {
                    json = new JSONObject(args[0].toString());
                    // Unlike broadcast_msg, the whole payload goes to BroadCastAction rather than
                    // a nested value.
                    BroadCastAction broadCastAction = new BroadCastAction(json);
                    if (listener != null) {
                        listener.onBroadcastMsgAction(broadCastAction);
                    }
                } catch (JSONException e) {
                    ELog.e(SocketRoomHandler.class.getSimpleName(),
                            "registBroadcastMsgActionListener:" + e.toString());
                }
            }

        });
    }

    public void registPageChangeListener(Context context,
                                         final Socket socket, final DWLiveListener listener,
                                         final TemplateInfo templateInfo, final DocView docView,
                                         final boolean flag) {
        // Nothing is registered when the socket, template or view is null, or when the template's
        // PDF view is "0". In those cases page changes are never delivered to the listener.
        if (socket == null || templateInfo == null || docView == null) {
            return;
        }
        if ("0".equals(templateInfo.getPdfView())) {
            return;
        }
        DocWebView tempWeb = docView.getWebView();
        socket.on("page_change", new PageChangeListener(this, tempWeb, flag, listener));
    }

    /**
     * 注册翻页动画监听
     */
    public void registPageAnimationListener(Socket socket, TemplateInfo templateInfo, DocView docView) {
        if (socket == null || templateInfo == null || docView == null) {
            return;
        }
        //如果docView的webview为null则没有后续执行的必要
        DocWebView webView;
        if ((webView = docView.getWebView()) == null) {
            return;
        }
        //监听动画改变
        socket.on("animation_change", new AnimationChangeListener(this, templateInfo, webView));
    }

    public void registRoomSettingListener(final RtcClient client,
                                          final DWLiveListener listener, Socket socket) {
        if (client == null || listener == null || socket == null) {
            return;
        }
        socket.on("room_setting", new Emitter.Listener() {
            public void call(final Object... args) {
                try {
                    JSONObject object = new JSONObject(args[0].toString());
                    SettingInfo settingInfo = new SettingInfo();
                    // Each optional field is copied only when present, so absent ones keep
                    // SettingInfo's defaults.
                    if (object.has("source_type")) {
                        settingInfo.setSource_type(object.getString("source_type"));
                    }
                    if (object.has("allow_chat")) {
                        settingInfo.setAllow_chat(object.getBoolean("allow_chat"));
                    }
                    if (object.has("allow_question")) {
                        settingInfo.setAllow_question(object.getBoolean("allow_question"));
                    }
                    if (object.has("room_base_user_count")) {
                        settingInfo.setRoom_base_user_count(object.getString("room_base_user_count"));
                    }
                    if (listener != null) {
                        listener.onRoomSettingInfo(settingInfo);
                    }
                    // 房间禁播
                    if (object.has("is_ban") && object.getBoolean("is_ban")) {
                        String banMsg = object.getString("ban_reason");
                        DWLive.getInstance().notifyBanStream(banMsg);
                    }
                    // Without allow_speak_interaction the handler stops here, so neither the
                    // layout nor the speak status is updated.
                    if (!object.has("allow_speak_interaction")) {
                        return;
                    }
                    // 切换视频区与文档区的主次
                    if (object.has("layout_video_main")) {
                        // Any text other than "true", ignoring case, counts as false.
                        boolean temp = "true".equalsIgnoreCase(object.getString("layout_video_main"));
                        // The listener hears only the first value and later changes; a repeat of
                        // the current value is not reported.
                        if (videoMainFlag == null) {
                            videoMainFlag = temp;
                            listener.onSwitchVideoDoc(videoMainFlag);
                        } else {
                            if (temp != videoMainFlag) {
                                videoMainFlag = temp;
                                listener.onSwitchVideoDoc(videoMainFlag);
                            }
                        }
                    } else {
                        // Without layout_video_main, the layout follows the template type. Types
                        // 1, 2, 3 and 6, and any unlisted type, make video main; types 4 and 5
                        // make it secondary. This path reports every time, even when the value is
                        // unchanged.
                        if (DWLive.getInstance().getTemplateInfo() != null) {
                            String staticStr = DWLive.getInstance().getTemplateInfo().getType();
                            switch (staticStr) {
                                case "1":
                                case "2":
                                case "3":
                                case "6":
                                    videoMainFlag = true;
                                    break;
                                case "4":
                                case "5":
                                    videoMainFlag = false;
                                    break;
                                default:
                                    videoMainFlag = true;
                                    break;
                            }
                            listener.onSwitchVideoDoc(videoMainFlag);
                        }

                    }
                    // When speaking is allowed, the client just gets true. Otherwise a third-party
                    // block, if present, decides both the status and the provider type.
                    boolean allowSpeakFlag = object.getBoolean("allow_speak_interaction");
                    if (allowSpeakFlag) {
                        client.updateAllowSpeakStatus(allowSpeakFlag);
                    } else {
                        if (object.has("allow_speak_third_party")) {
                            final JSONObject thirdparty = object.getJSONObject("allow_speak_third_party");
                            String provider = thirdparty.getString("provider");
                            // One provider name maps to type 1 and every other name to 0. The
                            // status is true only for the exact text "true".
                            int providerType = "agora".equals(provider) ? 1 : 0;
                            boolean status = "true".equals(thirdparty.getString("status"));
                            client.updateAllowSpeakStatus(status, providerType);
                        } else {
                            client.updateAllowSpeakStatus(allowSpeakFlag);
                        }
                    }
                } catch (JSONException e) {
                    Log.e("SocketRoomHandler", e.getLocalizedMessage());
                }
            }
        });
    }

    public void registRoomUserCountListener(final DWLiveListener listener,
                                            Socket socket) {
        if (listener == null || socket == null) {
            return;
        }
        socket.on("room_user_count", new Emitter.Listener() {
            public void call(final Object... args) {
                try {
                    // A null count reports 0. A non-numeric one throws NumberFormatException,
                    // which is logged, and the listener is not called.
                    if (args[0] == null) {
                        listener.onUserCountMessage(0);
                    } else {
                        int count = Integer.parseInt(args[0].toString());
                        listener.onUserCountMessage(count);
                    }
                } catch (Exception e) {
                    Log.e("SocketRoomHandler", e.getMessage());
                }
            }
        });
    }

    public void sendRoomUserCount(Socket socket) {
        // Nothing is sent unless the socket exists and is connected.
        if (socket != null && socket.connected()) {
            socket.emit("room_user_count");
        }
    }

    public void registerRoomTeacherCountListener(final DWLiveListener listener,
                                                 Socket socket) {
        if (listener == null || socket == null) {
            return;
        }
        socket.on("room_teachers", new Emitter.Listener() {
            public void call(final Object... args) {
                try {
                    // A null payload reports null, while a payload without "teachers" reports an
                    // empty list.
                    if (args[0] == null) {
                        listener.onOnlineTeachers(null);
                    } else {
                        String string = args[0].toString();
                        JSONObject object = new JSONObject(string);
                        List<TeacherInfo> teachers = new LinkedList<>();
                        if (object.has("teachers")) {
                            JSONArray array = object.getJSONArray("teachers");
                            for (int i = 0; i < array.length(); i++) {
                                TeacherInfo teacher = new TeacherInfo();
                                JSONObject obj = array.getJSONObject(i);
                                // Each entry needs both id and name; one entry lacking either
                                // throws and drops the whole list. A missing role becomes an empty
                                // string.
                                teacher.setId(obj.getString("id"));
                                teacher.setName(obj.getString("name"));
                                teacher.setRole(obj.optString("role"));
                                teachers.add(teacher);
                            }
                        }
                        listener.onOnlineTeachers(teachers);
                    }
                } catch (Exception e) {
                    Log.e("SocketRoomHandler", e.getMessage());
                }
            }
        });
    }

    public void sendRoomTeacherCount(Socket socket) {
        if (socket != null && socket.connected()) {
            socket.emit("room_teachers");
        }
    }

    public void registInformationListener(final DWLiveListener listener, Socket socket) {
        if (listener == null || socket == null) {
            return;
        }
        socket.on("information", new Emitter.Listener() {

            @Override
            public void call(final Object... args) {
                // The first argument is passed on as text without being parsed.
                listener.onInformation(args[0].toString());
            }
        });
    }

    public void registNotificationListener(final DWLiveListener listener, Socket socket) {
        if (listener == null || socket == null) {
            return;
        }
        socket.on("notification", new Emitter.Listener() {

            @Override
            public void call(final Object... args) {
                // Unlike information, the argument is cast rather than converted, so it must
                // already be a String.
                listener.onNotification((String) args[0]);
            }
        });
    }

    public void registBanStreamListener(final DWLiveListener listener, Socket socket) {
        if (listener == null || socket == null) {
            return;
        }
        socket.on("ban_stream", (args) -> {
            try {
                // The room is marked banned before the payload is parsed. A malformed payload
                // therefore still sets the flag but skips onBanStream.
                RoomInfo roomInfo = DWLive.getInstance().getRoomInfo();
                if (null != roomInfo) {
                    roomInfo.setIsBan(1);
                }
                JSONObject object = new JSONObject(args[0].toString());
                String reason = object.getString("reason");
                listener.onBanStream(reason);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    public void registUnbanStreamListener(final DWLiveListener listener, Socket socket) {
        if (listener == null || socket == null) {
            return;
        }
        socket.on("unban_stream", (args) -> {
            // Clears the ban flag set by ban_stream; no data in this event is read.
            RoomInfo roomInfo = DWLive.getInstance().getRoomInfo();
            if (null != roomInfo) {
                roomInfo.setIsBan(0);
            }
            listener.onUnbanStream();
        });
    }

    public void registSwitchSourceListener(final DWLiveListener listener, Socket socket) {
        if (listener == null || socket == null) {
            return;
        }
        socket.on("switch_source", new Emitter.Listener() {

            @Override
            public void call(final Object... args) {
                listener.onSwitchSource((String) args[0]);
            }
        });
    }

    public void registKickOutListener(final DWLive live,
                                      final DWLiveListener listener, Socket socket) {
        if (live == null || listener == null || socket == null) {
            return;
        }
        socket.on("kick_out", new Emitter.Listener() {

            @Override
            public void call(Object... args) {
                try {
                    JSONObject object = new JSONObject(args[0].toString());
                    String kickoutType = object.getString("kick_out_type");
                    // live.stop() runs before the kick type is converted to an integer and before
                    // onKickOut is called.
                    live.stop();
                    listener.onKickOut(Integer.valueOf(kickoutType));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    public void setVideoMainNULL() {
        // Resetting lets the next room_setting report its layout again, even if it matches the
        // last one.
        videoMainFlag = null;
    }

    public interface DocPageChangeCallback {
        void onPageChange(Object obj);
    }
}

/*
 * Wires room-level Socket.IO events into the SDK: document page and animation changes are drawn
 * into the DocView's web view, and settings, user counts, notices, bans and kick-outs are passed
 * to the DWLiveListener. Page and animation events wait 1.3 or 3 seconds on a new thread, then
 * post to the web view, drawing only while docModeType is NORMAL_MODE. Each posted runnable
 * records the latest instruction in lastPageScript and clears historyDocChangeInfo.
 * changeDocModeType replays that stored state when the view returns to NORMAL_MODE. videoMain
 * remembers the last layout flag so that only real layout changes are reported.
 */
package com.bokecc.sdk.mobile.live.socket;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.bokecc.sdk.mobile.live.DWLive;
import com.bokecc.sdk.mobile.live.DWLiveListener;
import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.pojo.PageInfo;
import com.bokecc.sdk.mobile.live.pojo.RoomInfo;
import com.bokecc.sdk.mobile.live.pojo.TemplateInfo;
import com.bokecc.sdk.mobile.live.rtc.RtcClient;
import com.bokecc.sdk.mobile.live.widget.DocView;
import com.bokecc.sdk.mobile.live.widget.DocWebView;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.json.JSONException;
import org.json.JSONObject;

public final class SocketRoomHandler {
    /**
     * A javascript: URL for the last page or animation change, whichever came last. It is recorded
     * even when not drawn, so it can be replayed later.
     */
    private String lastPageScript = null;
    /**
     * History metadata set from outside. changeDocModeType prefers it over lastPageScript, and any
     * live page or animation change sets it back to null.
     */
    private String historyDocChangeInfo = null;
    /**
     * Only FIT_XY changes behaviour: page payloads then carry the web view's size instead of the
     * document's.
     */
    private DocView.ScaleType currentScaleType = DocView.ScaleType.CENTER_INSIDE;
    /**
     * Null until set. While it is anything but NORMAL_MODE, incoming page and animation changes
     * are stored but not drawn.
     */
    private DWLive.DocModeType docModeType;

    public void setCurrentScaleType(DocView.ScaleType currentScaleType) {
        this.currentScaleType = currentScaleType;
    }

    public void setDocModeType(DWLive.DocModeType docModeType) {
        this.docModeType = docModeType;
    }

    /**
     * The mode is stored before the view checks, so it applies to future events even with no view
     * attached. Only a switch to NORMAL_MODE replays anything: the history via
     * window.resetWithMeta if present, otherwise the last page or animation script.
     */
    public void changeDocModeType(DWLive.DocModeType docModeType, DocView docView) {
        this.docModeType = docModeType;
        if (docView == null || docView.getWebView() == null) {
            return;
        }
        if (docModeType == DWLive.DocModeType.NORMAL_MODE) {
            if (!TextUtils.isEmpty(historyDocChangeInfo)) {
                // evaluateJavascript exists from API 19 (KitKat). Older devices run the same call
                // through a javascript: URL.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    docView.getWebView().evaluateJavascript("window.resetWithMeta("+historyDocChangeInfo+")", null);
                } else {
                    docView.getWebView().loadUrl("javascript:window.resetWithMeta("+historyDocChangeInfo+")");
                }
            } else if (!TextUtils.isEmpty(lastPageScript)) {
                // Posting runs the load on the view's message queue, so the replay happens on its
                // thread even if this method is called elsewhere.
                docView.getWebView().post(new Runnable() {
                    @Override
                    public void run() {
                        docView.getWebView().loadUrl(lastPageScript);
                    }
                });
            }
        }
    }

    public void setHistoryDocChangeInfo(String historyDocChangeInfo) {
        this.historyDocChangeInfo = historyDocChangeInfo;
    }

    public interface DocPageChangeCallback {

        void onPageChange(Object result);
    }

    // 广播消息
    public void registBroadcastMsgListener(Socket socket, final DWLiveListener dwLiveListener) {
        if (socket == null) {
            return;
        }
        Emitter.Listener onBroadcastMsg = new Emitter.Listener() {

            @Override
            public void call(Object... arg0) {
                if (arg0[0] == null || arg0[0].toString().isEmpty()) {
                    return;
                }
                try {
                    JSONObject postMessage = new JSONObject(arg0[0].toString());
                    String msg = postMessage.getString("value");
                    JSONObject msgObj = new JSONObject(msg);
                    if (dwLiveListener != null) {
                        dwLiveListener.onBroadcastMsg(msgObj.getString("content"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        socket.on("broadcast_msg", onBroadcastMsg);
    }

    /**
     * When the template's pdfView is "0", no page_change listener is attached at all. That check
     * happens once, here, unlike the animation listener, which checks on every event.
     */
    public void registPageChangeListener(final Context context, Socket socket,
                                         final DWLiveListener dwLiveListener,
                                         final TemplateInfo templateInfo, final DocView doc, final boolean isSecure) {
        if (socket == null || templateInfo == null || doc == null) {
            return;
        }
        if ("0".equals(templateInfo.getPdfView())) {
            return;
        }
        final DocWebView docWebView = doc.getWebView();
        Emitter.Listener onPageChange = new Emitter.Listener() {

            @Override
            public void call(Object... arg0) {
                try {
                    final String pageChange = arg0[0].toString();
                    final JSONObject pageJsonObject = new JSONObject(pageChange);
                    ELog.e("SocketRoomHandler","onPageChangeListener........:"+pageChange);

                    // The raw instruction is handed to the web view before any size rewriting or
                    // delay.
                    docWebView.saveLastPageInstruct(pageJsonObject.toString());
                    final PageInfo pageInfo = new PageInfo(pageJsonObject.getJSONObject("value"), isSecure);
                    int width = docWebView.getWidth();
                    int height = docWebView.getHeight();
                    // 换页数据
                    JSONObject value = pageJsonObject.getJSONObject("value");
                    int temDocWidth = 0;
                    int temDocHeight = 0;
                    // Absent width or height stays 0. These document dimensions are what
                    // onPageChange reports, even when FIT_XY rewrites the payload.
                    if(value.has("width")){
                        temDocWidth = value.getInt("width");
                    }

                    if(value.has("height")){
                        temDocHeight = value.getInt("height");
                    }

                    final int docWidth = temDocWidth;
                    final int docHeight = temDocHeight;
                    // getJSONObject returns the live nested object, so these puts change the JSON
                    // later passed to changePage. For example, a 1280x720 page in a 1080x608 view
                    // is drawn with 1080x608, while the listener still receives 1280 and 720.
                    if(currentScaleType == DocView.ScaleType.FIT_XY){
                        value.put("width",width);
                        value.put("height",height);
                        pageJsonObject.put("value",value);
                    }
                    // 延时后再切换页面
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Waits 1300 ms when the room's delay time is 0 and 3000 ms
                                // otherwise. An interrupt only cuts the wait short, and the change
                                // still proceeds.
                                Thread.sleep(DWLive.getInstance().getRoomInfo().getDelayTime() == 0 ? 1300 : 3000);
                            } catch (InterruptedException e) {
                                Log.e("SocketRoomHandler",e.getMessage());
                            }

                            docWebView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Outside NORMAL_MODE the page is not drawn, but the script
                                    // below is still stored so that changeDocModeType can replay
                                    // it.
                                    if (docModeType == DWLive.DocModeType.NORMAL_MODE) {
                                        ELog.e("SocketRoomHandler","receive change page action："+pageJsonObject.toString());
                                      docWebView.changePage(pageJsonObject.toString());
                                    }
                                    lastPageScript = "javascript:pageChange(" + pageJsonObject.toString() + ")";
                                    historyDocChangeInfo = null;
                                }
                            });
                            // This callback runs on the background thread, not the view's thread.
                            // It can fire before the posted runnable above has run.
                            if (dwLiveListener != null) {
                                dwLiveListener.onPageChange(pageInfo.getDocId(), pageInfo.getFileName(), docWidth, docHeight, pageInfo.getPageIndex(), pageInfo.getTotalPage());
                            }
                        }
                    }).start();
                } catch (JSONException e) {
                    Log.e("SocketRoomHandler",e.getMessage());
                }
            }
        };
        socket.on("page_change", onPageChange);
    }

    public void registPageAnimationListener(Socket socket,
                                            final TemplateInfo templateInfo, final DocView docView) {
        if (socket == null || templateInfo == null || docView == null) {
            return;
        }
        final DocWebView webView = docView.getWebView();
        if (webView == null) {
            return;
        }
        Emitter.Listener onPageChange = new Emitter.Listener() {

            @Override
            public void call(Object... arg0) {
                // pdfView is read again on each event here, so a template change after
                // registration takes effect.
                if ("0".equals(templateInfo.getPdfView())) {
                    return;
                }
                String pageChange = arg0[0].toString();
                try {
                    JSONObject pageJsonObject = new JSONObject(pageChange);
                    final JSONObject animationInfo = pageJsonObject.getJSONObject("value");
                    // 延时后再执行动画
                    new Thread(new Runnable() {
                      @Override
                      public void run() {
                        try {
                          Thread.sleep(DWLive.getInstance().getRoomInfo().getDelayTime() == 0 ? 1300 : 3000);
                        } catch (InterruptedException e) {
                          Log.e("SocketRoomHandler",e.getMessage());
                        }

                        // 文档动画数据
                        webView.post(new Runnable() {
                          @Override
                          public void run() {
                            // An animation also forces the web view visible. Its script overwrites
                            // lastPageScript, so a mode switch replays the animation, not the page
                            // under it.
                            if (docModeType == DWLive.DocModeType.NORMAL_MODE) {
                              ELog.e("SocketRoomHandler","收到动画：javascript:animationChange(" + animationInfo.toString() + ")");
                              webView.loadUrl("javascript:animationChange("
                                  + animationInfo.toString() + ")");
                              webView.setVisibility(View.VISIBLE);
                            }
                            lastPageScript = "javascript:animationChange(" + animationInfo.toString() + ")";
                            historyDocChangeInfo = null;
                          }
                        });
                      }
                    }).start();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        socket.on("animation_change", onPageChange);
    }

    private Boolean videoMain = null;

    /**
     * Nothing is attached unless rtcClient, listener and socket are all non-null.
     */
    public void registRoomSettingListener(final RtcClient rtcClient, final DWLiveListener dwLiveListener, Socket socket) {
        if (rtcClient != null && dwLiveListener != null && socket != null) {
            Emitter.Listener onRoomSetting = new Emitter.Listener() {

                @Override
                public void call(Object... arg0) {
                    try {
                        JSONObject data = new JSONObject(arg0[0].toString());
                        // The ban is applied through DWLive before the allow_speak_interaction
                        // check, so a settings event without that key can still ban the stream.
                        if(data.has("is_ban")){
                            boolean is_ban = data.getBoolean("is_ban"); // 是否禁播
                            if(is_ban){
                                String banReason = data.getString("ban_reason");  // 禁播原因
                                DWLive.getInstance().notifyBanStream(banReason);
                            }
                        }

                        // Without allow_speak_interaction the rest is skipped, including any
                        // layout_video_main in the same event.
                        if(!data.has("allow_speak_interaction")){
                            return;
                        }
                        // 判断设置里是否有布局修改内容
                        if (data.has("layout_video_main")){
                            String videoMainStr = data.getString("layout_video_main");
                            // Any text other than "true" in any letter case counts as false.
                            boolean videoMainBool = "true".equalsIgnoreCase(videoMainStr);
                            // The first value seen is only recorded. After that, onSwitchVideoDoc
                            // fires only on a change: true, then false, then false gives one
                            // callback, with false.
                            if (videoMain == null) {
                                videoMain = videoMainBool;
                            } else {
                                if(videoMainBool != videoMain) {
                                    videoMain = videoMainBool;
                                    dwLiveListener.onSwitchVideoDoc(videoMain);
                                }
                            }
                        }
                        boolean allowSpeak = data.getBoolean("allow_speak_interaction");
                        rtcClient.updateAllowSpeakStatus(allowSpeak);
                    } catch (JSONException e) {
                        Log.e("SocketRoomHandler", e.getLocalizedMessage());
                    }
                }
            };
            socket.on("room_setting", onRoomSetting);
        }
    }

    /**
     * Resets layout tracking so that the next layout_video_main value is recorded silently as the
     * first one.
     */
    public void setVideoMainNULL(){
        videoMain = null;
    }

    public void registRoomUserCountListener(final DWLiveListener dwLiveListener, Socket socket) {
        if (dwLiveListener != null && socket != null) {
            Emitter.Listener onRoomUserCount = new Emitter.Listener() {

                @Override
                public void call(Object... arg0) {
                    try {
                        // A null payload reports 0 users. A non-numeric payload throws
                        // NumberFormatException, which the catch-all logs, and then no count is
                        // reported.
                        if(arg0[0] == null){
                            dwLiveListener.onUserCountMessage(0);
                        }else{
                            int onlineUserCount = Integer.parseInt(arg0[0].toString());
                            dwLiveListener.onUserCountMessage(onlineUserCount);
                        }
                    }catch (Exception e) {
                        Log.e("SocketRoomHandler",e.getMessage());
                    }
                }
            };
            socket.on("room_user_count", onRoomUserCount);
        }
    }

    public void registInformationListener(final DWLiveListener dwLiveListener, Socket socket) {
        if (dwLiveListener != null && socket != null) {
            Emitter.Listener onInformation = new Emitter.Listener() {

                @Override
                public void call(Object... arg0) {
                    // Any payload type is passed on through toString().
                    dwLiveListener.onInformation(arg0[0].toString());
                }
            };
            socket.on("information", onInformation);
        }
    }

    public void registNotificationListener(final DWLiveListener dwLiveListener, Socket socket) {
        if (dwLiveListener != null && socket != null) {
            Emitter.Listener onNotification = new Emitter.Listener() {

                @Override
                public void call(Object... objects) {
                    // The payload is cast straight to String rather than converted, so only string
                    // payloads reach the listener.
                    dwLiveListener.onNotification((String) objects[0]);
                }
            };
            socket.on("notification", onNotification);
        }
    }

    public void registBanStreamListener(final DWLiveListener dwLiveListener, Socket socket) {
        if (dwLiveListener != null && socket != null) {
            Emitter.Listener onBanStream = new Emitter.Listener() {

                @Override
                public void call(Object... arg0) {
                    try {
                        // The room is marked banned before the payload is parsed, so the flag is
                        // set even if reading the reason fails.
                        RoomInfo roomInfo = DWLive.getInstance().getRoomInfo();
                        if(roomInfo != null){
                            roomInfo.setIsBan(1);
                        }
                        JSONObject data = new JSONObject(arg0[0].toString());
                        dwLiveListener.onBanStream(data.getString("reason"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
            socket.on("ban_stream", onBanStream);
        }
    }

    public void registUnbanStreamListener(final DWLiveListener dwLiveListener, Socket socket) {
        if (dwLiveListener != null && socket != null) {
            Emitter.Listener onUnbanStream = new Emitter.Listener() {

                @Override
                public void call(Object... arg0) {
                    // The unban payload is ignored. The flag is cleared before the listener is
                    // told.
                    RoomInfo roomInfo = DWLive.getInstance().getRoomInfo();
                    if(roomInfo != null){
                        roomInfo.setIsBan(0);
                    }
                    dwLiveListener.onUnbanStream();
                }
            };
            socket.on("unban_stream", onUnbanStream);
        }
    }

    public void registSwitchSourceListener(final DWLiveListener dwLiveListener, Socket socket) {
        if (dwLiveListener != null && socket != null) {
            Emitter.Listener onSwitchSource = new Emitter.Listener() {

                @Override
                public void call(Object... arg0) {
                    dwLiveListener.onSwitchSource((String) arg0[0]);
                }
            };
            socket.on("switch_source", onSwitchSource);
        }
    }

    public void registKickOutListener(final DWLive dwLive, final DWLiveListener dwLiveListener,
                                      Socket socket) {
        if (dwLive != null && dwLiveListener != null && socket != null) {
            Emitter.Listener onKickOut = new Emitter.Listener() {

                @Override
                public void call(Object... arg0) {
                    try {
                        JSONObject data = new JSONObject(arg0[0].toString());
                        // kick_out_type arrives as a string and is parsed to an Integer. Playback
                        // is stopped through dwLive before onKickOut is called.
                        String kickOutType = data.getString("kick_out_type");
                        dwLive.stop();
                        dwLiveListener.onKickOut(Integer.valueOf(kickOutType));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
            socket.on("kick_out", onKickOut);
        }
    }


    /**
     * Sends room_user_count with no payload, the same event name the room_user_count listener
     * above handles. Nothing is sent when the socket is disconnected.
     */
    public void sendRoomUserCount(Socket socket) {
        if (socket != null && socket.connected()) {
            socket.emit("room_user_count");
        }
    }

}

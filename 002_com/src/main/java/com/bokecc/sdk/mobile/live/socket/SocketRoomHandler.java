/*
 * Connects a live-room socket to the SDK's listener, document view and RTC client. Each regist
 * method attaches one Emitter.Listener for a named event, parses that event's JSON payload and
 * passes typed results to DWLiveListener callbacks or view calls. Page and animation events are
 * applied to the web view after a delay, and each one is also stored in pendingPageAction. Later,
 * changeDocModeType can replay that stored action when the mode returns to NORMAL_MODE, and
 * setHistoryDocChangeInfo can fill the same field from saved history. The layout flag from
 * room_setting is static, so it is shared by every instance until setVideoMainNULL clears it.
 */
package com.bokecc.sdk.mobile.live.socket;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.bokecc.sdk.mobile.live.DWLive;
import com.bokecc.sdk.mobile.live.DWLiveListener;
import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.pojo.BanChatBroadcast;
import com.bokecc.sdk.mobile.live.pojo.BroadCastAction;
import com.bokecc.sdk.mobile.live.pojo.BroadCastMsg;
import com.bokecc.sdk.mobile.live.pojo.PageInfo;
import com.bokecc.sdk.mobile.live.pojo.RoomInfo;
import com.bokecc.sdk.mobile.live.pojo.SettingInfo;
import com.bokecc.sdk.mobile.live.pojo.TeacherInfo;
import com.bokecc.sdk.mobile.live.pojo.TemplateInfo;
import com.bokecc.sdk.mobile.live.pojo.UserRedminAction;
import com.bokecc.sdk.mobile.live.rtc.RtcClient;
import com.bokecc.sdk.mobile.live.widget.DocView;
import com.bokecc.sdk.mobile.live.widget.DocWebView;
import com.bokecc.socket.client.Socket;
import com.bokecc.socket.emitter.Emitter;
import com.tencent.smtt.sdk.WebView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DESC：处理SocketRoom相关
 */
public final class SocketRoomHandler {

    /**
     * Null means no layout is known yet. The first room_setting that carries layout_video_main
     * always triggers onSwitchVideoDoc; after that, the callback fires only when the value flips.
     * Because the field is static, one handler's value suppresses repeat callbacks in every other
     * handler.
     */
    private static Boolean videoMainLayout = null;

    /**
     * Holds the last document action as text: either page_change JSON or a
     * javascript:animationChange(...) string. It is written in every doc mode and read by
     * changeDocModeType for replay.
     */
    private String pendingPageAction = null;

    /**
     * Read inside the delayed runnables when they run, not when the event arrives. Only
     * NORMAL_MODE lets incoming page or animation events reach the view.
     */
    private DWLive.DocModeType docModeType;

    /**
     * Copies each key only when it is present, so absent keys keep the action's defaults. A
     * present key of the wrong type throws JSONException; both remind handlers catch it, and no
     * callback is sent for that event.
     */
    private UserRedminAction parseUserRedminAction(JSONObject jsonObject) throws JSONException {
        UserRedminAction action = new UserRedminAction();
        if (jsonObject.has("userId")) {
            action.setUserId(jsonObject.getString("userId"));
        }
        if (jsonObject.has("userName")) {
            action.setUserName(jsonObject.getString("userName"));
        }
        if (jsonObject.has("userRole")) {
            action.setUserRole(jsonObject.getString("userRole"));
        }
        if (jsonObject.has("userAvatar")) {
            action.setUserAvatar(jsonObject.getString("userAvatar"));
        }
        if (jsonObject.has("groupId")) {
            action.setGroupId(jsonObject.getString("groupId"));
        }
        if (jsonObject.has("clientType")) {
            // clientType must be an array of integers, so [1,2] becomes the list [1, 2]. Any
            // non-integer element throws before setClientType is reached.
            List<Integer> clientTypes = new ArrayList<Integer>();
            JSONArray jsonArray = jsonObject.getJSONArray("clientType");
            for (int i = 0; i < jsonArray.length(); i++) {
                clientTypes.add(jsonArray.getInt(i));
            }
            action.setClientType(clientTypes);
        }

        if (jsonObject.has("prefixContent")) {
            action.setPrefixContent(jsonObject.getString("prefixContent"));
        }

        if (jsonObject.has("suffixContent")) {
            action.setSuffixContent(jsonObject.getString("suffixContent"));
        }
        return action;
    }

    /**
     * Stores the mode without touching the view, so nothing pending is replayed here.
     */
    public void setDocModeType(DWLive.DocModeType docModeType) {
        this.docModeType = docModeType;
    }

    /**
     * Stores the mode before checking the view, so the new mode governs later events even when no
     * view exists. A replay happens only when the new mode is NORMAL_MODE and a pending action
     * exists.
     */
    public void changeDocModeType(DWLive.DocModeType docModeType, final DocView docView) {
        this.docModeType = docModeType;
        if (null == docView || null == docView.getWebView()) {
            return;
        }
        if (docModeType == DWLive.DocModeType.NORMAL_MODE && !TextUtils.isEmpty(pendingPageAction)) {
            final WebView webView = (WebView) docView.getWebView();
            // Posted to the web view's queue. The runnable reads pendingPageAction when it runs,
            // so an action that arrives between post and run is the one that gets replayed.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    docView.changePage(pendingPageAction);
                }
            });
        }
    }

    /**
     * 设置保存的历史最后一页得到对应参数
     */
    public void setHistoryDocChangeInfo(String response) {
        // Null or empty input leaves the current pending action as it is.
        if (TextUtils.isEmpty(response)) {
            return;
        }
        JSONObject pageObj = null;
        try {
            JSONObject dataObject = new JSONObject(response);
            // pageChange is read as a string and parsed again as an array. Only the array's last
            // entry is used, and an empty array leaves pageObj null.
            String pageData = dataObject.getString("pageChange");
            JSONArray pageChangeList = new JSONArray(pageData);
            if (pageChangeList.length() > 0) {
                JSONObject historyObject = (JSONObject) pageChangeList.get(pageChangeList
                        .length() - 1);
                // 解析数据
                pageObj = new JSONObject();
                // Builds the action/value layout that the page_change handler passes to
                // changePage, so a replay treats history and live events alike.
                pageObj.put("action", "page_change");
                pageObj.put("time", historyObject.getInt("time"));
                JSONObject params = new JSONObject();
                // Renames history keys to the live layout: docId becomes docid, docName becomes
                // fileName and pageNum becomes page.
                params.put("docid", historyObject.getString("docId"));
                params.put("fileName", historyObject.getString("docName"));
                params.put("height", historyObject.getInt("height"));
                params.put("mode", historyObject.getInt("mode"));
                params.put("page", historyObject.getInt("pageNum"));
                params.put("pageTitle", historyObject.getString("pageTitle"));

                // docTotalPage arrives as text: "" becomes 0 and "12" becomes 12. Non-numeric text
                // throws NumberFormatException, which the catch below handles.
                params.put("totalPage", TextUtils.isEmpty(historyObject.getString("docTotalPage")) ? 0 :
                        Integer.parseInt(historyObject.getString("docTotalPage")));

                params.put("url", historyObject.getString("url"));
                params.put("useSDK", historyObject.getBoolean("useSDK"));
                params.put("width", historyObject.getInt("width"));

                pageObj.put("value", params);
            }
        } catch (Exception e) {
            // Any missing key or wrong type ends up here. pageObj is created before its fields are
            // copied, so a failure partway leaves a non-null, partly filled object, and that
            // object is stored below.
            ELog.e("SocketRoomHandler", String.format("setHistoryDocChangeInfo:%s", e.toString
                    ()));
        }
        // pageObj is null only when the list was empty or parsing failed before pageObj was
        // created.
        if (pageObj != null) {
            pendingPageAction = pageObj.toString();
        }
    }

    /**
     * 注册Socket广播监听
     */
    public void registBroadcastMsgListener(Socket socketRoom, final DWLiveListener listener) {
        // A null socket means no handler is registered.
        if (socketRoom == null) {
            return;
        }
        socketRoom.on("broadcast_msg", new Emitter.Listener() {
            public void call(Object... objects) {
                // A null payload, or one whose text is empty, is dropped without a callback.
                if (objects[0] == null || objects[0].toString().isEmpty()) {
                    return;
                }
                JSONObject broadcastObj = null;
                BroadCastMsg broadCastMsg = null;
                String broadCastString = null;
                try {
                    // 解析
                    JSONObject object = new JSONObject(objects[0].toString());
                    // The value field holds JSON as a string, so it is parsed a second time to
                    // reach content.
                    String jsonVal = object.getString("value");
                    broadcastObj = new JSONObject(jsonVal);
                    broadCastString = broadcastObj.getString("content");
                    broadCastMsg = new BroadCastMsg(broadcastObj);
                } catch (JSONException e) {
                    ELog.e("SocketRoomHandler",
                            String.format("onBroadcastMsgListener:%s",
                                    e.toString()));
                }
                // Only broadcastObj is checked. If content is missing, broadcastObj is set but
                // both the string and the message stay null, and both callbacks receive null.
                if (listener != null && broadcastObj != null) {
                    // Two overloads are called in order: first the raw content string, then the
                    // parsed BroadCastMsg.
                    listener.onBroadcastMsg(broadCastString);
                    listener.onBroadcastMsg(broadCastMsg);
                }
            }
        });
    }

    /**
     * 注册Socket广播动作监听
     */
    public void registBroadcastMsgActionListener(Socket socketRoom,
            final DWLiveListener listener) {
        if (socketRoom == null) {
            return;
        }
        socketRoom.on("broadcast_action", new Emitter.Listener() {
            public void call(Object... objects) {
                if (objects[0] == null || objects[0].toString().isEmpty()) {
                    return;
                }
                try {
                    // The whole payload object goes to BroadCastAction. A parse failure is logged,
                    // and no callback is sent.
                    JSONObject object = new JSONObject(objects[0].toString());
                    BroadCastAction broadCastAction = new BroadCastAction(object);
                    if(listener != null) {
                        listener.onBroadcastMsgAction(broadCastAction);
                    }
                } catch (JSONException e) {
                    ELog.e("SocketRoomHandler", "registBroadcastMsgActionListener:" + e.toString());
                }
            }
        });
    }
    /**
     * 注册ChangePage监听
     */
    public void registPageChangeListener(Context context, Socket socketRoom, final DWLiveListener listener, final TemplateInfo info, final DocView view, final boolean
            supportPdf) {
        // Nothing is registered if the socket, template or view is missing.
        if (socketRoom == null || info == null || view == null) {
            return;
        }
        // pdfView is checked once, at registration. A template that later changes from "0" gets no
        // page_change handler unless this method is called again.
        if ("0".equals(info.getPdfView())) {
            return;
        }
        final DocWebView webView = view.getWebView();
        socketRoom.on("page_change", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try {
                    String page = args[0].toString();
                    final JSONObject pageObj = new JSONObject(page);
                    ELog.i("SocketRoomHandler", "onPageChangeListener........:" +page);
                    // The original action is saved right away, before the delayed render below.
                    webView.saveOriginalPagAction(pageObj.toString());
                    PageInfo info = new PageInfo(pageObj.getJSONObject("value"), supportPdf);

                    // Width and height default to 0 when the value object lacks them, and those
                    // zeros are what onPageChange receives.
                    int docWidth = 0;
                    int docHeight = 0;
                    if (pageObj.getJSONObject("value").has("width")) {
                        docWidth = pageObj.getJSONObject("value").getInt("width");
                    }
                    if (pageObj.getJSONObject("value").has("height")) {
                        docHeight = pageObj.getJSONObject("value").getInt("height");
                    }
                    // The render is delayed 1300 ms when the room's delay time is 0, and 3000 ms
                    // for any other value.
                    webView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The page is drawn only in NORMAL_MODE, but pendingPageAction is
                            // updated in every mode so that changeDocModeType can replay the
                            // latest page.
                            if (docModeType == DWLive.DocModeType.NORMAL_MODE) {
                                ELog.i("SocketRoomHandler", "receive change page action：" + pageObj.toString());
                                webView.changePage(pageObj.toString());
                            }
                            pendingPageAction = pageObj.toString();
                        }
                    }, (DWLive.getInstance().getRoomInfo().getDelayTime() == 0) ? 1300 : 3000);

                    // The listener is told at once, before the delayed render runs.
                    if(listener != null) {
                        listener.onPageChange(info.getDocId(), info.getFileName(), docWidth, docHeight, info.getPageIndex(), info.getTotalPage());
                    }
                } catch (Exception e) {
                    // A payload without a value object fails here before anything is scheduled, so
                    // neither the render nor the callback happens.
                    Log.e("SocketRoomHandler", "registPageChangeListener" +
                            e.getMessage());
                }
            }
        });
    }

    /**
     * 注册动画播放监听
     */
    public void registPageAnimationListener(final Socket socketRoom, final TemplateInfo info,
            final DocView view) {
        // The socket, template and view are all required, and the web view is checked next.
        if (socketRoom == null || info == null || view == null) {
            return;
        }

        final DocWebView webView = view.getWebView();
        if (webView == null) {
            return;
        }
        socketRoom.on("animation_change", new Emitter.Listener() {
            public void call(Object... objects) {

                // Unlike page_change, pdfView is checked on every event, so a template change
                // takes effect without registering again.
                if ("0".equals(info.getPdfView())) {
                    return;
                }
                if (objects[0] == null) {
                    return;
                }

                JSONObject jsonVal;
                try {
                    String text = objects[0].toString();
                    JSONObject object = new JSONObject(text);
                    // Only the inner value object is kept. A parse error returns without
                    // scheduling anything.
                    jsonVal = object.getJSONObject("value");
                } catch (JSONException e) {
                    ELog.e("SocketRoomHandler", String.format("onPageAnimationListener:%s",
                            e.toString()));
                    return;
                }
                final JSONObject value = jsonVal;

                // Uses the same delay rule as page changes: 1300 ms when the room delay time is 0,
                // otherwise 3000 ms.
                webView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (docModeType == DWLive.DocModeType.NORMAL_MODE) {
                            view.animationChange(value.toString());
                        }
                        // Stored as JavaScript call text, so a later changeDocModeType replay
                        // passes this string to changePage.
                        pendingPageAction = "javascript:animationChange(" + value.toString() + ")";
                    }
                }, (DWLive.getInstance().getRoomInfo().getDelayTime() == 0) ? 1300 : 3000);
            }
        });
    }

    /**
     * 注册用户控制监听
     */
    public void registRoomSettingListener(final RtcClient rtcClient, final DWLiveListener
            listener, Socket socketRoom) {
        // The RTC client, listener and socket are all required, or no handler is registered.
        if (rtcClient == null || listener == null || socketRoom == null) {
            return;
        }
        socketRoom.on("room_setting", new Emitter.Listener() {

            public void call(Object... objects) {
                try {
                    // Each setting is copied only when its key is present, so a partial update
                    // leaves the other SettingInfo fields at their defaults.
                    JSONObject dataJson = new JSONObject(objects[0].toString());
                    final SettingInfo info = new SettingInfo();
                    if (dataJson.has("source_type")) {
                        info.setSource_type(dataJson.getString("source_type"));
                    }
                    if (dataJson.has("allow_chat")) {
                        info.setAllow_chat(dataJson.getBoolean("allow_chat"));
                    }
                    if (dataJson.has("allow_question")) {
                        info.setAllow_question(dataJson.getBoolean("allow_question"));
                    }
                    if (dataJson.has("room_base_user_count")){
                        info.setRoom_base_user_count(dataJson.getString("room_base_user_count"));
                    }
                    // Settings are reported before the ban, layout and speak handling, so a
                    // failure later in this method does not undo this callback.
                    if (listener != null) {
                        listener.onRoomSettingInfo(info);
                    }
                    // is_ban true requires ban_reason. If that key is missing, JSONException skips
                    // the layout and speak handling below.
                    if (dataJson.has("is_ban") && dataJson.getBoolean("is_ban")) {
                        String reason = dataJson.getString("ban_reason");
                        // 通知View  直播中断
                        DWLive.getInstance().notifyBanStream(reason);
                    }

                    // Layout and speak permission are processed only when allow_speak_interaction
                    // is present.
                    if (dataJson.has("allow_speak_interaction")) {
                        if (dataJson.has("layout_video_main")) {
                            // The comparison ignores case, so "TRUE" gives true and any other text
                            // gives false. Example: true, then true, then false gives two
                            // onSwitchVideoDoc calls.
                            boolean videoMain = "true".equalsIgnoreCase(dataJson.getString("layout_video_main"));
                            if (videoMainLayout == null) {
                                videoMainLayout = videoMain;
                                listener.onSwitchVideoDoc(videoMainLayout);
                            } else {
                                if (videoMain != videoMainLayout) {
                                    videoMainLayout = videoMain;
                                    listener.onSwitchVideoDoc(videoMainLayout);
                                }
                            }
                        } else if (DWLive.getInstance().getTemplateInfo() != null) {
                            // 没有layout_video_main时按模板类型决定
                            switch (DWLive.getInstance().getTemplateInfo().getType()){
                                // Template types 1, 2, 3 and 6, and any unlisted type, give
                                // video-main true; types 4 and 5 give false. Unlike the branch
                                // above, this branch notifies on every event, even when the value
                                // has not changed.
                                case "1":
                                case "2":
                                case "3":
                                case "6":
                                    videoMainLayout = true;
                                    break;
                                case "4":
                                case "5":
                                    videoMainLayout = false;
                                    break;
                                default:
                                    videoMainLayout = true;
                            }
                           listener.onSwitchVideoDoc(videoMainLayout);
                        }
                        // This key was checked above, but it must hold a boolean; otherwise
                        // JSONException skips the RTC update.
                        boolean allowSpeak = dataJson.getBoolean("allow_speak_interaction");
                        if (allowSpeak) {
                            // 通知rtcClient
                            rtcClient.updateAllowSpeakStatus(allowSpeak);
                        } else {
                            // 特殊类型转换
                            if (dataJson.has("allow_speak_third_party")) {
                                // The provider is compared with a single fixed literal: a match
                                // gives RTC type 1, anything else gives 0. The status must be
                                // exactly "true", case-sensitive, unlike the layout check; for
                                // example, a matching provider with status "true" calls
                                // updateAllowSpeakStatus(true, 1).
                                JSONObject thirdNode = dataJson.getJSONObject("allow_speak_third_party");
                                int thirdpartyRtcType = "agora".equals(thirdNode.getString("provider")) ? 1 : 0;
                                boolean status = "true".equals(thirdNode.getString("status"));
                                rtcClient.updateAllowSpeakStatus(status, thirdpartyRtcType);
                            } else {
                                // Without a third-party node, the false value is passed on
                                // unchanged.
                                rtcClient.updateAllowSpeakStatus(allowSpeak);
                            }
                        }
                    }
                } catch (JSONException e) {
                    // Only JSONException is caught here.
                    Log.e("SocketRoomHandler", e.getLocalizedMessage());
                }
            }

        });
    }

    /**
     * 注册房间人数消息监听
     */
    public void registRoomUserCountListener(final DWLiveListener listener, Socket socketRoom) {
        if (listener == null || socketRoom == null) {
            return;
        }
        socketRoom.on("room_user_count", new Emitter.Listener() {

            public void call(Object... objects) {
                try {
                    // A null payload is reported as 0 users.
                    if (objects[0] == null) {
                        listener.onUserCountMessage(0);
                    } else {
                        // The payload text must be a plain integer, so "25" gives 25. Anything
                        // else throws NumberFormatException, which is logged, and no callback is
                        // sent.
                        int userCount = Integer.parseInt(objects[0].toString());
                        listener.onUserCountMessage(userCount);
                    }
                } catch (Exception e) {
                    Log.e("SocketRoomHandler", e.getMessage());
                }
            }

        });
    }

    /**
     * 注册助教人数消息监听
     */
    @SuppressWarnings("JavadocReference")
    public void registerRoomTeacherCountListener(final DWLiveListener listener, Socket
            socketRoom) {
        if (listener == null || socketRoom == null) {
            return;
        }
        socketRoom.on("room_teachers", new Emitter.Listener() {

            public void call(Object... objects) {
                try {
                    // A null payload yields a null list, which is distinct from the empty list
                    // returned when the teachers key is absent.
                    if (objects[0] == null) {
                        listener.onOnlineTeachers(null);
                    } else {
                        // 解析：
                        String regist = objects[0].toString();
                        JSONObject dataJson = new JSONObject(regist);
                        List<TeacherInfo> teachlist = new LinkedList<TeacherInfo>();
                        if (dataJson.has("teachers")) {
                            JSONArray array = dataJson.getJSONArray("teachers");
                            for (int i = 0; i < array.length(); i++) {
                                TeacherInfo teacherinfo = new TeacherInfo();
                                JSONObject teacherJosn = array.getJSONObject(i);
                                // id and name are required, so one entry missing either aborts the
                                // whole event with no callback. role is optional: optString gives
                                // "" when it is absent.
                                teacherinfo.setId(teacherJosn.getString("id"));
                                teacherinfo.setName(teacherJosn.getString("name"));
                                teacherinfo.setRole(teacherJosn.optString("role"));
                                teachlist.add(teacherinfo);
                            }
                        }
                        listener.onOnlineTeachers(teachlist);
                    }
                } catch (Exception e) {
                    Log.e("SocketRoomHandler", e.getMessage());
                }
            }

        });
    }

    /**
     * 注册广播消息Information监听
     */
    public void registInformationListener(final DWLiveListener listener, Socket socketRoom) {
        if (listener == null || socketRoom == null) {
            return;
        }
        socketRoom.on("information", new Emitter.Listener() {
            public void call(Object... objects) {
                // The payload is forwarded as text without being parsed.
                listener.onInformation(objects[0].toString());
            }
        });
    }

    /**
     * 注册Notification监听
     */
    public void registNotificationListener(final DWLiveListener listener, Socket socketRoom) {
        if (listener == null || socketRoom == null) {
            return;
        }
        socketRoom.on("notification", new Emitter.Listener() {
            public void call(Object... objects) {
                // Expects the payload to already be a String.
                listener.onNotification((String) objects[0]);
            }
        });
    }

    /**
     * 注册禁播消息监听
     */
    public void registBanStreamListener(final DWLiveListener listener, Socket socketRoom) {
        if (listener == null || socketRoom == null) {
            return;
        }
        socketRoom.on("ban_stream", new Emitter.Listener() {
            public void call(Object... objects) {
                try {
                    // The ban flag is set before parsing, so a payload without reason still marks
                    // the room banned but sends no callback.
                    RoomInfo roomInfo = DWLive.getInstance().getRoomInfo();
                    if (roomInfo != null) {
                        roomInfo.setIsBan(1);
                    }
                    JSONObject dataObject = new JSONObject(objects[0].toString());
                    String reason = dataObject.getString("reason");
                    listener.onBanStream(reason);
                } catch (Exception e) {
                    ELog.e("SocketRoomHandler", String.format("onBanStreamListener:%s",
                            e.toString()));
                }
            }
        });
    }

    /**
     * 注册取消禁播消息监听
     */
    public void registUnbanStreamListener(final DWLiveListener listener, Socket socketRoom) {
        if (listener == null || socketRoom == null) {
            return;
        }
        socketRoom.on("unban_stream", new Emitter.Listener() {
            public void call(Object... objects) {
                // The payload is not read; the event alone clears the ban flag and notifies.
                RoomInfo roomInfo = DWLive.getInstance().getRoomInfo();
                if (roomInfo != null) {
                    roomInfo.setIsBan(0);
                }
                listener.onUnbanStream();
            }
        });
    }

    /**
     * 注册码率切换消息监听
     */
    public void registSwitchSourceListener(final DWLiveListener listener, Socket socketRoom) {
        if (listener == null || socketRoom == null) {
            return;
        }
        socketRoom.on("switch_source", new Emitter.Listener() {

            public void call(Object... objects) {
                // Expects the payload to already be a String.
                listener.onSwitchSource((String) objects[0]);
            }

        });
    }

    /**
     * 注册踢人监听
     */
    public void registKickOutListener(final DWLive dwLive, final DWLiveListener listener, Socket socketRoom) {
        if (dwLive == null || listener == null
                || socketRoom == null) {
            return;
        }
        socketRoom.on("kick_out", new Emitter.Listener() {

            public void call(Object... objects) {
                try {
                    // Playback stops before the callback. kick_out_type is text parsed as an int,
                    // so "10" gives 10; if parsing fails after stop(), playback is stopped but
                    // onKickOut is not called.
                    JSONObject dataObject = new JSONObject(objects[0].toString());
                    String kickOutType = dataObject.getString("kick_out_type");
                    dwLive.stop(); // 停止播放
                    listener.onKickOut(Integer.parseInt(kickOutType));
                } catch (Exception e) {
                    ELog.e("SocketRoomHandler", String.format("onKickOutListener:%s",
                            e.toString()));
                }
            }
        });
    }

    /**
     * Unlike the earlier regist methods, this one has no null checks. A parse failure leaves
     * redminAction null, so no callback is sent; the IN type is set only after a successful parse.
     */
    @SuppressWarnings("JavadocReference")
    public void registUserInRedminListener(final DWLiveListener listener, Socket socketRoom) {
        socketRoom.on("in_remind", new Emitter.Listener() {
            public void call(Object... objects) {
                UserRedminAction redminAction = null;
                try {
                    Log.e("###",objects[0].toString());
                    JSONObject jsonObject = new JSONObject(objects[0].toString());
                    redminAction = parseUserRedminAction(jsonObject);
                    Log.e("###","UserInRedmin = " + redminAction.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    ELog.e("SocketRoomHandler", String.format("onKickOutListener:%s",
                                                              e.toString()));
                }

                if (listener != null && redminAction != null) {
                    redminAction.setType(UserRedminAction.ActionType.HDUSER_IN_REMIND);
                    listener.HDUserRemindWithAction(redminAction);
                }
            }
        });
    }

    /**
     * Same flow as the in-remind handler, except the action is tagged HDUSER_OUT_REMIND before
     * delivery.
     */
    @SuppressWarnings("JavadocReference")
    public void registUserOutRedminListener(final DWLiveListener listener, Socket socketRoom) {
        socketRoom.on("out_remind", new Emitter.Listener() {
            public void call(Object... objects) {
                Log.e("###",objects[0].toString());
                UserRedminAction redminAction = null;
                try {
                    JSONObject jsonObject = new JSONObject(objects[0].toString());
                    redminAction = parseUserRedminAction(jsonObject);
                    Log.e("###","UserOutRedmin = " + redminAction.toString());
                } catch (Exception e) {
                    ELog.e("SocketRoomHandler", String.format("onKickOutListener:%s",
                                                              e.toString()));
                }

                if (listener != null && redminAction != null) {
                    redminAction.setType(UserRedminAction.ActionType.HDUSER_OUT_REMIND);
                    listener.HDUserRemindWithAction(redminAction);
                }
            }
        });
    }

    /**
     * 注册禁言广播消息监听
     */
    @SuppressWarnings("JavadocReference")
    public void registBanBradcastRedminListener(final DWLiveListener listener, Socket socketRoom) {
        // Optional user fields are copied when present. The object is created before copying, so a
        // failure after creation still delivers a partly filled broadcast, while a payload that is
        // not JSON leaves it null and sends nothing.
        socketRoom.on("ban_chat_broadcast", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                BanChatBroadcast banChatBroadcast = null;
                try {
                    JSONObject jsonObject = new JSONObject(args[0].toString());
                    banChatBroadcast = new BanChatBroadcast();
                    if (jsonObject.has("userId")) {
                        banChatBroadcast.setUserId(jsonObject.getString("userId"));
                    }
                    if (jsonObject.has("userName")) {
                        banChatBroadcast.setUserName(jsonObject.getString("userName"));
                    }
                    if (jsonObject.has("userRole")) {
                        banChatBroadcast.setUserRole(jsonObject.getString("userRole"));
                    }
                    if (jsonObject.has("userAvatar")) {
                        banChatBroadcast.setUserAvatar(jsonObject.getString("userAvatar"));
                    }
                    if (jsonObject.has("groupId")) {
                        banChatBroadcast.setGroupId(jsonObject.getString("groupId"));
                    }
                    Log.e("###","BanBradcastRedmin = " + jsonObject.toString());
                } catch (Exception e) {
                    ELog.e("SocketRoomHandler", String.format("onKickOutListener:%s",
                                                              e.toString()));
                }

                if (listener != null && banChatBroadcast != null) {
                    listener.HDBanChatBroadcastWithData(banChatBroadcast);
                }
            }
        });
    }

    /**
     * 推送房间人数
     */
    public void sendRoomUserCount(Socket socketRoom) {
        // Emits only while connected; otherwise the request is dropped without queuing. It uses
        // the same event name that registRoomUserCountListener handles.
        if (socketRoom != null && socketRoom.connected()) {
            socketRoom.emit("room_user_count");
        }
    }

    /**
     * 推送助教人数
     */
    @SuppressWarnings("JavadocReference")
    public void sendRoomTeacherCount(Socket socketRoom) {
        // Emits only while connected, using the same event name that
        // registerRoomTeacherCountListener handles.
        if (socketRoom != null && socketRoom.connected()) {
            socketRoom.emit("room_teachers");
        }
    }

    /**
     * Single-method callback that receives a page change value typed as Object.
     */
    public interface DocPageChangeCallback{
        void onPageChange(Object value);
    }

    /**
     * Clears the shared static layout flag, so the next layout_video_main value in any instance
     * always triggers onSwitchVideoDoc.
     */
    public void setVideoMainNULL(){
        videoMainLayout = null;
    }

}

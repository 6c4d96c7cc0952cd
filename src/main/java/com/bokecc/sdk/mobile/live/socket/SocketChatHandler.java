/*
 * Connects Socket.IO chat events to a DWLiveListener in both directions. For incoming events, each
 * handler parses the first event argument as JSON, turns it into a ChatMessage, PrivateChatInfo,
 * status string or user id, and calls the matching listener callback. For outgoing chat, the send
 * methods emit public or private messages on the socket. Every path except custom messages checks
 * the TemplateInfo chat view first: when it is "0", incoming events are dropped and sends are
 * refused with an information callback. The chat view is read each time an event arrives, not at
 * registration, so later changes to the TemplateInfo take effect.
 */
package com.bokecc.sdk.mobile.live.socket;

import android.util.Log;

import com.bokecc.sdk.mobile.live.DWLiveListener;
import com.bokecc.sdk.mobile.live.pojo.ChatMessage;
import com.bokecc.sdk.mobile.live.pojo.PrivateChatInfo;
import com.bokecc.sdk.mobile.live.pojo.TemplateInfo;
import com.bokecc.sdk.mobile.live.pojo.Viewer;
import com.bokecc.sdk.mobile.live.util.TimeUtil;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 根据Socket事件，实现对应的监听处理
 *
 */
public final class SocketChatHandler {

    /**
     * Log tag shared by every handler when a payload fails to parse as JSON or lacks a required
     * key.
     */
    private static final String TAG = "SocketChatHandler";

    // 没有聊天的权限
    private static final String NO_CHAT_AUTHORITY = "您没有聊天的权限";

    // 关闭聊天窗口
    private static final String FLAG_VIEW_INVISIBLE = "0";

    /**
     * 注册公聊消息监听器
     *
     * @param dwLiveListener
     * @param socket
     * @param templateInfo
     */
    public void registPublicChatMessageListener(final DWLiveListener dwLiveListener,
                                                Socket socket, final TemplateInfo templateInfo) {
        // 注册Socket监听器，当接收到服务器发送的公聊消息
        if (dwLiveListener == null || socket == null) {
            // A null listener or socket means nothing is registered and the caller gets no signal.
            return;
        }

        // Bound to "chat_message", the same event name sendPublicChatMsg emits on.
        Emitter.Listener onChatMessageListener = new Emitter.Listener() {

            @Override
            public void call(Object... args) {
                // 禁聊状态下不接收公聊
                if (templateInfo != null && FLAG_VIEW_INVISIBLE.equals(templateInfo.getChatView())) {
                    // Unlike the other handlers, templateInfo may be null here, and then no
                    // filtering happens and every public message is delivered.
                    return;
                }

                try {
                    // Calling toString on args[0] gives the same JSON text whether the payload
                    // arrives as a JSONObject or as a String; the true flag matches the one used
                    // for silenced-user messages.
                    ChatMessage chatMessage = new ChatMessage(new JSONObject(args[0].toString()), true);
                    dwLiveListener.onPublicChatMessage(chatMessage);
                } catch (JSONException e) {
                    // A malformed payload is dropped after logging, so the listener never sees it.
                    Log.e(TAG, e.getMessage());
                }
            }
        };

        socket.on("chat_message", onChatMessageListener);
    }

    /**
     * 注册自定义消息监听器
     *
     * @param dwLiveListener
     * @param socket
     */
    public void registCustomMessageListener(final DWLiveListener dwLiveListener, Socket socket) {
        // 注册Socket监听器，当接收到服务器发送的自定义消息
        if (dwLiveListener == null || socket == null) {
            return;
        }

        // Custom messages skip the chat view check and are delivered even while chat is disabled.
        Emitter.Listener onCustomMessageListener = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try {
                    JSONObject jsonObject = new JSONObject(args[0].toString());
                    // getString throws JSONException when "message" is absent, so such payloads
                    // are logged and dropped rather than delivered as null.
                    String customMessage = jsonObject.getString("message");
                    dwLiveListener.onCustomMessage(customMessage);
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        };

        socket.on("custom_message", onCustomMessageListener);
    }

    /**
     * 注册私聊信息监听器
     *
     * @param dwLiveListener
     * @param socket
     */
    public void registPrivateChatListener(final DWLiveListener dwLiveListener, Socket socket,
                                          final TemplateInfo templateInfo) {
        // 注册Socket监听器，当接收到服务器发送的私聊信息
        if (dwLiveListener == null || socket == null || templateInfo == null) {
            // Private chat requires a non-null templateInfo, because the handler reads its chat
            // view without a null check.
            return;
        }

        Emitter.Listener onPrivateChatListener = new Emitter.Listener() {

            @Override
            public void call(Object... args) {
                // 禁聊状态下不接受私聊接收
                if (FLAG_VIEW_INVISIBLE.equals(templateInfo.getChatView())) {
                    return;
                }

                try {
                    // The whole JSON object is handed to PrivateChatInfo, which reads the sender,
                    // receiver and message fields itself.
                    PrivateChatInfo info = new PrivateChatInfo(
                            new JSONObject(args[0].toString()));
                    // 私聊回调接口
                    dwLiveListener.onPrivateChat(info);
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        };

        socket.on("private_chat", onPrivateChatListener);
    }

    /**
     * 注册私聊信息监听器(私聊自己)
     *
     * @param dwLiveListener
     * @param socket
     */
    public void registPrivateChatSelfListener(final DWLiveListener dwLiveListener,
                                              Socket socket, final TemplateInfo templateInfo) {
        // 注册Socket监听器，当接收到服务器发送的私聊消息（给自己）
        if (dwLiveListener == null || socket == null || templateInfo == null) {
            return;
        }

        // Same parsing as the private_chat handler, but it answers "private_chat_self" and routes
        // to onPrivateChatSelf.
        Emitter.Listener onPrivateChatSelfListener = new Emitter.Listener() {

            @Override
            public void call(Object... args) {
                // 禁聊状态下不接受私聊接收
                if (FLAG_VIEW_INVISIBLE.equals(templateInfo.getChatView())) {
                    return;
                }

                try {
                    PrivateChatInfo info = new PrivateChatInfo(new JSONObject(args[0].toString()));
                    dwLiveListener.onPrivateChatSelf(info);
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        };

        socket.on("private_chat_self", onPrivateChatSelfListener);
    }

    /**
     * 注册禁言人员公聊消息监听器
     *
     * @param dwLiveListener
     * @param socket
     */
    public void registSilenceUserChatMessageListener(final DWLiveListener dwLiveListener,
                                                     Socket socket, final TemplateInfo templateInfo) {
        // 注册Socket监听器，接收禁言用户的公聊消息
        // 只有能够接收到公聊消息的情况下，才会接收到禁言的公聊消息
        if (dwLiveListener == null || socket == null || templateInfo == null) {
            return;
        }

        // Parsed exactly like an ordinary public message; only the callback differs, so the
        // receiver can tell silenced senders apart.
        Emitter.Listener onSilenceUserChatMessageListener = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // 禁聊状态下不接收公聊
                if (FLAG_VIEW_INVISIBLE.equals(templateInfo.getChatView())) {
                    return;
                }

                try {
                    ChatMessage chatMessage = new ChatMessage(new JSONObject(args[0].toString()), true);
                    dwLiveListener.onSilenceUserChatMessage(chatMessage);
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        };

        socket.on("silence_user_chat_message", onSilenceUserChatMessageListener);
    }

    /**
     * 注册聊天消息状态监听器（chat_log_manage，数据 {"status":"0".."7"}）
     *
     * @param dwLiveListener
     * @param socket
     * @param templateInfo
     */
    public void registChatMessageStatusListener(final DWLiveListener dwLiveListener,
                                                Socket socket, final TemplateInfo templateInfo) {
        if (dwLiveListener == null || socket == null || templateInfo == null) {
            return;
        }

        // The listener is registered inline; its event name comes from SocketEventString rather
        // than a literal.
        socket.on(SocketEventString.CHAT_MESSAGE_STATUS_MANAGER, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                if (FLAG_VIEW_INVISIBLE.equals(templateInfo.getChatView())) {
                    return;
                }

                try {
                    // The status string is passed through unchanged: {"status":"3"} reaches
                    // onChatMessageStatus as "3".
                    dwLiveListener.onChatMessageStatus(new JSONObject(args[0].toString()).getString("status"));
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        });
    }

    /**
     * 注册禁止某个ID聊天的监听器（ban_chat，数据 {"userId":n}）
     *
     * @param dwLiveListener
     * @param socket
     * @param templateInfo
     */
    public void registBanChatMessageListener(final DWLiveListener dwLiveListener,
                                             Socket socket, final TemplateInfo templateInfo) {
        // ban=true routes the parsed user id to onBanChat.
        registBanStateListener(dwLiveListener, socket, templateInfo, SocketEventString.BAN_CHAT, true);
    }

    /**
     * 注册取消禁止某个ID聊天的监听器（unban_chat，数据 {"userId":n}）
     *
     * @param dwLiveListener
     * @param socket
     * @param templateInfo
     */
    public void registUnBanChatMessageListener(final DWLiveListener dwLiveListener,
                                               Socket socket, final TemplateInfo templateInfo) {
        // ban=false routes the parsed user id to onUnBanChat.
        registBanStateListener(dwLiveListener, socket, templateInfo, SocketEventString.UNBAN_CHAT, false);
    }

    /**
     * Shared body for both ban events; the event name picks the socket event and the ban flag
     * picks the callback.
     */
    private void registBanStateListener(final DWLiveListener dwLiveListener, Socket socket,
                                        final TemplateInfo templateInfo, String event, final boolean ban) {
        if (dwLiveListener == null || socket == null || templateInfo == null) {
            return;
        }

        socket.on(event, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                if (FLAG_VIEW_INVISIBLE.equals(templateInfo.getChatView())) {
                    return;
                }

                try {
                    // For {"userId":42} with ban set, onBanChat(42) is called; a missing or
                    // non-integer userId throws and is logged instead.
                    int userId = new JSONObject(args[0].toString()).getInt("userId");
                    if (ban) {
                        dwLiveListener.onBanChat(userId);
                    } else {
                        dwLiveListener.onUnBanChat(userId);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        });
    }

    /**
     * 发送公聊信息
     *
     * @param liveListener
     * @param socket
     * @param templateInfo
     * @param publicChatMsg
     */
    public void sendPublicChatMsg(DWLiveListener liveListener, Socket socket,
                                  TemplateInfo templateInfo, String publicChatMsg) {
        // liveListener may be null here; it is only used to report missing chat permission.
        if (socket == null || templateInfo == null) {
            return;
        }

        // 禁聊状态下提示无权限
        if (FLAG_VIEW_INVISIBLE.equals(templateInfo.getChatView())) {
            // The no-permission notice is sent only when a listener exists; otherwise the refusal
            // is silent.
            if (liveListener != null) {
                liveListener.onInformation(NO_CHAT_AUTHORITY);
            }
            return;
        }

        // When the socket is disconnected the message is discarded without any callback or
        // queueing.
        if (socket.connected()) {
            // The caller's string is sent as the single event argument, with no wrapping or
            // validation.
            socket.emit("chat_message", new Object[]{publicChatMsg});
        }
    }

    /**
     * 发送私聊信息
     *
     * @param liveListener
     * @param socket
     * @param templateInfo
     * @param privateChatMsg
     */
    public void sendPrivateChatMsg(DWLiveListener liveListener, Socket socket,
                                   TemplateInfo templateInfo, String privateChatMsg) {
        if (socket == null || templateInfo == null) {
            return;
        }

        // 禁聊状态下提示无权限
        if (FLAG_VIEW_INVISIBLE.equals(templateInfo.getChatView())) {
            if (liveListener != null) {
                liveListener.onInformation(NO_CHAT_AUTHORITY);
            }
            return;
        }

        if (socket.connected()) {
            // Emits on "private_question", a different event from the "private_chat" used by the
            // overload that takes a target user.
            socket.emit("private_question", new Object[]{privateChatMsg});
        }
    }

    /**
     * 发送私聊信息
     *
     * @param liveListener
     * @param socket
     * @param templateInfo
     * @param viewer
     * @param toUserId
     * @param msg
     */
    public void sendPrivateChatMsg(DWLiveListener liveListener, Socket socket,
                                   TemplateInfo templateInfo, Viewer viewer, String toUserId, String msg) {
        // viewer is required because it supplies the sender id and name for the payload.
        if (socket == null || templateInfo == null || viewer == null) {
            return;
        }

        // 禁聊状态下提示无权限
        if (FLAG_VIEW_INVISIBLE.equals(templateInfo.getChatView())) {
            if (liveListener != null) {
                liveListener.onInformation(NO_CHAT_AUTHORITY);
            }
            return;
        }

        if (socket.connected()) {
            PrivateChatInfo info = new PrivateChatInfo();
            // Builds the outgoing payload by chaining setters: sender fields from viewer, role
            // fixed as "student", the given target and text, and a timestamp from
            // TimeUtil.getCurrentTime.
            info.setFromUserId(viewer.getId())
                    .setFromUserName(viewer.getName())
                    .setFromUserRole("student")
                    .setToUserId(toUserId)
                    .setMsg(msg)
                    .setTime(TimeUtil.getCurrentTime());
            // Serialized through getPrivateChatJsonStr and emitted on "private_chat", the same
            // event name the private-chat handler listens on.
            socket.emit("private_chat", new Object[]{info.getPrivateChatJsonStr()});
        }
    }
}

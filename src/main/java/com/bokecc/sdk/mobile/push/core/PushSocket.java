/*
 * Keeps a single Socket.IO connection to the push server open and reconnects it when it drops.
 * createSocket must run first to build the socket from a URL. connect then drops any previous
 * connection, installs transport hooks that replay server cookies, opens the socket and registers
 * the event handlers. Disconnect, timeout and error events start a timer that polls network
 * availability and calls connect again once the device is online; a successful connect cancels
 * that timer. close stops future reconnects and drops the socket, so createSocket is needed again
 * afterwards. The timer, listener and cookies are shared between socket callbacks and the timer
 * thread.
 */
package com.bokecc.sdk.mobile.push.core;

import com.bokecc.sdk.mobile.push.DWPushEngine;
import com.bokecc.sdk.mobile.push.http.NetworkUtil;
import com.bokecc.sdk.mobile.push.tools.LogUtil;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.Transport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

class PushSocket {

    private static final String TAG = PushSocket.class.getSimpleName();
    private Socket socket;
    private ConnectionListener listener;
    /**
     * Only close sets this, and createSocket clears it. While it is true, reconnect ticks cancel
     * their own timer, and connect errors schedule nothing.
     */
    private boolean closed = false;
    /**
     * Callers cancel and null the previous timer before calling scheduleReconnect, which
     * overwrites this field.
     */
    private Timer reconnectTimer;

    private PushSocket() {
    }

    /**
     * Uses the holder idiom, so the instance is created on the first call and class initialisation
     * guards its creation.
     */
    public static PushSocket getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static final class SingletonHolder {
        private static final PushSocket INSTANCE = new PushSocket();
    }

    interface ConnectionListener {
        void onConnected();

        void onConnecting();
    }

    /**
     * The first tick runs after 500 ms, then every 1500 ms. A tick reconnects only if the instance
     * is not closed and a network is reported, and it cancels the timer before calling connect so
     * no further ticks run. Example: after a drop, if the network returns at 1 s, the 0.5 s tick
     * finds none and the 2.0 s tick reconnects.
     */
    private void scheduleReconnect() {
        reconnectTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (!closed && reconnectTimer != null) {
                    LogUtil.d(TAG, "loop for reconnect pusher");
                    // 网络状态正常则进行重连
                    if (NetworkUtil.isNetworkAvailable(DWPushEngine.getInstance().getContext())) {
                        LogUtil.i(TAG, "network back to normal, reconnect pusher");
                        // 若reconnectTimer不为null则关闭
                        if (reconnectTimer != null) {
                            reconnectTimer.cancel();
                            reconnectTimer = null;
                        }
                        connect(listener);
                    }
                } else {
                    // 如果socket关闭则取消reconnectTimer
                    if (reconnectTimer != null) {
                        reconnectTimer.cancel();
                        reconnectTimer = null;
                    }
                }
            }
        };
        reconnectTimer.schedule(task, 500, 1500);
    }

    /**
     * This must run after every connect, because disconnect calls socket.off(), which removes
     * every listener registered on the socket.
     */
    private void registerSocketListeners() {
        socket.on("connect", new Emitter.Listener() {

            @Override
            public void call(Object... args) {
                LogUtil.i(TAG, "---- connect ----");
                if (reconnectTimer != null) {
                    reconnectTimer.cancel();
                    reconnectTimer = null;
                }
                if (listener != null) {
                    listener.onConnected();
                }
            }

        });

        socket.on("disconnect", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                LogUtil.i(TAG, "---- disconnect ----");
                // 断开后启动重连定时器
                if (reconnectTimer != null) {
                    reconnectTimer.cancel();
                    reconnectTimer = null;
                }
                // Unlike connect_error, this event schedules a reconnect even after close; the
                // first tick then sees closed and cancels itself.
                scheduleReconnect();
            }
        });

        socket.on("connect_timeout", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                LogUtil.i(TAG, "---- timeout ----");
                if (reconnectTimer != null) {
                    reconnectTimer.cancel();
                    reconnectTimer = null;
                }
                scheduleReconnect();
            }
        });

        socket.on("connect_error", new Emitter.Listener() {

            @Override
            public void call(Object... args) {
                LogUtil.d(TAG, "---- error ----");
                if (reconnectTimer != null) {
                    reconnectTimer.cancel();
                    reconnectTimer = null;
                }
                // 未主动关闭时才重连
                if (!closed) {
                    scheduleReconnect();
                }
            }

        });
    }

    /**
     * Clears closed so reconnects are allowed again. Returns null if IO.socket throws; connect
     * then only stores the listener.
     */
    public Socket createSocket(String url) {
        try {
            LogUtil.i(TAG, url);
            closed = false;
            socket = IO.socket(url, new IO.Options());
            return socket;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Once a stored Set-Cookie list contains "route", this flag stays true, because nothing in the
     * class clears it. From then on, later Set-Cookie headers no longer replace cookies.
     */
    private boolean routeCookieFound = false;
    private List cookies = new ArrayList();

    /**
     * Both external callers and the reconnect timer call this. The old connection and its
     * listeners are removed first, so handlers are not registered twice on the socket.
     */
    public void connect(ConnectionListener listener) {
        // 链接前首先断开旧链接
        disconnect();
        this.listener = listener;
        if (socket != null) {
            // 给服务器设置cookie. 在握手信息中存储的cookie, 在后面每次链接时候都会带上
            socket.io().on("transport", new Emitter.Listener() {

                @Override
                public void call(Object... args) {
                    Transport transport = (Transport) args[0];

                    transport.on("requestHeaders", new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            @SuppressWarnings("unchecked")
                            Map<String, List<String>> headers = (Map<String, List<String>>) args[0];
                            // Every request on a transport sends the last stored Set-Cookie values
                            // back as its Cookie header.
                            headers.put("Cookie", cookies);
                        }
                    });
                    transport.on("responseHeaders", new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            @SuppressWarnings("unchecked")
                            Map<String, List<String>> headers = (Map<String, List<String>>) args[0];
                            // 记录服务器返回的Set-Cookie
                            if (headers.get("Set-Cookie") != null) {
                                if (!routeCookieFound) {
                                    // Stored values are replaced on each response that has
                                    // Set-Cookie, until one containing "route" arrives; that list
                                    // is then kept.
                                    cookies = headers.get("Set-Cookie");
                                }
                                // Cookie中包含route后不再更新
                                if (cookies != null && cookies.toString().contains("route") && !routeCookieFound) {
                                    routeCookieFound = true;
                                }
                            }
                        }
                    });
                }
            });
            // 开始链接
            socket.connect();
            registerSocketListeners();
            // onConnecting fires as soon as the connection attempt starts. onConnected follows
            // from the connect event once the server answers.
            if (this.listener != null) {
                this.listener.onConnecting();
            }
        }
    }

    /**
     * off() runs even when the socket is not connected, so handlers from an earlier connect are
     * always removed.
     */
    public void disconnect() {
        if (socket != null) {
            // 关闭链接，并且在链接关闭后socket.off()
            if (socket.connected()) {
                socket.disconnect();
            }
            socket.off();
        }
    }

    /**
     * closed is set before anything else, so any reconnect tick that runs later cancels its timer
     * instead of reconnecting.
     */
    public void close() {
        closed = true;
        disconnect();
        socket = null;
    }
}

/*
 * A process-wide singleton that owns one socket.io client Socket and keeps it connected. The
 * caller creates the socket with createSocket and then calls connect. connect drops any old
 * listeners, starts connecting, re-attaches the event handlers and reports onConnecting. On
 * disconnect, timeout or connect error, a Timer polls network availability and calls connect again
 * until a connect event cancels the timer. release sets a flag that makes the next timer tick
 * cancel itself.
 */
package com.bokecc.sdk.mobile.push.core;

import com.bokecc.sdk.mobile.push.DWPushEngine;
import com.bokecc.sdk.mobile.push.network.NetUtil;
import com.bokecc.sdk.mobile.push.tools.LogUtil;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.Timer;
import java.util.TimerTask;

class PusherSocketManager {
    private static final String TAG = PusherSocketManager.class.getSimpleName();

    /**
     * Set by release and cleared by createSocket; the reconnect task checks it on every tick.
     */
    private boolean released = false;
    private com.bokecc.sdk.mobile.push.core.PusherSocketManager.ConnectionListener listener;
    private Socket socket;
    /**
     * Replaced by each startReconnectLoop; each failure handler cancels the current timer first,
     * so an older loop is not left running beside the new one.
     */
    private Timer reconnectTimer;

    private PusherSocketManager() {
    }

    public static com.bokecc.sdk.mobile.push.core.PusherSocketManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Holder idiom: the JVM's class initialization builds the instance lazily and thread-safely on
     * the first getInstance call.
     */
    private static final class SingletonHolder {
        private static final com.bokecc.sdk.mobile.push.core.PusherSocketManager instance = new com.bokecc.sdk.mobile.push.core.PusherSocketManager();
    }

    interface ConnectionListener {
        void onConnected();

        void onConnecting();
    }

    /**
     * 启动重连
     */
    private void startReconnectLoop() {
        // The first tick comes after 500 ms and then every 1500 ms, on the Timer's own thread
        // rather than the socket's.
        reconnectTimer = new Timer();
        TimerTask socketTask = new TimerTask() {
            @Override
            public void run() {
                // After release, the loop stops itself on its next tick instead of reconnecting.
                if (released) {
                    if(reconnectTimer != null) {
                        reconnectTimer.cancel();
                        reconnectTimer = null;
                    }
                    return;
                }
                LogUtil.i(TAG, "loop for reconnect pusher");
                // Each tick that finds the network up calls connect, which tears down and restarts
                // the connection attempt. Ticks continue until EVENT_CONNECT cancels the timer or
                // released is seen.
                if (NetUtil.isNetworkAvailable(DWPushEngine.getInstance().getContext())) {
                    LogUtil.i(TAG, "network back to normal, reconnect pusher");
                    connect(listener);
                }
            }
        };

        reconnectTimer.schedule(socketTask, 500, 1500);
    }

    private void registerSocketListeners() {
        socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                LogUtil.i(TAG, "---- connect ----");
                // A successful connect ends any pending reconnect loop before the listener is
                // notified.
                if (reconnectTimer != null) {
                    reconnectTimer.cancel();
                    reconnectTimer = null;
                }
                if (listener != null) {
                    listener.onConnected();
                }
            }
        });

        // Disconnect, timeout and connect error share the same recovery: cancel the current loop,
        // then start a fresh one.
        socket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                LogUtil.i(TAG, "---- disconnect ----");
                if (reconnectTimer != null) {
                    reconnectTimer.cancel();
                    reconnectTimer = null;
                }
                startReconnectLoop();
            }
        });
        //连接超时
        socket.on(Socket.EVENT_CONNECT_TIMEOUT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                LogUtil.i(TAG, "---- timeout ----");
                if (reconnectTimer != null) {
                    reconnectTimer.cancel();
                    reconnectTimer = null;
                }
                startReconnectLoop();
            }
        });


        socket.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                LogUtil.i(TAG, "---- error ----");
                if (reconnectTimer != null) {
                    reconnectTimer.cancel();
                    reconnectTimer = null;
                }
                startReconnectLoop();
            }
        });

    }

    /**
     * 创建 Socket
     */
    public Socket createSocket(String url) {
        // Clears released so a socket created after release can reconnect. If the URL cannot be
        // parsed, it returns null and leaves the socket field unchanged.
        try {
            released = false;
            IO.Options options = new IO.Options();
            // A connection of its own: a shared one would keep the first login's session id.
            options.forceNew = true;
            socket = IO.socket(url, options);
            return socket;
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 连接观察者
     */
    public void connect(com.bokecc.sdk.mobile.push.core.PusherSocketManager.ConnectionListener listener) {
        //先断开
        disconnectSocket();
        // Requires a successful createSocket first, since socket is used without a null check.
        // disconnectSocket has just removed every handler with off(), so re-registering here
        // leaves each event with one handler, not one per connect call.
        this.listener = listener;
        socket.connect();
        registerSocketListeners();
        if (this.listener != null) {
            this.listener.onConnecting();
        }
    }

    /**
     * 断开 socket 并移除所有监听
     */
    public void disconnectSocket() {
        if (socket != null) {
            if (socket.connected())
                socket.disconnect();
            socket.off();
        }
    }

    /**
     * 释放执行
     */
    public void release() {
        // Setting released makes a pending reconnect tick cancel its timer rather than reconnect.
        // createSocket must be called again before the next connect.
        released = true;
        disconnectSocket();
        socket = null;
    }
}

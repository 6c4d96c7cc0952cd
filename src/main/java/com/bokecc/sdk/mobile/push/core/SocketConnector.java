/*
 * Keeps one process-wide Socket.IO client for the push service and reconnects it when the link
 * drops. createSocket builds the socket for a host, and connect opens it, registers listeners and
 * reports start and success through ConnectionCallback. Disconnect, timeout and error events start
 * a Timer that polls network availability and calls connect again once the network is up. The
 * socket, timer, callback and released flag are shared by the caller's thread, the socket's event
 * threads and the timer thread; createSocket must run before connect.
 */
package com.bokecc.sdk.mobile.push.core;

import com.bokecc.sdk.mobile.push.DWPushEngine;
import com.bokecc.sdk.mobile.push.network.NetUtil;
import com.bokecc.sdk.mobile.push.tools.LogUtil;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.Timer;
import java.util.TimerTask;

class SocketConnector {

    private static final String TAG = SocketConnector.class.getSimpleName();

    private SocketConnector() {
    }

    /**
     * The holder class is initialised on the first getInstance call, so the instance is created
     * lazily, and the JVM's class initialisation makes that creation thread-safe.
     */
    private static final class SingletonHolder {
        private static final SocketConnector INSTANCE = new SocketConnector();
    }

    public static SocketConnector getInstance() {
        return SingletonHolder.INSTANCE;
    }

    interface ConnectionCallback {

        void onConnectStarted();

        void onConnected();
    }

    private Socket socket;

    private Timer reconnectTimer;
    /**
     * Set by release and cleared by createSocket; the timer task reads it to stop polling.
     */
    private boolean released = false;
    private ConnectionCallback connectionCallback;

    /**
     * 调度重连任务
     */
    private void scheduleReconnect() {

        // The field is replaced here, so each caller cancels and nulls any earlier timer before
        // calling this.
        reconnectTimer = new Timer();

        TimerTask socketTask = new TimerTask() {
            @Override
            public void run() {
                // The task also stops if a connect event has already nulled the timer.
                if (released || reconnectTimer == null) {
                    if (reconnectTimer != null) {
                        reconnectTimer.cancel();
                        reconnectTimer = null;
                    }
                    return;
                }
                LogUtil.i(TAG, "loop for reconnect pusher");
                boolean connected = NetUtil.isNetworkAvailable(DWPushEngine.getInstance().getContext());
                if (connected) {
                    LogUtil.i(TAG, "network back to normal, reconnect pusher");
                    // The timer is cancelled before reconnecting, so one recovered network
                    // triggers a single connect with the last callback given.
                    if (reconnectTimer != null) {
                        reconnectTimer.cancel();
                        reconnectTimer = null;
                    }
                    connect(connectionCallback);
                }
            }
        };
        // The first check runs after 500 ms and then every 1500 ms, for example at 0.5 s, 2.0 s
        // and 3.5 s.
        reconnectTimer.schedule(socketTask, 500, 1500);
    }

    private void registerSocketListeners() {

        socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                LogUtil.i(TAG, "---- connect ----");
                // 取消重连任务
                if (reconnectTimer != null) {
                    reconnectTimer.cancel();
                    reconnectTimer = null;
                }
                if (connectionCallback != null) {
                    connectionCallback.onConnected();
                }
            }
        });

        socket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                LogUtil.i(TAG, "---- disconnect ----");
                // 重新开启重连任务
                if (reconnectTimer != null) {
                    reconnectTimer.cancel();
                    reconnectTimer = null;
                }
                // Each drop event replaces any running poll with a fresh one.
                scheduleReconnect();
            }
        });

        socket.on(Socket.EVENT_CONNECT_TIMEOUT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                LogUtil.i(TAG, "---- timeout ----");
                // 重新开启重连任务
                if (reconnectTimer != null) {
                    reconnectTimer.cancel();
                    reconnectTimer = null;
                }
                scheduleReconnect();
            }
        });

        socket.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                LogUtil.i(TAG, "---- error ----");
                // 重新开启重连任务
                if (reconnectTimer != null) {
                    reconnectTimer.cancel();
                    reconnectTimer = null;
                }
                scheduleReconnect();
            }
        });
    }

    public Socket createSocket(String host) {
        try {
            LogUtil.i(TAG, host);
            // Clearing the flag lets a socket created after release be reconnected by the timer.
            released = false;
            IO.Options options = new IO.Options();
            socket = IO.socket(host, options);
            return socket;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void connect(ConnectionCallback listener) {
        // disconnectSocket removes every listener, so the listeners registered below are not added
        // twice when connect is called repeatedly.
        disconnectSocket();
        connectionCallback = listener;
        // Without a socket, either never created or released, nothing happens and no callback
        // fires.
        if (socket != null) {
            socket.connect();
            registerSocketListeners();
            if (connectionCallback != null) {
                connectionCallback.onConnectStarted();
            }
        }
    }

    public void disconnectSocket() {
        if (socket != null) {
            if (socket.connected())
                socket.disconnect();
            // off() with no arguments drops all handlers, so events from this connection no longer
            // reach the reconnect logic.
            socket.off();
        }
    }

    public void release() {
        released = true;

        disconnectSocket();

        // Later connect calls do nothing until createSocket runs again.
        socket = null;
    }
}

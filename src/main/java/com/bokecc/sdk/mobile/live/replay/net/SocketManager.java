/*
 * Keeps one socket.io client per URL in a map and manages its lifetime. initSocketIO creates a
 * socket, attaches logging listeners, connects it and stores it under its URL. disConnectSocket
 * tears down the socket for one URL, and release tears down every socket. The map is a plain
 * HashMap, so all three methods share it.
 */
package com.bokecc.sdk.mobile.live.replay.net;

import android.text.TextUtils;

import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.socket.SocketIOHelper;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SocketManager {

	private static final String TAG = SocketManager.class.getSimpleName();
	/**
	 * The URL string is the key. Each URL has at most one socket, and a later put for the same URL
	 * replaces the stored socket.
	 */
	private Map<String, Socket> socketsByUrl;

	public SocketManager() {
		// socket map 使用时需要考虑同步问题
		socketsByUrl = new HashMap<String, Socket>();
	}

	/**
	 * An empty or null URL is ignored. A socket that is already connected is reused as it is, with
	 * no new listeners and no new connect call.
	 */
	public void initSocketIO(final String url) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		Socket socket = socketsByUrl.get(url);
		if (null != socket && socket.connected()) {
			return;
		}
		// A stored socket that is not connected is disconnected and discarded, so that a fresh
		// socket replaces it.
		if (null != socket) {
			socket.disconnect();
			socket = null;
		}
		try {
			// If the URL is malformed, the error is logged and socket stays null, so nothing is
			// connected or stored.
			socket = IO.socket(url, SocketIOHelper.getDWOptions());
		} catch (URISyntaxException e) {
			ELog.e(TAG, "getSocketIO failed :" + e.getMessage());
		}

		if (null != socket) {
			// Every listener only logs. Connection state is not tracked beyond what
			// socket.connected() reports.
			socket.on("connecting",  new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					ELog.d(TAG, "Socket Connecting");
				}
			});
			socket.on("connect", new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					ELog.d(TAG, "Socket Connected");
				}
			});
			socket.on("error", new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					ELog.d(TAG, "Socket Error");
				}
			});
			socket.on("disconnect", new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					ELog.d(TAG, "Socket disconnect");
				}
			});
			socket.on("reconnect", new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					ELog.d(TAG, "DWLiveReplay Socket reconnect");
				}
			});
			ELog.d(TAG, "socket Start connect...:" + url);
			socket.connect();
			// The socket is stored only after connect() has been called. Any earlier entry for
			// this URL is replaced.
			socketsByUrl.put(url, socket);
		}

	}

	public void disConnectSocket(String url) {
		Socket socket = socketsByUrl.get(url);
		// Any stored socket is disconnected and dropped from the map here.
		if (socket != null) {
			socket.disconnect();
			socketsByUrl.remove(url);
			socket = null;
		}
	}

	/**
	 * Disconnects every socket, then empties the map, so later initSocketIO calls build
	 * new sockets.
	 */
	public void release() {
		Set<String> key = socketsByUrl.keySet();
		for (String strKey : key) {
			Socket socket = socketsByUrl.get(strKey);
			if (socket != null) {
				socket.disconnect();
				// Clearing the local variable leaves the map untouched. The map's references are
				// dropped by clear() below, after the loop has finished.
				socket = null;
			}
		}
		socketsByUrl.clear();
	}

}

/*
 * Keeps a static list of every socket it creates, so all of them can be disconnected in one call.
 * getSocketIO builds and records a socket, and disConnectSocket disconnects and forgets each
 * recorded one. Both public methods lock on the class.
 */
package com.bokecc.sdk.mobile.live.socket;

import android.text.TextUtils;
import android.util.Log;

import com.bokecc.socket.client.IO;
import com.bokecc.socket.client.Socket;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SocketIOPool {
	private static List<Socket> sockets = new ArrayList<Socket>();

	public synchronized static Socket getSocketIO(String url, IO.Options ops) {
		Socket socket = null;
		try {
			// A null or empty URL returns null without creating anything, as do both caught
			// exceptions.
			if(!TextUtils.isEmpty(url)) {
				socket = IO.socket(url, ops);
				sockets.add(socket);
			}
		} catch (NullPointerException e) {
			Log.e(SocketIOPool.class.getName(), e.getLocalizedMessage());
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return socket;
		}
		return socket;
	}

	public synchronized static void disConnectSocket() {
		disconnectAll();
	}

	/**
	 * Not synchronized itself; it relies on the caller holding the class lock.
	 */
	private static void disconnectAll() {
		for (Iterator<Socket> iterator = sockets.iterator();iterator.hasNext();) {
			Socket socket = iterator.next();
			socket.disconnect();
			iterator.remove();
		}
	}
}

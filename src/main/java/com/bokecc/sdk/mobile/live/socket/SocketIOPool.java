/*
 * Creates Socket.IO clients and keeps every one it returns in a static list, so that
 * disConnectSocket can disconnect and drop all of them together. Both public methods lock on the
 * class, and the pool is never connected here; the caller connects each socket.
 */
package com.bokecc.sdk.mobile.live.socket;

import android.text.TextUtils;
import android.util.Log;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SocketIOPool {

	private static List<Socket> sockets = new ArrayList<Socket>();

	/**
	 * 获取Socket.IO对象
	 */
	public static synchronized Socket getSocketIO(String connectUrl, IO.Options options) {
	    try {
            if(TextUtils.isEmpty(connectUrl)){
              return null;
            }
            // An empty URL returns null above, and a malformed one returns null from the catch. In
            // both cases nothing is added to the pool.
            Socket socketIO = IO.socket(connectUrl, options);
	        // 加入池
            sockets.add(socketIO);
            return socketIO;
        } catch (NullPointerException e) {
            Log.e(SocketIOPool.class.getName(), e.getLocalizedMessage());
            return null;
        } catch (URISyntaxException e) {
	        e.printStackTrace();
	        return null;
        }
	}

	/**
	 * 断开连接
	 */
	public static synchronized void disConnectSocket() {
		disconnectAll();
	}

	/**
	 * 断开连接并移除连接池
	 */
	private static void disconnectAll() {
		// Removing through the iterator empties the list while walking it; list.remove inside the
		// loop would throw ConcurrentModificationException.
		Iterator<Socket> it = sockets.iterator();
		while (it.hasNext()) {
			Socket socket = it.next();
			socket.disconnect();
			it.remove();
		}
	}

}

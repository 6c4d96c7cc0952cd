/*
 * Creates Socket.IO client sockets and keeps each one in a static list, so disConnectSocket can
 * disconnect all of them at once and empty the list.
 */
package com.bokecc.sdk.mobile.live.util;

import android.text.TextUtils;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SocketIOPool {

	/**
	 * Shared by all callers; grows with each successful getSocketIO call.
	 */
	private static List<Socket> sockets = new ArrayList<Socket>();

	public static Socket getSocketIO(String url, IO.Options options) throws URISyntaxException {
		// An empty or null URL returns null and adds nothing.
		if(TextUtils.isEmpty(url)){
			return null;
		}
		Socket socket = IO.socket(url, options);
		sockets.add(socket);
		return socket;
	}
	
	public static void disConnectSocket(){
	   disconnectAll();
	}

	private static void disconnectAll(){
	   Iterator<Socket> iterator = sockets.iterator();
	   while (iterator.hasNext()) {
		 Socket socket = iterator.next();
		 socket.disconnect();
		 iterator.remove();
	   }
	}
}

/*
 * Callback contract for the push socket's open, write-error and remote-close results. It also
 * holds a Runnable that delivers a write error to a listener on whatever thread runs it.
 */
package com.bokecc.sdk.mobile.push.core.listener;

public interface DWConnectionListener {

	/**
	 * 打开Socket连接响应
	 * @param response 0 为成功
	 */
	void onOpenConnectionResult(int response);
	
	/**
	 * 写内容出错
	 * @param errno
	 */
	void onWriteError(int errno);
	
	/**
	 * Socket连接被远程服务器关闭
	 * @param response
	 */
	void onCloseConnectionResult(int response);

	/**
	 * Captures the listener and errno so onWriteError can be posted to another thread; a null
	 * listener makes run do nothing.
	 */
	public class DWWriteErrorRunable implements Runnable {

		DWConnectionListener connectionListener;
		int errno;

		public DWWriteErrorRunable(DWConnectionListener connectionListener, int errno) {
			this.connectionListener = connectionListener;
			this.errno = errno;
		}

		@Override
		public void run() {
			if (this.connectionListener != null) {
				this.connectionListener.onWriteError(errno);
			}
		}
	}
}

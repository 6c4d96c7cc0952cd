/*
 * Looks up a host name on a worker thread and waits a bounded time for the answer, so a caller off
 * the UI thread gets a yes/no answer. resolve() records the host, starts this object as the
 * thread's Runnable and joins it. run() writes the shared resolved and finished flags, which
 * resolve() reads after the join. Each instance serves one lookup only, because the thread field
 * stays set after the first call.
 */
package com.bokecc.sdk.mobile.live.util;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * DNS解析服务，每个实例只能解析一次
 */

public class DnsQueryServer implements Runnable {

  private Thread thread;

  private String host;

  /**
   * Kept when resolve() is given a timeout of zero or less.
   */
  private int timeoutMillis = 3000;

  //是否解析到
  private boolean resolved;

  //是否解析完成
  private boolean finished;

  private Context appContext;

  private String TAG = "DnsQueryServer";

  public synchronized static DnsQueryServer create(Context context) {
    return new DnsQueryServer(context);
  }

  /**
   * Keeps the application context rather than the caller's own context.
   */
  private DnsQueryServer(Context context) {
    appContext = context.getApplicationContext();
  }

  private boolean isOnMainThread() {
    return Looper.getMainLooper().getThread() == Thread.currentThread();
  }

  /**
   * 域名解析
   * @param host 域名
   * @param timeoutMills 超时毫秒
   * @return 是否解析成功
   */
  public boolean resolve(String host, int timeoutMills) {
    // A non-null thread means resolve() has already run on this instance.
    if (thread != null) {
      /**
       * 同一个对象被多次调用时会被检测到
       */
      throw new RuntimeException("DnsQueryServer has expired.");
    }
    if (isOnMainThread()) {
      throw new RuntimeException("Never call this method on UI thread");
    }
    this.host = host;
    // Starts as true, and only an UnknownHostException in run() turns it false, so a lookup that
    // yields a non-IPv4 address still counts as resolved.
    resolved = true;
    finished = false;
    if (timeoutMills > 0) {
      timeoutMillis = timeoutMills;
    }
    thread = new Thread(this);
    thread.start();
    try {
      //等待解析线程结束或超时
      thread.join(timeoutMillis);
    } catch (InterruptedException e) {
      Log.e(TAG, "thread is Interrupted");
      return false;
    }
    if (finished) {
      Log.e(TAG, "has resloved result = " + resolved);
      return resolved;
    } else {
      //走到这里说明没有解析到结果，查看线程信息
      Log.e(TAG, "not resloved check the thread state " + thread.isAlive());
      // The lookup did not finish within the wait, so the answer is true only if the worker has
      // ended in the meantime; a lookup that is still running counts as a failure.
      return !thread.isAlive();
    }
  }

  @Override
  public void run() {
    try {
      InetAddress hostIpv4 = InetAddress.getByName(host);
      if (hostIpv4 instanceof Inet4Address) {
        String resolvedIPv4 = hostIpv4.getHostAddress();
        Log.e(TAG, "resolved result " + resolvedIPv4);
        resolved = true;
      }
    } catch (UnknownHostException e) {
      Log.e(TAG, "can't trans host to ip");
      resolved = false;
    } finally {
      finished = true;
    }
  }

}

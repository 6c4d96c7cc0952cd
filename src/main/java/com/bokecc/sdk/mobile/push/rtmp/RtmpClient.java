package com.bokecc.sdk.mobile.push.rtmp;

public class RtmpClient {
    static {
        // Runs when the class is first used. Every native method here fails with
        // UnsatisfiedLinkError if this library cannot be loaded.
        System.loadLibrary("dwrtmp");
    }

    /**
     * 连接指定的URL
     * @param url - rtmp地址
     * @param isPublishMode - true为rtmp推流模式
     * @param retryTimes - rtmp连接失败重试次数
     * @return rtmp_t 对应C里的结构体指针，失败时为0
     */
    public native static long open(String url, boolean isPublishMode, int retryTimes);

    /**
     * 读取rtmp数据
     */
    public native static int read(long rtmp_t, byte[] data, int size, int type);

    /**
     * 发送rtmp数据
     */
    public native static int write(long rtmp_t, byte[] data, int size, int type, int ts);

    /**
     * 关闭rtmp链接
     */
    public native static int close(long rtmp_t);

    /**
     * 已连接的服务器地址
     */
    public native static String getIpAddr(long rtmp_t);

}

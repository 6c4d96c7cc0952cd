/*
 * Plain mutable holder for one packet that RtmpSender queues and writes.
 */
package com.bokecc.sdk.mobile.push.rtmp;

public class RtmpPacket {

    public boolean keyFrame;
    public byte[] data;
    public int type;
    public int size;
    public int timestamp;
    public int streamId;


}

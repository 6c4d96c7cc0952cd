package com.bokecc.sdk.mobile.push.rtmp;

import static com.bokecc.sdk.mobile.live.LiveRoomTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bokecc.sdk.mobile.push.config.StreamParams;
import com.bokecc.sdk.mobile.push.core.listener.DWConnectionListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RtmpSenderTest {

    /**
     * Callbacks may arrive on the sender's own threads while the test thread polls. A
     * copy-on-write list lets both use it without a lock.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    private RtmpSender sender() {
        StreamParams params = new StreamParams();
        params.senderQueueCapacity = 30;
        params.audioBitrate = 48000;
        params.audioSampleRate = 44100;
        params.videoFrameRate = 25;
        params.videoWidth = 640;
        params.videoHeight = 360;
        params.videoBitrate = 450000;
        RtmpSender sender = new RtmpSender();
        sender.start(params);
        sender.setListener(new DWConnectionListener() {
            @Override
            public void onOpenConnectionResult(int response) {
                events.add("open " + response);
            }

            @Override
            public void onWriteError(int errno) {
                events.add("write error " + errno);
            }

            @Override
            public void onCloseConnectionResult(int response) {
                events.add("close " + response);
            }
        });
        return sender;
    }

    @Test
    public void theMetadataAndMediaTagsReachTheStreamsSink() throws Exception {
        RtmpSender sender = sender();
        sender.connect("rtmp://127.0.0.1:" + StandInServer.get().rtmpPort() + "/live/push-room");
        // An open result of 0 is what this test takes as success. The third test expects 1 when
        // the connection is refused.
        until(() -> events.contains("open 0"));
        RtmpPacket video = new RtmpPacket();
        video.data = new byte[]{0x17, 0, 0, 0, 0};
        video.size = video.data.length;
        video.type = 9;
        video.timestamp = 40;
        sender.send(video, 6);
        List<int[]> tags = StandInServer.get().tags("/live/push-room");
        // Only the video is sent, yet two tags are expected. The first, of type 0x12, is metadata
        // the sender writes by itself. The second is the video, with its timestamp of 40 and its
        // five payload bytes.
        until(() -> tags.size() == 2);
        assertEquals(0x12, tags.get(0)[0]);
        assertTrue("the metadata names the video size", tags.get(0)[2] > 0);
        assertEquals(9, tags.get(1)[0]);
        assertEquals(40, tags.get(1)[1]);
        assertEquals(5, tags.get(1)[2]);
        sender.stop();
        until(() -> events.contains("close 0"));
        sender.release();
    }

    @Test
    public void aReleaseRightAfterStopStillClosesTheConnection() throws Exception {
        // The node stops reading inside a large video tag, so stop and release come while the
        // sender still writes it and its close waits in the queue.
        java.net.ServerSocket node = new java.net.ServerSocket(0);
        RtmpSender sender = sender();
        sender.connect("rtmp://127.0.0.1:" + node.getLocalPort() + "/live/push-release");
        java.io.DataInputStream in = new java.io.DataInputStream(node.accept().getInputStream());
        until(() -> events.contains("open 0"));
        RtmpPacket video = new RtmpPacket();
        // 32 << 20 is 32 MiB, far more than the socket can buffer. Once the test stops reading,
        // the sender blocks partway through writing this tag.
        video.data = new byte[32 << 20];
        video.size = video.data.length;
        video.type = 9;
        sender.send(video, 6);
        // Skips the bytes ahead of the video: everything up to a newline, then one byte, then an
        // int, then a block whose length the next int gives. The byte after them must be the video
        // tag's type, 9.
        while (in.readByte() != '\n') {
        }
        in.readByte();
        in.readInt();
        in.readFully(new byte[in.readInt()]);
        assertEquals("the video tag has begun", 9, in.readByte());
        sender.stop();
        sender.release();
        // Reading the rest lets the blocked write finish, so the queued close can go out. As a
        // daemon, the thread does not keep the JVM alive if the read never ends.
        Thread reader = new Thread(() -> {
            try {
                in.readAllBytes();
            } catch (java.io.IOException e) {
                // the test fails on the missing close
            }
        });
        reader.setDaemon(true);
        reader.start();
        until(() -> events.contains("close 0"));
    }

    @Test
    public void aNodeThatDoesNotAnswerFailsTheOpen() throws Exception {
        // Binding port 0 and then closing it leaves a free port with no listener. The connect is
        // refused, and the open must report 1.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        RtmpSender sender = sender();
        sender.connect("rtmp://127.0.0.1:" + port + "/live/nobody");
        until(() -> events.contains("open 1"));
        sender.release();
    }
}

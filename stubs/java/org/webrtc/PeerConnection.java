/*
 * Stand-in for WebRTC (org.webrtc), which needs native libraries and a camera: the members this
 * SDK calls, in plain Java.
 * A peer connection: the offer it creates lists an m-line for each local track; setting the
 * local description gathers one host candidate on 127.0.0.1; once the remote description and a
 * remote candidate are in, ICE reports CONNECTED and a remote stream with the remote SDP's
 * tracks is added.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PeerConnection {

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    public enum IceGatheringState {
        NEW, GATHERING, COMPLETE
    }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    final List<IceServer> iceServers;
    private final Observer observer;
    private final ExecutorService signalingThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "PeerConnection signaling");
        thread.setDaemon(true);
        return thread;
    });
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private boolean connected;
    private boolean disposed;

    PeerConnection(List<IceServer> iceServers, Observer observer) {
        this.iceServers = new ArrayList<>(iceServers);
        this.observer = observer;
    }

    public boolean addStream(MediaStream stream) {
        return localStreams.add(stream);
    }

    public void removeStream(MediaStream stream) {
        localStreams.remove(stream);
    }

    /**
     * The constraints are ignored, and the offer has only m, mid and msid lines, without the ICE
     * credentials, fingerprint or codec maps that WebRTC puts in its SDP.
     */
    public void createOffer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        signalingThread.execute(() -> {
            StringBuilder sdp = new StringBuilder("v=0\r\no=- " + System.nanoTime()
                    + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
            int mid = 0;
            for (MediaStream stream : localStreams) {
                for (AudioTrack track : stream.audioTracks) {
                    sdp.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:").append(mid++)
                            .append("\r\na=msid:").append(stream.label).append(' ').append(track.id).append("\r\n");
                }
                for (VideoTrack track : stream.videoTracks) {
                    sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:").append(mid++)
                            .append("\r\na=msid:").append(stream.label).append(' ').append(track.id).append("\r\n");
                }
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
        });
    }

    /**
     * Any description is accepted and onSetFailure is never called; the ICE servers are never
     * contacted, so no STUN or TURN candidates come, unlike in WebRTC.
     */
    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        signalingThread.execute(() -> {
            localDescription = sdp;
            sdpObserver.onSetSuccess();
            observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER
                    ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            observer.onIceGatheringChange(IceGatheringState.GATHERING);
            // The port comes from the SDP's hash and falls in 40000 to 59999, not from a bound
            // socket as in WebRTC.
            observer.onIceCandidate(new IceCandidate("0", 0,
                    "candidate:1 1 udp 2122260223 127.0.0.1 " + (40000 + Math.abs(sdp.description.hashCode() % 20000)) + " typ host"));
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        });
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        signalingThread.execute(() -> {
            remoteDescription = sdp;
            sdpObserver.onSetSuccess();
            observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER
                    ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
            connectWhenReady();
        });
    }

    /**
     * Returns true before the candidate is queued and never checks it against the remote
     * description, while WebRTC returns whether it was added.
     */
    public boolean addIceCandidate(final IceCandidate candidate) {
        signalingThread.execute(() -> {
            remoteCandidates.add(candidate);
            connectWhenReady();
        });
        return true;
    }

    private void connectWhenReady() {
        if (connected || disposed || localDescription == null || remoteDescription == null || remoteCandidates.isEmpty()) {
            return;
        }
        connected = true;
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        MediaStream remote = new MediaStream("remote");
        String description = remoteDescription.description;
        if (description.contains("m=audio")) {
            remote.addTrack(new AudioTrack("remote-audio"));
        }
        if (description.contains("m=video")) {
            remote.addTrack(new VideoTrack("remote-video"));
        }
        observer.onAddStream(remote);
    }

    public void dispose() {
        signalingThread.execute(() -> {
            disposed = true;
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
            observer.onSignalingChange(SignalingState.CLOSED);
        });
        signalingThread.shutdown();
    }
}

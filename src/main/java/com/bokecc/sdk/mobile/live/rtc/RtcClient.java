/*
 * Runs one student-side WebRTC "speak" session over a Socket.IO socket. startRtcConnect builds
 * local audio tracks, plus camera video for AUDIOVIDEO, then starts a 60-second apply timer and
 * emits request_speak. After that the socket listeners drive the session: onAcceptSpeak emits
 * speak_enter, onSpeakPeerList picks the main publisher or host and creates an offer, and
 * onSpeakMessage applies the answer and ICE candidates. A single-thread executor orders offer
 * creation, signaling handling and releaseMedia, and these share fields such as peerConnection and
 * peerId. Disconnects, timeouts, ICE failure and revoked permission all end in scheduleRelease.
 */
package com.bokecc.sdk.mobile.live.rtc;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;

import com.bokecc.sdk.mobile.live.pojo.Viewer;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturerAndroid;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class RtcClient {
    private final String TAG = "rtcclient";
    /**
     * Handles the server's disconnect notice, but only when disconnectid names this viewer or the
     * current peer. In that case it clears isSpeaking, queues the release and notifies the
     * listener. A payload that fails to parse is only logged.
     */
    public Emitter.Listener onSpeakDisconnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                JSONObject jsonObject = new JSONObject(args[0].toString());
                String disconnectId = jsonObject.getString("disconnectid");
                // Before any peer list has arrived, peerId is null, so equals returns false and
                // only the viewer's own id can match.
                if (disconnectId.equals(viewer.getId())
                        || disconnectId.equals(peerId)){
                    isSpeaking = false;
                    scheduleRelease();
                    if (listener != null){
                        listener.onDisconnectSpeak();
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
        }
    };
    private boolean allowSpeak;
    /**
     * One Timer is created lazily and shared by the apply task and the connect-timeout task, so
     * both run on its single background thread.
     */
    private Timer timer;
    private TimerTask applyTimerTask;
    /**
     * Stays null until startRtcConnect runs, and onAcceptSpeak relies on that null to ignore
     * accepts this client never asked for.
     */
    private RtcConnectType connectType;
    /**
     * A single thread, so tasks queued here run one at a time in submission order.
     */
    private ScheduledExecutorService executor;
    /**
     * Set by parsePeerInfo while the peer list is scanned, then used as toid for the offer and
     * candidates and as a match in onSpeakDisconnect.
     */
    private String peerId;
    private PeerConnection.Observer peerConnectionObserver;
    private SdpObserver sdpObserver;
    private SurfaceViewRenderer remoteRender;
    private VideoRenderer remoteRenderer;
    private VideoRenderer localRenderer;
    private SurfaceViewRenderer localRender;
    private Context context;
    /**
     * Static, so one flag is shared by every instance. startApplyTimer sets it, and disconnects,
     * timeouts and revoked permission clear it. dispose reads it to decide whether to send a
     * hangup.
     */
    public static boolean isSpeaking;

    /**
     * The type string is sent as "type" in request_speak and in offers, and all comparisons in
     * this class are made on these strings, not on the constants.
     */
    public enum RtcConnectType{
        AUDIO("audio"), VIDEO("video"), AUDIOVIDEO("audiovideo");
        private String type;
        public String getType(){
            return type;
        }
        RtcConnectType(String s){
            this.type = s;
        }
    }

    /**
     * The constructor creates one observer, and every PeerConnection that createOffer makes reuses
     * it. Its remoteVideoTrack field remembers the track that was rendered, so onRemoveStream can
     * take it off the stream.
     */
    private PeerConnection.Observer getObserver(){
        return new PeerConnection.Observer() {
            private VideoTrack remoteVideoTrack;

            @Override
            public void onSignalingChange(PeerConnection.SignalingState signalingState) {
                Log.d(TAG, "onSignalingChange");
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                Log.d(TAG, "onIceConnectionChange" + iceConnectionState);
                // CONNECTED or COMPLETED stops the 30-second connect timeout. FAILED calls
                // dispose, which queues the release and sends a hangup if the session is still
                // flagged as speaking. Other states are only logged.
                switch (iceConnectionState) {
                    case CONNECTED:
                    case COMPLETED:
                        // 网络连接成功
                        cancelConnectTimeoutTimerTask();
                        break;
                    case FAILED:
                        dispose();
                        break;
                }
            }

            @Override
            public void onIceConnectionReceivingChange(boolean b) {
                Log.d(TAG, "onIceConnectionReceivingChange");
            }

            @Override
            public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
                Log.d(TAG, "onIceGatheringChange");
            }

            @Override
            public void onIceCandidate(IceCandidate iceCandidate) {
                // Each local candidate is sent as a JSON string in "data" with an empty event, the
                // same empty event that onSpeakMessage treats as a candidate rather than SDP.
                try {
                    JSONObject candidateObject = new JSONObject();
                    candidateObject.put("candidate", iceCandidate.sdp);
                    candidateObject.put("sdpMid", iceCandidate.sdpMid);
                    candidateObject.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("fromname", viewer.getName());
                    jsonObject.put("fromid", viewer.getId());
                    jsonObject.put("fromrole", "student");
                    jsonObject.put("toid", peerId);
                    jsonObject.put("event", "");
                    jsonObject.put("data", candidateObject.toString());
                    socket.emit("speak_message", jsonObject.toString());
                } catch (JSONException e) {
                    Log.e(TAG, e.getLocalizedMessage());
                }
            }

            @Override
            public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {

            }

            @Override
            public void onAddStream(MediaStream mediaStream) {
                // remote mediastream
                if (!RtcConnectType.AUDIOVIDEO.getType().equals(connectType.getType())){
                    return;
                }
                remoteStream = mediaStream;
                if (remoteStream.videoTracks.isEmpty()){
                    return;
                }
                // Only the first remote video track is drawn into remoteRender. Any further tracks
                // are ignored.
                remoteRenderer = new VideoRenderer(remoteRender);
                remoteVideoTrack = remoteStream.videoTracks.get(0);
                remoteVideoTrack.addRenderer(remoteRenderer);
            }

            @Override
            public void onRemoveStream(MediaStream mediaStream) {
                if (remoteVideoTrack != null){
                    mediaStream.removeTrack(remoteVideoTrack);
                }
            }

            @Override
            public void onDataChannel(DataChannel dataChannel) {
                Log.d(TAG, "onDataChannel");
            }

            @Override
            public void onRenegotiationNeeded() {
                Log.d(TAG, "onRenegotiationNeeded");
            }

            @Override
            public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {

            }
        };
    }

    private SdpObserver getSdpObserver(){
        // The same observer serves createOffer, setLocalDescription and setRemoteDescription.
        // Because this client only creates offers, onCreateSuccess fires only for the offer, and
        // the set callbacks just log.
        return new SdpObserver() {
            @Override
            public void onCreateSuccess(final SessionDescription sdp) {
                Log.d(TAG, peerId+":onCreateSuccess");
                // Moving to the executor keeps setLocalDescription and sending the offer in order
                // with the other peer-connection tasks. The SDP is sent right after
                // setLocalDescription is called, without waiting for onSetSuccess.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        peerConnection.setLocalDescription(sdpObserver, sdp);
                        sendSessionDescription(sdp,peerId);
                    }
                });
            }

            // The event is always "offer". The SDP type and text travel as a nested JSON string in
            // "data", alongside the session type.
            private void sendSessionDescription(SessionDescription sdp,String toId) {
                try {
                    JSONObject sessionDescriptionObject = new JSONObject();
                    sessionDescriptionObject.put("type",sdp.type.canonicalForm());
                    sessionDescriptionObject.put("sdp",sdp.description);

                    JSONObject localSdpJsonObject = new JSONObject();
                    localSdpJsonObject.put("fromname",viewer.getName());
                    localSdpJsonObject.put("fromid",viewer.getId());
                    localSdpJsonObject.put("fromrole","student");
                    localSdpJsonObject.put("toid",toId);
                    localSdpJsonObject.put("event","offer");
                    localSdpJsonObject.put("type",connectType.getType());
                    localSdpJsonObject.put("data",sessionDescriptionObject.toString());
                    socket.emit("speak_message",localSdpJsonObject.toString());
                } catch (JSONException e) {
                    Log.e(TAG,e.getLocalizedMessage());
                }
            }

            @Override
            public void onSetSuccess() {
                Log.d(TAG, peerId+":onSetSuccess");
            }

            @Override
            public void onCreateFailure(String s) {
                Log.d(TAG, peerId+":onCreateFailure");
            }

            @Override
            public void onSetFailure(String s) {
                Log.d(TAG, "onSetFailure:" + s);
            }
        };
    }

    private Viewer viewer;
    private Socket socket;
    private RtcClientListener listener;
    private VideoSource localVideoSource;
    private VideoCapturerAndroid videoCapturer;
    private int videoWidth;
    private int videoHeight;
    /**
     * initConstraints fills this list once per instance, and every peer connection created
     * afterwards reuses it.
     */
    private LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<>();
    private MediaStream localMediaStream;
    private MediaConstraints sdpMediaConstraints;
    private PeerConnectionFactory peerConnectionFactory;
    private PeerConnection peerConnection;
    private MediaStream remoteStream;
    private VideoTrack localVideoTrack;
    /**
     * pcConstraints and audioConstraints start empty and are filled on the executor by
     * initConstraints.
     */
    private MediaConstraints pcConstraints = new MediaConstraints();
    private MediaConstraints audioConstraints = new MediaConstraints();
    private AudioTrack localAudioTrack;
    private AudioSource audioSource;
    MediaConstraints mediaConstraints = new MediaConstraints();
    private String peerName;
    private String peerRole;

    /**
     * Accepts two message shapes. Signaling messages that carry "data" use fromid, fromname and
     * fromrole. Peer-list entries use id, name and role. For example,
     * {"id":"a","name":"n","role":"host"} sets peerId to "a". A missing key throws after the
     * earlier fields are already overwritten.
     */
    private void parsePeerInfo(JSONObject jsonObject) throws JSONException {
        Log.d(TAG,jsonObject.toString());
        if (jsonObject.has("data")){
            peerId = jsonObject.getString("fromid");
            peerName = jsonObject.getString("fromname");
            peerRole = jsonObject.getString("fromrole");
        } else {
            peerId = jsonObject.getString("id");
            peerName = jsonObject.getString("name");
            peerRole = jsonObject.getString("role");
        }
    }

    /**
     * Runs on the executor from onSpeakPeerList. It needs initPeerConnection to have created the
     * factory and localMediaStream, and initConstraints to have filled iceServers. Each call
     * replaces the peerConnection field with a new connection.
     */
    private void createOffer() {
        Log.d(TAG, "initAndCreatOffer");
        peerConnection = peerConnectionFactory.createPeerConnection(iceServers,pcConstraints,peerConnectionObserver);
        peerConnection.addStream(localMediaStream);
        sdpMediaConstraints = new MediaConstraints();
        // Audio and video reception are both requested even for AUDIO sessions. Remote video is
        // then dropped by onAddStream unless the session is AUDIOVIDEO.
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        peerConnection.createOffer(sdpObserver,sdpMediaConstraints);
    }

    /**
     * The observers and the executor are always created. If either renderer is null,
     * initConstraints is never queued, so later connections get no ICE servers and default audio
     * constraints.
     */
    public RtcClient(Context context, RtcClientListener listener, Socket socket, Viewer viewer, SurfaceViewRenderer localRender, SurfaceViewRenderer remoteRender){
        this.socket = socket;
        this.listener = listener;
        this.viewer = viewer;
        this.context = context;
        this.localRender = localRender;
        this.remoteRender = remoteRender;
        peerConnectionObserver = getObserver();
        sdpObserver = getSdpObserver();
        executor = Executors.newSingleThreadScheduledExecutor();
        if (localRender == null || remoteRender == null){
            return;
        }
        initConstraints();
    }

    /**
     * Queued on the executor, so it finishes before any later task there, and before
     * startRtcConnect's wait on an empty task returns. initPeerConnection therefore sees filled
     * audioConstraints.
     */
    private void initConstraints(){
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A TURN server and a STUN server on the same host and port, both with the same
                // credentials.
                iceServers.add(new PeerConnection.IceServer("turn:turn.example:3478","TURN_USERNAME","TURN_PASSWORD"));
                iceServers.add(new PeerConnection.IceServer("stun:turn.example:3478","TURN_USERNAME","TURN_PASSWORD"));
                pcConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
                // Echo cancellation, automatic gain, the high-pass filter and noise suppression
                // are all switched off, and level control is switched on.
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "false"));
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "false"));
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "false"));
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "false"));
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("levelControl", "true"));
            }
        });
    }

    /**
     * Revoking permission ends the session locally: it clears the flag and queues the release, but
     * unlike disConnectSpeak it emits no hangup. The listener hears the new status in both cases.
     */
    public void updateAllowSpeakStatus(boolean isAllowSpeak) {
        allowSpeak = isAllowSpeak;
        if (!allowSpeak) {
            isSpeaking = false;
            scheduleRelease();
        }
        if (listener != null) {
            listener.onAllowSpeakStatus(allowSpeak);
        }
    }

    /**
     * Can run on a caller thread, on the Timer thread (connect timeout) or on the ICE callback
     * thread through dispose. If building the JSON fails, the media is still released and the
     * listener is still notified.
     */
    public void disConnectSpeak(){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("viewerId", viewer.getId());
            socket.emit("hangup_interaction", jsonObject.toString());
        } catch (JSONException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
        scheduleRelease();
        isSpeaking = false;
        if (listener != null){
            listener.onDisconnectSpeak();
        }
    }

    /**
     * onEnterSpeak receives the server's videosize string, and onCameraOpen receives the capture
     * size chosen in initVideoCapture. For audio-only sessions that size is whatever videoWidth
     * and videoHeight already hold, which is 0 before any video session.
     */
    public interface RtcClientListener{
        void onAllowSpeakStatus(boolean allowSpeak);
        void onEnterSpeak(String videoSize);
        void onDisconnectSpeak();
        void onSpeakError(Exception e);
        void onCameraOpen(int width, int height);
    }

    /**
     * Resets the candidate buffer and the answer flag so that a new session starts clean. If
     * videosize is missing, the default "600x400" is passed on. An accept for AUDIOVIDEO with no
     * local video source is ignored.
     */
    public Emitter.Listener onAcceptSpeak = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            remoteSdpSet = false;
            pendingIceData.clear();
            String videoSize = "600x400";
            try {
                JSONObject jsonObject = new JSONObject(args[0].toString());
                videoSize = jsonObject.getString("videosize");
            } catch (JSONException e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
            // An accept without a request of this client is ignored.
            if (connectType == null) {
                Log.e(TAG, "accept_speak without a speak request");
                return;
            }
            if (connectType.getType().equals(RtcConnectType.AUDIOVIDEO.getType())&& localVideoSource == null) {
                Log.e(TAG, "localVideoSource == null");
                return;
            }
            // Stopping the 60-second apply task here keeps it from ending a session the server has
            // already accepted.
            cancelApplyTimerTask();
            socket.emit("speak_enter", "");
            if (listener != null){
                listener.onEnterSpeak(videoSize);
            }
        }
    };

    /**
     * Starts the 30-second connect timeout before parsing. On the executor, it then offers to the
     * first entry that is not this viewer, has role publisher or host, and has isMainSpeaker true.
     * For example, [self, {role student}, {role host, isMainSpeaker true}] gets an offer to the
     * third entry.
     */
    public Emitter.Listener onSpeakPeerList = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            startConnectTimeout();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONArray jsonArray = new JSONArray(args[0].toString());
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject mObject = jsonArray.getJSONObject(i);
                            boolean isMainSpeaker = mObject.getBoolean("isMainSpeaker");
                            parsePeerInfo(mObject);
                            if (peerId.equals(viewer.getId())){
                                continue;
                            }
                            // A VIDEO session matches neither branch, so no offer is made. When
                            // nothing matches, peerId is left at the last parsed entry and the
                            // timeout later calls disConnectSpeak.
                            if (RtcConnectType.AUDIOVIDEO.getType().equals(connectType.getType())){
                                if ((peerRole.equals("publisher") || peerRole.equals("host")) && isMainSpeaker){
                                    createOffer();
                                    return;
                                }
                            } else if (RtcConnectType.AUDIO.getType().equals(connectType.getType())){
                                if ((peerRole.equals("publisher") || peerRole.equals("host")) && isMainSpeaker){
                                    createOffer();
                                    return;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, e.getLocalizedMessage());
                    }
                }
            });

        }
    };

    private TimerTask connectTimeoutTask;

    /**
     * Cancels any earlier task so that only one timeout is pending. After 30 × 1000 ms it calls
     * disConnectSpeak on the Timer thread, unless ICE reaching CONNECTED or COMPLETED cancels it
     * first.
     */
    private void startConnectTimeout(){
        if (connectTimeoutTask != null){
            connectTimeoutTask.cancel();
        }
        connectTimeoutTask = new TimerTask() {
            @Override
            public void run() {
                disConnectSpeak();
            }
        };
        if (timer == null){
            timer = new Timer();
        }
        timer.schedule(connectTimeoutTask, 30 * 1000);
    }

    public void cancelConnectTimeoutTimerTask(){
        if (connectTimeoutTask != null){
            connectTimeoutTask.cancel();
        }
    }

    /**
     * Holds candidates that arrive before the answer, in arrival order. onAcceptSpeak resets it
     * together with remoteSdpSet.
     */
    private ArrayList<JSONObject> pendingIceData = new ArrayList<>();
    private boolean remoteSdpSet = false;
    public Emitter.Listener onSpeakMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            // Running on the executor orders each message after createOffer and before any queued
            // release.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = new JSONObject(args[0].toString());
                        String event = jsonObject.getString("event");
                        // The value is discarded. Its only effect is that a message without fromid
                        // throws and is dropped.
                        jsonObject.getString("fromid");
                        if ("answer".equals(event)) {
                            // The remote description is requested before the flag is set, so the
                            // buffered candidates replayed next are added after it, in the order
                            // they arrived.
                            peerConnection.setRemoteDescription(sdpObserver, parseSessionDescription(event, jsonObject));
                            remoteSdpSet = true;
                            if (pendingIceData.size() > 0){
                                Log.e("RTC", "处理了SDP数据后，发现有缓存的ICE数据，开始处理之前缓存的ICE数据");
                                for (JSONObject iceData:pendingIceData){
                                    IceCandidate iceCandidate = new IceCandidate(iceData.getString("sdpMid"), iceData.getInt("sdpMLineIndex"), iceData.getString("candidate"));
                                    peerConnection.addIceCandidate(iceCandidate);
                                }
                            }
                        } else if ("".equals(event)){
                            if (remoteSdpSet){
                                Log.e("RTC","处理ICE数据");
                                JSONObject dataObj = new JSONObject(jsonObject.getString("data"));
                                IceCandidate iceCandidate = new IceCandidate(dataObj.getString("sdpMid"), dataObj.getInt("sdpMLineIndex"), dataObj.getString("candidate"));
                                peerConnection.addIceCandidate(iceCandidate);
                            } else {
                                Log.e("RTC","还没收到收到SDP数据，就获取到ICE数据，进行缓存操作");
                                pendingIceData.add(new JSONObject(jsonObject.getString("data")));
                            }
                        } else if ("offer".equals(event)){
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "JSON:" + e.getMessage());
                    }
                }
            });
        }
    };

    /**
     * Takes the SDP text by slicing the re-serialized data object rather than by key. It starts
     * two characters past the first colon and drops the last two characters. For {"sdp":"v=0…"},
     * the colon is at index 6, so the slice starts at index 8 ('v') and drops the closing quote
     * and brace.
     */
    private SessionDescription parseSessionDescription(String event, JSONObject jsonObject) throws JSONException {
        JSONObject mJSONObject;
        String mJSONObjectStr;
        String subJsonObjectStr;
        StringBuilder sb;
        String finalStr;

        mJSONObject = new JSONObject(jsonObject.getString("data"));
        mJSONObjectStr = mJSONObject.toString();
        subJsonObjectStr = mJSONObjectStr.substring(mJSONObjectStr.indexOf(":")+2,mJSONObjectStr.length()-2);
        sb = new StringBuilder(subJsonObjectStr);
        // The serialized text has escaped line breaks and slashes. Only the \r\n pair and \/ are
        // turned back into real characters, and any other escape stays in the SDP text. The type
        // comes from the event, for example "answer".
        finalStr = sb.toString().replaceAll("\\\\r\\\\n","\r\n");
        finalStr = finalStr.replaceAll("\\\\/","/");
        SessionDescription sdp = new SessionDescription(SessionDescription.Type.fromCanonicalForm(event),finalStr);
        return sdp;
    }

    /**
     * Does nothing for audio-only sessions or after release, when no capturer exists. The switch
     * is asynchronous, and its result is only logged.
     */
    public void switchCamera(){
        if (videoCapturer == null) {
            return;
        }
        videoCapturer.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
            @Override
            public void onCameraSwitchDone(boolean b) {
                Log.d(TAG, "onCameraSwitchDone"+b);
            }

            @Override
            public void onCameraSwitchError(String s) {
                Log.e(TAG, s+"");
            }
        });
    }

    /**
     * Waits 60 × 1000 ms for an accept, which cancels the wait through cancelApplyTimerTask. When
     * the task fires, it clears isSpeaking before calling dispose, so dispose only queues the
     * release and sends no hangup.
     */
    public void startApplyTimer() {
        if (timer == null) {
            timer = new Timer();
        }
        if (applyTimerTask != null) {
            applyTimerTask.cancel();
        }
        applyTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (listener != null){
                    listener.onDisconnectSpeak();
                }
                isSpeaking = false;
                dispose();
            }
        };
        timer.schedule(applyTimerTask, 60 * 1000);
        // Setting the flag at once means that a dispose during the wait emits hangup_interaction.
        isSpeaking = true;
    }

    /**
     * Cancels both the apply task and the connect timeout, but the guard returns early when no
     * apply task was ever created, and then the connect timeout is left running.
     */
    public void cancelTimer(){
        if (timer == null || applyTimerTask == null){
            return;
        }
        applyTimerTask.cancel();
        cancelConnectTimeoutTimerTask();
    }

    public void cancelApplyTimerTask(){
        if (timer == null || applyTimerTask == null){
            return;
        }
        applyTimerTask.cancel();
    }

    /**
     * Only the local preview is detached. The track itself stays enabled in the stream.
     */
    public void removeLocalRender(){
        if (localRenderer != null && localVideoTrack != null){
            localVideoTrack.removeRenderer(localRenderer);
        }
    }

    /**
     * Always queues the release. If a session is flagged as speaking, it clears the flag and hangs
     * up. The second release queued by disConnectSpeak then finds every field already null and
     * skips each step.
     */
    public void dispose() {
        scheduleRelease();
        if (isSpeaking){
            isSpeaking = !isSpeaking;
            disConnectSpeak();
        }
    }

    public void startRtcConnect(RtcConnectType connectType) {
        try {
            // A release still queued from the last session runs before the fields are cleared.
            executor.submit(new Runnable() {
                @Override
                public void run() {
                }
            }).get();
        } catch (Exception e) {
            if (listener != null){
                listener.onSpeakError(e);
            }
            return;
        }
        this.connectType = connectType;
        // These references are only dropped here, because the release waited for above has already
        // disposed what they pointed to.
        this.localAudioTrack = null;
        this.localVideoSource = null;
        this.peerConnectionFactory = null;
        this.localMediaStream = null;
        this.audioSource = null;
        this.localVideoTrack = null;
        this.videoCapturer = null;
        try {
            // Runs on the caller's thread, not the executor. Any exception before the emit reaches
            // onSpeakError, and request_speak is then not sent.
            initPeerConnection();
            if (listener != null){
                listener.onCameraOpen(videoWidth, videoHeight);
            }
            startApplyTimer();
            JSONObject requestSpeakJObject = new JSONObject();
            requestSpeakJObject.put("viewerId", viewer.getId());
            requestSpeakJObject.put("viewerName", viewer.getName());
            requestSpeakJObject.put("type", connectType.getType());
            socket.emit("request_speak", requestSpeakJObject.toString());
        } catch (Exception e) {
            if (listener != null){
                listener.onSpeakError(e);
            }
        }
    }

    /**
     * A failed global initialization is only reported, and setup continues. Every session gets the
     * audio track. Only AUDIOVIDEO also gets the camera track, which is added to the stream first.
     */
    private void initPeerConnection() throws Exception{
        if (!PeerConnectionFactory.initializeAndroidGlobals(context, true, true, true)) {
            if (listener != null){
                listener.onSpeakError(new Exception("initializeAndroidGolobals false"));
            }
        }
        peerConnectionFactory = new PeerConnectionFactory(new PeerConnectionFactory.Options());
        localMediaStream = peerConnectionFactory.createLocalMediaStream("ARDAMS");
        if (RtcConnectType.AUDIOVIDEO.getType().equals(connectType.getType())){
            initVideoCapture();
        }
        audioSource = peerConnectionFactory.createAudioSource(audioConstraints);
        localAudioTrack = peerConnectionFactory.createAudioTrack("ARDAMSa0", audioSource);
        localMediaStream.addTrack(localAudioTrack);
        localAudioTrack.setEnabled(true);
    }

    /**
     * The capturer and the size lookup both use camera index 1. Capture starts at the first size
     * in the supported-format list, at 30 fps. For example, a first format of 1280×720 sets
     * videoWidth to 1280 and videoHeight to 720, and onCameraOpen later reports them. Camera
     * errors reach onSpeakError asynchronously.
     */
    private void initVideoCapture() throws Exception{
        videoCapturer = VideoCapturerAndroid.create(getCameraInfoString(1), new CameraVideoCapturer.CameraEventsHandler() {
            @Override
            public void onCameraError(String s) {
                if (listener != null){
                    listener.onSpeakError(new Exception("摄像头打开失败"));
                }
            }

            @Override
            public void onCameraDisconnected() {
                Log.e(TAG, "onCameraDisconnected");
            }

            @Override
            public void onCameraFreezed(String s) {
                Log.e(TAG, "onCameraFreezed" + s);
            }

            @Override
            public void onCameraOpening(String s) {
                Log.e(TAG, "onCameraOpening" + s);
            }

            @Override
            public void onFirstFrameAvailable() {
                Log.d(TAG, "onFirstFrameAvailable");
            }

            @Override
            public void onCameraClosed() {
                Log.d(TAG, "onCameraClosed");
            }
        });
        if (videoCapturer == null) {
            Log.e(TAG, "videoCapturerAndroid = null");
        }
        // 匹配摄像头尺寸
        localVideoSource = peerConnectionFactory.createVideoSource(videoCapturer);
        Camera1Enumerator enumerator = new Camera1Enumerator();
        List<CameraEnumerationAndroid.CaptureFormat> format = enumerator.getSupportedFormats(getCameraInfoString(1));
        videoHeight = format.get(0).height;
        videoWidth = format.get(0).width;
        videoCapturer.startCapture(videoWidth, videoHeight, 30);
        // 创建视频渲染器
        if (localVideoSource == null) {
            Log.e(TAG, "localVideoSource = null");
        }
        localVideoTrack = peerConnectionFactory.createVideoTrack("ARDAMSv0", localVideoSource);
        localVideoTrack.setEnabled(true);
        // The preview is drawn into localRender and scaled to fill the view, cropping any aspect
        // mismatch.
        localRenderer = new VideoRenderer(localRender);
        localVideoTrack.addRenderer(localRenderer);
        localRender.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        localMediaStream.addTrack(localVideoTrack);
    }

    /**
     * Callers on socket, Timer or ICE threads return at once. Because the release runs on the
     * executor, it waits for any offer or signaling task already queued and never overlaps one.
     */
    private void scheduleRelease() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                releaseMedia();
            }
        });
    }

    private void closePeerConnection() {
        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
        }
    }

    /**
     * Each step is null-checked and clears its field, so repeated releases are harmless. The
     * factory is disposed last because every other object here was created from it.
     */
    private void releaseMedia() {
        if (peerConnection != null && localMediaStream != null) {
            peerConnection.removeStream(localMediaStream);
        }
        // Close peerConnection first.
        closePeerConnection();
        if (localMediaStream != null) {
            localMediaStream.dispose();
            // The tracks belong to the stream and are not disposed separately here. Only their
            // references are dropped.
            localMediaStream = null;
            localAudioTrack = null;
            localVideoTrack = null;
        }
        Log.d(TAG, "Closing audio source.");
        if (audioSource != null) {
            audioSource.dispose();
            audioSource = null;
        }
        Log.d(TAG, "Stopping capture.");
        if (videoCapturer != null) {
            try {
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            videoCapturer.dispose();
            videoCapturer = null;
        }
        Log.d(TAG, "Closing video source.");
        if (localVideoSource != null) {
            localVideoSource.dispose();
            localVideoSource = null;
        }
        Log.d(TAG, "Closing peerConnection connection factory.");
        if (peerConnectionFactory != null) {
            peerConnectionFactory.dispose();
            peerConnectionFactory = null;
        }
    }

    /**
     * Builds the device name in the form the capture library uses to pick a camera. For example,
     * camera 1 facing front with orientation 270 gives "Camera 1, Facing front, Orientation 270".
     */
    private String getCameraInfoString(int cameraIndex) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraIndex, info);
        String direction = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back";
        return "Camera " + cameraIndex + ", Facing " + direction + ", Orientation " + info.orientation;
    }

    /**
     * Drops the views and the listener, so later callbacks skip every listener notification. It
     * neither releases media nor cancels timers.
     */
    public void destroy(){
        localRender = null;
        remoteRender = null;
        listener = null;
    }
}

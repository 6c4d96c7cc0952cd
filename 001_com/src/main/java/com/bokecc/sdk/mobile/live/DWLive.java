/*
 * Singleton that runs one viewer's session in a live room. Login fetches room, viewer, template
 * and socket-server data over HTTP. start() then fetches the play address on a pool thread and
 * opens a socket connection, whose events go to per-topic handler objects and to the listener. The
 * play status decides whether the player is prepared or the listener only hears "preparing" or
 * "ended". History data (document pages, broadcasts, Q&A, chat) is pushed into the document web
 * view and the listener. The expected order is setDWLiveLoginParams, startLogin, the setters for
 * listener, player, document view and rtc, then start; stop and onDestroy release resources.
 */
package com.bokecc.sdk.mobile.live;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;

import com.bokecc.sdk.mobile.live.Exception.DWLiveException;
import com.bokecc.sdk.mobile.live.Exception.ErrorCode;
import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.pojo.Answer;
import com.bokecc.sdk.mobile.live.pojo.BroadCastMsg;
import com.bokecc.sdk.mobile.live.pojo.ChatMessage;
import com.bokecc.sdk.mobile.live.pojo.LiveInfo;
import com.bokecc.sdk.mobile.live.pojo.LoginInfo;
import com.bokecc.sdk.mobile.live.pojo.Marquee;
import com.bokecc.sdk.mobile.live.pojo.PageInfo;
import com.bokecc.sdk.mobile.live.pojo.PlayInfo;
import com.bokecc.sdk.mobile.live.pojo.PublishInfo;
import com.bokecc.sdk.mobile.live.pojo.PunchAction;
import com.bokecc.sdk.mobile.live.pojo.PunchCommitRespone;
import com.bokecc.sdk.mobile.live.pojo.Question;
import com.bokecc.sdk.mobile.live.pojo.RoomDocInfo;
import com.bokecc.sdk.mobile.live.pojo.RoomInfo;
import com.bokecc.sdk.mobile.live.pojo.TemplateInfo;
import com.bokecc.sdk.mobile.live.pojo.Viewer;
import com.bokecc.sdk.mobile.live.rtc.CCRTCRender;
import com.bokecc.sdk.mobile.live.rtc.RtcClient;
import com.bokecc.sdk.mobile.live.socket.SocketChatHandler;
import com.bokecc.sdk.mobile.live.socket.SocketEventHandler;
import com.bokecc.sdk.mobile.live.socket.SocketIOHelper;
import com.bokecc.sdk.mobile.live.socket.SocketIOPool;
import com.bokecc.sdk.mobile.live.socket.SocketPracticeHandler;
import com.bokecc.sdk.mobile.live.socket.SocketQaHandler;
import com.bokecc.sdk.mobile.live.socket.SocketQuestionnaireHandler;
import com.bokecc.sdk.mobile.live.socket.SocketRoomHandler;
import com.bokecc.sdk.mobile.live.util.HttpUtil;
import com.bokecc.sdk.mobile.live.util.NetworkUtils;
import com.bokecc.sdk.mobile.live.util.SPUtil;
import com.bokecc.sdk.mobile.live.util.VersionReportHelper;
import com.bokecc.sdk.mobile.live.widget.DocView;
import com.bokecc.sdk.mobile.live.widget.DocWebView;
import com.bokecc.socket.client.Socket;
import com.bokecc.socket.emitter.Emitter;
import com.tencent.smtt.sdk.WebView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SurfaceViewRenderer;

/**
 * Fields are written from pool threads, socket callbacks and the room timer, and read from the
 * caller's thread; only showHistoryData is synchronized.
 */
public class DWLive {

	static final String TAG = "DWLive";

	private static DWLive instance;

	private Context context;
	
	DWLiveListener listener;
	
	private DWLiveLoginListener loginListener;
	
	/**
	 * SOUND makes startPlayer feed the audio-only address to the player instead of the video
	 * stream.
	 */
	private PlayMode playMode = PlayMode.VIDEO;
	
	/**
	 * Reset to NORMAL_MODE on every successful login; in NORMAL_MODE changePageTo refuses to
	 * change pages.
	 */
	private DocModeType docModeType = DocModeType.NORMAL_MODE;
	
	/**
	 * Index into the play host list; changePlaySource checks it against that list's size before
	 * storing it.
	 */
	private int lineIndex = 0;
	
	/**
	 * Taken from "fileProcess" at login; if it is empty or "0", the document URL gets waterMark=0
	 * and no viewer token.
	 */
	private String waterMark;
	
	private String roomId;
	
	/**
	 * 用户id 
	 */
	String userId;
	
	/**
	 * 是否使用ssl
	 */
	boolean useSsl = true;
	
	/**
	 * 是否启用mediacodec
	 */
	private boolean mediaCodecEnabled = false;
	
	/**
	 * 视频质量
	 */
	private int quality;
	
	/**
	 * 当前播放流的upid
	 */
	private String upid;
	
	/**
	 * The six handlers are created again by each initSocketIO call, and the public send methods do
	 * nothing while they are null.
	 */
	private SocketEventHandler eventHandler;
	
	private SocketChatHandler chatHandler;
	
	private SocketQaHandler qaHandler;
	
	private SocketRoomHandler roomHandler;
	
	private SocketQuestionnaireHandler questionnaireHandler;
	
	private SocketPracticeHandler practiceHandler;
	
	RtcClient rtcClient;
	
	private RtcClient.RtcClientListener rtcListener;
	
	/**
	 * Cleared and rebuilt by setDWLiveLoginParams; startPlayer also reads its userid and roomid
	 * for the player statistics.
	 */
	private Map<String, String> loginParams = new HashMap<String, String>();

	/**
	 * Holds userid and roomid, plus the "lowlatency" flag that requestPlayUrl adds or removes on
	 * each request.
	 */
	private Map<String, String> playParams = new HashMap<String, String>();
	
	/**
	 * Holds userid and roomid; requestHistory adds the viewer key before each request.
	 */
	private Map<String, String> historyParams = new HashMap<String, String>();
	
	/**
	 * 文档历史数据（翻页、动画、画笔）
	 */
	private JSONObject historyDocData;
	
	/**
	 * Set at login, then replaced or cleared by "announcement" socket events.
	 */
	private String announcement;
	
	private RoomInfo roomInfo;
	
	private LiveInfo liveInfo;
	
	private Viewer viewer;
	
	TemplateInfo templateInfo;
	
	private PublishInfo publishInfo;
	
	/**
	 * Keyed by document id and replaced as a whole by parseAllDocs; it stays null until
	 * requestAllDocs succeeds, so changePageTo returns false until then.
	 */
	private HashMap<String, RoomDocInfo> roomDocInfos;
	
	/**
	 * The address initSocketIO connects to; it starts as the primary address and is switched by
	 * reconnectFailedListener.
	 */
	private String currentPusherUrl;
	
	private String primaryPusherUrl;
	
	private String backupPusherUrl;
	
	private DocView docView;
	
	/**
	 * ppt webview
	 */
	DocWebView docWebView;
	
	private DWLivePlayer player;
	
	/**
	 * 摄像头的画布
	 */
	private Surface surface;
	
	private SurfaceViewRenderer surfaceRenderer;
	
	private CCRTCRender rtcRender;
	
	/**
	 * Filled in place by init from each play response, so it keeps the last status, hosts and live
	 * id.
	 */
	PlayInfo playInfo = new PlayInfo();
	
	/**
	 * Live id of the stream last played; a different id in a play response counts as a new live;
	 * onDestroy resets it to "".
	 */
	String liveId = "";
	
	/**
	 * Set when the play response status is 1; restartVideo does nothing while it is true.
	 */
	boolean liveEnded = false;
	
	PlayStatus playStatus = PlayStatus.PREPARING;
	
	/**
	 * Timer and task created by startRoomTimer and cancelled by stopRoomTimer.
	 */
	private TimerTask roomTask;
	
	private Timer roomTimer;
	
	/**
	 * 当前用户提问的问题id
	 */
	private ArrayList<String> questionIds;
	
	/************************socketIO相关 ************************************/
	
	private Socket socket;
	
	public static enum PlayMode {
		/**
		 * 视频
		 */
		VIDEO,
		/**
		 * 语音
		 */
		SOUND
	}
	
	public static enum DocModeType {
		/**
		 * 正常模式
		 */
		NORMAL_MODE,
		/**
		 * 自由模式
		 */
		FREE_MODE
	}
	
	public static enum PlayStatus {
		/**
		 * 正在播放
		 */
		PLAYING,
		/**
		 * 准备中
		 */
		PREPARING
	}
	
	/**
	 * Creates the single instance lazily on first call; its state lasts across sessions until
	 * login, stop or onDestroy reset the relevant fields.
	 */
	public static DWLive getInstance() {
		if (instance == null) {
			instance = new DWLive();
		}
		return instance;
	}
	
	private DWLive() {
		
	}
	
	/**
	 * 需要初步填充docview的webview。这时需要的数据是文档的position信息.
	 */
    private synchronized void showHistoryData() {
        ELog.i(TAG, "start post history data:webView == null?" + (docWebView == null));
        
        if(docWebView == null) {
        	ELog.e(TAG, "show history data error. reason: webView == null");
        	return;
        }
        // The view's attach check runs before the post so the posted task has a view to run on.
        docWebView.checkWebViewAttach();
        ((WebView)docWebView).post(new Runnable() {
            @Override
            public void run() {
                ELog.i(TAG, "posting history data: historyDocData == null?" + (historyDocData == null) + "---webView == null?" + (docWebView == null));
                // The task runs later on the view's thread; by then the data may already be
                // consumed or the view released, so both are checked again.
                if (historyDocData == null || docWebView == null) {
                    return;
                }
                ELog.i(TAG, "show history doc data. historyDocData =");

                // In free mode the view does not get the history meta, but roomHandler below still
                // gets the page-change info.
                if (docModeType == DocModeType.FREE_MODE) {
                    // 自由模式下不加载历史数据
                } else {
                    if (historyDocData != null) {
                            docWebView.setHistoryMeta(historyDocData.toString());
                    }
                }

                if (roomHandler != null && historyDocData != null) {
                    roomHandler.setHistoryDocChangeInfo(historyDocData.toString());
                }
                // Clearing makes the history one-shot: a later post with no new requestHistory
                // shows nothing.
                historyDocData = null;
            }
        });
    }
	
	private void login() throws JSONException, DWLiveException {
		// Any socket from an earlier session is closed before the new login replaces the pusher
		// addresses it was built from.
		disconnectSocket();
		String serverUrl = "https://view.live-service.example/api/room/login?" + HttpUtil.createQueryString(loginParams);
		ELog.e(TAG,"[-->start<--] login...");
		// Blocking request with a 5000 ms timeout, so callers must not be on the UI thread; a null
		// result becomes LOGIN_FAILED.
		final String result = DWHttpRequest.retrieve(serverUrl, 5000);
		if (result != null) {
			ELog.i(DWLive.class, "[-->end<--] login");
			parseLoginResponse(result);
		}else {
			ELog.e(DWLive.class, "login failed, result is null.");
			throw new DWLiveException(ErrorCode.LOGIN_FAILED, "登录失败");
		}
	}

	/**
	 * Connects the socket and starts the room-count timer on a pool thread; any exception from
	 * either step reaches the listener as CONNECT_SERVICE_FAILED.
	 */
	private void startSocket() {
		ThreadPoolManager.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				try {
					ELog.i(TAG, "start init socket...");
					initSocketIO();
					startRoomTimer();
				} catch (Exception e) {
					ELog.e(TAG,"执行初始化socket操作失败，错误："+e.getLocalizedMessage());
					if(listener != null)
					listener.onException(new DWLiveException(ErrorCode.CONNECT_SERVICE_FAILED, "连接服务器异常"));
				}
				ThreadPoolManager.getInstance().cancel(this);
			}
		});
	}

	/**
	 * The keys datas, pusherNode, template, room, viewer and pusher are required, and a missing
	 * one throws JSONException; fileProcess, live, announcement and publishInfo are optional.
	 * success=false throws LOGIN_FAILED carrying the server's msg. A NullPointerException is only
	 * logged, so no listener hears about it.
	 */
	private void parseLoginResponse(String resultString) throws JSONException, DWLiveException {
		try {
			JSONObject jsonObject = new JSONObject(resultString);
			boolean success = jsonObject.getBoolean("success");
			String msg = jsonObject.getString("msg");
			if (success) {
				JSONObject datas = jsonObject.getJSONObject("datas");
				JSONObject pulserNode = datas.getJSONObject("pusherNode");
				JSONObject template = datas.getJSONObject("template");
				templateInfo = new TemplateInfo(template);
				JSONObject room = datas.getJSONObject("room");
				if (datas.has("fileProcess")) {
					waterMark = datas.getString("fileProcess");
				}
				roomInfo = new RoomInfo(room);
				if (datas.has("live")) {
					JSONObject live = datas.getJSONObject("live");
					liveInfo = new LiveInfo(live);
				}
				JSONObject viewerObject = datas.getJSONObject("viewer");
				viewer = new Viewer(viewerObject);
				
				if (datas.has("announcement")) {
					announcement = datas.getString("announcement");
				}else {
					announcement = null;
				}

				if (datas.has("publishInfo")) {
					JSONObject publishInfoObject = datas.getJSONObject("publishInfo");
					publishInfo = new PublishInfo(publishInfoObject);
				}

				JSONObject pusher = datas.getJSONObject("pusher");
				String nsp = pusher.getString("nsp");
				// Session key, user id and room id are saved in shared preferences for code that
				// reads them outside this object.
				SPUtil.getInstance().put("sessionId", viewer.getKey());
				SPUtil.getInstance().put("userId", userId);
				SPUtil.getInstance().put("roomId", roomId);
				// Both addresses come from the same pusher node and namespace and differ only in
				// the "primary" or "backup" selector.
				primaryPusherUrl = SocketIOHelper.getPusherUrl(pulserNode, viewer, useSsl, "primary", nsp);
				backupPusherUrl = SocketIOHelper.getPusherUrl(pulserNode, viewer, useSsl, "backup", nsp);
				// 默认用primary地址
				currentPusherUrl = primaryPusherUrl;
				// 登录之后是普通模式
				docModeType = DocModeType.NORMAL_MODE;
				if (docView != null) {
					docView.setDocFitWidth(isDocFitWidth());
				}
				ELog.i(TAG, "login success, data parse finished");
				if (loginListener != null) {
					// If the room has the marquee switched on (1) but the viewer has no marquee, a
					// default text marquee with the viewer's name and a fixed looping path is
					// assigned; this happens only when a login listener is set.
					if (roomInfo.getOpenMarquee() == 1 && viewer.getMarquee() == null) {
						String text = "{\"loop\":-1,\"type\":\"text\",\"text\":{\"content\":" + viewer.getName() + ",\"font_size\":20,\"color\":\"0xffffff\"},\"action\":[{\"duration\":4,\"start\":{\"xpos\":0.3,\"ypos\":0,\"alpha\":0.5},\"end\":{\"xpos\":0,\"ypos\":0.4,\"alpha\":0.5}},{\"duration\":16,\"start\":{\"xpos\":0,\"ypos\":0.4,\"alpha\":0.5},\"end\":{\"xpos\":0.8,\"ypos\":1,\"alpha\":0.5}},{\"duration\":4,\"start\":{\"xpos\":0.8,\"ypos\":1,\"alpha\":0.5},\"end\":{\"xpos\":1,\"ypos\":0.8,\"alpha\":0.5}},{\"duration\":16,\"start\":{\"xpos\":1,\"ypos\":0.8,\"alpha\":0.5},\"end\":{\"xpos\":0,\"ypos\":0.2,\"alpha\":0.5}},{\"duration\":4,\"start\":{\"xpos\":0,\"ypos\":0.2,\"alpha\":0.5},\"end\":{\"xpos\":0.2,\"ypos\":0,\"alpha\":0.5}},{\"duration\":12,\"start\":{\"xpos\":0.2,\"ypos\":0,\"alpha\":0.5},\"end\":{\"xpos\":1,\"ypos\":0.6,\"alpha\":0.5}},{\"duration\":8,\"start\":{\"xpos\":1,\"ypos\":0.6,\"alpha\":0.5},\"end\":{\"xpos\":0.4,\"ypos\":1,\"alpha\":0.5}},{\"duration\":8,\"start\":{\"xpos\":0.4,\"ypos\":1,\"alpha\":0.5},\"end\":{\"xpos\":0,\"ypos\":0.7,\"alpha\":0.5}},{\"duration\":16,\"start\":{\"xpos\":0,\"ypos\":0.7,\"alpha\":0.5},\"end\":{\"xpos\":1,\"ypos\":0.3,\"alpha\":0.5}},{\"duration\":8,\"start\":{\"xpos\":1,\"ypos\":0.3,\"alpha\":0.5},\"end\":{\"xpos\":0.3,\"ypos\":0,\"alpha\":0.5}}]}";
						viewer.setMarquee(new Marquee(text));
					}
					// Runs on the pool thread that called login, not on the UI thread.
					loginListener.onLogin(templateInfo, viewer, roomInfo, publishInfo);
				}
			} else {
				throw new DWLiveException(ErrorCode.LOGIN_FAILED, msg);
			}
		} catch (NullPointerException e) {
			ELog.e(TAG,"房间号 = "+DWLive.getInstance().getRoomInfo().getId()+"用户id = "+DWLive.getInstance().userId+"服务器返回的数据 = "+resultString+"\n"+e.toString());
		}
	}

	/**
	 * 连接socketIO
	 * @throws Exception
	 */
	private void initSocketIO() throws Exception {
        // Any earlier socket is disconnected first so two connections never deliver events into
        // the same listener.
        if(socket != null) {
            //断开上次的socket
            disconnectSocket();
            socket = null;
        }

        // Without a login there is no pusher address; the listener gets CONNECT_SERVICE_FAILED and
        // no handlers are created.
        if (currentPusherUrl == null) {
            if(listener != null) {
                ELog.e(TAG,"currentPusher socket地址为空，无法创建socket");
                listener.onException(new DWLiveException(ErrorCode.CONNECT_SERVICE_FAILED, "连接服务器失败"));
            }
        	return;
        }
        ELog.i(TAG, "initSockIO: ");
        socket = SocketIOPool.getSocketIO(currentPusherUrl, SocketIOHelper.getDWOptions());

        if(socket == null) {
            if(listener != null) {
                ELog.e(TAG,"socket地址为空");
                listener.onException(new DWLiveException(ErrorCode.CONNECT_SERVICE_FAILED, "连接服务器失败"));
            }
            return;
        }

        // RtcClient takes the rtc listener and renderers held now, so setRtcClientParameters must
        // come before start for them to take effect.
        rtcClient = new RtcClient(context, rtcListener, socket, viewer, surfaceRenderer, rtcRender);
		chatHandler = new SocketChatHandler();
		eventHandler = new SocketEventHandler();
		qaHandler = new SocketQaHandler();
		roomHandler = new SocketRoomHandler();
		questionnaireHandler = new SocketQuestionnaireHandler();
		practiceHandler = new SocketPracticeHandler();
		//设置初始的文档显示模式
		roomHandler.setDocModeType(docModeType);
		// Listeners are registered before the connect call at the end of registerSocketListeners,
		// so early events are not missed.
		registerSocketListeners();
    }
	
    private Emitter.Listener onConnectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            ELog.i(TAG, "call: onConnect success");
        }
    };
    
    /**
     * Toggles between the two addresses: on primary it moves to backup and on backup it moves to
     * primary; with no backup it stays on primary. startSocket then rebuilds the socket, handlers
     * and rtc client from scratch.
     */
    private Emitter.Listener reconnectFailedListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            ELog.i(TAG, "pusher 重连失败，查询是否存在备用地址，并尝试重新建立连接");
            if(backupPusherUrl != null && !TextUtils.isEmpty(backupPusherUrl)) {
                if(currentPusherUrl.equals(backupPusherUrl)) {
                    currentPusherUrl = primaryPusherUrl;
                }else if(currentPusherUrl.equals(primaryPusherUrl)) {
                    currentPusherUrl = backupPusherUrl;
                }
            }else {
                currentPusherUrl = primaryPusherUrl;
            }
            ELog.i(TAG, "EVENT_RECONNECT_FAILED，再次执行初始化socket事件" + currentPusherUrl);
            startSocket();
        }
    };
   
    private Emitter.Listener connectingListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            ELog.i(TAG, "onConnecting");
        }
    };
    
    private Emitter.Listener connectErrorListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            ELog.i(TAG, "onConnectError");
        }
    };
    
    private Emitter.Listener disconnectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            ELog.i(TAG, "onDisconnect");
        }
    };
    
    private Emitter.Listener reconnectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            ELog.i(TAG, "onReconnect");
        }
    };
	
	/**
	 * Handlers receive the listener, template, document view and viewer values held at this
	 * moment, so those setters should run before start.
	 */
	private void registerSocketListeners() {
		socket.on("connect", onConnectListener);
        socket.on("reconnect_failed", reconnectFailedListener);
        socket.on("connecting", connectingListener);
        socket.on("connect_error", connectErrorListener);
        socket.on("disconnect", disconnectListener);
        socket.on("reconnect", reconnectListener);
		socket.on("authorized", authorizedListener);
		socket.on("draw", drawListener);
		socket.on("publish_stream", publishStreamListener);
		socket.on("end_stream", endStreamListener);
		socket.on("announcement", announcementListener);
		socket.on("change_nickname", changeNicknameListener);
		socket.on("start_punch",startPunchListener);
		socket.on("stop_punch",stopPunchListener);
		
		//房间信息统计相关监听
		roomHandler.registRoomUserCountListener(listener, socket);
		//老师在线状态统计
		roomHandler.registerRoomTeacherCountListener(listener, socket);
		// 房间信息
		roomHandler.registInformationListener(listener, socket);
		roomHandler.registNotificationListener(listener, socket);
		// 房间禁流
		roomHandler.registBanStreamListener(listener, socket);
		// 房间解禁流
		roomHandler.registUnbanStreamListener(listener, socket);
		// 切换文档与切换画笔相关
		roomHandler.registPageChangeListener(context, socket, listener, templateInfo, docView, useSsl);
		roomHandler.registPageAnimationListener(socket, templateInfo, docView);
		roomHandler.registKickOutListener(this, listener, socket);
		roomHandler.registBroadcastMsgListener(socket , listener);
		roomHandler.registSwitchSourceListener(listener, socket);
		roomHandler.registRoomSettingListener(rtcClient, listener, socket);

		// 问答相关
		qaHandler.registQuestionListener(listener, socket, templateInfo);
		qaHandler.registPublishQuestionListener(listener, socket, templateInfo);
		qaHandler.registAnswerListener(listener, socket, templateInfo, viewer);

		// 聊天相关
		chatHandler.registPublicChatMessageListener(listener, socket, templateInfo);
		chatHandler.registChatMessageStatusListener(listener, socket, templateInfo);
		chatHandler.registCustomMessageListener(listener, socket);
		//私聊相关
		chatHandler.registPrivateChatListener(listener, socket, templateInfo);
		chatHandler.registPrivateChatSelfListener(listener, socket, templateInfo);
		//禁言相关
		chatHandler.registSilenceUserChatMessageListener(listener, socket, templateInfo);
		chatHandler.registBanChatMessageListener(listener, socket, templateInfo);
		chatHandler.registUnBanChatMessageListener(listener, socket, templateInfo);
		chatHandler.registerBanDeleteChatMessageListener(listener, socket, templateInfo);
		
		//活动相关
		eventHandler.registRollCallListener(listener, socket);
		eventHandler.registStartVoteListener(listener, socket);
		eventHandler.registStopVoteListener(listener, socket);
		eventHandler.registVoteResultListener(listener, socket);
		eventHandler.registStartLotteryListener(listener, socket);
		eventHandler.registStopLotteryListener(listener, socket);
		eventHandler.registWinLotteryListener(listener, socket, viewer);
		eventHandler.registPrizeSendListener(listener, socket);
		
		// 问卷相关
		questionnaireHandler.registQuestionnaireListener(listener, socket,useSsl, viewer);
		questionnaireHandler.registQuestionnaireStopListener(listener, socket);
		questionnaireHandler.registExeternalQuestionnaireListener(listener, socket,useSsl, viewer);
		questionnaireHandler.registQuestionnaireStatisListener(listener, socket,useSsl, viewer);
		
		//随堂测相关
		practiceHandler.registPracticePublishListener(listener, socket, viewer);
		practiceHandler.registPracticeStopListener(listener, socket);
		practiceHandler.registPracticeCloseListener(listener, socket);

		//连麦相关
		socket.on("accept_speak", rtcClient.onAcceptSpeak);
		socket.on("speak_peer_list", rtcClient.onSpeakPeerList);
		socket.on("speak_message", rtcClient.onSpeakMessage);
		socket.on("speak_disconnect", rtcClient.onSpeakDisconnect);
		socket.on("speak_disconnect_third_party", rtcClient.onSpeakDisconnectThird);


        // The connection starts only after every listener above is attached.
        socket.connect();
	}
	
	/**
	 * 与pusher断开连接
	 */
	private void disconnectSocket() {
		if (socket != null) {
			socket.disconnect();
			ELog.i(TAG, "disconnectSocketIO.");
            // The pool is also told to disconnect before the field is cleared, so the next
            // getSocketIO call does not receive this socket back.
            SocketIOPool.disConnectSocket();
			socket = null;
		}
	}
	
	/**
	 * The lowlatency flag is added to playParams for low-latency rooms and removed otherwise.
	 */
	private void requestPlayUrl(boolean isLowLatency) throws JSONException, IOException, DWLiveException {
		// playParams is shared, so the flag must be removed explicitly or a low-latency request
		// would leave it behind for later requests.
		if (isLowLatency) {
			playParams.put("lowlatency", "1");
		} else {
			playParams.remove("lowlatency");
		}
		String serverUrl = "https://zeus.live-service.example/api/rtmp/play?" + HttpUtil.createQueryString(playParams);
		ELog.i(TAG, "[-->start<--] get play rtmp url. isLowLatency = " + isLowLatency);
		// Blocking 5000 ms request; a null result becomes GET_PLAY_URL_FAILED.
		final String result = DWHttpRequest.retrieve(serverUrl, 5000);
		if (result != null) {
			ELog.e(TAG, "[-->end<--] get play rtmp url."+result);
			parsePlayUrlResponse(result);
		} else {
			ELog.e(TAG, "[-->end<--] get play rtmp url failed.");
			throw new DWLiveException(ErrorCode.GET_PLAY_URL_FAILED, "获取播放地址失败");
		}
	}

	/**
	 * Only result "OK" is accepted; anything else throws GET_PLAY_URL_FAILED. upid is kept for the
	 * player statistics.
	 */
	private void parsePlayUrlResponse(String resultString) throws JSONException, IOException, DWLiveException {
		try {
			JSONObject jsonObject = new JSONObject(resultString);
			if ("OK".equals(jsonObject.getString("result"))) {
				//保存直播流的upid
				upid = jsonObject.getString("upid");
				JSONObject playInfoObject = jsonObject.getJSONObject("live");
				playInfo.init(playInfoObject);
				/*
				 * liveid发生变化时，重新标记为首次播放
				 */
				if (liveId != null && playInfo != null && !TextUtils.isEmpty(playInfo.getLiveId()) && !(playInfo.getLiveId().equals(liveId))) {
					player.setFirstPlay(true);
					liveId = playInfo.getLiveId();
					//查询当前是否在签到
					querySignStatus(viewer.getKey());
				}
				if (playInfo != null) {
					// Status 1 marks the live as ended for restartVideo and reports
					// onStreamEnd(false); handlePlayStatus then also reports PREPARING for the
					// same status.
					if (playInfo.getStatus() == 1) {
						liveEnded = true;
						//直播结束提示
						if (listener != null) {
							listener.onStreamEnd(false);
						}
					} else {
						liveEnded = false;
					}
				}
				handlePlayStatus();
			} else {
				ELog.e(TAG, "获取直播播放地址失败，resultString is not == ok， result = " + resultString);
				throw new DWLiveException(ErrorCode.GET_PLAY_URL_FAILED, "获取播放地址失败");
			}
		}catch (NullPointerException e) {
			ELog.e(TAG,"房间号 = "+DWLive.getInstance().getRoomInfo().getId()+"用户id = "+DWLive.getInstance().userId+"服务器返回的数据 = "+resultString+"\n"+e.toString());
		}
	}

	/**
	 * Status 0 prepares the player from the live edge (seek 0). Status 1 reports PREPARING, and
	 * status 2 reports PREPARING followed by onStreamEnd(true). Status 3 and unknown values change
	 * nothing.
	 */
	private void handlePlayStatus() throws IOException, DWLiveException {
		switch (playInfo.getStatus()) {
		case 0:
			ELog.i(TAG, "当前播放状态：playing");
			//开始播放
			startPlayer(0);
			break;
		case 1:
			ELog.i(TAG, "当前播放状态：preparing");
			playStatus = PlayStatus.PREPARING;
			if (listener != null) {
				listener.onLiveStatus(playStatus);
			}
			break;

		case 2:
			ELog.i(TAG, "当前播放状态：finish");
			playStatus = PlayStatus.PREPARING;// 直播已结束，也算preparing状态
			if (listener != null) {
				listener.onStreamEnd(true);
			}
			break;
		case 3:
		    ELog.i(TAG, "over watcher");
		default:
			break;
		}
	}

	/**
	 * 获取所有文档
	 */
	final void requestAllDocs() {
		// Runs synchronously on the caller's thread with a 5000 ms timeout; an empty or null
		// result leaves roomDocInfos as it was.
		HashMap<String, String> params = new HashMap<>();
		params.put("roomid", roomId);
		params.put("userid", userId);
		final String serverUrl = "https://view.live-service.example/api/room/docs?" + HttpUtil.createQueryString(params);
		final String result = DWHttpRequest.retrieve(serverUrl, 5000);
		if (!TextUtils.isEmpty(result)) {
			try {
				parseAllDocs(result);
			} catch (JSONException e) {
				ELog.e(TAG,"获取直播所有文档信息信息失败，Reason = Json Parse Error");
			}
		}
	}

	private void parseAllDocs(String resultString) throws JSONException {
		try {
			JSONObject jsonObject = new JSONObject(resultString);
			boolean success = jsonObject.getBoolean("success");
			String msg = jsonObject.getString("msg");
			// A false success flag is only logged; parsing goes on, and a missing datas or docs
			// key throws JSONException.
			if (!success) {
				ELog.e(TAG, "获取直播所有文档信息信息失败，msg:" + msg);
			}
			JSONObject datas = jsonObject.getJSONObject("datas");
			JSONArray docs = datas.getJSONArray("docs");
			int length = docs.length();
			// The map is replaced, not merged; if two entries share a document id, the later one
			// wins.
			roomDocInfos = new HashMap<String, RoomDocInfo>();
			for (int i = 0; i < length; i++) {
				RoomDocInfo roomDocInfo = new RoomDocInfo(docs.getJSONObject(i));
				roomDocInfos.put(roomDocInfo.getDocId(), new RoomDocInfo(docs.getJSONObject(i)));
			}
		}catch (NullPointerException e) {
			ELog.e(TAG,"房间号 = "+DWLive.getInstance().getRoomInfo().getId()+"用户id = "+DWLive.getInstance().userId+"服务器返回的数据 = "+resultString+"\n"+e.toString());
		}
	}

	/**
	 * 获取直播历史信息
	 * @throws DWLiveException 
	 */
	final void requestHistory() throws JSONException, DWLiveException {
		// History is fetched only while the play status is 0 (playing); other statuses return
		// without a request or an error.
		if (playInfo.getStatus() != 0) {
			return;
		}
		
		// The viewer key is needed for the request, so this must run after login.
		historyParams.put("key", viewer.getKey());
		String serverUrl = "https://view.live-service.example/api/view/info?" + HttpUtil.createQueryString(historyParams);
		ELog.i(TAG, "准备获取历史直播信息. url:"+serverUrl);
		final String result = DWHttpRequest.retrieve(serverUrl, 5000);
		if (result != null) {
			ELog.i(TAG, "请求直播历史信息成功，准备解析json数据：result:" + result);
			parseHistory(result);
		} else {
			ELog.e(TAG, "获取直播历史信息失败，result == null");
			throw new DWLiveException(ErrorCode.GET_HISTORY_FAILED, "获取历史信息失败");
		}
	}

	private void parseHistory(String resultString) throws JSONException, DWLiveException {
		try {
			JSONObject object = new JSONObject(resultString);
			boolean success = object.getBoolean("success");
			String msg = object.getString("msg");
			if (success) {
				JSONObject datas = object.getJSONObject("datas");
				JSONObject meta = datas.getJSONObject("meta");
				String value = meta.getString("isPublishing");
				// History is used only while isPublishing is "1"; otherwise nothing is shown and
				// historyDocData is left unchanged.
				if (!"1".equals(value)) {
					return;
				}
				
				// Page changes, animations and drawings are gathered into one object for the
				// document view; the last page change also goes to the listener.
				historyDocData = new JSONObject();
				if (meta.has("pageChange")) {
				    historyDocData.put("pageChange", meta.getJSONArray("pageChange"));
				    handleLastPageChange(meta.getJSONArray("pageChange"));
				}
				if (meta.has("animation")) {
				    historyDocData.put("animation", meta.getJSONArray("animation"));
				}
				if (meta.has("draw")) {
				    historyDocData.put("draw", meta.getJSONArray("draw"));
				}
				//把文档历史数据传到JS用于展示
				showHistoryData();
				
				// 广播消息
			    if(meta.has("broadcast")) {
			        handleBroadcastHistory(meta.getJSONArray("broadcast"));
			    }
				
				// Questions are parsed before answers because parsing them refills questionIds,
				// which decides which private answers are kept.
				List<Question> questions = null;
				// 问答解析问题
				if(meta.has("question")) {
				    questions = parseHistoryQuestions(meta.getJSONArray("question"));
				}
				// 问答解析答案
				if(meta.has("answer")) {
				    List<Answer> answers = parseHistoryAnswers(meta.getJSONArray("answer"));
				    // Answers reach the listener only when at least one history question exists.
				    if(questions != null && questions.size() > 0)
				        notifyHistoryQuestionAnswer(questions, answers);
				}
				
				// 聊天历史
				if (meta.has("chatLog")) {
					parseHistoryChats(meta.getJSONArray("chatLog"));
				}
				ELog.e(TAG, "live history data parse finished.");
			} else {
				ELog.e(TAG, "获取直播历史信息失败，msg:" + msg);
				throw new DWLiveException(ErrorCode.GET_HISTORY_FAILED, msg);
			}
		}catch (NullPointerException e) {
			ELog.e(TAG,"房间号 = "+DWLive.getInstance().getRoomInfo().getId()+"用户id = "+DWLive.getInstance().userId+"服务器返回的数据 = "+resultString+"\n"+e.toString());
			if (null != listener) {
				listener.onException(new DWLiveException(ErrorCode.GET_HISTORY_FAILED,e.getMessage()));
			}
		}
	}
	
	/**
	 * 通知最后一条翻页数据
	 * */
	private void handleLastPageChange(JSONArray jsonArray) {
    	try {
			// An empty page-change list reports nothing.
			if(jsonArray.length() <= 0) {
				return;
			}
			// Only the most recent page change matters for the current page, so the last element
			// is used.
			JSONObject pageObject = (JSONObject) jsonArray.get(jsonArray.length() - 1);
			PageInfo pageInfo = new PageInfo();
			pageInfo.setHistoryPageInfo(pageObject,useSsl);
			if (null != listener) {
				Log.d(TAG, "historyPageChange: " + pageObject.toString());
				// Width and height fall back to 0 when the entry does not carry them.
				int tmpWidth = 0;
				int tmpHeight = 0;
				if(pageObject.has("width")){
					tmpWidth = pageObject.getInt("width");
				}
				if(pageObject.has("height")){
					tmpHeight = pageObject.getInt("height");
				}
				listener.onPageChange(pageInfo.getDocId(), pageInfo.getDocName(), tmpWidth, tmpHeight, pageInfo.getPageIndex(), pageInfo.getTotalPage());		
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
	
    /**
     * 处理广播消息的历史记录
     * */
    private void handleBroadcastHistory(JSONArray jsonArray) {
        // A null or empty list produces no callback.
        if(jsonArray == null || jsonArray.length() <= 0) {
            return;
        }
        
        try {
            ArrayList<BroadCastMsg> broadCastMsgs = new ArrayList<BroadCastMsg>();
            BroadCastMsg broadCastMsg;
            // A JSONException on any element drops the whole batch, because the callback comes
            // after the loop.
            for(int i = 0; i < jsonArray.length(); i++) {
                broadCastMsg = new BroadCastMsg(jsonArray.getJSONObject(i));
                broadCastMsgs.add(broadCastMsg);
            }
            
            if(listener != null) {
                listener.onHistoryBroadcastMsg(broadCastMsgs);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
	
	private List<Question> parseHistoryQuestions(JSONArray jsonArray) throws JSONException {
		List<Question> questions = new ArrayList<Question>();
		// Reset on each call, then filled with the ids of questions asked by the current viewer.
		questionIds = new ArrayList<String>();
		Question question;
		JSONObject questionObject;
		for (int i = 0; i < jsonArray.length(); i++) {
			question = new Question();
			questionObject = (JSONObject) jsonArray.get(i);
			question.setHistoryQuestion(questionObject);
			questions.add(question);
			if(getViewer().getId().equals(question.getQuestionUserId())) {
			    questionIds.add(question.getId());
			}
		}
		return questions;
	}
	
	private List<Answer> parseHistoryAnswers(JSONArray jsonArray) throws JSONException {
	    List<Answer> answers = new ArrayList<Answer>();
	    Answer answer;
	    for(int i = 0; i < jsonArray.length(); i++) {
	    	// isPrivate and encryptId are required on every answer; if either is missing,
	    	// JSONException stops the parse.
	    	int isPrivate = jsonArray.getJSONObject(i).getInt("isPrivate");
	    	String encryptId = jsonArray.getJSONObject(i).getString("encryptId");
	    	// A private answer is kept only if its question belongs to this viewer. For example,
	    	// isPrivate 1 with encryptId "q1" is skipped unless "q1" is in questionIds, while
	    	// isPrivate 0 is always kept.
	    	if(isPrivate == 1 && !(questionIds.contains(encryptId))) {
	    		continue;
	    	}
	        answer = new Answer();
	        answer.setHistoryAnswer((JSONObject) jsonArray.get(i));
	        answers.add(answer);
	    }
	    return answers;
	}
	
	private void parseHistoryChats(JSONArray jsonArray) throws JSONException {
		// When the template turns the chat view off ("0"), chat history is not delivered.
		if ("0".equals(templateInfo.getChatView())) {
			return;
		}
		if (jsonArray == null || jsonArray.length() == 0) {
			return;
        }
        ArrayList<ChatMessage> chatMessages = new ArrayList<ChatMessage>();
        ChatMessage chatMessage;
        for(int i = 0; i < jsonArray.length(); i++) {
            chatMessage = new ChatMessage();
            chatMessage.setHistoryChat(jsonArray.getJSONObject(i));
            chatMessages.add(chatMessage);
        }
        if (null != listener) {
			listener.onHistoryChatMessage(chatMessages);
		}
	}
	
	/**
	 * 开始播放器
	 * */
	private void startPlayer(int seekTime) throws IOException, DWLiveException {
		ELog.i(TAG, "开始异步准备播放器");
		// Without a player this throws PLAY_URL_FAILED, and the listener gets no live-status
		// callback.
		if (player != null) {
			String currentPlayUrl;
			// With zero delay the address uses the SSL setting; with a delay the SSL flag passed
			// is false.
			if (getRoomInfo().getDelayTime() == 0) {
				currentPlayUrl = playInfo.getPlayUrl(getRoomInfo().getMultiQuality() == 1, useSsl, lineIndex, quality);
			} else {
				currentPlayUrl = playInfo.getPlayUrl(getRoomInfo().getMultiQuality() == 1, false, lineIndex, quality);
			}
			ELog.e(TAG, "currentPlayUrl is " + currentPlayUrl);
			// A null address returns early, so the listener gets no live-status callback.
			if (currentPlayUrl != null) {
				//如果seektime大于0，即表示为回放
				Map<String, String> params = new LinkedHashMap<>();
				// A positive seek adds wsStreamTimeREL as a query string and reports played-back
				// to the listener. For example, seek 120 appends wsStreamTimeREL=120.
				if(seekTime > 0) {
				    params.put("wsStreamTimeREL", seekTime + "");
				    if (listener != null) {
				    	listener.isPlayedBack(true);
				    }
				}else {
					if (listener != null) {
					    listener.isPlayedBack(false);
					}
				}
				if(params.size() > 0) {
					currentPlayUrl = currentPlayUrl + "?" + HttpUtil.createQueryString(params);
				}
				
				try {
					// The player is reset first so the options and data source below apply to a
					// clean player.
					player.reset();
					
					if (player instanceof DWLivePlayer) {
						HashMap<String, String> statisticsParams = new HashMap<String, String>();
						statisticsParams.put("userid", loginParams.get("userid"));
						statisticsParams.put("roomid", loginParams.get("roomid"));
						statisticsParams.put("liveid", playInfo.getLiveId());
						statisticsParams.put("viewerid", viewer.getId());
						statisticsParams.put("upid", upid);
						player.initStatisticsParams(statisticsParams);
					}
					
					// Hardware decoding options are set only when setMediaCodec(true) was called
					// before this play.
					if (mediaCodecEnabled) {
						player.native_profileBegin("libijkplayer.so");
						// 设置添加mediacodec
						player.setOption(4, "mediacodec", 1L);
						// 设置自适应旋转
						player.setOption(4, "mediacodec-auto-rotate", 1L);
						// 处理分辨率变化
						player.setOption(4, "mediacodec-handle-resolution-change", 1L);
					}
					// 使用pixelformat预览
					player.setOption(4, "overlay-format", 842225234L);
					// 声音变速不变调
					player.setOption(4, "soundtouch", 1L);
					// Zero delay turns off buffering for low latency. Otherwise the cache is the
					// delay in ms with a 3000 ms floor: delay 5 s gives 5000, and delay 2 s gives
					// 2000, which is raised to 3000.
					if (getRoomInfo().getDelayTime() == 0) {
						player.setOption(4, "max-buffer-size", 0L);
						player.setOption(4, "sync-av-start", 0L);
						player.setOption(4, "start-on-prepared", 1L);
						player.setOption(1, "fflags", "nobuffer");
						player.setOption(4, "infbuf", 1L);
						player.setOption(4, "packet-buffering", 0L);
					} else {
						int delayTime = getRoomInfo().getDelayTime() * 1000;
						if (delayTime > 3000) {
							// 播放器提前缓存时间
							player.setOption(4, "max_cached_duration", (long) delayTime);
						} else {
							player.setOption(4, "max_cached_duration", 3000L);
						}
					}
					player.setVolume(1.0f, 1.0f);
					// Sound mode plays the audio address for the current line, so the seek query
					// added above does not reach it.
					if (playMode == PlayMode.SOUND) {
						// 设置音频播放.
						player.setOption(1, "analyzeduration", 20000L);
						player.setDataSource(playInfo.getAudioPlayUrl(lineIndex));
					} else {
						// 设置视频缓冲.
						if (getRoomInfo().getDelayTime() == 0) {
							player.setOption(1, "analyzeduration", 2000000L);
						} else {
							player.setOption(1, "analyzeduration", 2000000L);
						}
						player.setDataSource(HttpUtil.getPlayerRtmpUrl(currentPlayUrl));
					}
					// Preparation is asynchronous; PLAYING is set once it is requested, not when
					// the stream is ready.
					player.prepareAsync();
					playStatus = PlayStatus.PLAYING;
					ELog.i(TAG, "直播播放器准备完成");
				} catch (IllegalStateException e) {
					Log.e(TAG, "catch IllegalStateException crash, when try to play");
				}
			} else {
				ELog.e(TAG, "播放地址为空，播放失败，currentPlayUrl is null");
				return;
			}
		} else {
			ELog.e(TAG, "player is null");
			throw new DWLiveException(ErrorCode.PLAY_URL_FAILED, "播放失败");
		}
		if (null != listener) {
			listener.onLiveStatus(playStatus);
		}
	}
	
    /**
     * Each of these listeners is built with this instance.
     */
    private Emitter.Listener authorizedListener = new AuthorizedListener(this);
    
    private Emitter.Listener drawListener = new PdfCacheListener(this);
    
    private Emitter.Listener publishStreamListener = new PublishStreamListener(this);
    
    private Emitter.Listener endStreamListener = new EndStreamListener(this);
    
    /**
     * 问答历史消息
     * */
    private void notifyHistoryQuestionAnswer(List<Question> questions, List<Answer> answers) {
      if(listener != null) {
         listener.onHistoryQuestionAnswer(questions, answers);
      }
    }
    
	/**
	 * Asks for the room user count and teacher count at once and then every 15000 ms, only while
	 * roomHandler exists.
	 */
	private void startRoomTimer() {
    	roomTimer = new Timer();
    	roomTask = new TimerTask() {
			@Override
			public void run() {
				if(roomHandler != null) {
					roomHandler.sendRoomUserCount(socket);
					roomHandler.sendRoomTeacherCount(socket);
				}
			}
		};
		roomTimer.schedule(roomTask, 0, 15000L);
    }
    
    private void stopRoomTimer() {
    	if(roomTask != null) {
    		roomTask.cancel();
    	}
    	if(roomTimer != null) {
    		roomTimer.cancel();
    	}
    }
    
    /**
     * Creates LiveInfo if login had no "live" data; start time is the device's current local time
     * and duration restarts at 0.
     */
    final void markLiveStart() {
        if(liveInfo == null) {
            liveInfo = new LiveInfo();
        }
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String liveStartTime = sdf.format(date);
        liveInfo.setLiveStartTime(liveStartTime);
        liveInfo.setLiveDuration(0);
    }
    
    /**
     * 发起连麦请求，socket未连接时回调错误
     */
    private void requestRtcConnect(RtcClient.RtcConnectType type) {
        // Without a connected socket the request cannot be sent, so the rtc listener gets
        // CONNECT_SERVICE_FAILED.
        if (socket == null || !socket.connected()) {
            rtcListener.onSpeakError(new DWLiveException(ErrorCode.CONNECT_SERVICE_FAILED, "连接服务器异常"));
            return;
        }
        rtcClient.startRtcConnect(type);
    }
	
    private Emitter.Listener announcementListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // With no listener the event is dropped entirely, and the stored announcement is not
            // updated either.
            if(listener != null) {
                try {
                    JSONObject jsonObject = new JSONObject(args[0].toString());
                    String action = jsonObject.getString("action");
                    boolean isClear = false;
                    // "release" stores the new text; any other action clears it and reports
                    // isClear=true.
                    if("release".equals(action)) {
                        // 有公告 - 发布
                        announcement = jsonObject.getString("announcement");
                        isClear = false;
                    }else {
                        // 清空公告
                        isClear = true;
                        announcement = null;
                    }
                    listener.onAnnouncement(isClear, announcement);
                } catch (JSONException e) {
                    ELog.e(TAG, "onAnnouncement ... failed.");
                    listener.onException(new DWLiveException(ErrorCode.GET_ANNOUNCEMENT_FAILED, "获取公告失败"));
                }catch (NullPointerException e) {
                	ELog.e(TAG,"房间号 = "+DWLive.getInstance().getRoomInfo().getId()+"用户id = "+DWLive.getInstance().userId+"服务器返回的数据 = "+args[0].toString()+"\n"+e.toString());
                	listener.onException(new DWLiveException(ErrorCode.GET_ANNOUNCEMENT_FAILED, "获取公告失败"));
				}
            }
        }
    };
    
    /**
     * A null docView or player leaves the earlier value in place.
     */
    public void setDWLivePlayParams(DWLiveListener dwLiveListener, Context context, DocView docView, DWLivePlayer player) {
        setDWLivePlayParams(dwLiveListener, context);
        if (docView != null) {
        	setDWLivePlayDocView(docView);
        }
        if(player != null) {
        	setDWLivePlayer(player);
        }
    }
    
    /**
     * @param dwLiveListener    [必须]事件监听处理
     * @param context           [必须]上下文对象 
     */
    public void setDWLivePlayParams(DWLiveListener dwLiveListener, Context context) {
    	// The stored context is taken from DWLiveEngine's instance.
    	this.context = DWLiveEngine.getInstance().getContext();
    	this.listener = dwLiveListener;
    }
	
	public void setDWLivePlayer(DWLivePlayer player) {
		this.player = player;
		// Marking first play lets the next prepared stream be handled as a fresh start.
		player.setFirstPlay(true);
	}
	
    /**
     * 设置文档视图，请使用DocView控件，如果不传，则无文档展示
     * 
     * @param docView DocView实例
     */
	public void setDWLivePlayDocView(DocView docView) {
	    this.docView = docView;
		// The web document is loaded only after login (templateInfo set) and when the template's
		// pdfView is "1"; otherwise the view is stored but stays empty.
		if (templateInfo != null) {
			if ("1".equals(templateInfo.getPdfView()) && this.docView != null) {
				this.docWebView = docView.getWebView();
				((ImageView)this.docView.getImageView()).setVisibility(View.GONE);
				// The display mode and a current timestamp are appended, so each call builds a
				// different address.
				String dpUrl = URLConstant.BASE_DP_URL + roomInfo.getDocumentDisplayMode() + "&t=" + System.currentTimeMillis();
				// An empty or "0" watermark sends waterMark=0; otherwise the watermark goes out
				// with the viewer key, room id and account id.
				if (TextUtils.isEmpty(waterMark) || waterMark.equals("0")) {
					dpUrl = dpUrl + "&waterMark=0";
				} else {
					dpUrl = dpUrl + "&waterMark=" + waterMark + "&token=" + viewer.getKey() + "&type=1" + "&roomId=" + roomId + "&acountId=" + userId;
				}
				this.docView.loadDpFramework(dpUrl);
				if (this.docView != null) {
					this.docView.setDocFitWidth(isDocFitWidth());
				}
			}
		}
	}
	
    /**
     * 设置初始的文档显示模式
     * 
     * @param scaleType ScaleType枚举值
     */
	public void setDocScaleType(DocView.ScaleType scaleType) {
	    // docView must already be set, since it is used without a null check.
	    docView.setDocScaleType(scaleType);
	    if(roomHandler != null) {
	        roomHandler.setCurrentScaleType(scaleType);
	    }
	}
	
    /**
     * 重新加载播放器
     */
	public void reloadVideo() {
		// Re-runs the whole start, so the play address is fetched again and the socket is rebuilt;
		// nothing happens if start was never called with a surface.
		if(surface != null)
		this.start(surface);
	}
	
    /**
     * 给实例映射登录参数
     * 
     * @param loginInfo 登录需要的参数对象，详见LoginInfo定义
     */
	public void setDWLiveLoginParams(DWLiveLoginListener dwLiveLoginListener, LoginInfo loginInfo) {
		// Old parameters are cleared first; a null loginInfo leaves them empty and keeps the
		// earlier listener.
		if (null != loginParams) {
			loginParams.clear();
		}
		if (loginInfo == null) {
			Log.e(TAG, "login info is null...");
			return;
		}
		
		// Empty room or user ids are only logged; login still goes ahead with them.
		if (TextUtils.isEmpty(loginInfo.getRoomId()) || TextUtils.isEmpty(loginInfo.getUserId())) {
			ELog.e(TAG,"roomid or userid is empty...");
		}
		
		this.loginListener = dwLiveLoginListener;
		this.roomId = loginInfo.getRoomId();
		this.userId = loginInfo.getUserId();

		if(loginParams == null) {
			loginParams = new HashMap<String, String>();
		}
		loginParams.put("userid", loginInfo.getUserId());
		loginParams.put("roomid", loginInfo.getRoomId());
		
		// Optional viewer fields are sent only when they are non-empty.
		if (loginInfo.getViewerName() != null && !loginInfo.getViewerName().isEmpty()) {
			loginParams.put("viewername", loginInfo.getViewerName());
		}
		if (loginInfo.getViewerToken() != null && !loginInfo.getViewerToken().isEmpty()) {
			loginParams.put("viewertoken", loginInfo.getViewerToken());
		}
		if (loginInfo.getViewerCustomUa() != null && !loginInfo.getViewerCustomUa().isEmpty()) {
			loginParams.put("viewercustomua", loginInfo.getViewerCustomUa());
		}
		if (loginInfo.getViewerCustomInfo() != null && !loginInfo.getViewerCustomInfo().isEmpty()) {
			loginParams.put("viewercustominfo", loginInfo.getViewerCustomInfo());
		}
		
		if (loginInfo.getGroupId() != null && !loginInfo.getGroupId().isEmpty()) {
			loginParams.put("groupid", loginInfo.getGroupId());
		}

		//用于区分是用哪个版本sdk进行开发的
		VersionReportHelper.appendLiveVersionInfo(loginParams);
				
		// playParams and historyParams are not cleared, so keys added later (lowlatency, key) stay
		// until they are overwritten.
		playParams.put("userid", userId);
		playParams.put("roomid", roomId);

		historyParams.put("userid", userId);
		historyParams.put("roomid", roomId);
	}
	
    /**
     * 登录方法
     */
	public void startLogin() {
		// Without a login listener there would be no one to hear the result, so no request is
		// made.
		if (this.loginListener == null) {
			ELog.e(DWLive.class, "live login listener == null");
			return;
		}
		ThreadPoolManager.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				// JSON errors become LOGIN_FAILED; DWLiveException from login or parsing is passed
				// on unchanged.
				try {
					login();
				} catch (JSONException e) {
					ELog.e(TAG, "login failed");
					e.printStackTrace();
					if (loginListener != null) {
						loginListener.onException(new DWLiveException(ErrorCode.LOGIN_FAILED, "登陆失败"));
					}
				} catch (DWLiveException e) {
					ELog.e(TAG, "login failed");
					e.printStackTrace();
					if (loginListener != null) {
						loginListener.onException(e);
					}
				}
				ThreadPoolManager.getInstance().cancel(this);
			}
		});
	}
	
    /**
     * @param surface 画面绘制的surface
     */
	public void start(Surface surface) {
		// Kept so reloadVideo can call start again.
		this.surface = surface;
		if (this.listener == null) {
			ELog.w(TAG, "dwLiveListener为空，聊天、问答等回调事件将不被触发");
		}
		ELog.i(TAG, "....start...");
		
		// Fetching the play address and connecting the socket are separate pool tasks with no
		// order between them.
		ThreadPoolManager.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				// Without a login there is no room info, so play is skipped; the socket task below
				// is still started.
				if (getRoomInfo() == null) {
					ELog.e(TAG, "roomInfo is null, 无法继续进行播放相关操作");
					return;
				}
				
				try {
					// A room delay of 0 selects the low-latency play address.
					boolean isLowLatency = getRoomInfo().getDelayTime() == 0;
					requestPlayUrl(isLowLatency);
				} catch (JSONException e) {
					ELog.e(TAG, "获取播放地址失败，JSONException：" + e.getLocalizedMessage());
					if (listener != null) {
						listener.onException(new DWLiveException(ErrorCode.GET_PLAY_URL_FAILED, "获取播放地址失败"));
					}
				} catch (IOException e) {
					ELog.e(TAG, "获取播放地址失败，IOException：" + e.getLocalizedMessage());
					if (listener != null) {
						listener.onException(new DWLiveException(ErrorCode.GET_PLAY_URL_FAILED, "获取播放地址失败"));
					}
				} catch (DWLiveException e) {
					ELog.e(TAG, "获取播放地址失败，IOException："+e.getLocalizedMessage());
					if (listener != null) {
						listener.onException(e);
					}
				}
				ThreadPoolManager.getInstance().cancel(this);
			}
		});
		startSocket();
	}

	/**
	 * 切换播放源
	 */
	public void changePlaySource(int playsource) {
		if (playInfo == null) {
			return;
		}
		// The index must lie inside the host list for the current SSL setting. With 2 hosts, 0 and
		// 1 are accepted and 2 is ignored.
		if (playsource >= playInfo.getHost(useSsl).size() || playsource < 0) {
			return;
		}
		lineIndex = playsource;
		try {
			// The player restarts synchronously on the caller's thread with the new line.
			startPlayer(0);
		} catch (IOException e) {
			if (listener != null) {
				listener.onException(new DWLiveException(ErrorCode.PLAY_URL_FAILED, "播放失败"));
			}
		} catch (DWLiveException e) {
			if (null != listener) {
				listener.onException(e);
			}
		}
	}

	/**
	 * 切换播放模式（默认是视频模式）
	 */
	public void changePlayMode(Surface surface, PlayMode playMode) {
		// The mode is stored before the restart, so it also applies to later plays even if the
		// live has ended.
		this.playMode = playMode;
		try {
			restartVideo(surface);
		} catch (IOException e) {
			if (listener != null) {
				listener.onException(new DWLiveException(ErrorCode.PLAY_URL_FAILED, "播放失败"));
			}
		} catch (DWLiveException e) {
			if (null != listener) {
				listener.onException(e);
			}
		}
	}
	
    /**
     * 改变文档显示模式
     * 
     */
	public void changeDocModeType(final DocModeType docMode) {
		// Asking for the mode already in use does nothing.
		if(docModeType == docMode) {
			return;
		}
		docModeType = docMode;
		// The mode is stored even with no handler or view yet; initSocketIO hands it to the next
		// roomHandler.
		if(roomHandler == null || docView == null) {
            return;
        }
        roomHandler.changeDocModeType(docModeType, docView);
	}
	
    /**
     * 切换到指定页
     * 
     * @param docId 文档id
     * 
     * @param pageIndex 页码，从0开始
     * 
     * @return 布尔值，成功或失败
     */
	public boolean changePageTo(String docId, int pageIndex) {
		// Pages can be changed by hand only in free mode; normal mode follows the presenter.
		if (docModeType == DocModeType.NORMAL_MODE) {
			return false;
		}
		try {
			if (roomDocInfos == null) {
				return false;
			}
			RoomDocInfo roomDocInfo = roomDocInfos.get(docId);
			if (roomDocInfo == null) {
				return false;
			}
			List<RoomDocInfo.Page> pages = roomDocInfo.getPages();
			if (pages == null) {
				return false;
			}
			// pageIndex must lie inside the page list; only JSONException is caught here.
			RoomDocInfo.Page page = pages.get(pageIndex);
			if (page == null) {
				return false;
			}
			
			// A page_change action for the chosen document and page, passed to the document view
			// as JSON text.
			JSONObject dataObject = new JSONObject();
			dataObject.put("docid", docId);
			dataObject.put("fileName", roomDocInfo.getDocName());
			dataObject.put("page", pageIndex);
			dataObject.put("url", page.getSrc());
			dataObject.put("useSDK", false);
			
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("action", "page_change");
			jsonObject.put("value", dataObject);
			if (docView != null) {
				docView.changePage(jsonObject.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return true;
	}
	
    /**
     * 给文档视图设置背景色
     * 
     * @param color 背景颜色
     */
	public void changeDocBackgroundColor(String color) {
		if(docWebView != null) {
			docWebView.setBackgroundColor(color);
		}
	}
	
    /**
     * 设置是否启用mediacodec，播放直播前设置有效 
     * 
     * @param enabled 布尔参数，如果true ,则启用，如果false ,则为软解模式
     */
	public void setMediaCodec(boolean enabled) {
		// Read by startPlayer, so it takes effect on the next play.
		this.mediaCodecEnabled = enabled;
	}
	
    /**
     * 设置默认播放模式
     */
	public void setDefaultPlayMode(PlayMode playMode) {
		this.playMode = playMode;
	}
	
    /**
     * 设置视频质量
     * 
     * @param quality 视频质量
     */
	public void setQuality(int quality) {
		this.quality = quality;
	}
	
    /**
     * 停止播放，断开连麦与socket连接
     * 
     */
	public void stop() {
		// The cancel-speak request is sent before disconnectSocket because it needs the socket,
		// and the room timer stops before the socket goes away.
		ELog.i(TAG, "stop...");
		if (player != null) {
			player.stop();
		}
		if (rtcClient != null) {
			rtcClient.dispose();
			rtcClient.cancelTimer();
		}
		disConnectApplySpeak();
		disConnectSpeak();
		stopRoomTimer();
		disconnectSocket();
	}
	
    /**
     * 释放资源
     */
	public void onDestroy() {
		// The thread pool is destroyed and the listener, context and renderers are released. The
		// socket and player are not touched here; stop handles them. liveId goes back to "", so
		// the next play counts as a new live.
		ELog.i(TAG, "destory");
		if(rtcClient != null) {
			rtcClient.destroy();
		}
		ThreadPoolManager.getInstance().destroy();
		this.listener = null;
		surfaceRenderer = null;
		rtcRender = null;
		this.context = null;
		rtcListener = null;
		if(roomHandler != null) {
		    roomHandler.setVideoMainNULL();
        }
		if (this.docView != null) {
		    docView.release();
		    this.docView = null;
		}
		this.liveId = "";
	}
	
    /**
     * 文档视图在方向变化时重新加载
     * 
     * @param newConfig Configuration实例
     */
	public void docApplyNewConfig(Configuration newConfig) {
	    // Only the web document view reacts to rotation; it is resized again unless it fits the
	    // width.
	    if (docView != null && templateInfo != null && "1".equals(templateInfo.getPdfView())) {
	        docView.onConfigurationChanged(newConfig);
			if (!isDocFitWidth() && docWebView != null) {
			    docWebView.resize();
			}
	    }
	}
	
    /**
     * 获取直播状态
     * 
     * @return 播放状态
     */
	public PlayStatus getPlayStatus() {
	    return this.playStatus;
	}
	
    /**
     * 获取Viewer实例
     * 
     * @return Viewer实例
     */
	public Viewer getViewer() {
		return viewer;
	}
	
    /**
     * 获取RoomInfo实例
     * 
     * @return RoomInfo实例
     */
	public RoomInfo getRoomInfo() {
		return roomInfo;
	}
	
	/**
	 * 获取LiveInfo实例
	 * @return LiveInfo实例
	 */
	public LiveInfo getLiveInfo() {
        return liveInfo;
    }
	
    /**
     * 获取房间内所有文档的信息
     * 
     * @return 房间内所有文档信息的Map集合
     */
	public HashMap<String, RoomDocInfo> getRoomDocInfos() {
		return roomDocInfos;
	}
	
	/**
	 * 文档展示是否填充宽度
	 */
	public boolean isDocFitWidth() {
		// Display mode 2 means fit width; before login the answer is false.
		if (roomInfo == null) {
			return false;
		}
		return roomInfo.getDocumentDisplayMode() == 2;
	}
	
    /**
     * 获取页面模板信息
     * 
     * @return TemplateInfo实例
     */
	public TemplateInfo getTemplateInfo() {
		return templateInfo;
	}
	
    /**
     * 获取直播信息，登录成功后才有此数据 
     * 
     * @return PublishInfo实例
     */
	public PublishInfo getPublishInfo() {
		return publishInfo;
	}
	
    /**
     * 获取公告信息，如果没有则为null 
     * 
     * @return 字符串或者null
     */
	public String getAnnouncement() {
		return announcement;
	}
	
    /**
     * 从服务器获取已播放的直播时间
     */
	public void getLivePlayedTime() {
		ThreadPoolManager.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				// Runs on a pool thread with a 5000 ms timeout; a result other than "OK" goes to
				// onLivePlayedTimeException.
				String timeUrl = "https://zeus.live-service.example/api/live/time?roomid=" + roomId;
				String result = DWHttpRequest.retrieve(timeUrl, 5000);
				try {
		            JSONObject jsonObject = new JSONObject(result);
		            String resultString = jsonObject.getString("result");
		            if (null == resultString) {
		                throw new DWLiveException(ErrorCode.GET_HA_BEEN_PLAY_TIME_FAILED, "获取已播放时间失败");
		            }
		            if(!"OK".equals(resultString)) {
		                throw new JSONException("result:fail");
		            }
		            int live_time = jsonObject.getInt("time");
		            int delayTime;
		            // Six seconds are taken off the server time, and anything under 6 becomes -1.
		            // For example, 20 gives 14 and 4 gives -1.
		            if(live_time < 6) {
		                delayTime = -1;
		            }else {
		            	delayTime = live_time - 6;
		            }
		            if(listener != null) {
		                listener.onLivePlayedTime(delayTime);
		            }
		        }catch (NullPointerException e) {
					ELog.e(TAG,"房间号 = "+DWLive.getInstance().getRoomInfo().getId()+"用户id = "+DWLive.getInstance().userId+"服务器返回的数据 = "+result+"\n"+e.toString());
					if (listener != null) {
			                listener.onLivePlayedTimeException(e);
			            }
				}catch (Exception e) {
		            if(listener != null) {
		                listener.onLivePlayedTimeException(e);
		            }
		        }
				ThreadPoolManager.getInstance().cancel(this);
			}
		});
	}
	
	/**
	 * The seek is capped at the DVR window, which is given in hours. With dvr 2, a request for
	 * 9000 s plays from 7200 and one for 600 plays from 600; with dvr 0 nothing happens. Runs on
	 * the caller's thread.
	 */
	public void startPlayedBackPlay(int time) throws IOException, DWLiveException {
		int dvrTime = 0;
		dvrTime = roomInfo.getDvr();
		if(dvrTime > 0) {
			if(time > dvrTime*3600) { //小时换算时间
				startPlayer(dvrTime*3600);
			}else {
				startPlayer(time);
			}
		}
	}
	
    /**
     * 设置视频回话的参数
     * 
     * @param rtcListener RtcClientListener的实现类
     *             
     * @param surfaceRenderer 用于预览本地视频的视图
     *             
     * @param rtcRender CCRTCRender，用于回显
     */
	public void setRtcClientParameters(RtcClient.RtcClientListener rtcListener, SurfaceViewRenderer surfaceRenderer, CCRTCRender rtcRender) {
		// Must come before start, because initSocketIO passes these values into the new RtcClient.
		this.rtcListener = rtcListener;
		this.surfaceRenderer = surfaceRenderer;
		this.rtcRender = rtcRender;
	}
	
    /**
     * 设置连麦监听
     * 
     * @param rtcClientListener
     */
	public void setRtcClientListener(RtcClient.RtcClientListener rtcClientListener) {
		this.rtcListener = rtcClientListener;
	}
	
    /**
     * 申请连麦，和老师音视频连麦
     */
	public void startRtcConnect() {
		// The rtc client exists only after the socket has been set up, so nothing happens before
		// start.
		if (rtcClient == null) {
            return;
       }
		ELog.i(TAG, "request video rtc");
		requestRtcConnect(RtcClient.RtcConnectType.AUDIOVIDEO);
	}
	
    /**
     * 申请仅语音连麦
     */
	public void startVoiceRTCConnect() {
		if (rtcClient == null) {
            return;
        }
		ELog.i(TAG, "申请音频连麦");
		requestRtcConnect(RtcClient.RtcConnectType.AUDIO);
	}
	
    /**
     * 如果已连麦，可解除音视频连麦，如果没有连麦不会发生任何事件
     */
	public void disConnectSpeak() {
		ELog.e(TAG, "断开连麦，disConnectSpeak");
		if(rtcClient != null) {
			rtcClient.disConnectSpeak();
		}
	}
	
	public void disConnectApplySpeak() {
	    // Sends a cancel request carrying the viewer id and name with type audiovideo; nothing is
	    // sent without a socket.
	    if(viewer == null) {
	        Log.e(TAG, "no viewer info..");
	        return;
	    }
	    
	    JSONObject object = null;
	    try {
	        object = new JSONObject();
	        object.put("viewerId", viewer.getId());
            object.put("viewerName", viewer.getName());
            object.put("type", "audiovideo");
            if(socket !=null)
            socket.emit("cancel_request_speak", object.toString());
	    } catch (JSONException e) {
	        rtcListener.onSpeakError(e);
	    }
	}
	
	/**
	 * 如果已连麦，可关闭摄像头
	 */
	public void closeCamera() {
		if (rtcClient != null) {
			rtcClient.dispose();
		}
	}
	
	/**
	 * 重启视频播放
	 * @param newSurface 视频渲染承载的视图
	 * @throws DWLiveException 
	 */
	public void restartVideo(Surface newSurface) throws IOException, DWLiveException {
		// The surface is stored even if the live has ended, for later restarts.
		this.surface = newSurface;
		
		if (liveEnded) {
			return;
		}
		
		startPlayer(0);
	}
	
	/**
	 * 把本地视频预览View置空
	 */
	public void removeLocalRender() {
		if (rtcClient != null) {
			rtcClient.removeLocalRender();
		}
	}
	
	/**
	 * 被禁流时调用
	 */
	public void notifyBanStream(String type) {
	    if(listener != null) {
	        listener.onBanStream(type);
	    }
	}
	
	/**
	 * 修改昵称
	 * */
	public void changeNickName(String nickname) {
	    // A missing socket or an empty nickname sends nothing.
	    if(socket == null || TextUtils.isEmpty(nickname)) {
	        return;
	    }
	    socket.emit("change_nickname", nickname);
	}
	
    /*********************************************socketIO相关******************************************************/
	
    /**
     * 发送提问
     * @param question 提问内容
     * @throws JSONException
     */
	public void sendQuestionMsg(String question) throws JSONException {
	    // Before start the handler is null and the question is dropped silently.
	    if(qaHandler != null) {
	        qaHandler.sendQuestionMsg(listener, socket, templateInfo, viewer, question);
	    }
	}
	
    /**
     * 发送公聊消息
     * @param chatContent  公聊内容
     */
	public void sendPublicChatMsg(String chatContent) {
	    if(chatHandler != null) {
	        chatHandler.sendPublicChatMsg(listener, socket,templateInfo,chatContent);
	    }
	}
	
    /**
     * 发送私聊消息
     * @param privateChatContent  私聊内容
     * @param toUserId						      被私聊的用户ID
     */
	public void sendPrivateChatMsg(String privateChatContent, String toUserId) {
        if (chatHandler != null) {
            chatHandler.sendPrivateChatMsg(listener, socket, templateInfo, viewer,
                    privateChatContent, toUserId);
        }
    }
	
    /**
     * 点名
     */
	public void sendRollCall() {
		if (eventHandler != null) {
			// viewer must be set, since it is used without a null check.
			eventHandler.sendRollCall(socket, viewer.getId(), viewer.getName());
		}
	}
	
    /**
     * 投票
     * @param option 投票选项
     */
	public void sendVoteResult(int option) {
		if (eventHandler != null) {
			eventHandler.sendVoteResult(socket, option);
		}
	}

    /**
     * 多选类型投票
     * @param useoptions 投票选项
     */
	public void sendVoteResult(ArrayList<Integer> useoptions) {
		if (eventHandler != null) {
			eventHandler.sendVoteResult(socket, useoptions);
		}
	}
	
    /**
     * 问卷答案提交
     * 
     * @param callback 结果回调
     * @param answers 答案
     * @param questionnaireId 问卷id
     */
	public void sendQuestionnaireAnswer(final SocketQuestionnaireHandler.QuestionnaireListener callback, String answers, String questionnaireId) {
		if (questionnaireHandler != null) {
			questionnaireHandler.submitQuestionnaire(callback, viewer,roomInfo, useSsl, userId, answers, questionnaireId);
		}
	}
	
    /**
     * 问卷信息获取
     */
	public void fetchQuestionnaire() {
		// A null context (before setDWLivePlayParams or after onDestroy) or no network stops the
		// fetch.
		if (context == null || !NetworkUtils.isNetworkAvailable(context)) {
            Log.e(TAG,"No NetWork, Can't fetch questionnaire");
            return;
        }
		if (questionnaireHandler != null) {
			questionnaireHandler.fetchQuestionnaire(listener, useSsl, viewer);
		}
	}
	
    /**
     * 随堂测信息获取
     */
	public void getPracticeInformation() {
		if (context == null || !NetworkUtils.isNetworkAvailable(context)) {
			return;
		}
		if (practiceHandler != null) {
			practiceHandler.getRealTimePractice(listener, viewer);
		}
	}
	
    /**
     * 随堂测答案提交
     * 
     * @param practiceId
     * @param answers
     */
	public void sendPracticeAnswer(String practiceId, ArrayList<String> answers) {
		if (context == null || !NetworkUtils.isNetworkAvailable(context)) {
            return;
        }
		if (practiceHandler != null) {
			practiceHandler.submitPractice(viewer, listener, practiceId, answers);
		}
	}
	
    /**
     * 随堂测结果获取
     * @param id
     */
	public void getPracticeStatis(String id) {
		if (context == null || !NetworkUtils.isNetworkAvailable(context)) {
            return;
        }
		if (practiceHandler != null) {
			practiceHandler.getPracticeStatis(viewer, listener, id);
		}
	}
	
	/**
	 * Receives punch events both from querySignStatus and from the start and stop socket events.
	 */
	private BaseCallback<PunchAction> punchCallback;
	
	/**
	 * 查询当前是否在签到
	 * */
	public void querySignStatus(String sessionId) {
		// Runs on a pool thread with a 5000 ms timeout; parse errors are only logged, so the
		// callback is not called for them.
		Map<String, String> params = new HashMap<String, String>();
		params.put("sessionId", sessionId);
		final String url = URLConstant.PUNCH_URL + "?" + HttpUtil.createQueryString(params);

		ThreadPoolManager.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				ELog.e(TAG,"start query punch");
				String result = DWHttpRequest.retrieve(url, 5000);
				ELog.e(TAG,"end query punch:"+result);
				if(result == null) {
					if(punchCallback != null) {
						punchCallback.onError("result is null");
					}
					return;
				}else {
					try {
						JSONObject jsonObject = new JSONObject(result);
						boolean isSuccess = false;
						String msg = "";
						if(jsonObject.has("success")) {
							isSuccess = jsonObject.getBoolean("success");
						}
						// A missing success flag counts as failure; the error text comes from
						// error.message, or "" when there is none.
						if(!isSuccess) {
							if(jsonObject.has("error")) {
								JSONObject errorObject = jsonObject.getJSONObject("error");
								if(errorObject.has("message")) {
									msg = errorObject.getString("message");
								}
							}
							if(punchCallback != null) {
								punchCallback.onError(msg);
							}
							return;
						}else {
							if(jsonObject.has("data")) {
								JSONObject dataObj = jsonObject.getJSONObject("data");
								boolean isExists = false;
								if(dataObj.has("isExists")) {
									isExists = dataObj.getBoolean("isExists");
								}
								// A callback is made only when a punch exists; it is reported as
								// START_PUNCH with whatever id, expiry and remaining time are
								// present.
								if(isExists && dataObj.has("punch")) {
									JSONObject punchObj = dataObj.getJSONObject("punch");
									PunchAction punch = new PunchAction();
									if(punchObj.has("id")) {
										punch.setId(punchObj.getString("id"));
									}
									if(punchObj.has("expireTime")) {
										punch.setExpireTime(punchObj.getString("expireTime"));
									}
									if(punchObj.has("remainDuration")) {
										punch.setRemainDuration(punchObj.getInt("remainDuration"));
									}
									if(punchCallback != null) {
										punch.setType(PunchAction.Action.START_PUNCH);
										punchCallback.onSuccess(punch);
									}
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}catch (NullPointerException e) {
						ELog.e(TAG,"房间号 = "+DWLive.getInstance().getRoomInfo().getId()+"用户id = "+DWLive.getInstance().userId+"服务器返回的数据 = "+result+"\n"+e.toString());
					}
					
				}
				ThreadPoolManager.getInstance().cancel(this);
			}
		});
	}
	
	/**
	 * 监听签到开始广播
	 * */
	private Emitter.Listener startPunchListener = new Emitter.Listener() {

		@Override
		public void call(Object... args) {
			// Dropped when no punch callback is set; the id arrives here as "punchId".
			if(punchCallback != null) {
				try {
					JSONObject object = new JSONObject(args[0].toString());
					ELog.e(TAG,"on receive start punch action:"+args[0].toString());
					PunchAction punch = new PunchAction();
					if(object.has("punchId")) {
						punch.setId(object.getString("punchId"));
					}
					if(object.has("expireTime")) {
						punch.setExpireTime(object.getString("expireTime"));
					}
					if(object.has("remainDuration")) {
						punch.setRemainDuration(object.getInt("remainDuration"));
					}
					punch.setType(PunchAction.Action.START_PUNCH);
					punchCallback.onSuccess(punch);
				} catch (JSONException e) {
					e.printStackTrace();
				}catch (NullPointerException e) {
					ELog.e(TAG,"房间号 = "+DWLive.getInstance().getRoomInfo().getId()+"用户id = "+DWLive.getInstance().userId+"服务器返回的数据 = "+args[0].toString()+"\n"+e.toString());
				}
			}
		}
	};
	
	/**
	 * 监听签到结束广播
	 * */
	private Emitter.Listener stopPunchListener = new Emitter.Listener() {

		@Override
		public void call(Object... args) {
			// Same parsing as the start event, but reported as STOP_PUNCH.
			if(punchCallback != null) {
				try {
					JSONObject object = new JSONObject(args[0].toString());
					ELog.e(TAG,"on receive stop punch action:"+args[0].toString());
					PunchAction punch =new PunchAction();
					if(object.has("punchId")) {
						punch.setId(object.getString("punchId"));
					}
					if(object.has("expireTime")) {
						punch.setExpireTime(object.getString("expireTime"));
					}
					if(object.has("remainDuration")) {
						punch.setRemainDuration(object.getInt("remainDuration"));
					}
					punch.setType(PunchAction.Action.STOP_PUNCH);
					punchCallback.onSuccess(punch);
				} catch (JSONException e) {
					e.printStackTrace();
				}catch (NullPointerException e) {
					ELog.e(TAG,"房间号 = "+DWLive.getInstance().getRoomInfo().getId()+"用户id = "+DWLive.getInstance().userId+"服务器返回的数据 = "+args[0].toString()+"\n"+e.toString());
				}
			}
		}
	};
	
	
	/**
	 * 监听昵称变更
	 * */
	private Emitter.Listener changeNicknameListener = new Emitter.Listener() {

		@Override
		public void call(Object... args) {
			// The payload is the new name; an empty one is ignored.
			String action = args[0].toString();
			if(!TextUtils.isEmpty(action)) {
				viewer.setName(action);
			}
		}
	};
	
	/**
	 * 提交签到
	 * */
	public void commitPunch(String punchId,final BaseCallback<PunchCommitRespone> callback) {
		// The viewer's session key is required, so without a login nothing is sent and no callback
		// runs.
		if(viewer == null) {
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("punchId", punchId);
		params.put("sessionId", viewer.getKey());
		final String url = URLConstant.PUNCH_COMMIT_URL + "?" + HttpUtil.createQueryString(params);
		// Runs on its own new thread rather than the pool.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = DWHttpRequest.retrieve(url, 5000);
				try {
					JSONObject jsonObject = new JSONObject(result);
					boolean isSuccess = false;
					String msg = "";
					if(jsonObject.has("success")) {
						isSuccess = jsonObject.getBoolean("success");
					}
					if(!isSuccess) {
						if(jsonObject.has("error")) {
							JSONObject errorObject = jsonObject.getJSONObject("error");
							if(errorObject.has("message")) {
								msg = errorObject.getString("message");
							}
						}
						if(callback != null) {
							callback.onError(msg);
						}
					}else {
						if(jsonObject.has("data")) {
							JSONObject dataObj = jsonObject.getJSONObject("data");
							// Success is reported only when data carries isRepeat; the response
							// then records whether this viewer had already signed in.
							if(dataObj.has("isRepeat")) {
								boolean isStudentRepeat = dataObj.getBoolean("isRepeat");
								if(callback != null) {
									PunchCommitRespone punch = new PunchCommitRespone();
									punch.setSuccess(true);
									punch.setRepeat(isStudentRepeat);
									callback.onSuccess(punch);
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}catch (NullPointerException e) {
					ELog.e(TAG,"房间号 = "+DWLive.getInstance().getRoomInfo().getId()+"用户id = "+DWLive.getInstance().userId+"服务器返回的数据 = "+result+"\n"+e.toString());
				}
			}
		}).start();
	}
	
	/**
	 * 设置签到回调
	 * */
	public void setPunchCallback(BaseCallback<PunchAction> callback) {
		// Must be set before the punch events arrive, since events with no callback are dropped.
		this.punchCallback = callback;
	}

}

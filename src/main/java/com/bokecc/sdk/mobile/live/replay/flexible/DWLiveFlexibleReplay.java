/*
 * Plays back a recorded classroom session through one shared instance: startPlayReplay logs in
 * over HTTP on a background thread, then connects a Socket.IO socket, fetches a play address for
 * an IjkMediaPlayer, and downloads chat, Q&A and document history. Results reach the caller
 * through DWLiveFlexibleReplayListener, with login and history callbacks running on that
 * background thread. Document events (strokes, page changes, animations) are merged into one
 * time-sorted drawList, copied into pendingDraws, and released by a once-a-second timer task that
 * compares them with the playback position and posts them to a Handler that updates the DocView.
 * setDocView must be called before the history arrives or document data is skipped, and onDestroy
 * releases the player, socket and local DRM server.
 */
package com.bokecc.sdk.mobile.live.replay.flexible;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.View;

import com.bokecc.sdk.mobile.live.DWHttpRequest;
import com.bokecc.sdk.mobile.live.Exception.DWLiveException;
import com.bokecc.sdk.mobile.live.Exception.ErrorCode;
import com.bokecc.sdk.mobile.live.pojo.PageInfo;
import com.bokecc.sdk.mobile.live.pojo.RoomInfo;
import com.bokecc.sdk.mobile.live.pojo.TemplateInfo;
import com.bokecc.sdk.mobile.live.replay.drm.DESUtil;
import com.bokecc.sdk.mobile.live.replay.drm.DWDRMServer;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayChatMsg;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayDraw;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayDrawInterface;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayLiveInfo;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayLoginInfo;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayPageAnimation;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayPageChange;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayPageInfo;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayQAMsg;
import com.bokecc.sdk.mobile.live.socket.SocketIOHelper;
import com.bokecc.sdk.mobile.live.socket.SocketIOPool;
import com.bokecc.sdk.mobile.live.util.DevicesUtil;
import com.bokecc.sdk.mobile.live.util.HttpUtil;
import com.bokecc.sdk.mobile.live.widget.DocImageView;
import com.bokecc.sdk.mobile.live.widget.DocView;
import com.bokecc.sdk.mobile.live.widget.DocWebView;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 灵动课堂回放播放器
 */
public class DWLiveFlexibleReplay {

	private static String TAG = "DWLiveFlexibleReplay";
	/** 是否使用https */
	private boolean secure = false;
	/** IJKPlayer引擎  播放回放视频 */
	private IjkMediaPlayer player;
	/** 定时器 执行轮询任务 */
	private Timer timer = new Timer();
	/** 定时器 进度条任务 */
	private TimerTask progressTask;
	/** 单例模式 */
	private static DWLiveFlexibleReplay instance = new DWLiveFlexibleReplay();
	private Context context;
	private Surface surface;
	private DWLiveFlexibleReplayListener listener;

	private DWLiveFlexibleReplay() {}

	public static DWLiveFlexibleReplay getInstance() {
		return instance;
	}

	/**
	 * 设置是否使用https playurl securePlayUrl
	 * @param secure
	 */
	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	/**
	 * 设置surface，加载视频
	 * @param surface
	 */
	public void setSurface(Surface surface) {
		// The surface is kept so startPlayer can attach it to a player created later; if a player
		// already exists it is switched immediately.
		this.surface = surface;
		if (player != null) {
			player.setSurface(surface);
		}
	}

	/**
	 * 设置监听器
	 * @param listener
	 */
	public void setDWLiveFlexibleReplayListener(DWLiveFlexibleReplayListener listener) {
		this.listener = listener;
	}

	/**
	 * 设置DocView
	 * @param docView
	 */
	public void setDocView(DocView docView) {
		// The image and web views are cached because the Handler and dispatch code use them
		// directly. handleCallbackInfo parses document history only when docView is non-null, so
		// this must be set before login finishes.
		this.docView = docView;
		if (this.docView != null) {
			docImageView = docView.getImageView();
			docWebView = docView.getWebView();
		} else {
			Log.w(TAG, "docview is null");
		}
	}

	/**
	 * 改变播放器状态 开始还是暂停
	 * @param play
	 */
	public void changePlayerStatus(boolean play) {
		if (player == null) {
			Log.e(TAG, "palyer is null");
			return;
		}
		// A request that does not match the player's state is ignored, and unlike onPause no
		// onPlayStatusChange is sent.
		if (play && player.isPlayable()) {
			player.start();
		} else if (!play && player.isPlaying()){
			player.pause();
		}
	}

	/**
	 * seek到播放位置
	 * @param position
	 */
	public void setSeekPosition(long position) {
		if (player == null) {
			Log.e(TAG, "SeekPosition Failed, player == null");
			return;
		}
		// A backward seek is picked up on the next progress tick: if the position goes from 120 s
		// to 30 s, previousPosition 120 > 30, so pendingDraws is refilled and every document event
		// up to 30 s is replayed.
		if (player.isPlayable()) {
			player.seekTo(position);
		}
	}

	/**
	 * 设置播放速度
	 */
	public void setPlaySpeed(float speed) {
		if (player == null) {
			Log.e(TAG, "set Play Speed Failed, player == null");
			return;
		}
		// Unlike seeking, this does not check isPlayable; it is applied to whatever state the
		// player is in.
		player.setSpeed(speed);
	}

	/**
	 * 登录鉴权接口的请求参数
	 */
	private Map<String, String> loginParams = new HashMap<String, String>();

	/** 房间号 */
	private String roomId;
	/** 用户id */
	private String userId;
	/** 回放id */
	private String recordId;
	/** 会话id */
	private String sessionId;
	/** 模块信息 */
	private TemplateInfo templateInfo;
	/** 加密的回放场次id */
	private String encryptVideoId;
	/** 加密的回放id */
	private String encryptRecordId;
	/** 房间信息 */
	private RoomInfo roomInfo;
	/** 直播信息 */
	private ReplayLiveInfo replayLiveInfo;

	/** 回放聊天信息 1 */
	private TreeSet<ReplayChatMsg> chatMsgs;
	/** 回放答疑信息 2 */
	private Map<String, ReplayQAMsg> qaMsgMap;
	private TreeSet<ReplayQAMsg> qaMsgs;
	/** 回放文档信息 3 */
	private DocView docView;
	private DocImageView docImageView;
	private DocWebView docWebView;

	public RoomInfo getRoomInfo() {
		return roomInfo;
	}

	public ReplayLiveInfo getReplayLiveInfo() {
		return replayLiveInfo;
	}

	/**
	 * 开始播放回放
	 * @param context
	 * @param replayLoginInfo
	 */
	public void startPlayReplay(Context context, final ReplayLoginInfo replayLoginInfo) {
		// The application context is kept rather than the caller's context; it is later read by
		// isPortrait and for the screen width during page changes.
		this.context = context.getApplicationContext();
		// 清空登录数据  防止重复进入之前回放的数据
		if (loginParams != null) {
			loginParams.clear();
		}
		if (replayLoginInfo == null) {
			Log.e(TAG, "login info is null...");
			return;
		}
		// Missing ids are only logged; the login request is still sent and the server's reply
		// decides success.
		if (TextUtils.isEmpty(replayLoginInfo.getRoomId()) ||
				TextUtils.isEmpty(replayLoginInfo.getUserId())) {
			Log.e(TAG, "roomid or userid is empty...");
		}
		if (TextUtils.isEmpty(replayLoginInfo.getLiveId()) && TextUtils.isEmpty(replayLoginInfo.getRecordId())) {
			Log.e(TAG, "liveId and recordid is empty...");
		}
		// 销毁当前播放器
		if (player != null) {
			// The previous session's player is fully released before a new one is made, so
			// re-entering does not leave two players decoding.
			player.stop();
			player.reset();
			player.release();
			player = null;
			Log.w(TAG, "Release Player For ReNew");
		}
		// 销毁socket
		if (socket != null) {
			SocketIOPool.disConnectSocket();
		}

		// 重置属性
		drawList = new ArrayList<>();
		// drawList was just emptied, so this clears the views and leaves pendingDraws empty; no
		// event from the previous replay can be dispatched before new history arrives.
		resetDrawInfo();

		if (loginParams == null) {
			loginParams = new HashMap<>();
		}

		roomId = replayLoginInfo.getRoomId();
		userId = replayLoginInfo.getUserId();
		recordId = replayLoginInfo.getRecordId();

		loginParams.put("userid", userId);
		loginParams.put("roomid", roomId);
		loginParams.put("liveid", replayLoginInfo.getLiveId());
		loginParams.put("recordid", recordId);
		loginParams.put("viewername", replayLoginInfo.getViewerName());
		loginParams.put("viewertoken", replayLoginInfo.getViewerToken());

		// The player exists from here on, but it has no data source until the play address is
		// fetched on the login thread.
		player = new IjkMediaPlayer();
		Log.w(TAG, "Create Player");
		// All network steps run in this thread in order: login, socket, play address, then
		// history. JSONException and DWLiveException from any of them end here and are reported
		// through onLoginFailed.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Log.w(TAG, "开始执行登录回放直播间的操作");
					String url = "https://view.replay-service.example/api/callback/login" +
							"?" + HttpUtil.createQueryString(loginParams);
					String result = DWHttpRequest.retrieve(url, 10000);
					handleLoginResult(result);
				} catch (JSONException e) {
					Log.w(TAG, "登录回放直播间失败，JSONException 错误信息" + e.getLocalizedMessage());
					if (listener != null) {
						listener.onLoginFailed("登录回放直播间失败，JSONException ：" + e.getLocalizedMessage());
					}
				} catch (DWLiveException e) {
					Log.w(TAG, "登录回放直播间失败，DWLiveException 错误信息" + e.getLocalizedMessage());
					if (listener != null) {
						listener.onLoginFailed("登录回放直播间失败，DWLiveException ：" + e.getLocalizedMessage());
					}
				}
			}
		}).start();
	}

	/**
	 * A null reply means the request failed and is reported as a network error; success false
	 * throws with the server's msg text. Any missing key makes getString or getJSONObject throw
	 * JSONException, which also becomes onLoginFailed.
	 */
	private void handleLoginResult(String result) throws JSONException, DWLiveException {
		if (result == null) {
			Log.e(TAG, "登录回放直播间失败，result = null");
			throw new DWLiveException(ErrorCode.NETWORK_ERROR, "网络问题");
		}
		JSONObject resultJsonObject = new JSONObject(result);
		// 登录是否成功
		boolean isSuccess = resultJsonObject.getBoolean("success");
		if (!isSuccess) {
			Log.e(TAG, "登录回放直播间失败，!isSuccess");
			throw new DWLiveException(ErrorCode.NETWORK_ERROR, resultJsonObject.getString("msg"));
		}
		JSONObject datasJsonObject = resultJsonObject.getJSONObject("datas");
		// 会话id
		sessionId = datasJsonObject.getString("sessionId");
		// 模块信息 聊天 文档 答疑
		templateInfo = new TemplateInfo(datasJsonObject.getJSONObject("template"));
		// The encrypted video and record ids are needed later by requestPlayInfo.
		encryptVideoId = datasJsonObject.getJSONObject("live").getString("encryptRecordvideoId");
		encryptRecordId = datasJsonObject.getString("encryptRecordId");
		// 房间信息
		roomInfo = new RoomInfo(datasJsonObject.getJSONObject("room"));
		// 直播信息
		replayLiveInfo = new ReplayLiveInfo(datasJsonObject.getJSONObject("live"));
		// 启动本地加密回放服务
		startDrmServer();

		// onLogin fires before the socket, play address and history are fetched, so a later
		// failure can still produce onLoginFailed after onLogin.
		if (listener != null) {
			listener.onLogin(roomInfo, templateInfo);
		}

		// pusherNode
		JSONObject pusherJsonObject = datasJsonObject.getJSONObject("pusherNode");
		// 房间id
		String nsp = datasJsonObject.getJSONObject("room").getString("encryptId");
		// The socket URL combines the pusher node, the session id, the https flag, the "primary"
		// node choice and the room's encryptId as namespace.
		pusherUrl = SocketIOHelper.getReplayPusherUrl(pusherJsonObject, sessionId, secure,
				"primary", nsp);

		// Order matters: history is requested only after the play address succeeds, so a
		// play-address failure also leaves chat, Q&A and documents empty. A URISyntaxException is
		// only logged, with no listener callback.
		try {
			if (sessionId == null) {
				Log.e(TAG, "sessionId == null");
				return;
			}
			// 启动SocketIO
			initSocket();
			// 请求播放地址并开始播放
			requestPlayInfo();
			// 请求文档聊天答疑数据
			requestCallbackInfo();
		} catch (DWLiveException e) {
			Log.e(TAG, "开始回放失败，DWLiveException："+e.getLocalizedMessage());
			if (listener != null) {
				listener.onLoginFailed("开始回放失败，DWLiveException ：" + e.getLocalizedMessage());
			}
		} catch (URISyntaxException e) {
			Log.e(TAG, "开始回放失败，URISyntaxException："+e.getLocalizedMessage());
		}
	}

	private String pusherUrl;

	private Socket socket;

	/**
	 * 初始化SocketIO
	 */
	private void initSocket() throws URISyntaxException, DWLiveException {
		// 初始化SocketIO
		Log.w(TAG, "初始化SocketIO");
		// The socket comes from SocketIOPool, which is also what startPlayReplay and onDestroy
		// call to disconnect it. Only the connect event is handled, and only for logging; replay
		// data comes over HTTP.
		socket = SocketIOPool.getSocketIO(pusherUrl, new IO.Options());
		if (socket != null) {
			socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
				@Override
				public void call(Object... objects) {
					Log.w(TAG, "socket connected");
				}
			});
			socket.connect();
		}
	}

	/**
	 * 请求PlayInfo
	 */
	private void requestPlayInfo() throws JSONException, DWLiveException {

		Random random = new Random();
		// A random value from 0 to 9999 is added to the query so each play-address request URL
		// differs.
		int rnd = random.nextInt(10000);

		Map<String, String> params = new HashMap<>();
		params.put("userid", userId);
		params.put("recordid", recordId);
		params.put("videoid", encryptVideoId);
		// Same key as two lines above: the HashMap keeps only this value, so the request carries
		// the encrypted record id.
		params.put("recordid", encryptRecordId);
		params.put("rnd", rnd + "");

		String url = "https://view.replay-service.example/api/vod/v2/play/mobilesdk" +
				"?" + HttpUtil.createQueryString(params);
		// startPlayer runs only if handlePlayAddress returned without throwing, so playUrl is
		// non-empty when it starts.
		String result = DWHttpRequest.retrieve(url, 10000);
		// 获取播放地址
		handlePlayAddress(result);
		// 播放回放视频
		startPlayer();
	}

	private void requestCallbackInfo() throws JSONException, DWLiveException {
		Map<String, String> params = new HashMap<>();
		params.put("userid", userId);
		params.put("roomid", roomId);
		params.put("recordid", recordId);
		// 请求回放信息接口
		String url = "https://view.replay-service.example/api/view/callback/info" +
				"?" + HttpUtil.createQueryString(params);
		String result = DWHttpRequest.retrieve(url, 10000);
		// 处理回放信息
		handleCallbackInfo(result);
	}

	/**
	 * Each section is parsed only when its template flag is exactly "1"; documents also need a
	 * DocView. A flagged section whose array is missing throws JSONException, which ends at the
	 * login thread's onLoginFailed.
	 */
	private void handleCallbackInfo(String result) throws JSONException, DWLiveException {
		if (result == null) {
			throw new DWLiveException(ErrorCode.NETWORK_ERROR, "网络问题");
		}
		JSONObject replayInfosJsonObject = new JSONObject(result);
		// 判断是否请求成功
		if (!replayInfosJsonObject.getBoolean("success")) {
			throw new DWLiveException(ErrorCode.PROCESS_FAIL, "获取历史信息失败");
		}
		// 获取到的数据json
		JSONObject metas = replayInfosJsonObject.getJSONObject("datas").getJSONObject("meta");
		if ("1".equals(templateInfo.getChatView())) {
			// 聊天 1
			parseChatLog(metas.getJSONArray("chatLog"));
		}
		if ("1".equals(templateInfo.getQaView())) {
			// 答疑 2
			parseQuestions(metas.getJSONArray("question"));
			parseAnswers(metas.getJSONArray("answer"));
			notifyQuestionAnswers();
		}
		if ("1".equals(templateInfo.getPdfView()) && docView != null) {
			// 文档 3
			drawList = new ArrayList<>();
			pageInfos = new ArrayList<>();
			parseDraws(metas.getJSONArray("draw"));
			parsePageChanges(metas.getJSONArray("pageChange"));
			parseAnimations(metas.getJSONArray("animation"));
			// The three event kinds are appended one kind after another, so sorting by time merges
			// them into one timeline; the dispatch loop stops at the first future event and
			// depends on this order. Collections.sort is stable, so a stroke and a page change
			// both at 5 s keep strokes first.
			Collections.sort(drawList, new Comparator() {

				@Override
				public int compare(Object o1, Object o2) {
					return compareTime((ReplayDrawInterface) o1, (ReplayDrawInterface) o2);
				}

				public int compareTime(ReplayDrawInterface d1, ReplayDrawInterface d2) {
					Integer lTime = d1.getTime();
					Integer rTime = d2.getTime();
					if (lTime == rTime)
						return 0;
					else
						return lTime.compareTo(rTime);
				}
			});
			// Page infos are sorted by time in the same way.
			Collections.sort(pageInfos, new Comparator() {

				@Override
				public int compare(Object o1, Object o2) {
					return compareTime((ReplayPageInfo) o1, (ReplayPageInfo) o2);
				}

				private int compareTime(ReplayPageInfo o1, ReplayPageInfo o2) {
					Integer lTime = o1.getTime();
					Integer rTime = o2.getTime();
					if (lTime == rTime)
						return 0;
					else
						return lTime.compareTo(rTime);
				}
			});
			// 重置绘制信息
			resetDrawInfo();
		}
	}

	private void parseChatLog(JSONArray chatMsgJsonArray) throws JSONException {
		// The TreeSet orders messages with ReplayChatMsg's comparator, so messages that comparator
		// treats as equal are kept only once.
		chatMsgs = new TreeSet<>(new ReplayChatMsg());
		for (int i = 0; i < chatMsgJsonArray.length(); i++) {
			ReplayChatMsg chatMsg = new ReplayChatMsg(chatMsgJsonArray.getJSONObject(i));
			chatMsgs.add(chatMsg);
		}
		if (listener != null) {
			listener.onChatMessage(chatMsgs);
		}
	}

	private void parseQuestions(JSONArray questionMsgArray) throws JSONException {
		// Questions are keyed by question id; a repeated id keeps the last parsed entry.
		qaMsgMap = new HashMap<>();
		ReplayQAMsg qaMsg;
		for (int i = 0; i < questionMsgArray.length(); i++) {
			qaMsg = new ReplayQAMsg();
			qaMsg.setQuestionMsg(questionMsgArray.getJSONObject(i));
			qaMsgMap.put(qaMsg.getReplayQuestionMsg().getQuestionId(), qaMsg);
		}
	}

	private void parseAnswers(JSONArray answerMsgArray) throws JSONException {
		for (int i = 0; i < answerMsgArray.length(); i++) {
			int isPrivate = answerMsgArray.getJSONObject(i).getInt("isPrivate");
			// Answers with isPrivate 1 are skipped. The rest attach to the question whose id
			// matches their encryptId, and an answer with no matching question is dropped.
			if (isPrivate != 1) {
				String encrypId = answerMsgArray.getJSONObject(i).getString("encryptId");
				if (qaMsgMap.get(encrypId) != null) {
					qaMsgMap.get(encrypId).setAnswerMsg(answerMsgArray.getJSONObject(i));
				}
			}
		}
	}

	private void notifyQuestionAnswers() {
		// The TreeSet ordering comes from ReplayQAMsg's comparator.
		qaMsgs = new TreeSet<>(new ReplayQAMsg());
		qaMsgs.addAll(qaMsgMap.values());
		if (listener != null) {
			listener.onQuestionAnswer(qaMsgs);
		}
	}

	private void parseDraws(JSONArray drawArray) throws JSONException {
		for (int i = 0; i < drawArray.length(); i++) {
			JSONObject drawObject = drawArray.getJSONObject(i);
			drawList.add(new ReplayDraw(drawObject));
		}
	}

	private void parsePageChanges(JSONArray pageChangeArray) throws JSONException {
		for (int i = 0; i < pageChangeArray.length(); i++) {
			JSONObject pageChangeObject = pageChangeArray.getJSONObject(i);
			pageInfos.add(new ReplayPageInfo(pageChangeObject));
			// Each page change is stored twice: as page info and as a timed ReplayPageChange that
			// uses the https flag.
			drawList.add(new ReplayPageChange(pageChangeObject, secure));
		}
	}

	private void parseAnimations(JSONArray pageAnimationArray) throws JSONException {
		for (int i = 0; i < pageAnimationArray.length(); i++) {
			JSONObject pageAnimationObject = pageAnimationArray.getJSONObject(i);
			drawList.add(new ReplayPageAnimation(pageAnimationObject));
		}
	}

	private String playUrl;
	private String securePlayUrl;
	private String pcmToken;
	private void handlePlayAddress(String result) throws JSONException, DWLiveException {
		if (result == null) {
			throw new DWLiveException(ErrorCode.NETWORK_ERROR, "网络问题");
		}
		JSONObject resultJSONObject = new JSONObject(result);
		// 是否获取到可用地址
		String isValid = resultJSONObject.getString("isValid");
		if (TextUtils.isEmpty(isValid)) {
			throw new DWLiveException(ErrorCode.PROCESS_FAIL, "获取播放地址失败");
		}
		if ("false".equals(isValid)) {
			throw new DWLiveException(ErrorCode.PROCESS_FAIL, "获取播放地址失败");
		}
		// 可用地址
		JSONArray videoJSONArray = resultJSONObject.getJSONArray("video");
		if (videoJSONArray == null || videoJSONArray.length() == 0) {
			throw new DWLiveException(ErrorCode.PROCESS_FAIL, "获取播放地址失败");
		}
		// Only the first entry of the video array is used. optString gives an empty string for a
		// missing playurl, which the check below rejects.
		playUrl = videoJSONArray.getJSONObject(0).optString("playurl");
		securePlayUrl = videoJSONArray.getJSONObject(0).optString("secureplayurl");
		if (videoJSONArray.getJSONObject(0).has("pcmtoken")) {
			pcmToken = videoJSONArray.getJSONObject(0).optString("pcmtoken");
		} else {
			// An empty token selects direct playback in startPlayer; a non-empty one selects the
			// local DRM server.
			pcmToken = "";
		}

		if (TextUtils.isEmpty(playUrl)) {
			throw new DWLiveException(ErrorCode.PROCESS_FAIL, "获取播放地址失败");
		}
	}

	/**
	 * Without a pcm token the player opens playUrl, or securePlayUrl when https is on and that URL
	 * is present. With a token both branches send the encoded playUrl to the local DRM server
	 * started at login, after setting DESUtil.token and resetting the server; so even with https
	 * on, token playback uses playUrl, not securePlayUrl.
	 */
	private void startPlayer() {
		if (playUrl != null && player != null) {
			try {
				// The soundtouch option is set before the data source so it is active when the
				// stream opens.
				player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "soundtouch", 1L);
				player.setSurface(surface);

				if (!secure || TextUtils.isEmpty(securePlayUrl)) {
					if (TextUtils.isEmpty(pcmToken)) {
						player.setDataSource(playUrl);
					} else {
						String realplayUrl = "http://127.0.0.1:" + getDrmPort() + "/?url=" + URLEncoder.encode(playUrl);
						DESUtil.token = pcmToken;
						drmServer.reset();
						player.setDataSource(realplayUrl);
					}
				} else {
					if (TextUtils.isEmpty(pcmToken)) {
						player.setDataSource(securePlayUrl);
					} else {
						String realplayUrl = "http://127.0.0.1:" + getDrmPort() + "/?url=" + URLEncoder.encode(playUrl);
						DESUtil.token = pcmToken;
						drmServer.reset();
						player.setDataSource(realplayUrl);
					}
				}
				
				// The progress timer starts only once the player is prepared, so no position or
				// document events are sent before the duration is known.
				player.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
					@Override   
					public void onPrepared(IMediaPlayer mp) {
						if (listener != null) {
							// 获取视频时长
							listener.onDuration(mp.getDuration());
							listener.onPrepared();
							listener.onPlayStatusChange(true);
						}
						startProgressTimer();
					}
				});
				player.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(IMediaPlayer mp) {
						if (listener != null) {
							listener.onCompletion();
						}
					}
				});
				player.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
					@Override
					public boolean onInfo(IMediaPlayer mp,  int what, int extra) {
						switch (what) {
							case IjkMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
								Log.w(TAG, "Video Rendering Start");
								break;
							case IjkMediaPlayer.MEDIA_INFO_BUFFERING_START:
								Log.w(TAG, "Buffering Start");
								if (listener != null) {
									listener.onBufferStart();
									listener.onPlayStatusChange(false);
								}
								break;
							case IjkMediaPlayer.MEDIA_INFO_BUFFERING_END:
								Log.w(TAG, "Buffering End");
								// The end of buffering explicitly starts the player and reports it
								// as playing.
								mp.start();
								if (listener != null) {
									listener.onBufferEnd();
									listener.onPlayStatusChange(true);
								}
								break;
							default:
								break;
						}
						return true;
					}
				});
				player.prepareAsync();
				player.start();
			} catch (IllegalStateException e) {
				Log.e(TAG, "catch IllegalStateException crash, when try to play");
			} catch (Exception e) {
				Log.e(TAG, "catch Exception crash："+e.getLocalizedMessage());
			}
		}
	}

	/**
	 * 开启进度条定时器
	 */
	private void startProgressTimer() {
		// Cancelling the old task keeps a repeated prepare from running two ticks at once.
		if (progressTask != null) {
			progressTask.cancel();
		}
		progressTask = new TimerTask() {
			@Override
			public void run() {
				if (player != null && player.isPlaying()) {
					// 获取当前播放位置
					long currentPosition = player.getCurrentPosition();
					if (listener != null) {
						// 剩余时长小于500毫秒时按总时长回调
						if (player.getDuration() - player.getCurrentPosition() < 500) {
							listener.onPlayTime(player.getDuration());
						} else {
							listener.onPlayTime(currentPosition);
						}
					}
					// 播放器存在且正在播放 且文档不为null的情况下分发绘制信息
					if (player != null && player.isPlaying() && docView != null) {
						// Event times are compared in whole seconds; a position of 12345 ms is
						// sent as 12.
						dispatchDrawEvents(currentPosition / 1000);
					}
				}
			}
		};
		// The first tick runs immediately and then every 1000 ms on the shared Timer.
		timer.schedule(progressTask, 0, 1000);
	}

	/**
	 * 暂停播放
	 */
	public void onPause() {
		// Only a playing player is paused, and only then is the listener told that playback
		// stopped.
		if (player != null && player.isPlaying()) {
			player.pause();
			if (listener != null) {
				listener.onPlayStatusChange(false);
			}
		}
	}

	/** 销毁
	 * 
	 */
	public void onDestroy() {
		// The progress task is not cancelled here, but its body checks player for null and does
		// nothing once the player is released.
		surface = null;
		roomInfo = null;
		replayLiveInfo = null;
		if (socket != null) {
			SocketIOPool.disConnectSocket();
		}
		if (player != null) {
			player.stop();
			player.release();
			player = null;
			Log.w(TAG, "Release Player");
		}
		// Clearing the field lets the next login's startDrmServer create and start a new server.
		if (drmServer != null) {
			drmServer.stop();
			drmServer = null;
		}
	}

	private ArrayList<ReplayPageInfo> pageInfos = new ArrayList<>();
	private ArrayList<ReplayDrawInterface> drawList = new ArrayList<>();
	/**
	 * A working copy of drawList that dispatch consumes from the front; it is refilled by
	 * resetDrawInfo.
	 */
	private ArrayList<ReplayDrawInterface> pendingDraws;
	/**
	 * The last dispatched position in seconds, used to detect a backward seek.
	 */
	private long previousPosition = 0;

	/**
	 * Applies document events sent by dispatchDrawEvents: 11 adds a stroke path, 1 draws one, 12
	 * shows the strokes gathered so far, 2 changes page, and 3 runs a page animation.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case 11:  //添加画笔
					final ReplayDraw replayDrawPath = (ReplayDraw) msg.obj;
					try {
						docImageView.addDrawPath(new JSONObject(replayDrawPath.getData()));
					} catch (JSONException e) {
						Log.e(TAG, e.getLocalizedMessage());
					}
					break;
				case 1:   //绘制
					final ReplayDraw replayDraw = (ReplayDraw) msg.obj;
					try {
						docImageView.drawPath(new JSONObject(replayDraw.getData()), false);
					} catch (JSONException e) {
						Log.e(TAG, e.getLocalizedMessage());
					}
					break;
				case 12:  //绘制
					docImageView.showDrawPath(false);
					break;
				case 2:  //翻页
					final ReplayPageChange replayPageChange = (ReplayPageChange) msg.obj;
					final PageInfo pageInfo = new PageInfo();
					pageInfo.setPageIndex(replayPageChange.getPageNum());
					pageInfo.setPageUrl(HttpUtil.getUrl(replayPageChange.getUrl(), secure));
					pageInfo.setDocId(replayPageChange.getEncryptDocId());
					pageInfo.setUseSDk(replayPageChange.isUseSDK());
					pageInfo.setWidth(replayPageChange.getWidth());
					pageInfo.setHeight(replayPageChange.getHeight());
					// Pages that use the web view are scaled to the screen width while keeping
					// their aspect ratio: a 1280x720 page on a 1080-pixel-wide screen becomes
					// 1080x607, since 720 × 0.84375 = 607.5 is truncated.
					if (pageInfo.isUseSDk()) {
						docWebView.post(new Runnable() {
							@Override
							public void run() {
								int width = DevicesUtil.getDeviceScreenWidth(context);
								pageInfo.setHeight((int) (pageInfo.getHeight() * ((float) width / pageInfo.getWidth())));
								pageInfo.setWidth(width);
								docView.setDocLayoutParams(pageInfo.getWidth(), pageInfo.getHeight(), isPortrait(), false);
								docImageView.setVisibility(View.VISIBLE);
								docImageView.setBackgroundBitmap(pageInfo);
								if (pageInfo.getPageUrl() != null && pageInfo.getPageUrl().endsWith(".jpg")) {
									// A page image ending in 3.jpg is turned into the matching
									// 3/index.html page for the web view.
									String pageLink = pageInfo.getPageUrl().replace(".jpg", "/index.html");
									docWebView.loadUrl(pageLink);
								}
								docWebView.setVisibility(View.VISIBLE);
							}
						});
					} else {
						docImageView.post(new Runnable() {
							@Override
							public void run() {
								if (docWebView != null) {
									docWebView.setVisibility(View.GONE);
								}
								if (docImageView != null) {
									docImageView.setVisibility(View.VISIBLE);
								}
							}
						});
						// Image-only pages hide the web view and set the page bitmap and layout
						// here, with the final layout argument set to true.
						docImageView.setBackgroundBitmap(pageInfo);
						docView.setDocLayoutParams(pageInfo.getWidth(), pageInfo.getHeight(), isPortrait(), true);
					}
					break;
				case 3:
					final ReplayPageAnimation replayPageAnimation = (ReplayPageAnimation) msg.obj;
					try {
						// The animation's doc id, step and page are sent as a JSON object to the
						// page's on_cc_live_dw_animation_change JavaScript function.
						final JSONObject animation = new JSONObject();
						animation.put("docid", replayPageAnimation.getEncryptDocId());
						animation.put("step", replayPageAnimation.getStep());
						animation.put("page", replayPageAnimation.getPageNum());
						docWebView.post(new Runnable() {
							@Override
							public void run() {
								docWebView.loadUrl("javascript:on_cc_live_dw_animation_change(" + animation.toString() + ")");
								docWebView.setVisibility(View.VISIBLE);
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
			}
		}
	};

	/**
	 * 重置绘制信息
	 */
	private void resetDrawInfo() {
		// Called from the login thread, dispatch threads and startPlayReplay. Refilling
		// pendingDraws from the sorted drawList makes every event due again, and the views are
		// cleared so replayed events do not repeat on old marks.
		if (docImageView != null) {
			docImageView.clearDrawInfo();
		}
		if (docWebView != null) {
			docWebView.clearPageInfo();
		}
		pendingDraws = new ArrayList<>(drawList);
	}

	/**
	 * 事件分发 根据传入的时间节点位置传递不同的绘制进行处理
	 * @param time
	 */
	private synchronized void dispatchDrawEvents(final long time) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 判断上一时间节点是否大于传入的时间节点 如果大于则重置绘制信息
				if (previousPosition > time) {
					resetDrawInfo();
					Log.e(TAG, "previousPosition > time, reset draw info");
				}
				// 遍历绘制信息 获取要传递的信息
				Iterator<ReplayDrawInterface> replayDrawIterator = pendingDraws.iterator();
				ReplayDrawInterface replayDrawInfo;
				int currentTime;
				// Pending events at or before the given second are sent in order and removed. With
				// pending times 3, 5 and 9 and time 5, the events at 3 and 5 are sent and 9 stays
				// for a later tick.
				while (replayDrawIterator.hasNext()) {
					// 获取当前的绘制信息
					replayDrawInfo = replayDrawIterator.next();
					// 获取绘制信息的时间点
					currentTime = replayDrawInfo.getTime();
					if (currentTime > time) {
						break;
					}
					// 判断是否是翻页信息
					if (replayDrawInfo instanceof ReplayPageChange) {
						Message msg = new Message();
						msg.what = 2;
						msg.obj = replayDrawInfo;
						handler.sendMessage(msg);
					} else if (replayDrawInfo instanceof ReplayDraw) {
						Message msg = new Message();
						msg.what = 11;
						msg.obj = replayDrawInfo;
						handler.sendMessage(msg);
					} else if (replayDrawInfo instanceof ReplayPageAnimation) {
						Message msg = new Message();
						msg.what = 3;
						msg.obj = replayDrawInfo;
						handler.sendMessage(msg);
					}
					// Removing each sent event means it is delivered once per forward pass; only
					// resetDrawInfo brings it back.
					replayDrawIterator.remove();
				}
				// Code 12 is sent after every pass, even one that sent nothing, so the image view
				// is told to show its strokes each second.
				Message msg = new Message();
				msg.what = 12;
				handler.sendMessage(msg);
				// Stored after the pass so the next tick can compare against it and reset on a
				// backward seek.
				previousPosition = time;
			}
		}).start();
	}

	/** 判断是否为竖屏
	 * 
	 * @return true 竖屏  false 横屏
	 */
	private boolean isPortrait() {
		// Reads the orientation from the stored application context, which startPlayReplay sets
		// before any page change can arrive.
		int mOrientation = this.context.getResources().getConfiguration().orientation;
		if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
			return true;
		} else {
			return false;
		}
	}

	private DWDRMServer drmServer;
	/**
	 * The server is created and started once per session and reused afterwards. A failed start is
	 * only printed, and the server object is kept anyway.
	 */
	private void startDrmServer() {
		if (drmServer == null) {
			drmServer = new DWDRMServer();
			try {
				drmServer.start();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Depends on startDrmServer having run during login, before startPlayer builds the local URL.
	 */
	private int getDrmPort() {return drmServer.getPort();}
}

/*
 * Runs one viewer session of a live room through a single shared instance. The caller sets play
 * and login parameters, then startLogin posts the login form on a background thread, and parsing
 * the reply stores the room, viewer and template data and builds the socket.io address. start then
 * connects the socket, registers every event handler and starts the user-count timer. When the
 * server sends "authorized", a worker thread fetches the play address and history, and playStream
 * hands the chosen line, quality and mode to the IjkMediaPlayer. Socket events become
 * DWLiveListener callbacks. Socket, playInfo, viewer, templateInfo and secure are written by login
 * and read by every later step, so login parameters, startLogin and start must run in that order,
 * while stop and onDestroy tear the session down.
 */
package com.bokecc.sdk.mobile.live;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import com.bokecc.sdk.mobile.live.Exception.DWLiveException;
import com.bokecc.sdk.mobile.live.Exception.ErrorCode;
import com.bokecc.sdk.mobile.live.pojo.Answer;
import com.bokecc.sdk.mobile.live.pojo.ChatMessage;
import com.bokecc.sdk.mobile.live.pojo.PageInfo;
import com.bokecc.sdk.mobile.live.pojo.PlayInfo;
import com.bokecc.sdk.mobile.live.pojo.PrivateChatInfo;
import com.bokecc.sdk.mobile.live.pojo.PublishInfo;
import com.bokecc.sdk.mobile.live.pojo.Question;
import com.bokecc.sdk.mobile.live.pojo.RoomInfo;
import com.bokecc.sdk.mobile.live.pojo.TemplateInfo;
import com.bokecc.sdk.mobile.live.pojo.Viewer;
import com.bokecc.sdk.mobile.live.rtc.RtcClient;
import com.bokecc.sdk.mobile.live.util.HttpUtil;
import com.bokecc.sdk.mobile.live.util.SocketIOPool;
import com.bokecc.sdk.mobile.live.widget.DocView;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SurfaceViewRenderer;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 直播SDK核心类
 */
public class DWLive {
	/**
	 * Created eagerly when the class loads, so every caller shares the same maps, socket, player
	 * and listener references. Setting up a second room overwrites the first room's state.
	 */
	private static DWLive instance = new DWLive();
	public static DWLive getInstance() {
		return instance;
	}
	
	/**
	 * States reported through onLiveStatus. handlePlayStatus maps both the server's preparing code
	 * and its finish code to PREPARING.
	 */
	public enum PlayStatus {
		PLAYING, PREPARING
	}
	
	/**
	 * SOUND makes playStream add only-audio=1 to the stream address; VIDEO adds nothing.
	 */
	public enum PlayMode {
		VIDEO, SOUND
	}
	
	// api接口
	private final String loginUrl = "https://view.live-sdk.example/api/room/login";
	/**
	 * Endpoint fields are never used as they stand: each request first passes them through
	 * HttpUtil.getUrl together with the secure flag.
	 */
	private final String rtmpPlayUrl = "https://zeus.live-sdk.example/api/rtmp/play";
	private final String viewInfoUrl = "https://view.live-sdk.example/api/view/info";
	/**
	 * Filled by setDWLiveLoginParams. Entries are only overwritten, never removed. loginParams is
	 * also read back for the userid and roomid in the statistics maps.
	 */
	private Map<String, String> loginParams;	// 直播登录参数
	private Map<String, String> playParams;		// 获取播放地址参数
	private Map<String, String> viewInfoParams;	// 获取历史信息参数
	/**
	 * The isAlive checks in startLogin and authorizedListener keep at most one login thread and
	 * one init thread running at a time.
	 */
	private Thread loginThread;					// 执行登录请求的线程
	private Thread initThread;					// 请求播放地址和历史信息线程
	// 绘画消息处理
	private Handler handler = new Handler() {
		// Receives draw messages queued by restoreDraws and drawListener, where msg.obj holds the
		// draw JSON. It runs on the looper of the thread that created this instance. A null
		// docView (for example after onDestroy) drops the message.
		public void handleMessage(Message msg) {
			JSONObject drawJsonObject = (JSONObject) msg.obj;
			if(docView == null) {
				return;
			}
			try {
				docView.drawPath(drawJsonObject);
			} catch (JSONException e) {
				Log.e("DWLive", e.getMessage() + "");
			}
		}
	};
	
	private final String audioOnlyQuery = "?only-audio=1";
	// 播放状态
	private final int playingStatus = 0;
	/**
	 * Server play-status codes, compared with playInfo.getStatus() in handlePlayStatus and
	 * requestHistoryInfo.
	 */
	private final int preparingStatus = 1;
	private final int finishStatus = 2;
	private final int overWatcherStatus = 3;
	
	/**
	 * The template permission getters return these strings. When a value equals "0", the matching
	 * send methods and socket handlers do nothing.
	 */
	private final String flagOff = "0";		// 状态标志，参数为0
	private final String flagOn = "1";		// 状态标志，参数为1
	
	private Context context;				// 上下文
	private DWLiveListener listener;	// 直播事件监听
	private DWLiveLoginListener loginListener;	// 登录事件监听
	private DocView docView;				// 文档显示视图
	private PlayInfo playInfo;				// 直播地址信息
	private Socket socket;	// socket对象
	private DWHttpRequest httpRequest;
	private RtcClient rtcClient;			// 连麦客户端实例
	
	// 直播登录信息
	private RoomInfo roomInfo;				// 直播间信息
	private Viewer viewer;					// 用户信息
	private TemplateInfo templateInfo;		// 模版权限信息
	private PublishInfo publishInfo;		// 推流信息
	
	// 从ijkSurfaceView中获取surface用于展示视频
	private Surface surface;		// 播放器视图
	
	private IjkMediaPlayer mediaPlayer;		// 多媒体播放器
	private String socketUrl;		// Socket链接地址
	/**
	 * Milliseconds between room_user_count requests. setRoomCountPeriod only accepts values of
	 * 5000 or more.
	 */
	private int roomCountPeriod = 10000;	// 在线人数间隔单位
	/**
	 * Milliseconds that the draw, page-change and end-stream workers sleep before they act.
	 */
	private int drawDelay = 4000;			// 绘画延迟时间
	
	private String roomId;					// 直播间id
	
	private PlayStatus playStatus;
	/**
	 * The maps and playInfo are created once and reused by every later login, which only replaces
	 * their entries.
	 */
	private DWLive() {
		// 初始化
		loginParams = new HashMap<String, String>();
		playParams = new HashMap<String, String>();
		viewInfoParams = new HashMap<String, String>();
		httpRequest = new DWHttpRequest();
		playInfo = new PlayInfo();
	}
	
	/**
	 * 初始化方法，为直播播放页提供必要参数<br>
	 * 是否成功使用开播监听和异常监听 {@link DWLiveListener#onInitFinished} 和
	 * {@link DWLiveListener#onException(DWLiveException)} 进行监听
	 * @param dwLiveListener 直播事件监听
	 * @param context 直播平台上下文对象
	 * @param docView 直播平台文档展示View
	 * @param mediaPlayer 直播平台播放器
	 */
	public void setDWLivePlayParams(DWLiveListener dwLiveListener, Context context, DocView docView, IjkMediaPlayer mediaPlayer) {
		// Stores references only. This must happen before start, because start returns early while
		// listener is null, and connectSocket passes context to RtcClient.
		this.context = context;
		this.listener = dwLiveListener;	
		this.docView = docView;
		this.mediaPlayer = mediaPlayer;
	}
	/**
	 * All three maps get userid and roomid, and only the login form gets viewername. roomId is
	 * kept separately for getLivePlayedTime.
	 */
	public void setDWLiveLoginParams(DWLiveLoginListener dwLiveLoginListener,String userId, String roomid, String viewerName) {
		this.loginListener = dwLiveLoginListener;
		this.roomId = roomid;
		// 添加请求参数
		loginParams.put("userid", userId);		
		loginParams.put("roomid", roomid);
		loginParams.put("viewername", viewerName);
		
		playParams.put("userid", userId);		
		playParams.put("roomid", roomid);
		
		viewInfoParams.put("userid", userId);		
		viewInfoParams.put("roomid", roomid);
	}
	
	/**
	 * secure is set after the shared setup. It chooses the request URL form through
	 * HttpUtil.getUrl and the socket scheme in parseLoginResult.
	 */
	public void setDWLiveLoginParams(DWLiveLoginListener dwLiveLoginListener,boolean isSecure,String userId, String roomid, String viewerName) {
		setDWLiveLoginParams(dwLiveLoginListener, userId, roomid, viewerName);
		this.secure=isSecure;
	}
	
	/**
	 * The viewer token goes only into the login form, not into the play or history queries.
	 */
	public void setDWLiveLoginParams(DWLiveLoginListener dwLiveLoginListener,String userId, String roomid, String viewerName, String viewerToken) {
		setDWLiveLoginParams(dwLiveLoginListener, userId, roomid, viewerName);
		loginParams.put("viewertoken", viewerToken);
	}
	
	public void setDWLiveLoginParams(DWLiveLoginListener dwLiveLoginListener,boolean isSecure,String userId, String roomid, String viewerName, String viewerToken) {
		setDWLiveLoginParams(dwLiveLoginListener, userId, roomid, viewerName, viewerToken);
		this.secure=isSecure;
	}
	
	/**
	 * 连接直播，为了更加快速打开画面，应提前调用本方法
	 */
	public void startLogin() {
		// Without a login listener nothing is sent, and the problem is only logged.
		stopped = false;
		if(loginListener == null) {
			Log.e("DWLive", "dwLiveLoginListener is null");
			return ;
		}

		// A new login thread is started only when no earlier one is still running. A second call
		// during a login does nothing.
		if(loginThread == null || !loginThread.isAlive()) {
			loginThread = new Thread(new Runnable() {
				public void run() {
					try {
						doLogin();
					} catch (JSONException e) {
						Log.e("DWLive", e + "");
						// A JSONException from parsing is wrapped as PROCESS_FAIL. A
						// DWLiveException (missing reply or success false) is passed on unchanged.
						// Both callbacks run on the login thread.
						loginListener.onException(new DWLiveException(ErrorCode.PROCESS_FAIL, e.getMessage()));
					} catch (DWLiveException e) {
						Log.e("DWLive", e + "");
						loginListener.onException(e);
					}
				}
				
				// Disconnects any earlier socket first, so its handlers are detached before
				// socketUrl is replaced. The login then posts with a 5000 ms timeout, and a null
				// reply becomes NETWORK_ERROR.
				private void doLogin() throws JSONException, DWLiveException {
					// 先断开socket连接
					disconnectSocket();
					// 构造请求参数
					List<NameValuePair> list = new ArrayList<NameValuePair>();
					for (Map.Entry<String, String> entry : loginParams.entrySet()) {
						list.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
					}
					String result = httpRequest.retrieve(HttpUtil.getUrl(loginUrl,secure), 
							5000, list, HttpUtil.HttpMethod.POST);
					if(result == null) {
						throw new DWLiveException(ErrorCode.NETWORK_ERROR, "登录失败");
					}
					parseLoginResult(result);
					Log.i("DWLive", "Login success");
				}
			});
			loginThread.start();
		}
	}
	
	/**
	 * The surface is stored even when listener is null, so a later restart can use it.
	 * connectSocket needs a socketUrl from a finished login; without one it reports PROCESS_FAIL
	 * through the listener. The user-count timer starts even when connectSocket returned early,
	 * and requestRoomUserCount then emits nothing while the socket is null or disconnected. Any
	 * thrown exception is reported as INVALID_REQUEST.
	 */
	public void start(Surface surface) {
		this.surface = surface;
		if(listener == null) {
			Log.e("DWLive", "dwLiveListener is null");
			return;
		}

		if (startThread == null || !startThread.isAlive()) {
		   startThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					connectSocket();
					startRoomCountTimer();	// 开启在线人数定时器
				} catch (Exception e) {
					Log.e("DWLive", e + "");
					if (listener != null) {
						listener.onException(new DWLiveException(ErrorCode.INVALID_REQUEST,
								e.getMessage()));
					}
				}
			}
		});
		startThread.start();
		}

	}
	/**
	 * Holds the thread started by start; the same isAlive check as loginThread prevents
	 * overlapping connects.
	 */
	private Thread startThread;
	/**
	 * Announcement text from login, later replaced or cleared by announcementListener;
	 * getAnnouncement returns it.
	 */
	private String announcement;
	/**
	 * 解析login方法返回结果
	 * @param result
	 * @throws JSONException
	 */
	private void parseLoginResult(String result) throws JSONException, DWLiveException {
		// 转为json格式
		JSONObject loginJsonObject = new JSONObject(result);
		// 判断是否登录成功
		boolean isSuccess = loginJsonObject.getBoolean("success");
		// "msg" is read before success is checked, so a reply without it fails as a JSONException
		// even on success. template, room, viewer and pusher are required objects. announcement is
		// reset to null when absent. publishInfo keeps its previous value when absent.
		String errMsg = loginJsonObject.getString("msg");
		if(!isSuccess) {
			Log.e("DWLive", "login fail, errMsg:" + errMsg);
			throw new DWLiveException(ErrorCode.INVALID_REQUEST, errMsg);
		}
		JSONObject datasJsonObject = loginJsonObject.getJSONObject("datas");
		
		// 提取datas中的pusher
		JSONObject pusherJsonObject = datasJsonObject.getJSONObject("pusher");
		// 提取datas中的template
		JSONObject templateJsonObject = datasJsonObject.getJSONObject("template");
		templateInfo = new TemplateInfo(templateJsonObject);
		// 提取datas中的room
		JSONObject roomJsonObject = datasJsonObject.getJSONObject("room");
		// 从login返回信息中提取统计参数
		roomInfo = new RoomInfo(roomJsonObject);
		// 提取datas中的viewer
		JSONObject viewerJsonObject = datasJsonObject.getJSONObject("viewer");
		// 从login返回信息中提取统计参数
		viewer = new Viewer(viewerJsonObject);
		if(datasJsonObject.has("announcement")) {
			announcement = datasJsonObject.getString("announcement");
		} else {
			announcement = null;
		}
		// 提取datas中的publishInfo
		if(datasJsonObject.has("publishInfo")) {
			publishInfo = new PublishInfo(datasJsonObject.getJSONObject("publishInfo"));
		}
		// 构造socket地址	
		StringBuilder sb = new StringBuilder();
		String chatHost = pusherJsonObject.getString("chatHost");
		if(chatHost.contains(":")&&secure){
			sb.append("https://");
			String[] chatHostStrs=chatHost.split(":");
			if(chatHostStrs.length==2){
				try {
					chatHost=chatHostStrs[0]+":"+(Integer.parseInt(chatHostStrs[1])+400);
				}catch (Exception e){
					Log.e("sdk",e.getMessage());
				}
			}
			sb.append(chatHost);
		}
		else{
			sb.append("http://");
			sb.append(chatHost);
		}
		sb.append("/");
		sb.append(pusherJsonObject.getString("nsp"));
		Map<String, String> params = new HashMap<String, String>();
		params.put("sessionid", viewer.getKey());
		params.put("platform", "2");
		params.put("terminal", "1");
		sb.append("?" + HttpUtil.createQueryString(params));
		socketUrl = sb.toString();
		// onLogin fires on the login thread only after socketUrl is set, so calling start from
		// inside onLogin finds the address ready.
		if(loginListener != null) {
			loginListener.onLogin(templateInfo, viewer, roomInfo, publishInfo);			
		}
	}
	
	/**
	 * 链接socket服务器
	 * @throws Exception
	 */
	private void connectSocket() throws Exception {
		// 注册监听事件
		if(listener == null) {
			// With no play listener the socket is never opened, so setDWLivePlayParams must come
			// before start.
			return ;
		}
		// 先断开连接
		if(socket != null) {
			// Any earlier socket is detached and dropped so a fresh one is taken from the pool.
			disconnectSocket();
			socket = null;
		}
		if(socketUrl == null) {
			listener.onException(new DWLiveException(ErrorCode.PROCESS_FAIL, "socket地址为空"));
			return ;
		}
		// 链接socket对象
		socket = SocketIOPool.getSocketIO(socketUrl, new IO.Options());
		// A null socket from the pool is reported as PROCESS_FAIL. Otherwise the RtcClient is
		// built with the context, rtcListener and renderers held at this moment, so
		// setRtcClientParameters must be called before start to affect it. Handlers are then
		// registered and the socket is connected.
		if(socket == null) {
			if(listener != null) {
				listener.onException(new DWLiveException(ErrorCode.PROCESS_FAIL, "socket地址为空"));
			}
			return;
		}
		// 构造rtcclient
		rtcClient = new RtcClient(context, rtcListener, socket, viewer, localRender, remoteRender);
		
		// 注册socket监听事件
		registerSocketListeners();
	}
	
	/**
	 * 注册socket监听事件
	 */
	private void registerSocketListeners() {
		// Every handler is attached before socket.connect() at the end, so an early event such as
		// "authorized" cannot arrive unhandled.
		socket.on("authorized", authorizedListener);
		
		socket.on("question", questionListener);
		socket.on("answer", answerListener);
		
		socket.on("chat_message", publicChatListener);
		socket.on("custom_message", customMessageListener);
		socket.on("silence_user_chat_message", silenceUserChatListener);
		socket.on("private_question", privateQuestionListener);
		socket.on("private_answer", privateAnswerListener);
		socket.on("private_chat", privateChatListener);
		socket.on("private_chat_self", privateChatSelfListener);
		socket.on("room_user_count", roomUserCountListener);
		
		socket.on("draw", drawListener);
		socket.on("page_change", pageChangeListener);
		
		// 注册推流开始和结束事件
		socket.on("publish_stream", publishStreamListener);
		socket.on("end_stream", endStreamListener);
		// 注册消息通知事件
		socket.on("notification", notificationListener);
		socket.on("information", informationListener);
		// 注册踢出事件
		socket.on("kick_out", kickOutListener);
		// 注册禁播和取消禁播事件
		socket.on("ban_stream", banStreamListener);
		socket.on("unban_stream", unbanStreamListener);
		// 直播间公告
		socket.on("announcement", announcementListener);
		// 签到，抽奖，投票事件
		socket.on("start_rollcall", onStartRollCall);
		socket.on("start_lottery", onStartLottery);
		socket.on("win_lottery", onWinLottery);
		socket.on("stop_lottery", onStopLottery);
		socket.on("start_vote", onStartVote);
		socket.on("stop_vote", onStopVote);
		socket.on("vote_result", onVoteResult);
		// 连麦事件
		socket.on("room_setting", rtcClient.onRoomSetting);
		// The speak events go to handlers owned by rtcClient, which must already exist;
		// connectSocket builds it just before this method is called.
		socket.on("accept_speak", rtcClient.onAcceptSpeak);
		socket.on("speak_peer_list", rtcClient.onSpeakPeerList);
		socket.on("speak_message", rtcClient.onSpeakMessage);
		socket.on("speak_disconnect", rtcClient.onSpeakDisconnect);
		
		// 连接socket
		socket.connect();
	}
	
	/**
	 * 断开socket连接
	 */
	private void disconnectSocket() {
		// off() removes every handler from this socket before the pooled connection is closed. The
		// socket field itself is left set; connectSocket clears it.
		if(socket != null) {
			socket.off();
			SocketIOPool.disConnectSocket();	// 断开连接
		}
	}
	
	/**
	 * 请求获取播放地址，该请求可能返回一个缓冲中结果，如果是缓冲中，若后续有推流开始通知，可利用此方法重新获取播放地址
	 * @throws JSONException
	 * @throws IOException
	 * @throws DWLiveException
	 */
	private void requestPlayUrl() throws JSONException, IOException, DWLiveException {
		// GETs the play address with userid and roomid and a 5000 ms timeout, and a null reply
		// becomes NETWORK_ERROR. The same call runs again when publish_stream arrives, so a room
		// that was preparing starts playing.
		String url = HttpUtil.getUrl(rtmpPlayUrl,secure) + "?"
 + HttpUtil.createQueryString(playParams);
		String result = httpRequest.retrieve(url, 5000, null, HttpUtil.HttpMethod.GET);
		if(result == null) {
			throw new DWLiveException(ErrorCode.NETWORK_ERROR, "get play url fail");
		}
		parsePlayUrl(result);
	}
	private String upid;
	/**
	 * 解析获取播放地址接口返回结果，并更新playInfo中地址信息
	 * @param result
	 * @throws JSONException
	 * @throws IOException
	 * @throws DWLiveException
	 */
	private void parsePlayUrl(String result) throws JSONException, IOException, DWLiveException {
		// Any result other than "OK" is an INVALID_REQUEST. upid is kept for the statistics maps,
		// playInfo is refilled from "live", and handlePlayStatus acts on the new status.
		JSONObject playPathjsonObject = new JSONObject(result);
		String resultString = playPathjsonObject.getString("result");
		if(!"OK".equals(resultString)) {
			Log.e("DWLive", "get play url fail");
			throw new DWLiveException(ErrorCode.INVALID_REQUEST, "get url fail");
		}
		upid = playPathjsonObject.getString("upid");
		JSONObject liveJsonObject = playPathjsonObject.getJSONObject("live");
		playInfo.init(liveJsonObject);
		handlePlayStatus();
	}
	
	/**
	 * Playing starts the stream from the live edge and reports statistics. Preparing sets
	 * PREPARING and calls onLiveStatus. Finish also sets PREPARING but calls onStreamEnd(true).
	 * The over-watcher code and unknown codes change nothing and produce no callback.
	 */
	private void handlePlayStatus() throws IOException, DWLiveException {
		switch (playInfo.getStatus()) {
		case playingStatus: {
			Log.i("DWLive", "playing");
			playStream(0);
			reportStatisticsParams();
			break;
		}
		case preparingStatus: {
			Log.i("DWLive", "preparing");
			playStatus = PlayStatus.PREPARING;
			if(listener != null) {
				listener.onLiveStatus(playStatus);
			}
		    break;
		}
		case finishStatus: {
			Log.i("DWLive", "finish");
			playStatus = PlayStatus.PREPARING;
			if(listener != null) {
				listener.onStreamEnd(true);
			}
			break;
		}
		case overWatcherStatus: {
			Log.i("DWLive", "over watcher");
			break;
		}
		default:
			break;
		}
	}
	
	/**
	 * History is fetched only while the status is playing. The viewer key from login is added to
	 * the query on each call.
	 */
	private void requestHistoryInfo() throws JSONException, DWLiveException {
		if(playInfo.getStatus() != playingStatus) {
			return ;
		}

		viewInfoParams.put("key", viewer.getKey());		
		String url = HttpUtil.getUrl(viewInfoUrl,secure) + "?"
				+ HttpUtil.createQueryString(viewInfoParams);
		String result = httpRequest.retrieve(url, 5000, null, HttpUtil.HttpMethod.GET);
		if(result == null) {
			throw new DWLiveException(ErrorCode.NETWORK_ERROR, "get history info fail");
		}
		parseHistoryInfo(result);
	}
	
	/**
	 * Nothing is restored unless meta.isPublishing is "1".
	 */
	private void parseHistoryInfo(String result) throws JSONException, DWLiveException {
		// 转为json格式
		JSONObject historyJsonObject = new JSONObject(result);
		// 判断是否获取成功
		boolean isSuccess = historyJsonObject.getBoolean("success");
		// A success of false becomes INVALID_REQUEST with the server message.
		String msg = historyJsonObject.getString("msg");
		if(!isSuccess) {
			Log.e("DWLive", "获取失败, msg:" + msg);
			throw new DWLiveException(ErrorCode.INVALID_REQUEST, msg);
		}
		JSONObject datasJsonObject = historyJsonObject.getJSONObject("datas");
		JSONObject metaJsonObject = datasJsonObject.getJSONObject("meta");
		String isPublishing = metaJsonObject.getString("isPublishing");
		if(!"1".equals(isPublishing)) {
			return ;
		}
		// The page background is restored before the draws so the strokes land on the right page.
		// All four arrays are required, and a missing one throws JSONException after the earlier
		// steps have run.
		restoreLastPage(metaJsonObject.getJSONArray("pageChange"));
		restoreDraws(metaJsonObject.getJSONArray("draw"));
		restoreQuestions(metaJsonObject.getJSONArray("question"));
		restoreAnswers(metaJsonObject.getJSONArray("answer"));
	}

	/**
	 * 恢复历史信息最后一页
	 * @param pageChangeInfo
	 * @throws JSONException
	 */
	private void restoreLastPage(JSONArray pageChangeInfo) throws JSONException {
		// Only the last page change matters, because it is the page currently shown. An empty
		// array leaves the view as it is.
		if(pageChangeInfo.length() > 0) {
			JSONObject jsonObject = (JSONObject) pageChangeInfo.get(pageChangeInfo.length() - 1);
			PageInfo pageInfo = new PageInfo();
			pageInfo.setHistoryPageInfo(jsonObject,secure);
			if(docView != null) {
				docView.setBackgroundBitmap(pageInfo);
			}
		}
	}

	/**
	 * 恢复历史信息中所有绘画信息
	 * @param drawInfo
	 * @throws JSONException 
	 */
	private void restoreDraws(JSONArray drawInfo) throws JSONException {
		// Each entry's "data" field is itself a JSON string and is parsed a second time. The
		// messages are queued in array order with no delay, so the Handler replays the strokes in
		// sequence.
		for(int i = 0; i < drawInfo.length(); i++) {
			JSONObject jsonObject = (JSONObject) drawInfo.get(i);
			Message msg = new Message();
			msg.obj = new JSONObject(jsonObject.getString("data"));
			handler.sendMessage(msg);
		}
	}

	/**
	 * Each history question goes through the same listener callback as live questions, in array
	 * order.
	 */
	private void restoreQuestions(JSONArray questionInfo) throws JSONException {
		for (int i = 0; i < questionInfo.length(); i++) {
			Question question = new Question();
			question.setHistoryQuestion((JSONObject)questionInfo.get(i));
			notifyQuestion(question);
		}
	}
	
	/**
	 * Every private answer is skipped here, even one to this viewer's own question; the live
	 * answerListener would deliver that one.
	 */
	private void restoreAnswers(JSONArray answerInfo) throws JSONException {
		for (int i = 0; i < answerInfo.length(); i++) {
			int isPrivate = answerInfo.getJSONObject(i).getInt("isPrivate");
			if(isPrivate != 1) {	//私有回复不恢复
				Answer answer = new Answer();
				answer.setHistoryAnswer((JSONObject) answerInfo.get(i));
				notifyAnswer(answer);
			}
		}
	}	
	
	/**
	 * Index of the chosen play line, used by playStream; changePlaySource keeps it inside the host
	 * list.
	 */
	private int sourceIndex = 0;				// 播放线路索引
	/**
	 * 改变播放线路
	 * @param playSourceIndex
	 */
	public void changePlaySource(int playSourceIndex) {
		// With three hosts, indexes 0 to 2 are accepted, and 3 or -1 are ignored without a
		// callback. The stream restarts from the live edge on the caller's thread, and failures
		// reach the listener instead of being thrown.
		if(playInfo == null) {
			return ;
		}
		if(playSourceIndex >= playInfo.getHost(secure).size() || playSourceIndex < 0) {
			return;
		}
		sourceIndex = playSourceIndex;
		try {
			playStream(0);
		} catch (IOException e) {
			if(listener != null) {
				listener.onException(new DWLiveException(ErrorCode.NETWORK_ERROR, "播放失败"));
			}
		} catch (DWLiveException e) {
			if(listener != null) {
				listener.onException(e);
			}
		}
	}
	
	/**
	 * Read at every playStream. setDefaultPlayMode changes it silently, and changePlayMode
	 * restarts the stream at once.
	 */
	private PlayMode playMode = PlayMode.VIDEO;	// 播放模式，判断是否拼接音频参数
	/**
	 * 直播默认播放模式
	 * @param playMode
	 */
	public void setDefaultPlayMode(PlayMode playMode){
		// Stores the mode without restarting, so it applies from the next playStream, such as the
		// one made after authorization.
		this.playMode = playMode;
	}
	/**
	 * 改变播放模式
	 * @param playMode
	 */
	public void changePlayMode(PlayMode playMode) {
		// Restarts the stream from the live edge with the new mode. IOException becomes
		// NETWORK_ERROR and other failures reach the listener.
		this.playMode = playMode;
		try {
			playStream(0);
		} catch (IOException e) {
			if(listener != null) {
				listener.onException(new DWLiveException(ErrorCode.NETWORK_ERROR, "播放失败"));
			}
		} catch (DWLiveException e) {
			if(listener != null) {
				listener.onException(e);
			}
		}
	}
	
	/**
	 * 设置在线人数时间间隔，必须在初始化前调用
	 * @param period
	 */
	public void setRoomCountPeriod(int period) {
		// Values under 5000 are ignored: 3000 keeps the current period and 8000 replaces it. The
		// timer reads the value only when it is scheduled, so a change made after start has no
		// effect until the next start.
		if(period >= 5000) {
			this.roomCountPeriod = period;
		}
	}

	private boolean stopped = false;
	/**
	 * Quality index passed to playInfo.getPlayUrl together with sourceIndex. setQuality only
	 * stores it, so it takes effect on the next playStream.
	 */
	private int qualityIndex;				// 清晰度索引
	
	/**
	 * 停止播放和Socket连接
	 */
	public void stop() {
		// The speak request is cancelled while the socket still exists, because
		// disConnectApplySpeak emits on it. Pending HTTP, the timer, the socket, the document view
		// and the player are shut down after that. Listener and view references stay set;
		// onDestroy clears them.
		stopped = true;
		if(rtcClient != null) {
			rtcClient.dispose();
			rtcClient.cancelTimer();
		}
		disConnectApplySpeak();
		disConnectSpeak();
		if(httpRequest != null) {
			httpRequest.stopRequest();
		}
		stopRoomCountTimer();
		disconnectSocket();
		if(docView != null) {
			docView.clear();
		}
		if(mediaPlayer != null) {
			mediaPlayer.stop();
		}
	}
	
	/**
	 * Stores the index only; call changePlaySource, changePlayMode or restartVideo to replay with
	 * it.
	 */
	public void setQuality(int qualityIndex){
		this.qualityIndex = qualityIndex;
	}
	/**
	 * 播放直播流
	 * @param relTime 相对时间，相对于初始设定的相对时间， 默认为0
	 * @throws IOException
	 * @throws DWLiveException 
	 */
	private void playStream(int relTime) throws IOException, DWLiveException {
		// Needs a player, a connected socket and a surface. Missing any one throws before the
		// player is touched. If playInfo has no address for the current line and quality, the call
		// returns without playing or reporting anything.
		if(mediaPlayer == null) {
			throw new DWLiveException(ErrorCode.PROCESS_FAIL, "player is null");
		}
		if(socket == null || !socket.connected()) {
			throw new DWLiveException(ErrorCode.PROCESS_FAIL, "socket is not connected");
		}
		if(surface == null) {
			throw new DWLiveException(ErrorCode.INVALID_REQUEST, "surfaceHolder is null");
		}
		String currentPlayUrl = playInfo.getPlayUrl(secure, sourceIndex, qualityIndex);
		if(currentPlayUrl == null) {
			return ;
		}
		Map<String, String> params = new LinkedHashMap<String, String>();
		// A positive relTime asks the server for a time-shifted stream and reports
		// isPlayedBack(true). Zero or less plays live and reports false.
		if(relTime > 0) {
			params.put("wsStreamTimeREL", relTime + "");
			if(listener != null) {
				listener.isPlayedBack(true);
			}
		}else{
			if(listener != null) {
				listener.isPlayedBack(false);
			}
		}
		if(playMode == PlayMode.SOUND) {
			params.put("only-audio", "1");
		}
		// LinkedHashMap keeps insertion order, so the time parameter comes before only-audio. The
		// query is added only when one of them is present.
		if(params.size() > 0) {
			currentPlayUrl = currentPlayUrl + "?" + HttpUtil.createQueryString(params);
		}
		Log.i("DWLive", currentPlayUrl+"");
		// Stopping and resetting returns the player to idle, which is required before a new data
		// source can be set on a player that was already playing.
		if(mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
		mediaPlayer.reset();
		
		// Only the DWLivePlayer subclass gets the statistics map; it holds the same userid,
		// roomid, liveid and upid values that reportStatisticsParams sends.
		if(mediaPlayer instanceof DWLivePlayer) {
			Map<String, String> statisticsMap = new HashMap<String, String>();
			statisticsMap.put("userid", loginParams.get("userid"));
			statisticsMap.put("roomid", loginParams.get("roomid"));
			statisticsMap.put("liveid", playInfo.getLiveId());
			statisticsMap.put("upid", upid);
			((DWLivePlayer)mediaPlayer).initStatisticsParams(statisticsMap);
		}
		
		// The extra ijkplayer options are set only after setMediaCodec(true), after reset and
		// before prepareAsync so they apply to this source.
		if(mediaCodecEnabled) {
			IjkMediaPlayer.native_profileBegin("libijkplayer.so");
			mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "fflags", "nobuffer");
			mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 2000000);
			mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probsize", 4096);
			mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 48);
			mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_frame", 8);
			mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 1);
		}
		
		mediaPlayer.setVolume(1.0f, 1.0f);
		mediaPlayer.setSurface(surface);
		mediaPlayer.setDataSource(currentPlayUrl);
		mediaPlayer.prepareAsync();
		// PLAYING is reported once prepareAsync has been issued, before the player has actually
		// finished preparing.
		playStatus = PlayStatus.PLAYING;
		if(listener != null) {
			listener.onLiveStatus(playStatus);	
		}
	}
	
	/**
	 * Read at each playStream, so setMediaCodec affects the next stream started.
	 */
	private boolean mediaCodecEnabled = false;
	public void setMediaCodec(boolean isMediaCodec) {
		mediaCodecEnabled = isMediaCodec;
	}
	
	/**
	 * 发送公聊消息
	 * @param publicChatMsg
	 */
	public void sendPublicChatMsg(String publicChatMsg) {
		// templateInfo and socket are used without null checks, so this must follow both login and
		// start. A message sent while the socket is disconnected is dropped without any callback.
		if(flagOff.equals(templateInfo.getChatView())) {
			if(listener != null) {
				listener.onInformation("您没有聊天的权限");
			}
			return;
		}
		if(socket.connected()) {
			socket.emit("chat_message", publicChatMsg);
		}
	}
	
	/**
	 * 发送私聊消息
	 * @param privateChatMsg
	 */
	public void sendPrivateChatMsg(String privateChatMsg) {
		// Sends the raw text as a private_question event under the same chat permission and
		// connection rules as public chat.
		if(flagOff.equals(templateInfo.getChatView())) {
			if(listener != null) {
				listener.onInformation("您没有聊天的权限");
			}
			return;
		}
		if(socket.connected()) {
			socket.emit("private_question", privateChatMsg);
		}
	}
	
	/**
	 * 发送提问消息
	 * @param question 提问信息
	 * @throws JSONException 
	 */
	public void sendQuestionMsg(String question) throws JSONException {
		// Needs the QA permission. Sends the JSON string
		// {"value":{"userId","userName","content"},"action":"question"}.
		if(flagOff.equals(templateInfo.getQaView())) {
			if(listener != null) {
				listener.onInformation("您没有提问的权限");
			}
			return;
		}
		if(socket.connected()) {
			JSONObject questionObject = new JSONObject();
			JSONObject valueObject = new JSONObject();
			valueObject.put("userId", viewer.getId());
			valueObject.put("userName", viewer.getName());
			valueObject.put("content", question);
			questionObject.put("value", valueObject);
			questionObject.put("action", "question");
			socket.emit("question", questionObject.toString());
		}
	}

	/**
	 * 请求在线人数
	 */
	private void requestRoomUserCount() {
		// Called from the timer thread. While the socket is null or disconnected nothing is sent,
		// and the timer keeps running.
		if(socket != null && socket.connected()) {
			socket.emit("room_user_count");
		}
	}

	/**
	 * Public chat is dropped when chat is disabled. ChatMessage gets true here and false in
	 * privateQuestionListener.
	 */
	private Emitter.Listener publicChatListener = new Emitter.Listener() {
		public void call(Object... args) {
			if(flagOff.equals(templateInfo.getChatView())) {
				return;
			}
			ChatMessage chatMessage;
			try {
				chatMessage = new ChatMessage(new JSONObject((String) args[0]), true);
				if(listener != null) {
					listener.onPublicChatMessage(chatMessage);
				}
			} catch (JSONException e) {
				Log.e("DWLive", e + "");
			}
		}
	};
	
	/**
	 * Custom messages are not gated by any template permission; only the "message" field is passed
	 * on.
	 */
	private Emitter.Listener customMessageListener = new Emitter.Listener() {
		public void call(Object... args) {
			try {
				JSONObject customJsonObject = new JSONObject((String) args[0]);
				String customMessage = customJsonObject.getString("message");
				if(listener != null) {
					listener.onCustomMessage(customMessage);
				}
			} catch (JSONException e) {
				Log.e("DWLive", e + "");
			}
		}
	};
	
	/**
	 * Same handling as public chat but with a separate callback, for messages sent by silenced
	 * users.
	 */
	private Emitter.Listener silenceUserChatListener = new Emitter.Listener() {
		public void call(Object... args) {
			if(flagOff.equals(templateInfo.getChatView())) {
				return;
			}
			ChatMessage chatMessage;
			try {
				chatMessage = new ChatMessage(new JSONObject((String) args[0]), true);
				if(listener != null) {
					listener.onSilenceUserChatMessage(chatMessage);
				}
			} catch (JSONException e) {
				Log.e("DWLive", e + "");
			}
		}
	};	
	
	/**
	 * Private questions are gated by the chat permission, not the QA permission.
	 */
	private Emitter.Listener privateQuestionListener = new Emitter.Listener() {
		public void call(Object... args) {	
			if(flagOff.equals(templateInfo.getChatView())) {
				return;
			}
			ChatMessage privateChatMsg;
			try {
				privateChatMsg = new ChatMessage(new JSONObject((String) args[0]), false);	
				if(listener != null) {
					listener.onPrivateQuestionChatMessage(privateChatMsg);
				}
			} catch (JSONException e) {
				Log.e("DWLive", e + "");
			}
		}
	};
	
	/**
	 * Built through setPrivateAnswer rather than the JSON constructor, so the payload is read in a
	 * different way than other chat messages.
	 */
	private Emitter.Listener privateAnswerListener = new Emitter.Listener() {
		public void call(Object... args) {	
			if(flagOff.equals(templateInfo.getChatView())) {
				return;
			}
			ChatMessage privateChatMsg;
			try {
				privateChatMsg = new ChatMessage();	
				privateChatMsg.setPrivateAnswer(new JSONObject((String) args[0]), false);
				if(listener != null) {
					listener.onPrivateAnswerChatMessage(privateChatMsg);
				}
			} catch (JSONException e) {
				Log.e("DWLive", e + "");
			}
		}
	};
	
	/**
	 * Uses args[0].toString() rather than a String cast, so the payload may arrive as any object
	 * whose toString() is JSON.
	 */
	private Emitter.Listener privateChatListener = new Emitter.Listener() {
		public void call(Object... args) {
			if(flagOff.equals(templateInfo.getChatView())) {
				return;
			}
			PrivateChatInfo privateChatInfo;
			try {
				privateChatInfo = new PrivateChatInfo(new JSONObject(args[0].toString()));
				if(listener != null) {
					listener.onPrivateChat(privateChatInfo);
				}
			} catch (JSONException e) {
				Log.e("DWLive", e + "");
			}
		}
	};
	
	/**
	 * Same parsing as privateChatListener, but reports messages this viewer sent.
	 */
	private Emitter.Listener privateChatSelfListener = new Emitter.Listener() {
		public void call(Object... args) {
			if(flagOff.equals(templateInfo.getChatView())) {
				return;
			}
			PrivateChatInfo privateChatInfo;
			try {
				privateChatInfo = new PrivateChatInfo(new JSONObject(args[0].toString()));
				if(listener != null) {
					listener.onPrivateChatSelf(privateChatInfo);
				}
			} catch (JSONException e) {
				Log.e("DWLive", e + "");
			}
		}
	};
	
	/**
	 * A null payload reports 0 users; "42" reports 42.
	 */
	private Emitter.Listener roomUserCountListener = new Emitter.Listener() {
		public void call(Object... args) {
			if(listener == null) {
				return;
			}
			if(args[0] == null) {
				listener.onUserCountMessage(0);
				return ;
			}
			int roomUserCount = Integer.parseInt(((String)args[0]));
           listener.onUserCountMessage(roomUserCount);
		}
	};
	
	/**
	 * Each draw event starts its own thread that sleeps drawDelay (4000 ms by default) so strokes
	 * stay behind the stream, then queues the parsed value.data to the Handler. The event is
	 * dropped when the document permission is "0".
	 */
	private Emitter.Listener drawListener = new Emitter.Listener() {
		public void call(Object... args) {
			if(flagOff.equals(templateInfo.getPdfView())) {
				return;
			}
			final String drawStr = (String) args[0];
			new Thread(new Runnable(){
				public void run() {
					try {
						Thread.sleep(drawDelay);
					} catch (InterruptedException e) {
						Log.e("DWLive", e + "");
					}
					Message msg = new Message();
					JSONObject drawJsonObject;
					try {
						drawJsonObject = new JSONObject(drawStr);
						msg.obj = drawJsonObject.getJSONObject("value").getJSONObject("data");
					} catch (JSONException e) {
						Log.e("DWLive", e + "");
					}
					handler.sendMessage(msg);
				}
			}).start();
		}
	};
	
	/**
	 * Delayed by drawDelay like draws. docView is read once into a local so that onDestroy nulling
	 * it between the check and the call cannot cause a null dereference.
	 */
	private Emitter.Listener pageChangeListener = new Emitter.Listener() {
		public void call(Object... args) {
			if(flagOff.equals(templateInfo.getPdfView())) {
				return;
			}
			final String pageChangeInfo = (String) args[0];
			new Thread(new Runnable(){
				public void run() {
					try {
						Thread.sleep(drawDelay);
					} catch (InterruptedException e) {
						Log.e("DWLive", e + "");
					}
				JSONObject pageJsonObject;
				try {
					pageJsonObject = new JSONObject(pageChangeInfo);
					PageInfo pageInfo = new PageInfo(pageJsonObject.getJSONObject("value"),secure);
					DocView currentDocView = docView;
					if(currentDocView != null) {
						currentDocView.setBackgroundBitmap(pageInfo);
					}
				} catch (JSONException e) {
					Log.e("DWLive", e + "");
				}
				}
		}).start();

		}
	};
	
	/**
	 * May fire again after each reconnect. While the viewer is speaking no play address is
	 * fetched, so the player is not restarted over the RTC call. The play address comes first
	 * because requestHistoryInfo depends on the status it sets.
	 */
	private Emitter.Listener authorizedListener = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			if(initThread == null || !initThread.isAlive()) {
				initThread = new Thread(new Runnable(){
					public void run() {
						// 连麦状态下不请求播放地址
						if(rtcClient != null && rtcClient.isSpeaking){
							return ;
						}
						try {
							requestPlayUrl();
							Log.i("DWLive", "get play url success");
							requestHistoryInfo();
							Log.i("DWLive", "get history info success");
							if(listener != null){
								// onInitFinished receives the number of play lines and the quality
								// data, for example to build line and quality choices.
								listener.onInitFinished(playInfo.getHost(secure).size(),playInfo.getQuality());
							}
						} catch (JSONException e) {
							Log.e("DWLive", e + "");
							if(listener != null){
								listener.onException(new DWLiveException(ErrorCode.PROCESS_FAIL, e.getMessage()));
							}
						} catch (IOException e) {
							Log.e("DWLive", e + "");
							if(listener != null){
								// IOException is reported as INVALID_REQUEST, not as
								// NETWORK_ERROR.
								listener.onException(new DWLiveException(ErrorCode.INVALID_REQUEST, e.getMessage()));
							}
						} catch (DWLiveException e) {
							Log.e("DWLive", e + "");
							if(listener != null){
								listener.onException(e);
							}
						}
					}
				});
				initThread.start();
			}
		}
	};		
	
	/**
	 * Live questions are dropped when QA is disabled; history questions are delivered through the
	 * same notifyQuestion.
	 */
	private Emitter.Listener questionListener = new Emitter.Listener() {
		public void call(Object... args) {
			if(flagOff.equals(templateInfo.getQaView())) {
				return;
			}
			try {
				notifyQuestion(new Question(new JSONObject((String) args[0])));
			} catch (JSONException e) {
				Log.e("DWLive", e + "");
			}
		}
	};	
	
	/**
	 * A single place for question delivery, used by both the socket handler and the history
	 * restore.
	 */
	private void notifyQuestion(Question question) {
		if(listener != null) {
			listener.onQuestion(question);
		}
	}
	
	/**
	 * A private answer is delivered only to the asker: if questionUserId does not equal
	 * viewer.getId(), it is dropped. Public answers always pass.
	 */
	private Emitter.Listener answerListener = new Emitter.Listener() {
		public void call(Object... args) {
			if(flagOff.equals(templateInfo.getQaView())) {
				return;
			}
			try {
				JSONObject answerJsonObject = new JSONObject((String) args[0]);
				JSONObject valueJsonObject = answerJsonObject.getJSONObject("value");
				int isPrivate = valueJsonObject.getInt("isPrivate");
				if(isPrivate == 1 && !viewer.getId().equals(valueJsonObject.getString("questionUserId"))) {
					return ;
				}
				notifyAnswer(new Answer(answerJsonObject));
			} catch (JSONException e) {
				Log.e("DWLive", e + "");
			}
		}
	};

	private void notifyAnswer(Answer answer) {
		if(listener != null) {
			listener.onAnswer(answer);
		}
	}
	
	/**
	 * A new stream start fetches the play address again on a fresh thread. Any failure calls
	 * stop(), tearing down the socket and player, before it is reported.
	 */
	private Emitter.Listener publishStreamListener = new Emitter.Listener() {
		public void call(Object... args) {
			new Thread(new Runnable(){
				public void run() {
					try {
						requestPlayUrl();
					} catch (JSONException e) {
						stop();
						Log.e("DWLive", e + "");
						if(listener != null){
							listener.onException(new DWLiveException(ErrorCode.PROCESS_FAIL, e.getMessage()));
						}
					} catch (IOException e) {
						stop();
						Log.e("DWLive", e + "");
						if(listener != null){
							listener.onException(new DWLiveException(ErrorCode.INVALID_REQUEST, e.getMessage()));
						}
					} catch (DWLiveException e) {
						stop();
						Log.e("DWLive", e + "");
						if(listener != null){
							listener.onException(e);
						}
					}
				}
			}).start();
		}
	};
	
	/**
	 * The RTC session is disposed at once, and the end is reported after drawDelay so it matches
	 * the delayed stream. endNormal defaults to true when the payload cannot be read.
	 */
	private Emitter.Listener endStreamListener = new Emitter.Listener() {
		public void call(Object... args) {
			final String jsonString = (String) args[0];
			new Thread(new Runnable(){
				public void run() {
					if(rtcClient != null) {
						rtcClient.dispose();
					}
					try {
						Thread.sleep(drawDelay);
					} catch (InterruptedException e) {
						Log.e("DWLive", e + "");
					}
					playStatus = PlayStatus.PREPARING;
					boolean isNormal = true;
					try {
						JSONObject jsonObject = new JSONObject(jsonString);
						isNormal = jsonObject.getJSONObject("value").getBoolean("endNormal");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if(listener != null) {
						listener.onStreamEnd(isNormal);
					}
				}
			}).start();
		}
	};
	
	/**
	 * The payload string is passed through unchanged.
	 */
	private Emitter.Listener notificationListener = new Emitter.Listener() {
		public void call(Object... args) {
			if(listener != null) {
				listener.onNotification((String) args[0]);
			}
		}
	};
	
	/**
	 * Also used by the send methods to report a missing permission.
	 */
	private Emitter.Listener informationListener = new Emitter.Listener() {
		public void call(Object... args) {
			if(listener != null) {
				listener.onInformation((String) args[0]);
			}
		}
	};
	
	/**
	 * The payload is parsed only when a listener exists, and a parse failure is printed and not
	 * reported.
	 */
	private Emitter.Listener banStreamListener = new Emitter.Listener() {
		@Override
		public void call(Object... arg0) {
			if(listener != null) {
			try {
				JSONObject jsonObject = new JSONObject(arg0[0].toString());
				String reason = jsonObject.getString("reason");
				listener.onBanStream(reason);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			}
		}
	};
	
	/**
	 * Public entry that raises the same onBanStream callback as the ban_stream event.
	 */
	public void notifyBanStream(String reason) {
		if(listener != null) {
			listener.onBanStream(reason);
		}
	}
	/**
	 * No payload is read; the callback only signals that the ban is lifted.
	 */
	private Emitter.Listener unbanStreamListener = new Emitter.Listener() {
		@Override
		public void call(Object... arg0) {
			if(listener != null) {
				listener.onUnbanStream();
			}
		}
	};
	/**
	 * "release" stores the new text; any other action clears it and reports isRemove true. Parse
	 * failures reach onException as PROCESS_FAIL.
	 */
	private Emitter.Listener announcementListener = new Emitter.Listener() {
		
		@Override
		public void call(Object... arg0) {
			if(listener != null) {
				try {
					JSONObject announcementObject = new JSONObject(arg0[0].toString());
					String action = announcementObject.getString("action");
					boolean isRemove = false;
					if("release".equals(action)) {
						announcement = announcementObject.getString("announcement");
					} else {
						isRemove = true;
						announcement = null;
					}
					listener.onAnnouncement(isRemove, announcement);
				} catch (JSONException e) {
					listener.onException(new DWLiveException(ErrorCode.PROCESS_FAIL, e.getLocalizedMessage()));
				}
			}	
		}
	};
	
	/**
	 * stop() runs before onKickOut, so playback and the socket have already ended when the app
	 * hears of it.
	 */
	private Emitter.Listener kickOutListener = new Emitter.Listener() {
		
		@Override
		public void call(Object... arg0) {
			stop();
			if(listener != null) {
				listener.onKickOut();
			}
		}
	};

	/**
	 * A cancelled Timer cannot be scheduled again, so startRoomCountTimer always creates a new
	 * pair.
	 */
	private Timer roomCountTimer;
	private TimerTask roomCountTask;
	/**
	 * 开始定时器，定时获取在线人数
	 */
	private void startRoomCountTimer() {
		// The first request is sent at once (delay 0), then every roomCountPeriod. With 10000
		// requests go out at 0, 10 and 20 seconds.
		roomCountTimer = new Timer();
		roomCountTask = new TimerTask() {
			public void run() {
				requestRoomUserCount();
			}
		};
		roomCountTimer.schedule(roomCountTask, 0, roomCountPeriod);
	}
	
	/**
	 * 停止定时器，不再获取在线人数
	 */
	private void stopRoomCountTimer() {
		// Both task and timer are cancelled; null checks cover stop before any start.
		if(roomCountTask != null) {
			roomCountTask.cancel();
		}
		if(roomCountTimer != null) {
			roomCountTimer.cancel();
		}
	}
	
	/**
	 * 获取用户信息
	 * @return
	 */
	public Viewer getViewer() {
		// Returns the viewer from the last successful login, or null before login.
		return viewer;
	}
	
	/**
	 * 获取直播间信息
	 * @return the roomInfo
	 */
	public RoomInfo getRoomInfo() {
		// Returns the room from the last successful login; startPlayedBackPlay reads its dvr
		// value.
		return roomInfo;
	}

	/**
	 * 获取直播间模版信息
	 * @return the templateInfo
	 */
	public TemplateInfo getTemplateInfo() {
		// Returns the permissions from the last login that every chat, QA and document handler
		// checks.
		return templateInfo;
	}

	/**
	 * 获取推流信息
	 * @return the publishInfo
	 */
	public PublishInfo getPublishInfo() {
		// Keeps its earlier value when a later login reply has no publishInfo.
		return publishInfo;
	}
	
	/**
	 * The room id is appended directly after the URL form chosen by HttpUtil.getUrl.
	 */
	private String liveTimeUrl = "https://zeus.live-sdk.example/api/live/time?roomid="; // 获取直播已播放时间的地址
	private Thread liveTimeThread;
	/**
	 * 获取直播已播放时间
	 */
	public void getLivePlayedTime() {
		// Runs on its own thread, and a call while one is running does nothing. Any exception,
		// including a missing response, goes to onLivePlayedTimeException.
		if(liveTimeThread == null || !liveTimeThread.isAlive()) {
			liveTimeThread = new Thread(new Runnable(){
				public void run() {
					String responseStr = httpRequest.retrieve(HttpUtil.getUrl(liveTimeUrl,secure) + roomId, 5000, null, HttpUtil.HttpMethod.GET);
					try {
						JSONObject jsonObject = new JSONObject(responseStr);
						String result = jsonObject.getString("result");
						if(result == null) {
							throw new DWLiveException(ErrorCode.NETWORK_ERROR, "获取回放时间失败");
						} else if(!"OK".equals(result)) {
							throw new JSONException("result:fail");
						} else {
							int time = jsonObject.getInt("time");
							if(listener != null) {
								// Six is subtracted from the reported time: 10 gives 4, 6 gives 0,
								// and anything below 6 becomes -1.
								if(time < 6) {
									time = -1;
								} else {
									time = time - 6;
								}
								listener.onLivePlayedTime(time);
							}
						}
					} catch (Exception e) {
						if(listener != null){
							listener.onLivePlayedTimeException(e);
						}
					}
				}
			});
			liveTimeThread.start();
		}
	}
	
	/**
	 * 播放回放,该方法需要在当前直播已经开始的情况下才能调用
	 * @param time 回放时间
	 * @throws DWLiveException 
	 * @throws IOException 
	 */
	public void startPlayedBackPlay(int time) throws IOException, DWLiveException {
		// A dvr of 0 or less does nothing. Otherwise time is capped at dvr × 3600: with dvr 2,
		// 9000 becomes 7200 and 5000 stays 5000. playStream then adds the time query and reports
		// isPlayedBack(true).
		int dvr = roomInfo.getDvr();
		if(dvr > 0) {
			if(time > dvr * 3600) {
				playStream(dvr * 3600);
			} else {
				playStream(time);
			}
			
		}
	}
	
	/**
	 * 获取播放状态，正在播放，等待直播开始
	 * @return
	 */
	public PlayStatus getPlayStatus(){
		// Null until the first status is set by handlePlayStatus, playStream or the end-stream
		// handler.
		return playStatus;
	}
	
	/**
	 * 断开连麦
	 */
	public void disConnectSpeak() {
		// Delegates to rtcClient; before start there is none and the call does nothing.
		Log.e("DWLive", "onDisconnectSpeak2131 ");

		if(rtcClient != null) {
			rtcClient.disConnectSpeak();
		}	
	}
	
	/**
	 * Does nothing before login. It emits cancel_request_speak with the viewer's id and name, and
	 * only while a socket object exists.
	 */
	public void disConnectApplySpeak() {
		if(viewer == null) {
			return;
		}
		try {
			JSONObject requestSpeakJObject = new JSONObject();
			requestSpeakJObject.put("viewerId", viewer.getId());
			requestSpeakJObject.put("viewerName", viewer.getName());
			requestSpeakJObject.put("type", "audiovideo");
			if(socket != null){
				socket.emit("cancel_request_speak", requestSpeakJObject.toString());
			}
		} catch (JSONException e) {
			rtcListener.onSpeakError(e);
		}
	}
	
	/**
	 * 关闭摄像头
	 */
	public void closeCamera() {
		// Disposes the RTC client's media without removing it, so startRtcConnect can use it
		// again.
		if(rtcClient != null) {
			rtcClient.dispose();
		}
	}
	
	/**
	 * 开启rtc连接，默认为开启视频
	 */
	public void startRtcConnect() {
		// Defaults to audio and video, and does nothing until start has built rtcClient.
		if(rtcClient != null) {
			startRtcConnect(RtcClient.RtcConnectType.AUDIOVIDEO);
		}
	}

	 /**
     * 开启rtc连接
     * @param type 连麦类型
     */
	private void startRtcConnect(RtcClient.RtcConnectType type){
         // A missing or disconnected socket is reported through rtcListener instead of reaching
         // rtcClient.
         if(socket == null || !socket.connected()){
        	 rtcListener.onSpeakError(new DWLiveException(ErrorCode.NETWORK_ERROR, "socket未连接"));
        	 return;
         }
         rtcClient.startRtcConnect(type);
    }

	/**
	 * 重新开启播放器
	 * @throws IOException 
	 */
	public void restartVideo(Surface surface) throws IOException, DWLiveException {
		 // Requires a socket from start. Only while it is connected is the surface replaced and
		 // the stream replayed from the live edge with the current line, quality and mode.
		 if(socket.connected()){
		  this.surface = surface;
		  playStream(0);
		 }
	}

	/**
	 * Captured by connectSocket when RtcClient is built; changing them later does not reach that
	 * client.
	 */
	private SurfaceViewRenderer localRender;
	private SurfaceViewRenderer remoteRender;
	public void setRtcClientParameters(RtcClient.RtcClientListener rtcClientListener, SurfaceViewRenderer localRender, SurfaceViewRenderer remoteRender) {
		this.rtcListener = rtcClientListener;
		this.localRender = localRender;
		this.remoteRender = remoteRender;
	}
	
	/**
	 * 关闭上移显示的本地视频
	 */
	public void removeLocalRender() {
		if(rtcClient != null){
			rtcClient.removeLocalRender();
		}
	}

	/**
	 * Listener for speak errors and RTC events, set by setRtcClientParameters and passed into
	 * RtcClient.
	 */
	private RtcClient.RtcClientListener rtcListener;
	/**
	 * Set by onStartRollCall and sent back by sendRollCall.
	 */
	private String rollcallId;
	private String rollcallPublisherId;
	/**
	 * 销毁
	 */
	public void onDestroy() {
		// Releases view, player and listener references held by the shared instance; handlers
		// null-check listener and docView afterwards. It does not close the socket or the timer,
		// so stop should come first.
		if(rtcClient != null) {
			rtcClient.destroy();
		}
		listener = null;
		localRender = null;
		remoteRender = null;
		docView = null;
		context = null;
		mediaPlayer = null;
		rtcListener = null;		
	}
	
	/**
	 * 直播统计数据
	 */
	private void reportStatisticsParams() {
		// Sends the same four statistics values that playStream gives a DWLivePlayer. upid and
		// liveid come from the latest play-address reply.
		if(listener == null) {
			return;
		}
		Map<String, String> statisticsMap = new HashMap<String, String>();
		statisticsMap.put("userid", loginParams.get("userid"));
		statisticsMap.put("roomid", loginParams.get("roomid"));
		statisticsMap.put("liveid", playInfo.getLiveId());
		statisticsMap.put("upid", upid);
		listener.onStatisticsParams(statisticsMap);
	}
	/**
	 * 发送私聊信息
	 * @param toUserId 发送给谁
	 */
	public void sendPrivateChatMsg(String toUserId, String msg) {
	    // Sends to a chosen user with the fixed role "student" and a local "HH:mm:ss" timestamp,
	    // under the same permission and connection rules as public chat.
	    if(flagOff.equals(templateInfo.getChatView())) {
	        if(listener != null) {
	            listener.onInformation("您没有聊天的权限");
	        }
	        return;
	    }
	    if(socket.connected()) {
	        PrivateChatInfo info = new PrivateChatInfo();
	        info.setFromUserId(viewer.getId()).setFromUserName(viewer.getName())
	            .setFromUserRole("student").setToUserId(toUserId)
	            .setMsg(msg).setTime(currentTimeString());
	        socket.emit("private_chat", info.getPrivateChatJsonStr());
	    }
	}
	
	/**
	 * A new formatter on each call, using the device time zone, for example "14:05:09".
	 */
	private String currentTimeString() {
	    DateFormat format = new SimpleDateFormat("HH:mm:ss");
	    return format.format(new Date());
	}
	
	public String getAnnouncement() {
	    return announcement;
	}
	
	/**
	 * Stores the rollcall and publisher ids needed by sendRollCall, then reports the duration.
	 */
	public Emitter.Listener onStartRollCall = new Emitter.Listener() {
		
		@Override
		public void call(Object... args) {
			try {
				JSONObject jsonObject = new JSONObject(args[0].toString());
				int duration = jsonObject.getInt("duration");
				rollcallId = jsonObject.getString("rollcallId");
				rollcallPublisherId = jsonObject.getString("publisherId");
				if(listener != null) {
					listener.onRollCall(duration);
				}
			} catch (JSONException e) {
				Log.e("DWLive", e.getLocalizedMessage());
			}
		}
	};
	/**
	 * 签到
	 */
	public void sendRollCall() {
		// Before any rollcall event both ids are null, and JSONObject.put with a null value leaves
		// those keys out of the payload.
		if(socket.connected()) {
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("rollcallId", rollcallId);
				jsonObject.put("userId", viewer.getId());
				jsonObject.put("userName", viewer.getName());
				jsonObject.put("publisherId", rollcallPublisherId);
				socket.emit("answer_rollcall", jsonObject.toString());
			} catch (JSONException e) {
				Log.e("DWLive", e.getLocalizedMessage());
			}
		}
	}
	
	/**
	 * A malformed payload is logged and the callback is skipped; the callback itself carries no
	 * data.
	 */
	public Emitter.Listener onStartLottery = new Emitter.Listener() {
		
		@Override
		public void call(Object... args) {
			try {
				JSONObject jsonObject = new JSONObject(args[0].toString());
				if(listener != null) {
					listener.onStartLottery();
				}
			} catch (JSONException e) {
				Log.e("DWLive", e.getLocalizedMessage());
			}
		}
	};
	
	/**
	 * The viewer wins only when both id and name match its own. Other viewers get false with no
	 * code but still learn the winner's name.
	 */
	public Emitter.Listener onWinLottery = new Emitter.Listener() {
		
		@Override
		public void call(Object... args) {
			try {
				JSONObject jsonObject = new JSONObject(args[0].toString());
				String lotteryCode = jsonObject.getString("lotteryCode");
				String viewerId = jsonObject.getString("viewerId");
				String viewerName = jsonObject.getString("viewerName");
				if(listener != null) {
					if(viewer.getId().equals(viewerId) && viewer.getName().equals(viewerName)) {
						listener.onLotteryResult(true, lotteryCode, viewerName);					
					} else {
						listener.onLotteryResult(false, null, viewerName);
					}
				}
			} catch (JSONException e) {
				Log.e("DWLive", e.getLocalizedMessage());
			}
		}
	};
	
	/**
	 * Like the start event, the payload must be valid JSON for the callback to fire.
	 */
	public Emitter.Listener onStopLottery = new Emitter.Listener() {
		
		@Override
		public void call(Object... args) {
			try {
				JSONObject jsonObject = new JSONObject(args[0].toString());
				if(listener != null) {
					listener.onStopLottery();
				}
			} catch (JSONException e) {
				Log.e("DWLive", e.getLocalizedMessage());
			}
		}
	};
	/**
	 * Set by onStartVote and sent back by sendVoteResult.
	 */
	private String votePublisherId;
	private String voteId;
	/**
	 * Stores the vote and publisher ids for sendVoteResult, then reports the number of options and
	 * the vote type.
	 */
	public Emitter.Listener onStartVote = new Emitter.Listener() {
		
		@Override
		public void call(Object... args) {
			try {
				JSONObject jsonObject = new JSONObject(args[0].toString());
				int voteCount = jsonObject.getInt("voteCount");
				int voteType = jsonObject.getInt("voteType");
				voteId = jsonObject.getString("voteId");
				votePublisherId = jsonObject.getString("publisherId");
				if(listener != null) {
					listener.onVoteStart(voteCount, voteType);
				}
			} catch (JSONException e) {
				Log.e("DWLive", e.getLocalizedMessage());
			}
		}
	};
	/**
	 * Reports the end of voting; the payload must be valid JSON for the callback to fire.
	 */
	public Emitter.Listener onStopVote = new Emitter.Listener() {
		
		@Override
		public void call(Object... args) {
			try {
				JSONObject jsonObject = new JSONObject(args[0].toString());
				if(listener != null) {
					listener.onVoteStop();
				}
			} catch (JSONException e) {
				Log.e("DWLive", e.getLocalizedMessage());
			}
		}
	};
	/**
	 * Hands the raw result JSON to the listener without reading any field.
	 */
	public Emitter.Listener onVoteResult = new Emitter.Listener() {
		
		@Override
		public void call(Object... args) {
			try {
				JSONObject jsonObject = new JSONObject(args[0].toString());
				if(listener != null) {
					listener.onVoteResult(jsonObject);
				}
			} catch (JSONException e) {
				Log.e("DWLive", e.getLocalizedMessage());
			}
		}
	};
	
	/**
	 * 发送投票结果
	 */
	public void sendVoteResult(int voteOption) {
		// Sends the option exactly as given, with the ids from the last start_vote. It needs a
		// socket from start.
		if(socket.connected()) { 
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("voteId", voteId);
				jsonObject.put("voteOption", voteOption);
				jsonObject.put("publisherId", votePublisherId);
				socket.emit("reply_vote", jsonObject.toString());
			} catch (JSONException e) {
				Log.e("DWLive", e.getLocalizedMessage());
			}
		}
	}

	/**
	 * False by default. It is read at every URL build, so changing it mid-session affects only
	 * later requests and later logins.
	 */
	private boolean secure = false;
	public DWLive setSecure (boolean isSecure){
		this.secure = isSecure;
		return this;
	}
}

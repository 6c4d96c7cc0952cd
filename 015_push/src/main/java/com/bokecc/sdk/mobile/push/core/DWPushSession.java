/*
 * Runs one live-broadcast session as a lazily built singleton: it logs in over HTTP, optionally
 * resolves some RTMP nodes through an HTTP DNS service, speed-tests the nodes, opens a chat
 * socket, asks the server for a live id and then pushes camera video through PushClient. Control
 * passes from login → loginForView → curlWithNGB (once per HTTP DNS node) → prepareRtmpNodeSpeed →
 * testRtmpNodeSpeed; later setTextureView → prepare → start → getLiveId → pushStream; then the
 * connection listener's successful open → startLive → heartbeat. Login must finish before prepare,
 * because prepare builds the socket URL from the static login data, and setTextureView must come
 * before prepare. Many boolean flags and counters are shared between the main thread, HTTP
 * callbacks and several Timer threads, and they decide whether each timer reconnects, keeps
 * waiting or gives up. stop ends in stopAndRelease, which clears the singleton, so the next
 * getInstance builds a fresh session while the static login data stays.
 */
package com.bokecc.sdk.mobile.push.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.TextureView;

import com.bokecc.okhttp.Call;
import com.bokecc.okhttp.OkHttpClient;
import com.bokecc.okhttp.Request;
import com.bokecc.sdk.mobile.push.DWPushEngine;
import com.bokecc.sdk.mobile.push.client.PushClient;
import com.bokecc.sdk.mobile.push.filter.audio.VolumeFilter;
import com.bokecc.sdk.mobile.push.filter.video.BeautyFilter;
import com.bokecc.sdk.mobile.push.filter.video.VideoFilter;
import com.bokecc.sdk.mobile.push.chat.exception.ChatMsgIllegalException;
import com.bokecc.sdk.mobile.push.chat.listener.OnChatMsgListener;
import com.bokecc.sdk.mobile.push.chat.listener.OnChatRoomListener;
import com.bokecc.sdk.mobile.push.chat.listener.OnCustomMsgListener;
import com.bokecc.sdk.mobile.push.chat.model.ChatPrivate;
import com.bokecc.sdk.mobile.push.chat.model.ChatPublic;
import com.bokecc.sdk.mobile.push.core.listener.DWConnectionListener;
import com.bokecc.sdk.mobile.push.core.listener.DWOnPushStatusListener;
import com.bokecc.sdk.mobile.push.core.listener.OnLoginStatusListener;
import com.bokecc.sdk.mobile.push.entity.LiveCurrentInfo;
import com.bokecc.sdk.mobile.push.entity.LiveMessage;
import com.bokecc.sdk.mobile.push.entity.RoomInfo;
import com.bokecc.sdk.mobile.push.entity.RtmpNode;
import com.bokecc.sdk.mobile.push.entity.SpeedRtmpNode;
import com.bokecc.sdk.mobile.push.exception.DWPushException;
import com.bokecc.sdk.mobile.push.exception.DWResponseException;
import com.bokecc.sdk.mobile.push.http.HttpCallback;
import com.bokecc.sdk.mobile.push.http.HttpRequest;
import com.bokecc.sdk.mobile.push.http.HttpRequest.HttpRequestBuilder;
import com.bokecc.sdk.mobile.push.http.HttpUtil;
import com.bokecc.sdk.mobile.push.http.NetworkUtil;
import com.bokecc.sdk.mobile.push.logging.ELog;
import com.bokecc.sdk.mobile.push.tools.ClientParams;
import com.bokecc.sdk.mobile.push.tools.DWRtmpNodeTool;
import com.bokecc.sdk.mobile.push.tools.DeviceUtil;
import com.bokecc.sdk.mobile.push.tools.LiveJsonParser;
import com.bokecc.sdk.mobile.push.tools.LogUtil;
import com.bokecc.sdk.mobile.push.view.DWTextureView;
import com.bokecc.socket.client.Socket;
import com.bokecc.socket.emitter.Emitter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推流对外方法
 */
public class DWPushSession extends PushObservable {

	private static final String TAG = DWPushSession.class.getSimpleName();
	/**
	 * Set to null by stopAndRelease, so getInstance after a stop builds a new session with a new
	 * PushClient and executor.
	 */
	private static DWPushSession instance = null;
	private Context mContext = null; // 上下文
	private Handler mMainHandler; // 主线程handler
	private PushClient mClient = null; // 直播
	private DWTextureView mTextureView; // Preview
	private DWPushConfig mPushConfig; // 直播设置信息
	private DWOnPushStatusListener mOnPushStatusListener; // 推流状态监听
	private DWConnectionListener mConnectionListener; // 推流连接状态监听
	/**
	 * A single worker thread, so filter changes run in the order they are requested; once
	 * stopAndRelease shuts it down, doInThread drops further requests.
	 */
	private ExecutorService executors; // 滤镜操作

	/**
	 * Queue of URLs for login nodes that carry an HTTP DNS type; curlWithNGB always takes element
	 * 0 and removes it, so the queue is empty when the speed test starts.
	 */
	private ArrayList<String> mCurlRtmps = new ArrayList<String>();
	/**
	 * Reset at every login success and set true when any HTTP DNS lookup succeeds; the value is
	 * copied into every SpeedRtmpNode built afterwards.
	 */
	private boolean mUseNGB = false;

	/**
	 * curlWithNGB sends its lookups to this host and passes the node URL and options in request
	 * headers instead of the query.
	 */
	private final static String HOST_WS_HTTPDNS = "http://sdk.wscdns.com";
	private final static int WS_RETIP_NUM = 2; //获取rtmpwsip的个数
	private final static int WS_URL_TYPE = 3; //直接返回 ws://x.x.x.x:xxx/xxx 格式的ws地址

	private String mLiveId; // 直播ID
	/**
	 * Chooses which budget startTimingForPush counts against: 10 seconds before the first
	 * successful open, 5 minutes after it.
	 */
	private int mTimingType = 1; // 定时类型 -- 1. 登录定时 2. 推流定时
	private RtmpNode mRtmpNode;
	/**
	 * Numbered across main and spare nodes together, so getLiveId uses it as an index into the
	 * main list with the spares appended.
	 */
	private int mRecommendIndex = 0; // 推荐的节点索引
	private boolean isPrepareFlag = false; // 是否已调用过准备
	private boolean isStopPushNoExit = false; // 推流中断但未退出
	private boolean hasSendStartNotification = false; // 是否发送开始直播通知

	/**
	 * The login data is static, so it survives the instance being cleared by stopAndRelease; only
	 * release() clears part of it.
	 */
	private static LiveMessage mLiveMessage; // 登录信息
	private static ArrayList<SpeedRtmpNode> mSpeedRtmpNodes; // 测速推流节点
	private static ArrayList<SpeedRtmpNode> mSpareRtmpNodes; // 测速备用推流节点
	private static ArrayList<SpeedRtmpNode> mAllRtmpNodes; // 测速所有推流节点
	private static String mUserId; // 用户ID
	private static String mUserName; // 用户名
	private static String mRoomId; // 房间ID
	private static String mFromUserId; // 发送端用户ID
	private static String mFromUserName; // 用户名称
	private static final String FROM_USER_ROLE = "publisher"; // 用户角色
	/**
	 * The in-flight create or start request; start() returns at once while it is non-null, and
	 * every callback clears it.
	 */
	private volatile Call call;

	private boolean isPrepared = false; // 是否准备完毕
	private boolean isOpened = false; // Rtmp打开与否
	private boolean isConnected = false; // Rtmp连接与否
	private boolean isReconnect = false; // 是否正在重连
	/**
	 * Volatile because Timer and HTTP threads both read and write it; once true, a timeout "连接超时"
	 * is reported at most once until start() clears it.
	 */
	private volatile boolean isFailed = false; // 是否发送失败通知
	private boolean isPause = false; // 是否暂停
	private boolean isRestore = false; // 是否重新推流
	/**
	 * mLoginTimeout and mPusingTimeout grow by 5000 ms on each timer tick while offline;
	 * mStopPushTime grows by 3000 ms on each heartbeat while the push is broken.
	 */
	private long mLoginTimeout = 0; // 登录超时
	private long mPusingTimeout = 0; // 推流超时
	private long mStopPushTime = 0; // 暂停推流时长
	private Timer mPushTimeoutTimer; // 定时
	private Timer mRtmpOpenTimer; // Rtmp打开定时 -- 5秒时间内没有连上，执行重连
	/**
	 * -1 makes onCloseConnectionResult report nothing; stop() sets 0 and a failed start
	 * notification sets 1, and either of those tells every timer to stop.
	 */
	private int mCloseAction = -1; // 关闭执行动作
	private final static int RTMP_CLOSE_EXIT_ACTION = 0; // Rtmp正常关闭执行动作 -- 直接回收
	public final static int RTMP_CLOSE_NO_HEART_BEAT_ACTION = 1; // Rtmp心跳不可用回收
	private final static int RTMP_CLOSE_NO_ACTION = -1; // Rtmp初始化

	private final static int TIMING_TYPE_LOGIN = 1; // 登录定时
	private final static int TIMING_TYPE_PUSING = 2; // 推流定时

	/**
	 * Worked budgets: 10000 / 5000 gives login failure on the 2nd timer tick; 300000 / 5000 gives
	 * push failure on the 60th tick; 300000 / 3000 ends the heartbeat on the 100th beat.
	 */
	private final static long RTMP_LOGIN_RECONNECT_TIME_OUT = 10 * 1000; // 登录重连超时时长
	private final static long RTMP_PUSING_RECONNECT_TIME_OUT = 5 * 60 * 1000; // 连接推流超时时长
	private final static long RTMP_SINGLE_TIME_OUT = 5 * 1000; // 单个超时时长
	private final static long RTMP_STOP_PUSH_TIME_OUT = 5 * 60 * 1000; // 暂停推流时长
	private final static long HEART_BEAT_INTERVAL_TIME = 3 * 1000; // 心跳时间

	/**
	 * Filter settings are kept here so prepare() can build filters from them; stop() and
	 * onDestory() put them back to 1, 8, 2 and 3.
	 */
	private int mVolume = 1; // 静音配置
	private int mSkinSmooth = 8; // 美颜配置
	private int mWhitening = 2;
	private int mPink = 3;
	private boolean isBeauty = true;
	private boolean isWaterMask = false;
	private Bitmap mPic;
	private Rect mRect;

	/**
	 * Action codes passed to doInThread to pick the filter change that runs on the executor.
	 */
	private static final int FILTER_OPEN_BEAUTY = 0;
	private static final int FILTER_BEAUTY_OPTION = 1;
	private static final int FILTER_CLOSE_BEAUTY = 2;
	private static final int FILTER_ADD_ICON = 3;
	private static final int FILTER_REMOVE_ICON = 4;

	private Socket mSocket; // 聊天室
	private PushSocket mSocketManager;
	/**
	 * One object reused by loopForNet; each tick overwrites freeBufferPercent and passes the same
	 * instance to the listener.
	 */
	private LiveCurrentInfo info;
	/**
	 * The latest surface and its size are kept so onResume can restart the preview without waiting
	 * for a new surface callback.
	 */
	private SurfaceTexture mTexture;
	private int textureWidth;
	private int textureHeight;
	
	private DWPushSession() {
		// Reads its context from DWPushEngine, so the engine must already be initialised; the
		// main-looper handler is used to deliver listener callbacks on the UI thread.
		mContext = DWPushEngine.getInstance().getContext();
		mMainHandler = new Handler(Looper.getMainLooper());
		mClient = new PushClient();
		info = new LiveCurrentInfo();
		executors = Executors.newSingleThreadExecutor();
	}

	/**
	 * 获得单例
	 * 
	 * @return
	 */
	public static DWPushSession getInstance() {
		// Fails with code 1 before DWPushEngine.init(); otherwise builds the instance once under
		// the class lock, checking null again inside the lock.
		if (null == DWPushEngine.getInstance()) {
			throw new DWPushException(1,
					"没有调用DWPushEngine.init()");
		}
		if (instance == null) {
			synchronized (DWPushSession.class) {
				if (instance == null) {
					instance = new DWPushSession();
				}
			}
		}
		return instance;
	}

	/**
	 * 调用onResume
	 */
	public void onResume() {
		ELog.i(TAG, "onResume");
		// Acts only after onPause has set isPause; otherwise resuming does nothing.
		if (isPause) {
			if (mClient == null) {
				throw new NullPointerException("DWClient is null");
			}
			// mStopPushTime is added up by the heartbeat while the push is broken; once it reaches
			// 5 minutes, resuming is refused and only a failure is reported.
			if (mStopPushTime >= RTMP_STOP_PUSH_TIME_OUT) {
				ELog.e(TAG, " long time no push stream, resumed push failed");
				if (mOnPushStatusListener != null) {
					mOnPushStatusListener.onFailed("长时间没有推流");
				}
			} else {
				if (!isPrepared) {
					ELog.e(TAG, " resumed push failed");
					if (mOnPushStatusListener != null) {
						mOnPushStatusListener.onFailed("推流配置失败!!!");
					}
					return;
				}
				// Makes the next successful open switch the timer type to pushing, even when it is
				// already set.
				isRestore = true;
				// 打开预览
				if (mTexture != null) {
					boolean ret = mClient.startPreview(mTexture, textureWidth,
							textureHeight);
					// 预览打开失败
					if (!ret) {
						if (mOnPushStatusListener != null) {
							mOnPushStatusListener.onFailed("预览失败，请检查相机权限！！！");
						}
					}
				}
				// Reopens RTMP with the rtmpPath chosen earlier by getLiveId, then rebuilds the
				// chat socket because onPause closed it.
				pushStream();
				String speaker_complete_url = getCompletePushUrl(mLiveMessage);
				mSocket = mSocketManager.createSocket(speaker_complete_url);
				loginForPush();
			}
			isPause = false;
		}
	}

	/**
	 * 调用onPause
	 */
	public void onPause() {
		ELog.i(TAG, "onPause");
		// Skipped after stop() has set the exit action, because the stream has already been
		// released then.
		if (mCloseAction != RTMP_CLOSE_EXIT_ACTION) {
			if (mClient != null) {
				mClient.stopStream();
				mClient.stopPreview();
			}
			if (mSocketManager != null)
				mSocketManager.close();
			isPause = true;
		}
	}

	/**
	 * 调用onDestory
	 */
	public void onDestory() {
		ELog.i(TAG, "onDestory");
		// Sets the flags and filter levels back to their defaults so that a later prepare and
		// start begin from a clean state.
		isConnected = false;
		isPause = false;
		isPrepared = false;
		isPrepareFlag = false;
		isStopPushNoExit = false;
		mVolume = 1;
		mSkinSmooth = 8;
		mWhitening = 2;
		mPink = 3;
		if (mClient != null) {
			mClient.destroy();
		}
		// With NO_ACTION, a close callback that arrives late is ignored instead of being passed to
		// the listener.
		mCloseAction = RTMP_CLOSE_NO_ACTION;
		mTimingType = TIMING_TYPE_LOGIN;
		mOnChatMsgListener = null;
		if (mTo != null) {
			mTo.clear();
			mTo = null;
		}
		if (mSocketManager != null) {
			mSocketManager.close();
			mSocketManager = null;
		}
		// Cancels a pending create or start request, so its response cannot restart a session that
		// has just been torn down.
		if (call != null) {
			if(!call.isCanceled()){
				call.cancel();
			}
			call = null;
		}
	}

	/**
	 * 登录
	 * 
	 * @param userId
	 * @param roomId
	 * @param userName
	 * @param userToken
	 * @param mLoginInfoListener
	 * @throws DWPushException
	 */
	public void login(String userId, String roomId, String userName, String userToken, OnLoginStatusListener mLoginInfoListener) throws DWPushException {
		// All four values must be non-empty, or code 2 is thrown; the ids are stored first because
		// loginForView reads mUserId and mRoomId.
		if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(roomId) && !TextUtils.isEmpty(userName) && !TextUtils.isEmpty(userToken)) {
			mUserId = userId;
			mUserName = userName;
			mRoomId = roomId;
			loginForView(userName, userToken, mLoginInfoListener);
		} else {
			throw new DWPushException(2,
					"参数有空值");
		}
	}

	/**
	 * 登录通道服务器
	 * 
	 * @param userName
	 * @param userToken
	 * @param mLoginInfoListener
	 */
	private void loginForView(String userName, String userToken, final OnLoginStatusListener mLoginInfoListener) {
		// Sends the login with role "0" plus the common client parameters added by ClientParams.
		Map<String, String> params = new HashMap<String, String>();
		params.put("userid", mUserId);
		params.put("roomid", mRoomId);
		params.put("role", "0");
		params.put("name", userName);
		params.put("passwd", userToken);
		ClientParams.addCommonParams(params);
		HttpRequest request = new HttpRequestBuilder()
				.url("https://login.live-service.example/api/view/login/publisher").params(params).build();

		HttpUtil.send(DWPushEngine.getInstance().getContext(), request,
				new HttpCallback() {

					@Override
					public void onFailure(int code, final String message) {
						// A transport failure is reported as code 3 on the main thread.
						mMainHandler.post(new Runnable() {
							@Override
							public void run() {
								if (mLoginInfoListener != null) {
									mLoginInfoListener
											.failed(new DWPushException(
													3,
													message));
								}
							}
						});
					}

					@Override
					public void onSuccess(String response) {
						// Clears the flag because a new node list is being built; the node lists
						// are recreated so that an earlier login's nodes are not carried over.
						mUseNGB = false;
						try {
							mLiveMessage = LiveJsonParser.parseLiveMessage(response);
							mSpeedRtmpNodes = new ArrayList<SpeedRtmpNode>();
							mSpareRtmpNodes = new ArrayList<SpeedRtmpNode>();
							mFromUserId = mLiveMessage.getPublisher().getId();
							mFromUserName = mLiveMessage.getPublisher().getName();
							// Only nodes with a non-empty HTTP DNS type are queued for lookup; if
							// none are, the speed test starts at once.
							for (RtmpNode node : mLiveMessage.getRtmpNodes()) {
								if(node.getHttpDNSType() != null && !node.getHttpDNSType().isEmpty()){
									mCurlRtmps.add(node.getUrl());
								}
							}
							if(mCurlRtmps.size() > 0){
								curlWithNGB(mLoginInfoListener);
							}else{
								prepareRtmpNodeSpeed(mLoginInfoListener);
							}
						} catch (DWResponseException dre) {
							// Parse errors are reported as code 4 straight from the HTTP callback
							// thread, without posting to the main handler.
							LogUtil.i(TAG, dre.getCode() + "-" + dre.getMessage());
							dre.printStackTrace();
							if (mLoginInfoListener != null) {
								mLoginInfoListener.failed(new DWPushException(
										4,
										dre.getMessage()));
							}
						} catch (JSONException je) {
							if (mLoginInfoListener != null) {
								mLoginInfoListener.failed(new DWPushException(
										4,
										je.getMessage()));
							}
						}
					}
				});
	}

	/*判断是否开启NGB模式
	*/
	private boolean isNGBMode(){
		return mUseNGB;
	}
	
	/**
	 * 准备节点测速
	 */
	private void prepareRtmpNodeSpeed(OnLoginStatusListener mLoginInfoListener) {
		// The index carries on from the main nodes into the spare nodes, for example 3 main nodes
		// get 0–2 and 2 spares get 3–4, matching the combined list in getLiveId and
		// getAllRtmpNodes.
		int index = 0;
		for (RtmpNode node : mLiveMessage.getRtmpNodes()) {
			SpeedRtmpNode mSpeedRtmpNode = new SpeedRtmpNode();
			mSpeedRtmpNode.setIndex(index++);
			mSpeedRtmpNode.setComplete(false);
			mSpeedRtmpNode.setTimeOut(false);
			mSpeedRtmpNode.setRecommend(false);
			mSpeedRtmpNode.setConnectTime(0);
			mSpeedRtmpNode.setDesc(node.getDesc());
			mSpeedRtmpNode.setRtmpPath(node.getUrl() + "_speedtest"
					+ "?token=" + node.getToken());
			mSpeedRtmpNode.setNGBMode(isNGBMode());
			mSpeedRtmpNode.setSpareNode(false);
			mSpeedRtmpNodes.add(mSpeedRtmpNode);
		}

		if (mLiveMessage.getSpareNode() != null
				&& mLiveMessage.getSpareNode().size() > 0) {
			LogUtil.e(TAG, "推流备用节点数："
					+ mLiveMessage.getSpareNode().size());
			for (RtmpNode node : mLiveMessage.getSpareNode()) {
				SpeedRtmpNode mSpeedSpareRtmpNode = new SpeedRtmpNode();
				mSpeedSpareRtmpNode.setIndex(index++);
				mSpeedSpareRtmpNode.setComplete(false);
				mSpeedSpareRtmpNode.setTimeOut(false);
				mSpeedSpareRtmpNode.setRecommend(false);
				mSpeedSpareRtmpNode.setConnectTime(0);
				mSpeedSpareRtmpNode.setDesc(node.getDesc());
				mSpeedSpareRtmpNode.setRtmpPath(node.getUrl()
						+ "_speedtest" + "?token=" + node.getToken());
				mSpeedSpareRtmpNode.setNGBMode(isNGBMode());
				mSpeedSpareRtmpNode.setSpareNode(true);
				mSpareRtmpNodes.add(mSpeedSpareRtmpNode);
			}
		}
		// DWRtmpNodeTool is given both lists before the test, and the test runs on those lists.
		DWRtmpNodeTool.setRtmpNodes(mSpeedRtmpNodes);
		DWRtmpNodeTool.setSpareNodes(mSpareRtmpNodes);
		testRtmpNodeSpeed(mLoginInfoListener);
	}

	/**
	 * 测速节点
	 */
	private void testRtmpNodeSpeed(final OnLoginStatusListener mLoginInfoListener) {
		DWRtmpNodeTool.testSpeedForRtmpNodes(new DWRtmpNodeTool.OnTestSpeedFinishListener() {
			@Override
			public void onFinish(ArrayList<SpeedRtmpNode> rtmpNodes) {
				// Takes the first node marked as recommended; if none is marked, mRecommendIndex
				// keeps its earlier value, which starts at 0.
				for (SpeedRtmpNode node : rtmpNodes) {
					if (node.isRecommend()) {
						mRecommendIndex = node.getIndex();
						break;
					}
				}

				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mLoginInfoListener != null) {
							mLoginInfoListener.successed();
						}
					}
				});
			}

			@Override
			public void onError(final String message) {
				// A failed speed test fails the login with code 7 on the main thread.
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mLoginInfoListener != null) {
							mLoginInfoListener
									.failed(new DWPushException(
											7,
											message));
						}
					}
				});
			}
		});
	}

	private void curlWithNGB(final OnLoginStatusListener listener){
		// Always works on the head of the queue, and each callback removes it, so the nodes are
		// resolved one at a time in login order.
		final String rtmpUrl = mCurlRtmps.get(0);
		// A new client with 2-second connect, read and write timeouts, so a slow lookup fails
		// quickly and falls through to the next node.
		OkHttpClient client = new OkHttpClient.Builder()
		.connectTimeout(2, TimeUnit.SECONDS)
		.readTimeout(2, TimeUnit.SECONDS)
		.writeTimeout(2, TimeUnit.SECONDS)
		.build();

		Request request = new Request.Builder()
		.url(HOST_WS_HTTPDNS)
		.addHeader("WS_URL", rtmpUrl)
        .addHeader("WS_RETIP_NUM", String.valueOf(WS_RETIP_NUM))
        .addHeader("WS_URL_TYPE", String.valueOf(WS_URL_TYPE))
        .build();
		
        HttpUtil.send(client, request, new HttpCallback(){

        	@Override
			public void onFailure(int code, String message){
				// A failed lookup only drops that node from the queue; the login goes on with the
				// next node or with the speed test.
				mCurlRtmps.remove(0);
				if(mCurlRtmps.size() == 0){
					prepareRtmpNodeSpeed(listener);
				}else{
					if(mCurlRtmps.size() > 0){
						curlWithNGB(listener);
					}
				}
		}

		@Override
		public void onSuccess(String response) {
			// Each line of the reply becomes one node; String.split drops trailing empty strings,
			// so a final newline adds no empty node.
			String[] rtmps = response.split("\n");
			ArrayList<RtmpNode> pnodes = new ArrayList<RtmpNode>();
			for (RtmpNode pnode : mLiveMessage.getRtmpNodes()) {
				// The matching parent is replaced in place by its resolved copies, which keep its
				// fields; for example parent "A" with two lines gives "A.0" and "A.1" with type
				// "ws", in the same position.
				if (pnode.getUrl().equals(rtmpUrl)){
					for (int i = 0; i < rtmps.length; i++) {
						RtmpNode node = new RtmpNode();
						node.setApp(pnode.getApp());
						node.setUrl(rtmps[i]);
						node.setDesc(pnode.getDesc() + "." + i);
						node.setHost(pnode.getHost());
						node.setIndex(pnode.getIndex());
						node.setToken(pnode.getToken());
						node.setNodeId(pnode.getNodeId());
						node.setHttpDNSType("ws");
						pnodes.add(node);
					}
					mUseNGB = true;
				}else{
					pnodes.add(pnode);
				}
			}
			// The expanded list replaces the login nodes, so later lookups and the speed test see
			// resolved entries; those are not queued again because the queue was filled once at
			// login.
			mLiveMessage.setRtmpNodes(pnodes);
			mCurlRtmps.remove(0);
			if(mCurlRtmps.size() == 0){
				prepareRtmpNodeSpeed(listener);
			}else{
				if(mCurlRtmps.size() > 0){
					curlWithNGB(listener);
				}
			}
		}
		});
	}
	
	private String getCompletePushUrl(LiveMessage mLiveMessage) {
		// Needs a finished login, since it reads mLiveMessage; a null argument throws
		// NullPointerException.
		String result = "";
		String scheme = "";
		if (DWPushEngine.getInstance().isSecure()) {
			scheme = "https://";
		} else {
			scheme = "http://";
		}
		result = scheme + mLiveMessage.getPushUrl() + "/" + mRoomId
				+ "?sessionid=" + mLiveMessage.getPublisher().getSessionId()
				+ "&platform=2&terminal=1";
		return result;
	}

	private void loginForPush() {
		mSocketManager.connect(mOnConnectedListener);
	}

	/**
	 * Event handlers are registered from onConnecting, before the connection completes;
	 * onConnected adds nothing.
	 */
	private PushSocket.ConnectionListener mOnConnectedListener = new PushSocket.ConnectionListener() {
		@Override
		public void onConnected() {
		}

		@Override
		public void onConnecting() {
			onKickOutEvent();
			onChatEvent();
			onRoomCountEvent();
		}
	};

	private final static String BASE_KICK_OUT = "kick_out";

	// 踢出事件
	private void onKickOutEvent() {
		// 踢出事件广播
		mSocket.on(BASE_KICK_OUT, new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				// The kick-out payload is ignored; observers registered on PushObservable are
				// notified on the main thread.
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						notifyObservers();
					}
				});
			}
		});
	}

	// ------------------ 聊天KEY-----------------------
	private OnChatRoomListener mOnChatRoomListener;
	/**
	 * Time of the last room-count request, used by getRoomUserCount to throttle requests.
	 */
	private long mPreTime = 0; // 获取时间间隔

	/**
	 * 设置聊天室监听对象
	 * 
	 * @param mOnChatRoomListener
	 */
	public void setOnChatRoomListener(OnChatRoomListener mOnChatRoomListener) {
		this.mOnChatRoomListener = mOnChatRoomListener;
	}

	/**
	 * 获取聊天室实时人数
	 */
	public synchronized void getRoomUserCount() {
		// Requests inside 5000 ms of the last sent one are dropped silently; for example calls at
		// 0, 3000 and 6000 ms send at 0 and 6000. The count arrives later through
		// onRoomCountEvent.
		long mCurTime = System.currentTimeMillis();
		if (mCurTime - mPreTime >= 5000) {
			mPreTime = mCurTime;
			mSocket.emit(CHAT_ROOM_COUNT);
		}
	}

	/***
	 * 获取发送端用户Id
	 * 
	 * @return userId
	 */
	public String getUserId() {
		// Returns the publisher id from the login reply, not the userId passed to login.
		return mFromUserId;
	}

	private OnChatMsgListener mOnChatMsgListener;
	private OnCustomMsgListener mCustomMsgListener; // 自定义消息Listener

	private static final String CHAT_MSG_EVENT_TO_ALL = "chat_message"; // 公聊
	private static final String CHAT_MSG_EVENT_TO_ONE = "private_chat"; // 私聊
	private static final String CHAT_MSG_EVENT_ONE_SELF = "private_chat_self"; // 自己的私聊
	private static final String CHAT_MSG_EVENT_CUSTOM = "custom_message"; // 自定义消息
	private static final String CHAT_ROOM_COUNT = "room_user_count"; // 房间个数
	/**
	 * Maps recipient id to name for private chats; sendMsgToOne fills it, and the self-echo
	 * handler reads it; start() creates it and onDestory() clears it.
	 */
	private ConcurrentHashMap<String, String> mTo; // 私聊需要缓存对象

	/**
	 * 设置聊天监听器
	 * 
	 * @param mOnChatMsgListener
	 */
	public void setOnChatMsgListener(OnChatMsgListener mOnChatMsgListener) {
		this.mOnChatMsgListener = mOnChatMsgListener;
	}

	/**
	 * 自定义消息监听器
	 * 
	 * @param mCustomMsgListener
	 */
	public void setOnCustomMsgListener(OnCustomMsgListener mCustomMsgListener) {
		this.mCustomMsgListener = mCustomMsgListener;
	}

	/**
	 * 发送聊天消息 --公聊
	 * 
	 * @param msg
	 * @throws ChatMsgIllegalException
	 */
	public void sendChatMsgToAll(String msg) throws ChatMsgIllegalException {
		// Validates first, so an empty or oversized message throws before anything is sent; public
		// messages go out as raw text.
		dealWithMsg(msg);
		sendMsg(CHAT_MSG_EVENT_TO_ALL, msg);
	}

	/***
	 * 发送消息给某人 --私聊
	 * 
	 * @param toUserId
	 * @param toUserName
	 * @param msg
	 */
	public void sendMsgToOne(String toUserId, String toUserName, String msg) throws ChatMsgIllegalException{
		// Sending to yourself, compared without case, returns quietly without validating or
		// sending.
		if (mFromUserId.equalsIgnoreCase(toUserId))
			return;
		dealWithMsg(msg);
		// The time stamp is local wall-clock HH:mm:ss, taken when the message is sent.
		String time = new SimpleDateFormat("HH:mm:ss", Locale.getDefault())
				.format(System.currentTimeMillis());
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("fromuserid", mFromUserId);
			jsonObj.put("fromusername", mFromUserName);
			jsonObj.put("fromuserrole", FROM_USER_ROLE);
			jsonObj.put("touserid", toUserId);
			jsonObj.put("msg", msg);
			jsonObj.put("time", time);
			// The name is cached so the private_chat_self echo can be shown with the recipient's
			// name, which dealWithPrivateMsg looks up by id.
			mTo.put(toUserId, toUserName);
			sendMsg(CHAT_MSG_EVENT_TO_ONE, jsonObj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void dealWithMsg(String msg) throws ChatMsgIllegalException {
		// Null or empty text is rejected, and so is anything over 300 chars; exactly 300 is
		// allowed.
		if (TextUtils.isEmpty(msg))
			throw new ChatMsgIllegalException("禁止发送空消息");
		if (msg.length() > 300)
			throw new ChatMsgIllegalException("聊天内容超出字符限制");
	}

	private void sendMsg(String eventName, String msg) {
		// An empty event name throws; an empty payload is allowed, and the heartbeat sends one.
		if (TextUtils.isEmpty(eventName))
			throw new NullPointerException();
		LogUtil.i(TAG, msg);
		mSocket.emit(eventName, msg);
	}

	// 房间人数信息
	private void onRoomCountEvent() {
		mSocket.on(CHAT_ROOM_COUNT, new Emitter.Listener() {
			@Override
			public void call(Object... arg0) {
				// The first argument is cast to String; only all-digit text is passed on, so "12"
				// gives 12, and "" or "-1" is only logged.
				final String count = (String) arg0[0];
				if (!TextUtils.isEmpty(count) && count.matches("[0-9]+")) {
					mMainHandler.post(new Runnable() {
						@Override
						public void run() {
							if (mOnChatRoomListener != null) {
								mOnChatRoomListener.onRoomUserCountUpdate(Integer.parseInt(count));
							}
						}
					});
				} else {
					LogUtil.e(TAG, "room user count data is error");
				}
			}
		});
	}

	// Chat Event
	private void onChatEvent() {
		// 公聊事件广播
		mSocket.on(CHAT_MSG_EVENT_TO_ALL, new Emitter.Listener() {
			@Override
			public void call(Object... arg0) {
				// The third listener argument tells whether this publisher sent the message. Parse
				// failures are printed and the message is dropped.
				final String message = (String) arg0[0];
				try {
					final ChatPublic chat = LiveJsonParser
							.parsePublicMsg(message);
					mMainHandler.post(new Runnable() {
						@Override
						public void run() {
							if (mOnChatMsgListener != null) {
								mOnChatMsgListener.onReceivedPublic(chat
										.getFrom(), chat.getMsg(),
										mFromUserId.equals(chat.getFrom()
												.getUserId()));
							}
						}
					});

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		// 私聊事件广播
		mSocket.on(CHAT_MSG_EVENT_TO_ONE, new Emitter.Listener() {
			@Override
			public void call(Object... arg0) {
				final String message = (String) arg0[0];
				// The other user's private messages and this publisher's own echoes share one
				// handler, told apart by the isSelf flag.
				dealWithPrivateMsg(message, false);
			}
		});

		mSocket.on(CHAT_MSG_EVENT_ONE_SELF, new Emitter.Listener() {
			@Override
			public void call(Object... arg0) {
				final String message = (String) arg0[0];
				dealWithPrivateMsg(message, true);
			}
		});

		// 自定义消息
		mSocket.on(CHAT_MSG_EVENT_CUSTOM, new Emitter.Listener() {
			@Override
			public void call(Object... arg0) {
				final String message = (String) arg0[0];
				try {
					final String customMsg = LiveJsonParser
							.parseCustomMessage(message);
					// A custom message whose parsed result is empty is dropped without a callback.
					if (!TextUtils.isEmpty(customMsg)) {
						mMainHandler.post(new Runnable() {
							@Override
							public void run() {
								if (mCustomMsgListener != null) {
									mCustomMsgListener.onReceived(customMsg);
								}
							}
						});
					}
				} catch (JSONException e) {
					LogUtil.e(TAG, "parseCustomMessage - " + e.getMessage());
				}
			}
		});
	}

	private void dealWithPrivateMsg(final String message, final boolean isSelf) {
		// Parsing happens on the main thread, so any exception, including a missing cache entry
		// for a self echo, goes to onError.
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					ChatPrivate chat = LiveJsonParser.parsePrivateMsg(message);
					if (isSelf) {
						// For an own echo, the recipient name is taken from the cache; an id that
						// was never cached gives a null name.
						String toUserName = mTo.get(chat.getTo().getUserId());
						chat.getTo().setUserName(toUserName);
					}
					if (mOnChatMsgListener != null) {
						mOnChatMsgListener.onReceivedPrivate(chat.getFrom(),
								chat.getTo(), chat.getMsg(), isSelf);
					}
				} catch (Exception e) {
					if (mOnChatMsgListener != null) {
						String errMessage = e.getMessage();
						// An exception without a message falls back to a fixed text, so onError
						// always receives non-empty text.
						if (TextUtils.isEmpty(errMessage))
							errMessage = "未知的错误信息";
						mOnChatMsgListener.onError(errMessage);
					}
				}
			}
		});
	}

	public void release() {
		// Clears the login data, after which getLiveRoomName and the similar getters throw "please
		// login"; mUserName and the spare node list are left as they are.
		mLiveMessage = null;
		mUserId = null;
		mRoomId = null;
		mFromUserName = null;
		mFromUserId = null;
		mSpeedRtmpNodes = null;
	}

	// ------------------连接发送------------------------------------
	private void initSurfaceTextureListener() {
		mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture surface) {

			}

			@Override
			public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
					int width, int height) {
				// A size change only records the new size and tells the client; the preview keeps
				// running.
				mTexture = surface;
				textureWidth = width;
				textureHeight = height;
				if (mClient != null) {
					mClient.updatePreviewSize(width, height);
				}
			}

			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture surface,
					int width, int height) {
				mTexture = surface;
				textureWidth = width;
				textureHeight = height;
				// 打开预览
				if (mClient != null) {
					// A failed preview start is reported as a push failure, since the camera could
					// not be opened.
					boolean ret = mClient.startPreview(surface, width, height);
					// 预览打开失败
					if (!ret) {
						if (mOnPushStatusListener != null) {
							mOnPushStatusListener.onFailed("预览失败，请检查相机权限！！！");
						}
					}
				}
			}

			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
				// Clearing mTexture makes onResume skip restarting the preview; returning true
				// lets the view release the texture.
				mTexture = null;
				if (mClient != null) {
					mClient.stopPreview();
				}
				return true;
			}
		});
	}

	/**
	 * 初始化连接监听
	 */
	private void initConnectListener() {
		mConnectionListener = new DWConnectionListener() {

			@Override
			public void onOpenConnectionResult(int result) {
				// Any open result, success or not, counts as the open having happened, so the
				// 5-second open timer stops; clearing isReconnect lets the next reconnect run.
				isOpened = true; // 已经建立连接
				isReconnect = false; // 避免重复的重连尝试
				// 取消定时
				if (mPushTimeoutTimer != null) {
					mPushTimeoutTimer.cancel();
					mPushTimeoutTimer = null;
				}
				if (mRtmpOpenTimer != null) {
					mRtmpOpenTimer.cancel();
					mRtmpOpenTimer = null;
				}
				// Result 0 is success: the push timeout count is reset and the broken-push state
				// is cleared, so the heartbeat stops counting.
				if (result == 0) {
					isConnected = true;
					mPusingTimeout = 0;
					isStopPushNoExit = false;
					// The start notification is sent once per live id; getLiveId clears the flag
					// and startLive sets it again when it succeeds.
					if (!hasSendStartNotification) {
						startLive();
					}
					// 登录定时
					if (mTimingType == TIMING_TYPE_LOGIN || isRestore) {
						isRestore = false;
						mTimingType = TIMING_TYPE_PUSING;
					}
					if (mOnPushStatusListener != null) {
						mOnPushStatusListener.onSuccessed();
					}
				} else {
					// 重连
					if (NetworkUtil.isNetworkAvailable(mContext)) {
						reconnect();
					} else { // 没网，进行定时
						if (mOnPushStatusListener != null) {
							mOnPushStatusListener.onDisconnected();
						}
						startTimingForPush(mTimingType);
					}
				}
			}

			@Override
			public void onWriteError(int errorCode) {
				// Only error code 9 is handled; all other write errors are ignored here.
				if (errorCode == 9) {
					// 推流状态变为连接中
					if (mOnPushStatusListener != null && isConnected) {
						mOnPushStatusListener.onDisconnected();
					}
					isConnected = false;
					// 出错停止推流
					if (mClient != null)
						mClient.stopStream();
					// 重连
					if (NetworkUtil.isNetworkAvailable(mContext)) {
						LogUtil.i(TAG, "onWirteError - reconnect");
						reconnect();
					} else {
						LogUtil.i(TAG, "onWirteError - startTimeing");
						startTimingForPush(mTimingType);
					}
					ELog.i(TAG, "onWriteError isStopPushNoExit");
					// Marking the push as broken makes the heartbeat add up outage time toward the
					// 5-minute limit.
					isStopPushNoExit = true; // 出错重连，防止碰到最大上线不退出
				}
			}

			@Override
			public void onCloseConnectionResult(int result) {
				// 关闭连接 -- 回调推流状态，防止异常退出
				isStopPushNoExit = true;
				isConnected = false;
				if (mCloseAction == RTMP_CLOSE_NO_ACTION) {
					return;
				}
				if (mOnPushStatusListener != null) {
					mOnPushStatusListener.onClosed(mCloseAction);
				}
			}
		};
	}

	/**
	 * 重连
	 */
	private void reconnect() {
		ELog.i(TAG, "reconnect");
		// Runs on the main thread; isReconnect blocks later requests from write errors and timers
		// until the next open result clears it, so they cause one restart.
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (isReconnect) {
					return;
				}
				if (mClient != null) {
					// The old stream is stopped before pushStream reopens it with the same path.
					mClient.stopStream();
					isReconnect = true;
					pushStream();
					if (mOnPushStatusListener != null) {
						mOnPushStatusListener.onReconnect();
					}
				}
			}
		});
	}

	/**
	 * 开启定时器
	 */
	private void startTimingForPush(final int type) {
		// Only one timeout timer exists at a time; a new call cancels the old one and starts
		// counting again.
		if (mPushTimeoutTimer != null) {
			mPushTimeoutTimer.cancel();
		}
		mPushTimeoutTimer = new Timer();
		TimerTask mSimpleTimerTask = new TimerTask() {
			@Override
			public void run() {
				// 如果成功连接云服务器或者主动退出，停止定时
				if (isConnected || mCloseAction == RTMP_CLOSE_EXIT_ACTION
						|| mCloseAction == RTMP_CLOSE_NO_HEART_BEAT_ACTION) {
					if (mPushTimeoutTimer != null) {
						mPushTimeoutTimer.cancel();
						mPushTimeoutTimer = null;
					}
					return;
				}

				// 超时时长
				// 网络打开，重连，关闭定时器
				if (NetworkUtil.isNetworkAvailable(mContext)) {
					reconnect();
					if (mPushTimeoutTimer != null) {
						mPushTimeoutTimer.cancel();
						mPushTimeoutTimer = null;
					}
				} else { // 进行定时
					if (type == TIMING_TYPE_LOGIN) {
						// Login budget: 5000 ms per tick, so the second offline tick reaches 10000
						// and fails the push.
						mLoginTimeout += RTMP_SINGLE_TIME_OUT;
						if (mLoginTimeout >= RTMP_LOGIN_RECONNECT_TIME_OUT) {
							mMainHandler.post(new Runnable() {
								public void run() {
									// 取消连接
									if (mPushTimeoutTimer != null) {
										mPushTimeoutTimer.cancel();
										mPushTimeoutTimer = null;
									}
									if (mOnPushStatusListener != null
											&& !isFailed) {
										mOnPushStatusListener
												.onFailed("连接超时");
										isFailed = true;
									}
								}
							});
						}
					} else if (type == TIMING_TYPE_PUSING) {
						// Pushing budget: the 60th offline tick reaches 300000 ms; mPusingTimeout
						// goes back to 0 on the next successful open.
						mPusingTimeout += RTMP_SINGLE_TIME_OUT;
						if (mPusingTimeout >= RTMP_PUSING_RECONNECT_TIME_OUT) {
							mMainHandler.post(new Runnable() {
								public void run() {
									// 取消连接
									if (mPushTimeoutTimer != null) {
										mPushTimeoutTimer.cancel();
										mPushTimeoutTimer = null;
									}
									if (mOnPushStatusListener != null
											&& !isFailed) {
										mOnPushStatusListener
												.onFailed("连接超时");
										isFailed = true;
									}
								}
							});
						}
					}
				}
			}
		};
		// The first check runs 5 seconds after scheduling, then every 5 seconds.
		mPushTimeoutTimer.schedule(mSimpleTimerTask, RTMP_SINGLE_TIME_OUT,
				RTMP_SINGLE_TIME_OUT);
	}

	private void startTimingForOpenRtmp() {
		// Fires once, 5 seconds after pushStream; if no open result has arrived, it reconnects, or
		// when offline it starts the repeating timer with the login budget.
		mRtmpOpenTimer = new Timer();
		TimerTask mOpenTimerTask = new TimerTask() {
			@Override
			public void run() {
				if (isOpened || isConnected
						|| mCloseAction == RTMP_CLOSE_EXIT_ACTION
						|| mCloseAction == RTMP_CLOSE_NO_HEART_BEAT_ACTION) {
					if (mRtmpOpenTimer != null) {
						mRtmpOpenTimer.cancel();
						mRtmpOpenTimer = null;
					}
					return;
				}
				if (NetworkUtil.isNetworkAvailable(mContext)) {
					LogUtil.i(TAG, "open rtmp - resonnect");
					reconnect();
					if (mRtmpOpenTimer != null) {
						mRtmpOpenTimer.cancel();
						mRtmpOpenTimer = null;
					}
				} else {
					LogUtil.e(TAG, "open rtmp - starttiming");
					startTimingForPush(TIMING_TYPE_LOGIN);
				}
			}
		};
		mRtmpOpenTimer.schedule(mOpenTimerTask, RTMP_SINGLE_TIME_OUT);
	}

	/*
	 * 推流SDK设置推流流路径 -- 开始推流
	 */
	private void pushStream() {
		// isOpened is cleared first so the open timer can tell whether this attempt got an open
		// callback.
		isOpened = false;
		startTimingForOpenRtmp();
		// Uses the path set by getLiveId, so getLiveId must succeed before the first push.
		mClient.startStream(mPushConfig.rtmpPath);
		ELog.i(TAG, "pushStream");
		loopForNet();
	}

	private Timer mNet;

	private void loopForNet() {
		// Started only once per session; stopAndRelease cancels it and clears it.
		if (mNet != null)
			return;

		mNet = new Timer();
		// Sends buffer status to the listener first after 10 s, then every 3 s.
		mNet.schedule(new TimerTask() {
			@Override
			public void run() {
				if (mClient != null) {
					info.freeBufferPercent = mClient.getFreeBufferPercent();
					if (mOnPushStatusListener != null) {
						mOnPushStatusListener.onCurrentInfo(info);
					}
				}
			}
		}, 10000, 3000);
	}

	private void buildParams(Map<String, String> params) {
		// mRtmpNode must already be chosen by getLiveId, or this throws NullPointerException.
		String nodeId = mRtmpNode.getNodeId();
		params.put("userid", mUserId);
		params.put("roomid", mRoomId);
		params.put("nodeid", nodeId);
		// 推流发起终端类型
		params.put("devicetype", "2");
		// 手机型号
		params.put("devicename", Build.MODEL);
		// 系统版本，不超过50个字符
		params.put("kernelversion",
				Build.VERSION.RELEASE.length() < 50 ? Build.VERSION.RELEASE
						: Build.VERSION.RELEASE.substring(0, 49));
		// 系统版本号，不超过50个字符
		params.put("systemversion",
				Build.DISPLAY.length() < 50 ? Build.DISPLAY : Build.DISPLAY
						.substring(0, 49));
		params.put("sdkversion", "2.2.0");
		// 分辨率，格式为宽*高
		params.put("resolution", mClient.getWidth() + "*" + mClient.getHeight());
		// 码率
		params.put("bitrate", Integer.toString(mPushConfig.bitrate / 1000));
		// 帧率
		params.put("framerate", Integer.toString(mPushConfig.fps));
	}

	
	public static interface RecordCallBack {
		void onResult(boolean isSuccess, String info);
	}

	/**
	 * Updated by the record HTTP callbacks: start → RECORDING, pause → PAUSE, resume → RECORDING,
	 * stop → STOP.
	 */
	public enum RecordState {
		IDLE, RECORDING, PAUSE, STOP
	}

	private RecordState recordState = RecordState.IDLE;
	private Timer heartBeatTimer;
	private TimerTask heartBeatTimerTask;

	public RecordState getRecordState() {
		return recordState;
	}

	/**
	 * 开始云录制
	 */
	public void startRecord(RecordCallBack callBack) {
		// Every cloud-record call sends the current mLiveId, so it needs a live id from a start()
		// whose live-id request succeeded.
		startRemoteRecord(callBack);
	}

	/**
	 * 暂停云录制
	 */
	public void pauseRecord(RecordCallBack callBack) {
		pauseRemoteRecord(callBack);
	}

	/**
	 * 继续云录制
	 */
	public void resumeRecord(RecordCallBack callBack) {
		resumeRemoteRecord(callBack);
	}

	/**
	 * 停止云录制
	 */
	public void stopRecord(RecordCallBack callBack) {
		stopRemoteRecord(callBack);
	}

	/**
	 * 获取直播ID -- 成功，进入直播
	 */
	private void getLiveId() {
		// Copies the login nodes and appends the spares, so indices match the numbering from
		// prepareRtmpNodeSpeed without changing the login list.
		ArrayList<RtmpNode> mRtmpNodes = new ArrayList<RtmpNode>(
				mLiveMessage.getRtmpNodes());
		if (mLiveMessage.getSpareNode() != null) {
			mRtmpNodes.addAll(mRtmpNodes.size(), mLiveMessage.getSpareNode());
		}

		if (mPushConfig.isSettingIndex) {
			// An out-of-range manual index is written back as 0; for example index 7 with 4 nodes
			// chooses node 0.
			if (mPushConfig.rtmpNodeIndex < 0
					|| mPushConfig.rtmpNodeIndex >= mRtmpNodes.size()) {
				mPushConfig.rtmpNodeIndex = 0;
			}
			mRtmpNode = mRtmpNodes.get(mPushConfig.rtmpNodeIndex);
		} else {
			mRtmpNode = mRtmpNodes.get(mRecommendIndex);
		}

		Map<String, String> params = new HashMap<String, String>();
		buildParams(params);
		HttpRequest request = new HttpRequestBuilder()
				.url("https://api.live-service.example/api/live/create").params(params).build();
		// Storing the call makes start() ignore repeated calls until this request ends.
		call = HttpUtil.send(mContext, request, new HttpCallback() {
			@Override
			public void onSuccess(String response) {
				call = null;
				try {
					mLiveId = LiveJsonParser.parseLiveId(response);
					if (mOnPushStatusListener != null)
						mOnPushStatusListener.onConfigMessage(mLiveId);
					
					// Nodes resolved through HTTP DNS, with type "ws", are used as they are;
					// others get token and live id appended as url?token=T&liveid=L.
					if (mRtmpNode.getHttpDNSType() != null && mRtmpNode.getHttpDNSType().equals("ws")) {
						 mPushConfig.rtmpPath = mRtmpNode.getUrl();
					} else {
						mPushConfig.rtmpPath = mRtmpNode.getUrl()
								+ "?token=" + mRtmpNode.getToken()
								+ "&liveid=" + mLiveId;
					}	
					pushStream();
					// Clearing the flag lets the next successful open send the start notification
					// for this new live id.
					hasSendStartNotification = false;
				} catch (DWResponseException dre) {
					LogUtil.e(TAG, dre.getCode() + "-" + dre.getMessage());
					if (mOnPushStatusListener != null)
						mOnPushStatusListener.onFailed(dre.getMessage());
				} catch (JSONException je) {
					if (mOnPushStatusListener != null)
						mOnPushStatusListener
								.onFailed("数据解析出错[" + je.getMessage() + "]");
				}
			}

			@Override
			public void onFailure(int code, final String message) {
				call = null;
				LogUtil.e(TAG, code + "-" + message);
				if (mOnPushStatusListener != null) {
					mOnPushStatusListener.onFailed(message);
				}
			}
		});
	}

	/**
	 * 开始直播 -- 开始直播通知 开始心跳
	 */
	private void startLive() {
		HttpRequest request = new HttpRequestBuilder()
				.url("https://api.live-service.example/api/live/start").addParam("liveid", mLiveId)
				.addParam("isrecord", String.valueOf(getRoomInfo().getManuallyRecordMode() == 0 ? 1 : 0))
				.build();
		call = HttpUtil.send(mContext, request, new HttpCallback() {
			@Override
			public void onSuccess(String response) {
				call = null;
				// A reply that is not OK is handled like a transport failure: report, mark as
				// failed, set close action 1, and release the session.
				if (!LiveJsonParser.isResultOk(response)) {
					mOnPushStatusListener.onFailed("开始直播失败,返回值错误");
					isFailed = true;
					LogUtil.e(TAG, "cant't start live, send stop push stream order"); // 出错通知或者停止推流
					mCloseAction = RTMP_CLOSE_NO_HEART_BEAT_ACTION;
					stopAndRelease();
					hasSendStartNotification = false;
				} else {
					hasSendStartNotification = true;
					// Starts the heartbeat after the server has confirmed the start; a second call
					// while the timer exists does nothing.
					startHeartBeatTimer();
				}
			}

			@Override
			public void onFailure(int code, String message) {
				call = null;
				mOnPushStatusListener.onFailed("开始直播失败");
				isFailed = true;
				LogUtil.e(TAG, "cant't start live, send stop push stream order"); // 出错通知或者停止推流
				mCloseAction = RTMP_CLOSE_NO_HEART_BEAT_ACTION;
				stopAndRelease();
				hasSendStartNotification = false;
			}
		});
	}

	/**
	 * 发送直播结束通知
	 */
	private void sendStopNotification() {
		// Sent without a callback, so its outcome is never checked.
		HttpRequest request = new HttpRequestBuilder()
				.url("https://api.live-service.example/api/live/stop").addParam("liveid", mLiveId)
				.build();
		// 无回调
		HttpUtil.send(mContext, request, null);
	}

	/**
	 * 开始云录制
	 */
	private void startRemoteRecord(final RecordCallBack callBack) {
		HttpRequest request = new HttpRequestBuilder()
				.url("https://api.live-service.example/api/record/start").addParam("liveid", mLiveId)
				.build();
		HttpUtil.send(mContext, request, new HttpCallback() {
			@Override
			public void onSuccess(String response) {
				// The state changes on the HTTP callback thread before the result is posted to the
				// main thread; a failed start puts the state back to IDLE.
				recordState = RecordState.RECORDING;
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (callBack != null)
							callBack.onResult(true, null);
					}
				});
			}

			@Override
			public void onFailure(int code, final String message) {
				recordState = RecordState.IDLE;
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (callBack != null)
							callBack.onResult(false, message);
					}
				});
			}
		});
	}

	/**
	 * 暂停云录制
	 */
	private void pauseRemoteRecord(final RecordCallBack callBack) {
		HttpRequest request = new HttpRequestBuilder()
				.url("https://api.live-service.example/api/record/pause").addParam("liveid", mLiveId)
				.build();
		HttpUtil.send(mContext, request, new HttpCallback() {
			@Override
			public void onSuccess(String response) {
				recordState = RecordState.PAUSE;
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						// The success callback is given only when a push status listener is also
						// set; a failure puts the state back to RECORDING.
						if (mOnPushStatusListener != null && callBack != null)
							callBack.onResult(true, null);
					}
				});
			}

			@Override
			public void onFailure(int code, final String message) {
				recordState = RecordState.RECORDING;
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (callBack != null)
							callBack.onResult(false, message);
					}
				});

			}
		});
	}

	/**
	 * 继续云录制
	 */
	private void resumeRemoteRecord(final RecordCallBack callBack) {
		HttpRequest request = new HttpRequestBuilder()
				.url("https://api.live-service.example/api/record/resume").addParam("liveid", mLiveId)
				.build();
		HttpUtil.send(mContext, request, new HttpCallback() {
			@Override
			public void onSuccess(String response) {
				recordState = RecordState.RECORDING;
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (callBack != null)
							callBack.onResult(true, null);
					}
				});
			}

			@Override
			public void onFailure(int code, final String message) {
				// A failed resume leaves the state at PAUSE.
				recordState = RecordState.PAUSE;
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (callBack != null)
							callBack.onResult(false, message);
					}
				});
			}
		});

	}

	/**
	 * 停止云录制
	 */
	private void stopRemoteRecord(final RecordCallBack callBack) {
		HttpRequest request = new HttpRequestBuilder()
				.url("https://api.live-service.example/api/record/stop").addParam("liveid", mLiveId)
				.build();
		HttpUtil.send(mContext, request, new HttpCallback() {
			@Override
			public void onSuccess(String response) {
				recordState = RecordState.STOP;
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (callBack != null)
							callBack.onResult(true, null);
					}
				});
			}

			@Override
			public void onFailure(int code, final String message) {
				// A failed stop leaves recordState unchanged.
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (callBack != null)
							callBack.onResult(false, message);
					}
				});

			}
		});
	}

	/**
	 * 心跳定时器
	 */
	private void startHeartBeatTimer() {
		// Only one heartbeat timer exists; it first runs at once, then every 3 seconds.
		if (heartBeatTimer != null)
			return;
		heartBeatTimer = new Timer("heart_beat_timer");
		heartBeatTimerTask = new TimerTask() {
			@Override
			public void run() {
				// While the push is broken, each beat adds 3000 ms and still sends "pi"; the 100th
				// beat reaches 300000, stops the heartbeat, sends the stop notification and
				// reports a failure.
				if (isStopPushNoExit) { // 推流中断，累计中断时长
					mStopPushTime += HEART_BEAT_INTERVAL_TIME;
					if (mStopPushTime < RTMP_STOP_PUSH_TIME_OUT) {
						sendMsg("pi", "");
					} else {
						stopHeartBeatTimer();
						sendStopNotification();
						mMainHandler.post(new Runnable() {
							@Override
							public void run() {
								ELog.e(TAG, " long time no push stream, resumed push failed");
								if (mOnPushStatusListener != null) {
									mOnPushStatusListener.onFailed("长时间没有推流");
								}
							}
						});
					}
				} else {
					// A healthy beat resets the outage count, so only a continuous outage can
					// reach the limit.
					mStopPushTime = 0;
					sendMsg("pi", "");
				}
			}
		};
		heartBeatTimer.schedule(heartBeatTimerTask, 0, HEART_BEAT_INTERVAL_TIME);
	}

	private void stopHeartBeatTimer() {
		// Both fields are cleared so startHeartBeatTimer can create a new timer later.
		if (heartBeatTimerTask != null) {
			heartBeatTimerTask.cancel();
			heartBeatTimerTask = null;
		}
		if (heartBeatTimer != null) {
			heartBeatTimer.cancel();
			heartBeatTimer = null;
		}
	}
	
	// -------------------推流相关配置-------------------------------------------
	/**
	 * 准备推流
	 * 
	 * @param pushConfig
	 *            推流相关配置信息
	 */
	public boolean prepare(DWPushConfig pushConfig) {
		// Builds the chat socket from the login data before anything else, so it is created even
		// if client setup then fails; login must have finished.
		mSocketManager = PushSocket.getInstance();
		String speaker_complete_url = getCompletePushUrl(mLiveMessage);
		mSocket = mSocketManager.createSocket(speaker_complete_url);
		loginForPush();
		
		isPrepareFlag = true;
		isPrepared = false;
		mPushConfig = pushConfig;
		// Needs setTextureView first; orientation 1 is passed as true.
		mTextureView.setOrientation(mPushConfig.orientation == 1); // 设置方向
		// Both listeners are installed before the client is prepared, so preview and connection
		// callbacks are ready.
		initSurfaceTextureListener();
		initConnectListener();

		if (mClient.prepare(mPushConfig)) { // 开始配置相关信息
			isPrepared = true;
			BeautyFilter filter = null;
			// Builds one BeautyFilter that holds beauty and watermark; skin smoothing is set only
			// on supported devices, and with neither enabled a null filter is passed.
			if (isBeauty) { // 美颜
				filter = new BeautyFilter();
				filter.enableBeauty();
				if (DeviceUtil.supportsSkinSmooth()) {
					filter.setSkinSmooth(mSkinSmooth);
				}
				filter.setPink(mPink);
				filter.setWhitening(mWhitening);
			}
			if (isWaterMask) { // 水印
				if(null == filter)
					filter = new BeautyFilter();
				filter.enableWaterMark();
				filter.setWaterMark(mPic, mRect);
			}
			mClient.setFilter(filter);
			// 音量调节
			VolumeFilter volumeFilter = new VolumeFilter();
			volumeFilter.setVolume(mVolume);
			mClient.setFilter(volumeFilter);
			// 网络状态变化监听对象
			mClient.setConnectionListener(mConnectionListener);
		}
		return isPrepared;
	}

	/**
	 * 开始推流
	 * 
	 * @param pushConfig
	 *            推流相关配置信息
	 */
	public void start(DWPushConfig pushConfig,
			DWOnPushStatusListener mOnStartPushListener) {
		// Ignored while a live-id or start request is still running.
		if (null != call)
			return;
		// If prepare() was already called, its result is reused; otherwise prepare runs now with
		// the given config.
		if (isPrepareFlag) {
			if (!isPrepared && mOnStartPushListener != null) {
				mOnStartPushListener.onFailed("配置推流信息失败1");
				return;
			}	
		} else {
			if (!prepare(pushConfig) && mOnStartPushListener != null) {
				mOnStartPushListener.onFailed("配置推流信息失败2");
				return;
			}
		}
		// 重置私聊对象
		mTo = new ConcurrentHashMap<String, String>();
		mOnPushStatusListener = mOnStartPushListener;
		// Clearing isFailed lets a timeout in this session be reported again.
		isFailed = false;
		getLiveId(); // 获取直播id，成功后开始推流
	}

	/**
	 * 停止推流
	 */
	public void stop() {
		// The exit action stops every timer, makes onPause do nothing, and makes the close
		// callback report 0.
		mCloseAction = RTMP_CLOSE_EXIT_ACTION;
		mVolume = 1;
		mSkinSmooth = 8;
		mWhitening = 2;
		mPink = 3;
		if (mRtmpOpenTimer != null) {
			mRtmpOpenTimer.cancel();
			mRtmpOpenTimer = null;
		}
		stopAndRelease();
	}
	
	private void stopAndRelease(){
		// After shutdown, filter changes are dropped; the client stream, status polling and the
		// server-side live are all ended here.
		executors.shutdown();
		if (mClient != null) {
			mClient.stopStream(); // 关闭推流
		}
		if (mNet != null) {
			mNet.cancel();
			mNet = null;
		}
		sendStopNotification();
		// The heartbeat keeps running only when the push is broken and the close was not an
		// explicit stop, as in the failed-start path with action 1.
		if (!isStopPushNoExit || mCloseAction == RTMP_CLOSE_EXIT_ACTION) {
			stopHeartBeatTimer(); // 关闭心跳
		}
		hasSendStartNotification = false;
		// Clears the singleton; the static login data is kept, so prepare and start can run again
		// without another login.
		instance = null;
	}

	/**
	 * 配置预览元件
	 * 
	 * @param textureView
	 */
	public void setTextureView(DWTextureView textureView) {
		// A null view throws at once, since prepare() calls methods on it.
		if (textureView == null)
			throw new NullPointerException("DWTextureView is null");
			mTextureView = textureView;
	}

	/**
	 * Set camera input flag
	 */
	public void setCameraTextureFlag() {
		mClient.useCameraTexture();
	}

	/**
	 * Volume changes are applied in order on one Timer thread, outside the caller's thread.
	 */
	private final Object mVolumeSyncObj = new Object(); // 静音互斥对象
	private Timer mVolumeTimer = new Timer();

	/**
	 * Update mute state
	 * 
	 * @param newVolume
	 */
	public void updateVolume(int newVolume) {

		synchronized (mVolumeSyncObj) {
			setVolume(newVolume);
			// The task reads mVolume when it runs, so several quick calls all apply the latest
			// value.
			mVolumeTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					((VolumeFilter) mClient.getVolumeFilter())
					.setVolume(mVolume);
					mClient.refreshVolumeFilter();
				}
			}, 0);
		}

	}

	/**
	 * 关闭美颜
	 */
	public void closeBeauty() {
		if (mClient == null) {
			throw new NullPointerException("setOpenBeautyFilter CCClient is null");
		}
		// Does nothing when beauty is already off; the flag also decides whether prepare() builds
		// a beauty filter.
		if (!isBeauty)
			return;
		doInThread(FILTER_CLOSE_BEAUTY);
		isBeauty = false;
	}

	/**
	 * 开启美颜
	 */
	public void openBeauty() {
		if (mClient == null) {
			throw new NullPointerException("setOpenBeautyFilter CCClient is null");
		}
		// Does nothing when beauty is already on; the queued task either enables the current
		// filter or builds a new one.
		if (isBeauty)
			return;
		doInThread(FILTER_OPEN_BEAUTY);
		isBeauty = true;
	}

	/**
	 * 设置美颜级别
	 * 
	 * @param whiten
	 *            美白，1~10
	 * @param skinSmooth
	 *            磨皮，1~10
	 * @param redden
	 *            红润，1~10
	 */
	public void setBeautifulLevel(int whiten, int skinSmooth, int redden) {
		// All three values must be in 1..10, or the whole call is ignored; for example (5, 11, 3)
		// changes nothing.
		if (skinSmooth < 1 || skinSmooth > 10 || whiten < 1 || whiten > 10
				|| redden < 1 || redden > 10) {
			return;
		}
		mWhitening = whiten;
		mSkinSmooth = skinSmooth;
		mPink = redden;
		// Updates only an existing filter; the stored levels are also used by the next prepare()
		// or openBeauty.
		doInThread(FILTER_BEAUTY_OPTION);
	}

	/**
	 * 设置水印
	 * 
	 * @param pic
	 *            表示水印图片的Bitmap对象
	 * @param rect
	 *            表示水印位置的Rect对象
	 */
	public void setIcon(Bitmap pic, Rect rect) {
		// A null bitmap or rect is ignored; isWaterMask makes prepare() put the watermark on its
		// filter.
		if (pic == null || rect == null)
			return;
		mPic = pic;
		mRect = rect;
		doInThread(FILTER_ADD_ICON);
		isWaterMask = true;
	}

	/**
	 * 去除水印
	 */
	public void removeWaterMark() {
		doInThread(FILTER_REMOVE_ICON);
		isWaterMask = false;
	}

	// 设置静音
	private void setVolume(int volume) {
		// Accepts 0..10; anything else becomes 1, for example 11 or -1 gives 1.
		if (0 <= volume && volume <= 10)
			mVolume = volume;
		else
			mVolume = 1;
	}

	// 处理滤镜效果 -- 美颜
	private void doInThread(final int action) {
		// Requests made after stopAndRelease has shut down the executor are dropped without error.
		if (executors.isShutdown())
			return;
		executors.submit(new Thread(new Runnable() {
			@Override
			public void run() {
				// Acts on the client's current beauty filter, or on null when none is installed,
				// so the same action code can change or create a filter.
				BeautyFilter filter = (BeautyFilter) mClient.getBeautyFilter();
				switch (action) {
				case FILTER_OPEN_BEAUTY:
					if (null != filter) {
						filter.enableBeauty();
					} else {
						// A new filter is built only once prepare() has succeeded; before that,
						// opening beauty does nothing here.
						if (mClient != null && isPrepared) {
							filter = new BeautyFilter();
							filter.enableBeauty();
							if (DeviceUtil.supportsSkinSmooth()) {
								filter.setSkinSmooth(mSkinSmooth);
							}
							filter.setPink(mPink);
							filter.setWhitening(mWhitening);
							mClient.setFilter(filter);
						}
					}
					break;
				case FILTER_BEAUTY_OPTION:
					if (null != filter) {
						if (DeviceUtil.supportsSkinSmooth()) {
							filter.setSkinSmooth(mSkinSmooth);
						}
						filter.setPink(mPink);
						filter.setWhitening(mWhitening);
					}
					break;
				case FILTER_CLOSE_BEAUTY: // 关闭美颜
					if (null != filter) {
						filter.disableBeauty();
						// When disabling leaves the filter empty, it is removed so no empty video
						// filter stays installed.
						if (filter.isEmpty()) {
							mClient.setFilter((VideoFilter) null);
						}
					}
					break;
				case FILTER_ADD_ICON:
					if (null != filter) {
						filter.setWaterMark(mPic, mRect);
					} else {
						if (mClient != null && isPrepared) {
							filter = new BeautyFilter();
							filter.enableWaterMark();
							filter.setWaterMark(mPic, mRect);
							mClient.setFilter(filter);
						}
					}
					break;
				case FILTER_REMOVE_ICON:
					if (null != filter) {
						filter.disableWaterMark();
						if (filter.isEmpty()) {
							mClient.setFilter((VideoFilter) null);
						}
					}
					break;
				}

				if (mClient != null) {
					// Filters are refreshed after every action, including actions that changed
					// nothing.
					mClient.refreshFilters();
				}
			}

		}));
	}

	/**
	 * 切换摄像头
	 * @return
	 */
	public boolean switchCamera() {
		// Passes the client's result straight back.
		return mClient.switchCamera();
	}

	/**
	 * 开关闪光灯
	 * @return
	 */
	public boolean toggleFlashlight() {
		return mClient.toggleFlashlight();
	}

	/**
	 * 获取用户名
	 * 
	 * @return
	 */
	public String getUserName() {
		return mUserName;
	}

	/**
	 * 获取房间Id
	 * @return
	 */
	public String getRoomId(){
		return mRoomId;
	}
	
	/**
	 * 获取聊天活动名称
	 * 
	 * @return
	 */
	public String getLiveRoomName() {
		// Throws "please login" before login or after release().
		if (mLiveMessage != null) {
			return mLiveMessage.getLiveRoomName();
		} else {
			throw new NullPointerException("please login");
		}
	}

	/**
	 * 获取聊天活动描述
	 * 
	 * @return
	 */
	public String getLiveRoomDesc() {
		if (mLiveMessage != null) {
			return mLiveMessage.getLiveRoomDesc();
		} else {
			throw new NullPointerException("please login");
		}
	}

	/**
	 * 获取最大码率
	 * 
	 * @return
	 */
	public int getMaxBitrate() {
		if (mLiveMessage != null) {
			return mLiveMessage.getMaxBitrate();
		} else {
			throw new NullPointerException("please login");
		}
	}

	/**
	 * 测速后的正常节点列表
	 * @return
	 */
	public ArrayList<SpeedRtmpNode> getRtmpNodes() {
		// Returns only the main nodes, without spares; null before the first login.
		return mSpeedRtmpNodes;
	}

	/**
	 * 获取所有节点 -- 包括备用节点
	 * @return
	 */
	public ArrayList<SpeedRtmpNode> getAllRtmpNodes() {
		// Builds a new list on each call, main nodes first and then spares, so positions match
		// node indices; the node lists must exist from a login.
		mAllRtmpNodes = new ArrayList<SpeedRtmpNode>(mSpeedRtmpNodes);
		mAllRtmpNodes.addAll(mSpeedRtmpNodes.size(), mSpareRtmpNodes);
		return mAllRtmpNodes;
	}

	/**
	 * 获取推荐节点下标
	 * @return
	 */
	public int getRecommendIndex() {
		// Index into the list from getAllRtmpNodes; 0 unless the speed test marked a node as
		// recommended.
		return mRecommendIndex;
	}

	/**
	 * 获取当前音量值
	 * @return
	 */
	public int getVolume() {
		return mVolume;
	}

	/**
	 * 获取美颜白亮度
	 * @return
	 */
	public int getWhiteLevel() {
		return mWhitening;
	}

	/**
	 * 获取美颜粉色度
	 * @return
	 */
	public int getPinkLevel() {
		return mPink;
	}

	/**
	 * 获取美颜磨皮度
	 * @return
	 */
	public int getSkinBlurLevel() {
		return mSkinSmooth;
	}
	

	/**
	 * 获取房间信息
	 * @return
	 */
	public RoomInfo getRoomInfo() {
		if (mLiveMessage != null) {
			return mLiveMessage.getRoomInfo();
		} else {
			// Returns an empty RoomInfo when not logged in, so callers such as startLive get an
			// object instead of an exception.
			return new RoomInfo();
		}
	}
}

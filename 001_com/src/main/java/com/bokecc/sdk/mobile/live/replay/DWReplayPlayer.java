/*
 * Wraps an IjkPlayer for replay playback and re-exposes its callbacks through IMediaPlayer-style
 * listeners, tracking a State value, a buffer timeout Timer and a retry counter. start, reStart or
 * startLocal build a player from idle, set playUrl and prepare asynchronously, so setPlayUrl must
 * come first; the player's callbacks then arrive through the PlayerEventListener methods and move
 * the state through PREPARED, PLAYING, BUFFERING and BUFFERED. The Timer posts a PlayMessage on
 * the event bus, and onBufferTimeout, like onError, releases the player and then either posts a
 * PlaybackPosition with lastPosition or reports an error once retryCount reaches 3. The
 * constructor registers on the event bus and destroy unregisters.
 */
package com.bokecc.sdk.mobile.live.replay;

import android.content.Context;
import android.view.Surface;

import com.bokecc.sdk.mobile.live.DWLiveEngine;
import com.bokecc.sdk.mobile.live.ThreadPoolManager;
import com.bokecc.sdk.mobile.live.eventbus.CCEventBus;
import com.bokecc.sdk.mobile.live.eventbus.Subscribe;
import com.bokecc.sdk.mobile.live.eventbus.ThreadMode;
import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.message.PlayMessage;
import com.bokecc.sdk.mobile.live.util.NetworkUtils;
import com.bokecc.sdk.mobile.live.util.ReportHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class DWReplayPlayer implements PlayerEventListener {
	
	private static final String TAG = "DWReplayPlayer";
	private IjkPlayer player;
	private Surface surface;
	private String playUrl;
	/**
	 * Milliseconds allowed for one buffering stall; preparation gets this plus 10000, so the
	 * default gives 30000 ms from prepare to first frame.
	 */
	private int bufferTimeout = 20 * 1000;  // 缓冲超时时间
	/**
	 * Position onPrepared seeks to; 0 skips the seek.
	 */
	private long startPosition = 0;
	/**
	 * Retry point, updated only by setPlayPosition, onPrepared and getCurrentPosition, so without
	 * position polling a retry resumes at the prepared start position.
	 */
	private long lastPosition = 0;
	private Timer bufferTimer;  // 缓冲计时器
	private TimerTask bufferTimeoutTask;
	/**
	 * Raised only by reStart and cleared by start or by reaching PLAYING; retries continue while
	 * it is below 3.
	 */
	private int retryCount = 0;  // 超时或错误重试次数统计
	private State state = State.IDLE;
	
    public enum State {
    	
    	ERROR(-1),  // 播放器错误状态
    	
        IDLE(0),  // 闲置状态,调用release方法时该状态
        
        PREPARING(1),  // 播放器调用了setDataSource，调用prepareAsync方法时该状态
        
        PREPARED(2),  // 回调onPrepared方法时该状态
        
        PLAYING(3),  // 通过IjkMediaPlayer回调OnInfoListener,播放器开始渲染视频数据为PLAYING
        
        PAUSED(4),  // 播放器调用了pause方法时该状态
        
        PLAYBACK_COMPLETED(5),  // 播放结束
        
        BUFFERING(6),  // 通过IjkMediaPlayer回调OnInfoListener,开始缓冲为BUFFERING

        BUFFERED(7);  // 通过IjkMediaPlayer回调OnInfoListener,结束缓冲为BUFFERED

        State(int state) {
        }
    }
    
	/**
	 * Registration lets the Timer's PlayMessage reach onBufferTimeout; the isRegistered check
	 * avoids registering twice.
	 */
	public DWReplayPlayer(Context context) {	
		if(!CCEventBus.getDefault().isRegistered(this)) {
            CCEventBus.getDefault().register(this);
        }
	}
	
	/**
	 * 关闭定时器
	 */
	private void cancelTimers() {	
		if(bufferTimer != null) {
			bufferTimer.cancel();
			bufferTimer = null;
		}
		if(bufferTimeoutTask != null) {
			bufferTimeoutTask.cancel();
			bufferTimeoutTask = null;
		}
	}
	
	/**
	 * 开始缓冲计时，缓冲计时结束后没有开始播放将post邮件到下
	 * 步骤,做重新播放或者报错的动作
	 * @param time
	 */
	private void startBufferTimer(int time) {
		// Cancelling first keeps at most one timeout pending, so an older timer cannot fire a
		// stale timeout.
		cancelTimers(); 
		bufferTimer = new Timer();
		bufferTimeoutTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread, so it only posts message type 4; onBufferTimeout does
                // the work on the main thread and rechecks the state first.
                CCEventBus.getDefault().post(new PlayMessage(4));
            }
        };
        bufferTimer.schedule(bufferTimeoutTask, time);
	}
	
	private boolean checkNetwork() {
		// With no network the error listener gets code 2 with a null player, and no player is
		// built.
		if(!NetworkUtils.isNetworkAvailable(DWLiveEngine.getInstance().getContext())) {
			if(errorListener != null) {
				errorListener.onError(null, 2, 0);					
			}
			return false;  // 没有网络,播放出错
		}
		return true;
	}	

    /**
     * 初始化播放器,设置播放地址,准备播放
     */
	private void startPlay() {	
		ELog.i(TAG, "...startPlay...");
		initPlayer();
		player.setDataSource(playUrl);
		player.prepareAsync();
		setState(State.PREPARING);
		// E.g. with bufferTimeout 20000 the timer fires after 30000 ms unless the first rendered
		// frame cancels it in onInfo.
		startBufferTimer(bufferTimeout + 10 * 1000);  // 设置缓冲计时
	}

	/**
	 * 开始播放
	 */
	private void startPlayback() {		
		player.start();
		setState(State.PLAYING);
	}
	
	/**
	 * 设置当前状态
	 * @param state
	 */
	private void setState(State state) {
		this.state = state;
		// Clearing on PLAYING makes the limit of 3 count consecutive failures, not failures over
		// the whole session.
		if (this.state == State.PLAYING) {
			retryCount = 0;
		}
		if (stateChangeListener != null) {
			stateChangeListener.onPlayStateChange(state);
		}
	}
	
	/**
	 * 播放报告
	 */
	private boolean firstPlay;
	private void reportPlayStatistics() {
		// firstPlay is cleared right after submitting, on the calling thread, so one
		// setFirstPlay(true) yields at most one report even if the task returns early.
		if (firstPlay && NetworkUtils.isNetworkAvailable(DWLiveEngine.getInstance().getContext())) {
			ThreadPoolManager.getInstance().execute(new Runnable() {
				@Override
				public void run() {				
					Map<String, String> config = new LinkedHashMap<String, String>();
					// If userid, roomid or recordid is missing, neither report is sent.
					if (statisticsParams == null) {
						return;
					}
					String userid = statisticsParams.get("userid");	
					if (userid == null) {
						return;
					}
					String roomid = statisticsParams.get("roomid");
					if (roomid == null) {
						return;
					}
					String recordid = statisticsParams.get("recordid");
					if (recordid == null) {
						return;
					}
					config.put("userid", userid);	
					config.put("roomid", roomid);	
					config.put("recordid", recordid);
					config.put("viewerid", "viewerid");
					config.put("upid", "upid");
					ReportHelper.sendReplayLoginReport(config);					
					Map<String, String> para = new LinkedHashMap<String, String>();
					para.put("userid", userid);	
					para.put("roomid", roomid);	
					para.put("recordid", recordid);
					para.put("upid", "upid");
					para.put("viewerid", "viewerid");
					para.put("result", "0");
					ReportHelper.sendReplayPlayReport(para);
					ThreadPoolManager.getInstance().cancel(this);
				}
			});
			firstPlay = false;
		}
	}
	
	/* 缓冲超时时间(单位:秒) */
	public void setBufferTimeout(int timeout) {
		// Takes seconds and stores milliseconds, e.g. 15 becomes 15000; a timer already running
		// keeps its old delay.
		bufferTimeout = timeout * 1000;
	}	
	
	private IMediaPlayer.OnPreparedListener preparedListener;
	
	public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
		preparedListener = listener;
	}
	
	private IMediaPlayer.OnErrorListener errorListener;	
	
	public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
		this.errorListener = listener;
	}

    private IMediaPlayer.OnVideoSizeChangedListener videoSizeChangedListener;
	
	public void setOnVideoSizeChangedListener(IMediaPlayer.OnVideoSizeChangedListener listener) {
		this.videoSizeChangedListener = listener;
	}

    private IMediaPlayer.OnInfoListener infoListener;
	
	public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
		infoListener = listener;
	}
	
	private IMediaPlayer.OnCompletionListener completionListener;
	
	public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
		completionListener = listener;
	}

    private IMediaPlayer.OnBufferingUpdateListener bufferingUpdateListener;
	
	public void setOnBufferingUpdateListener(IMediaPlayer.OnBufferingUpdateListener listener) {
		bufferingUpdateListener = listener;
	}
	
	private IMediaPlayer.OnSeekCompleteListener seekCompleteListener;
	
	public void setOnSeekCompleteListener(IMediaPlayer.OnSeekCompleteListener listener) {
		this.seekCompleteListener = listener;
	}
	
	private PlayStateChangeListener stateChangeListener;
	
	public void setPlayerStateChangeListener(PlayStateChangeListener listener) {
		stateChangeListener = listener;
	}
	
	/**
	 * 缓冲超时和网络错误消息的EventBus
	 * @param message
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onBufferTimeout(PlayMessage message) {
		// Timer定时器通知缓冲超时
		if(message.getType() == 4) {
			// A late message after BUFFERING_END or the first frame finds another state and is
			// ignored.
			if (state == State.BUFFERING || state == State.PREPARING) {
				ELog.d(TAG, "buffer timeout");
				cancelTimers();
				release();	
				// Each retry goes through a fresh player because release has nulled it; retries
				// that use reStart raise retryCount, and at 3 the listener gets code 4 instead.
				if (retryCount < 3) {
					CCEventBus.getDefault().post(new PlaybackPosition(lastPosition));
				} else {
					if (errorListener != null) {
						errorListener.onError(null, 4, 0);					
					}
				}	
			}
		}else if(message.getType() == 2) {
			if(errorListener != null) {
				errorListener.onError(null, 2, 0);					
			}
		}	
	}
	
    /* 初始化IjkPlayer播放器 */
	void initPlayer() {	
		// Builds a new IjkPlayer on each call and applies a surface given earlier through
		// updateSurface.
		player = new IjkPlayer();
		player.initPlayer();
		if (surface != null) {
			player.setSurface(surface);
		}
		player.setPlayerEventListener(this);
	}
	
	void setPlayPosition(long position) {
		startPosition = position;
		lastPosition = position;
	}
	
	/**
	 * 更新播放器渲染的Surface
	 * @param surface
	 */
	public void updateSurface(Surface surface) {
		this.surface = surface;
		if (player != null) {
			player.setSurface(surface);
		}
	}

    /**
     * 设置播放地址
     * @param url
     */
	void setPlayUrl(String url) {
		ELog.i(TAG, "set play url:" + url);
		playUrl = url;
		if (player != null) {
			player.setDataSource(url);
		}
	}

    /**
     * 判断是否可播放状态(用来判断是否可以调用播放器的方法,见Android播放状态图)
     * @return
     */
	public boolean isInPlaybackState() {		
	    // True for PREPARED, PLAYING, PAUSED, BUFFERING and BUFFERED with a live player; seek,
	    // position and duration calls are passed to the player only then.
	    return player != null &&
	        state != State.ERROR &&
	        state != State.IDLE &&
	        state != State.PREPARING &&
	        state != State.PLAYBACK_COMPLETED;
    }
	
	public boolean isInIdleState() {	
	    // A player still IDLE counts too, e.g. between initPlayer and the PREPARING state in
	    // startPlay.
	    return player == null || state == State.IDLE;
    }
	
	/**
	 * 开始播放
	 */
	public void start() {
		retryCount = 0;
		// Clearing startPosition means a position from setPlayPosition is not sought on this
		// start; lastPosition still keeps it for retries.
		startPosition = 0;
		if(isInIdleState() && checkNetwork()) {
			startPlay();  
		} else if(isInPlaybackState()) {
			startPlayback();  // 开始渲染视频
		} 	
	}
	
	public void reStart() {
		// Unlike start, keeps startPosition so onPrepared seeks back, and counts the attempt
		// toward the retry limit.
		retryCount++;
		if(isInIdleState() && checkNetwork()) {
			startPlay();  
		} else if(isInPlaybackState()) {
			startPlayback();  
		} 
	}
	
	/**
	 * Same branches as start, but with no network check and without resetting retryCount or
	 * startPosition.
	 */
	public void startLocal() {
		if(isInIdleState()) {
			startPlay();  
		} else if(isInPlaybackState()) {
			startPlayback(); 
		} 	
	}
	
	/**
	 * 暂停
	 */
	public void pause() {
		if(isPlaying()) {
			player.pause();
			setState(State.PAUSED);
		}
	}
	
	/**
	 * 停止播放且释放播放器资源
	 */
	@Deprecated
	public void stop() {
		release();
	}
	
    /**
     * 释放当前播放资源,关闭缓冲定时器设置播放器状态为IDLE
     */
	public void release() {	
		ELog.i(TAG, "...release...");
		cancelTimers();
		// With no player or an IDLE state, a repeated call only cancels timers.
		if(!isInIdleState()) {
			player.release();
			player = null;
			setState(State.IDLE);
		}
	}

    /**
     * 销毁播放器并注销事件监听
     */
	public void destroy() {
		release();
		lastPosition = 0;  // 销毁后初始化0
		if (CCEventBus.getDefault().isRegistered(this)) {
			CCEventBus.getDefault().unregister(this);
		}
	}

    /**
     * 恢复播放
     */
	public void resume() {
		if(isInPlaybackState() && !player.isPlaying()) {
			player.start();
			setState(State.PLAYING);  
			ELog.i(TAG, "DWReplayPlayer.pause()");
		}
	}
	
	public void replay(long position) {
		startPosition = position;
		// Needs a live player, since release nulls it; reuses it via reset, arms no buffer timer,
		// and onPrepared seeks to position.
		player.reset();
		player.setDataSource(playUrl);
		player.prepareAsync();
		setState(State.PREPARING);
	}
	
	boolean isInPausedState() { 
	    return isInPlaybackState() && !player.isPlaying();
    }
	
	public int getVideoWidth() {
		if (player != null) {
			return player.getVideoWidth();
		} 
		return 0;
	}
	
	public int getVideoHeight() {
		if (player != null) {
			return player.getVideoHeight();
		} 
		return 0;
	}
	
	public void setVolume(float leftVolume, float rightVolume) {
		if (player == null) {
			return;
		}
		player.setVolume(leftVolume, rightVolume);
    }

    /**
     * 是否正在播放
     * @return
     */
	public boolean isPlaying() {
		return isInPlaybackState() && player.isPlaying();
	}
	
	public long getCurrentPosition() {
		if(isInPlaybackState()) {
			// Each poll also becomes the retry point, so a timeout or error resumes near where
			// playback stopped.
			startPosition = player.getCurrentPosition();
			lastPosition = startPosition;
			return startPosition; 
		}
		return 0;
	}
	
	public void setSpeed(float speed) {
		if (player == null) {
			return;
		}
		player.setSpeed(speed);
	}
	
	public long getTcpSpeed() {
		if (player == null) {
			return 0;
		}
		return player.getTcpSpeed();
	}
	
	public long getDuration() {
		if(isInPlaybackState()) return player.getDuration();
		return 0;
	}

	public float getSpeed(float v) {
		if (player != null) {
			return player.getSpeed(v);
		}
		return 0.0f;
	}
	
	/** 跳转到指定播放位置 */
	public void seekTo(long position) {
		if(isInPlaybackState()) { 
			ELog.i(TAG, "...seekTo=" + position);
			player.seekTo(position);
        }
	}

    /**
     * 当前播放器IjkPlayer是否可播放状态
     * @return
     */
	public boolean isPlayable() {
		return isInPlaybackState();
	}
	
	public State getPlayerState() {
		return state;
	}

    @Override
    public void onPrepared() {
        ELog.i(TAG, "prepared success");
        // Assigned directly, not through setState, so retryCount is only cleared when the first
        // frame sets PLAYING.
        state = State.PREPARED;
        if (stateChangeListener != null) {
            stateChangeListener.onPlayStateChange(state);
        }
        // PREPARED passes isInPlaybackState, so the seek goes through, e.g. startPosition 60000
        // seeks to 60 s before the prepared listener runs.
        if (startPosition != 0) {
            lastPosition = startPosition;
            seekTo(startPosition);
        }
        if (preparedListener != null) {
            // Outer listeners get null for the IMediaPlayer in every forwarded callback except
            // seek complete.
            preparedListener.onPrepared(null);
        }
    }

    /**
     * 设置开始缓冲和结束缓冲状态
     *
     * @param what 视频渲染 {@link IMediaPlayer#MEDIA_INFO_VIDEO_RENDERING_START},
     *             开始缓冲{@link IMediaPlayer#MEDIA_INFO_BUFFERING_START},
     *             结束缓冲{@link IMediaPlayer#MEDIA_INFO_BUFFERING_END}
     * @param extra
     */
    @Override
    public void onInfo(int what, int extra) {
        switch (what) {
            // The first frame ends the prepare or buffering timeout and triggers the one-time
            // statistics report.
            case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                ELog.i(TAG, "...video rendering start...");
                setState(State.PLAYING);
                cancelTimers();
                //播放统计
                reportPlayStatistics();
                break;
            case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                ELog.i(TAG, "...start buffering...");
                setState(State.BUFFERING);
                startBufferTimer(bufferTimeout);
                break;
            case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                ELog.i(TAG, "...buffer end...");
                setState(State.BUFFERED);
                cancelTimers();
                break;
        }
        // Every info code is forwarded, including ones the switch ignores.
        if (infoListener != null) {
            infoListener.onInfo(null, what, extra);
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        if (videoSizeChangedListener != null) {
            videoSizeChangedListener.onVideoSizeChanged(null, width, height, 0, 0);
        }
    }

    @Override
    public void onBufferUpdate(int percent) {
        if (bufferingUpdateListener != null) {
            bufferingUpdateListener.onBufferingUpdate(null, percent);
        }
    }

    @Override
    public void onSeekComplete(IMediaPlayer mp) {
        if (seekCompleteListener != null) {
            seekCompleteListener.onSeekComplete(mp);
        }
    }

    @Override
    public void onError(int what) {
        ELog.e(TAG, "play onError");
        // Unlike the timeout path, this ignores the current state; IjkPlayer reports caught
        // exceptions here as what = -1.
        release();
        if (retryCount < 3) {
            CCEventBus.getDefault().post(new PlaybackPosition(lastPosition));
        } else {
            if (errorListener != null) {
                errorListener.onError(null, what, 0);
            }
        }
    }
	
    @Override
    public void onCompletion() {
        ELog.i(TAG, "play completion");
        if (completionListener != null) {
            completionListener.onCompletion(null);
        }
    }
    
    /** 播放统计 */
    private Map<String, String> statisticsParams = new HashMap<String, String>();
    
	public void setFirstPlay(boolean firstPlay) {
		this.firstPlay = firstPlay;
	}
	
	public void resetStatisticsParams() {

	}
	
	public void initStatisticsParams(Map<String, String> config) {
		if (statisticsParams == null) {
			return;
		}
		// Replaces rather than merges; config must not be null, since putAll dereferences it.
		statisticsParams.clear();
		statisticsParams.putAll(config);
	}
	
}

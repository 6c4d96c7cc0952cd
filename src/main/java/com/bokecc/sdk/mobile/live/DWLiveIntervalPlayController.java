/*
 * Plays a looping video in a live room through a caller-supplied IjkMediaPlayer, caching the
 * resolved stream address per room id. playVideo stores the player and surface. When the room
 * changes or no address is cached, it fetches JSON holding a user id and video id, requests an XML
 * play descriptor with them, takes the playurl attribute of a copy element and then starts
 * playback. For the same room with a cached address it starts playback directly, and startPlayback
 * does nothing while DWLive reports PLAYING.
 */
package com.bokecc.sdk.mobile.live;

import android.util.Xml;
import android.view.Surface;

import com.bokecc.sdk.mobile.live.Exception.DWLiveException;
import com.bokecc.sdk.mobile.live.Exception.ErrorCode;
import com.bokecc.sdk.mobile.live.util.HttpUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class DWLiveIntervalPlayController {
	/**
	 * The single instance keeps roomId and playUrl between calls, so the cached address is shared
	 * by every caller of getInstance.
	 */
	private static DWLiveIntervalPlayController instance = new DWLiveIntervalPlayController();
	private IjkMediaPlayer player;
	private Surface surface;
	String playUrl;
	String roomId;
	private String host = "http://view.example";
	private String adVideoUrl = "http://ads.example/v21/cc/ad_video?";
	private String roomPlayUrl = host + "/api/room/play";
	
	private DWLiveIntervalPlayController() {}
	
	public static DWLiveIntervalPlayController getInstance() {
		return instance;
	}
	
	public void playVideo(DWHttpRequest httpRequest, String roomId, IjkMediaPlayer ijkMediaPlayer,
			Surface surface) throws Exception {
		this.surface = surface;
		player = ijkMediaPlayer;
		try {
			// A fetch is needed when no room was set yet, the room differs from the last one, or
			// an earlier fetch ended without an address.
			if (this.roomId == null || !this.roomId.equals(roomId) || playUrl == null) {
				this.roomId = roomId;
				// Clearing the address before fetching means a failure partway through leaves
				// playUrl null, so the next call fetches again rather than playing another room's
				// stream.
				playUrl = null;
				fetchAdInfo(httpRequest);
				return;
			}
			startPlayback();
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * 获取播放串
	 */
	private void fetchAdInfo(DWHttpRequest httpRequest) throws DWLiveException, JSONException, XmlPullParserException, IOException {
		// adVideoUrl already ends in "?", so room "abc" gives ...ad_video?roomid=abc.
		String url = String.format("%sroomid=%s", adVideoUrl, roomId);
		String adInfo = httpRequest.retrieve(url, 5000, null, HttpUtil.HttpMethod.GET);
		parseAdInfo(adInfo);
	}
	
	private void parseAdInfo(String result) throws DWLiveException, JSONException, XmlPullParserException, IOException {
		if (null == result) {
			throw new DWLiveException(ErrorCode.NETWORK_ERROR, "网络问题");
		}
		JSONObject jsonObject = new JSONObject(result);
		String videoId = jsonObject.getString("videoid");
		String userId = jsonObject.getString("userid");
		requestPlayUrl(userId, videoId);
	}
	
	private void requestPlayUrl(String userId, String videoId) throws XmlPullParserException, IOException, DWLiveException {
		Random rand = new Random();  
		// rnd lies in 0 to 9999 and is sent as a query parameter with userid and videoid.
		int rnd = rand.nextInt(10000);	
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("userid", userId);
		params.put("videoid", videoId);
		params.put("rnd", rnd + "");
		String url = roomPlayUrl + "?" + HttpUtil.createQueryString(params);
		String result = HttpUtil.retrieve(url, 5000, null, HttpUtil.HttpMethod.GET);
		parsePlayXml(result);
		startPlayback();
	}
	
	private void parsePlayXml(String result) throws XmlPullParserException, IOException, DWLiveException {
		if (null == result) {
			throw new DWLiveException(ErrorCode.NETWORK_ERROR, "网络问题");
		}
		XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例  
        parser.setInput(new StringReader(result));

        String tagName = "";  
        // The scan runs to the end of the document and the break only leaves the attribute loop,
        // so a later copy element with playurl overwrites an earlier one.
        for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {  
            
			if (eventType == XmlPullParser.START_TAG) { //判断当前事件是否为开始标签事件  
				tagName = parser.getName(); // 获取标签名称
				if ("copy".equals(tagName)) {
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						if ("playurl".equals(parser.getAttributeName(i))) {
							playUrl = parser.getAttributeValue(i);
							break;
						}
					}
				}
			}
        }
        if(playUrl == null) {
        	throw new DWLiveException(ErrorCode.PROCESS_FAIL, "获取播放地址失败");
        }
	}
	
	private void startPlayback() throws IOException {
		DWLive instance = DWLive.getInstance();  
		DWLive.PlayStatus playStatus = instance.getPlayStatus();
		if (null != playStatus && playStatus == DWLive.PlayStatus.PLAYING) {
			return;
		}
		if (playUrl != null && player != null) {
			// Resetting first returns a previously used player to its idle state so a new data
			// source can be set; prepareAsync returns before the stream is ready.
			player.reset();
			player.setSurface(surface);
			player.setLooping(true);
			player.setDataSource(playUrl);
			player.prepareAsync();
		}
	}
}

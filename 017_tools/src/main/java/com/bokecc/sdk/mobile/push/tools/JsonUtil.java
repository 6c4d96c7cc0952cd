/*
 * Turns JSON server replies into SDK objects and pulls single fields out of chat and control
 * messages. Login and live-id replies first go through getResponse, which rejects empty input and
 * any reply whose "result" is not "OK". parseLoginMsg then builds a LiveMessage from the room,
 * user, chat-host and stream-node sections. The chat parsers read one message each into ChatUser,
 * ChatMsg and ChatPublic/ChatPrivate objects without any result check. No parser keeps state
 * between calls.
 */
package com.bokecc.sdk.mobile.push.tools;

import android.text.TextUtils;

import com.bokecc.sdk.mobile.push.chat.model.ChatMsg;
import com.bokecc.sdk.mobile.push.chat.model.ChatPrivate;
import com.bokecc.sdk.mobile.push.chat.model.ChatPublic;
import com.bokecc.sdk.mobile.push.chat.model.ChatUser;
import com.bokecc.sdk.mobile.push.entity.LiveMessage;
import com.bokecc.sdk.mobile.push.entity.Publisher;
import com.bokecc.sdk.mobile.push.entity.RtmpNode;
import com.bokecc.sdk.mobile.push.exception.DWResponseException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
	
	private static final String TAG = JsonUtil.class.getSimpleName();

	private JsonUtil(){}
	
	/**
	 * Code 1001 means the input was empty, and code 1002 carries the server's "errorMsg" text. The
	 * "OK" match is case-sensitive. A missing "result", or a missing "errorMsg" on a failed reply,
	 * surfaces as a JSONException instead.
	 */
	public static JSONObject getResponse(String json) throws DWResponseException, JSONException {
        JSONObject jsObj;

        if (TextUtils.isEmpty(json)) {
            throw new DWResponseException(1001, "json数据为空");

        }

        jsObj = new JSONObject(json);
        String result = jsObj.getString("result");

        if (!result.equals("OK")) {
        	throw new DWResponseException(1002, jsObj.getString("errorMsg"));
        }

        return jsObj;
	}

    /**
     * 解析登录返回数据
     * @param responseData 服务器返回数据
     * @return 返回解析登录信息
     */
	public static LiveMessage parseLoginMsg(String responseData) throws DWResponseException, JSONException {
		String liveRoomName;
		String liveRoomDesc;
		JSONObject jsonObj;
		JSONArray rtmUrlsJsonArray;
		JSONArray rtmSpareUrlsJsonArray;
		Publisher publisher;
		JSONObject userJsonObj;
		JSONObject liveJsonObj;
		LiveMessage liveMessage;
		String userName;
		String userId;
		String sessionId;
		int maxBitRate;
		String chatHost;
		
		jsonObj = getResponse(responseData);
		liveMessage = new LiveMessage();
		liveRoomName = jsonObj.getString("name");
		liveRoomDesc = jsonObj.getString("desc");
		maxBitRate = jsonObj.getInt("bitrate");
		
		// 解析rtmUrls中的rtmUrl
		liveJsonObj = jsonObj.getJSONObject("live");
		if (liveJsonObj == null) {
			throw new DWResponseException(1003, "json数据部分字段没有数据");
		}
		// 解析pusher用户信息部分
		publisher = new Publisher();
		userJsonObj = jsonObj.getJSONObject("user");
		userName = userJsonObj.getString("name");
		userId = userJsonObj.getString("id");
		sessionId = userJsonObj.getString("sessionId");
		if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(userId) || TextUtils.isEmpty(sessionId)) {
			throw new DWResponseException(1003, "json数据部分字段没有数据");
		}
		publisher.setName(userName);
		publisher.setId(userId);
		publisher.setSessionId(sessionId);

		// 聊天的主地址
		JSONObject pusherNodeJsonObj = jsonObj.getJSONObject("pusherNode");
		// The chat host taken from "pusherNode.primary" is what gets stored as the LiveMessage
		// push URL.
		chatHost = pusherNodeJsonObj.getString("primary");
		if (TextUtils.isEmpty(chatHost)) {
			throw new DWResponseException(1003, "json数据部分字段没有数据");
		}

		rtmUrlsJsonArray = liveJsonObj.getJSONArray("publishUrls");
		// When "publishUrls" is empty, setRtmpNodes is never called, so the LiveMessage keeps
		// whatever node list it starts with.
		if (rtmUrlsJsonArray != null && rtmUrlsJsonArray.length() > 0) {
			JSONObject jo;
			RtmpNode networkNode;
			ArrayList<RtmpNode> networkNodes = new ArrayList<RtmpNode>();
			for (int i = 0; i < rtmUrlsJsonArray.length(); i++) {
				jo = rtmUrlsJsonArray.getJSONObject(i);
				networkNode = new RtmpNode();
				String nwNodeApp = jo.getString("app");
				String nwNodeHost = jo.getString("host");
				String nwNodeDesc = jo.getString("desc");
				String nwNodePublishUrl = jo.getString("publishUrl");
				String nwNodeToken = jo.getString("token");
				String nwNodeId = jo.getString("nodeId");

                // The DNS type is optional and falls back to an empty string, while the other six
                // node keys are required.
                String httpDNSType="";
                if(jo.has("httpDNSType")){
                    httpDNSType= jo.getString("httpDNSType");
                }


				networkNode.setApp(nwNodeApp);
				networkNode.setHost(nwNodeHost);
				networkNode.setUrl(nwNodePublishUrl);
				networkNode.setDesc(nwNodeDesc);
				networkNode.setToken(nwNodeToken);
				networkNode.setNodeId(nwNodeId);
				// Index is the node's position in its own array. With two primary entries, the
				// indices are 0 and 1.
				networkNode.setIndex(i);
				networkNode.setSpare(false);
                networkNode.setHttpDNSType(httpDNSType);
				networkNodes.add(networkNode);
			}
			liveMessage.setRtmpNodes(networkNodes);
		}

		// 解析sparePublishUrls中的rtmUrl
        if(liveJsonObj.has("sparePublishUrls")){
            rtmSpareUrlsJsonArray = liveJsonObj.getJSONArray("sparePublishUrls");
            ArrayList<RtmpNode> networkNodesSpare = new ArrayList<RtmpNode>();
            if (rtmSpareUrlsJsonArray != null && rtmSpareUrlsJsonArray.length() > 0) {
                JSONObject jo;
                RtmpNode networkNode;
                for (int i = 0; i < rtmSpareUrlsJsonArray.length(); i++) {
                    jo = rtmSpareUrlsJsonArray.getJSONObject(i);
                    networkNode = new RtmpNode();
                    String nwNodeApp = jo.getString("app");
                    String nwNodeHost = jo.getString("host");
                    String nwNodeDesc = jo.getString("desc");
                    String nwNodePublishUrl = jo.getString("publishUrl");
                    String nwNodeToken = jo.getString("token");
                    String nwNodeId = jo.getString("nodeId");

                    String httpDNSType="";
                    if(jo.has("httpDNSType")){
                        httpDNSType= jo.getString("httpDNSType");
                    }

                    networkNode.setApp(nwNodeApp);
                    networkNode.setHost(nwNodeHost);
                    networkNode.setUrl(nwNodePublishUrl);
                    networkNode.setDesc(nwNodeDesc);
                    networkNode.setToken(nwNodeToken);
                    networkNode.setNodeId(nwNodeId);
                    networkNode.setIndex(i);
                    networkNode.setSpare(true);
                    networkNode.setHttpDNSType(httpDNSType);
                    networkNodesSpare.add(networkNode);
                }
                liveMessage.setSpareNode(networkNodesSpare);
            }
        } else {
            liveMessage.setSpareNode(new ArrayList<RtmpNode>());
        }

		liveMessage.setPublisher(publisher);
		liveMessage.setMaxBitrate(maxBitRate);
		liveMessage.setLiveRoomName(liveRoomName);
		liveMessage.setLiveRoomDesc(liveRoomDesc);
		liveMessage.setPushUrl(chatHost);

		return liveMessage;
	}

    /**
     * 解析liveID
     */
	public static String parseLiveId(String responseData) throws DWResponseException, JSONException {
		String liveId;
		JSONObject jsonObj;
		JSONObject liveJsonObj;
		
		jsonObj = getResponse(responseData);
		liveJsonObj = jsonObj.getJSONObject("live");
		if (liveJsonObj == null) {
			throw new DWResponseException(1003, "json数据部分字段没有数据");
		}
		
		liveId = liveJsonObj.getString("id");
		if (TextUtils.isEmpty(liveId)) {
			throw new DWResponseException(1003, "json数据部分字段没有数据");
		}
		return liveId;
	}






	/**
	 * Unlike getResponse, this check never throws. Empty input, malformed JSON, a missing "result"
	 * and any value other than exactly "OK" all yield false.
	 */
	public static boolean isOK(String responseData) {
        JSONObject jsonObj;
		if(!TextUtils.isEmpty(responseData)){
			try {
				jsonObj = new JSONObject(responseData);
				String status = jsonObj.getString("result");
				if ("OK".equals(status)) {
					return true;
				}
			} catch (JSONException e) {
				return false;
			}
		}
		return false;
	}
	/**
	 * Empty input is reported as a NullPointerException named after this method. All six keys are
	 * required, and they are copied flat into a sender ChatUser and a ChatMsg.
	 */
	public static ChatPublic parsePublicMsg(String data) throws JSONException {
		if (TextUtils.isEmpty(data)) {
			throw new NullPointerException("parsePublicMsg");
		}
		JSONObject json = new JSONObject(data);
		String userId = json.getString("userid");
		String userName = json.getString("username");
		String userRole = json.getString("userrole");
		String userAvatar = json.getString("useravatar");
		String msg = json.getString("msg");
		String time = json.getString("time");

		ChatUser from = new ChatUser();
		from.setUserId(userId);
		from.setUserName(userName);
		from.setUserRole(userRole);
		from.setUserAvatar(userAvatar);

		ChatMsg cm = new ChatMsg();
		cm.setMsg(msg);
		cm.setTime(time);

		ChatPublic cp = new ChatPublic();
		cp.setMsg(cm);
		cp.setFrom(from);
		return cp;
	}
	/**
	 * Sender id, sender name, recipient id, msg and time are required. Role, avatar and recipient
	 * name use optString, so they become an empty string when absent. The recipient ChatUser gets
	 * only an id and a name.
	 */
	public static ChatPrivate parsePrivateMsg(String data) throws JSONException {

		if (TextUtils.isEmpty(data)) {
			throw new NullPointerException("parsePrivateMsg");
		}

		JSONObject json = new JSONObject(data);
		String fromUserId = json.getString("fromuserid");
		String fromUserName = json.getString("fromusername");
		String fromUserRole = json.optString("fromuserrole");

		String fromUserAvatar  =json.optString("fromuseravatar");

		String toUserId = json.getString("touserid");
		String toUserName = json.optString("tousername");

        String msg = json.getString("msg");

		String time = json.getString("time");

		ChatUser from = new ChatUser();
		from.setUserId(fromUserId);
		from.setUserName(fromUserName);
		from.setUserRole(fromUserRole);
		from.setUserAvatar(fromUserAvatar);
		ChatUser to = new ChatUser();
		to.setUserId(toUserId);
		to.setUserName(toUserName);
		ChatMsg cm = new ChatMsg();
		cm.setMsg(msg);
		cm.setTime(time);
		ChatPrivate cp = new ChatPrivate();
		cp.setFrom(from);
		cp.setTo(to);
		cp.setMsg(cm);
		return cp;
	}

	/**
	 * The text comes from the nested "value.message" key. A missing "value" object or "message"
	 * key throws JSONException.
	 */
	public static String parseCustomMessage(String data) throws JSONException {
		if (TextUtils.isEmpty(data)) {
			throw new NullPointerException("parseCustomMessage");
		}
		JSONObject json = new JSONObject(data);
		JSONObject valueObj = json.getJSONObject("value");
		String message = valueObj.getString("message");
		return message;
	}

	/**
	 * Returns the raw "disconnectid" string without checking it for emptiness.
	 */
	public static String parseDisconnect(String data) throws JSONException {
		if (TextUtils.isEmpty(data)) {
			throw new NullPointerException("parseDisconnect");
		}
		JSONObject json = new JSONObject(data);
		String disconnectId = json.getString("disconnectid");
		return disconnectId;
	}
}

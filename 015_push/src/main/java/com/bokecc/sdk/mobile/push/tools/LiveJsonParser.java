/*
 * Turns server JSON for a live push session and incoming chat payloads into SDK model objects.
 * parseResult checks the response envelope, which needs "result" equal to "OK", and returns the
 * parsed object. parseLiveMessage and parseLiveId build on it, so their failures come out as
 * DWResponseException with code 1001 (empty input), 1002 (server error) or 1003 (required field
 * empty), or as JSONException when a key is missing. isResultOk makes the same envelope check
 * without throwing. The chat parsers read flat objects with no envelope and throw
 * NullPointerException on empty input.
 */
package com.bokecc.sdk.mobile.push.tools;

import android.text.TextUtils;

import com.bokecc.sdk.mobile.push.chat.model.ChatMsg;
import com.bokecc.sdk.mobile.push.chat.model.ChatPrivate;
import com.bokecc.sdk.mobile.push.chat.model.ChatPublic;
import com.bokecc.sdk.mobile.push.chat.model.ChatUser;
import com.bokecc.sdk.mobile.push.entity.LiveMessage;
import com.bokecc.sdk.mobile.push.entity.Publisher;
import com.bokecc.sdk.mobile.push.entity.RoomInfo;
import com.bokecc.sdk.mobile.push.entity.RtmpNode;
import com.bokecc.sdk.mobile.push.exception.DWResponseException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类名：RTMP直播json解析
 */
public class LiveJsonParser {

    private final static String className = LiveJsonParser.class.getSimpleName();

    /**
     * The private constructor blocks instantiation, since every method is static and no state is
     * kept between calls.
     */
    private LiveJsonParser() {
    }

    /**
     * 解析JSONObject，判断请求结果是否成功，并返回
     */
    public static JSONObject parseResult(String json) throws DWResponseException, JSONException {
        // Null or empty input is rejected with code 1001 before parsing, so the JSON constructor
        // never sees it.
        if(TextUtils.isEmpty(json)) {
            throw new DWResponseException(1001, "json数据为空");
        }
        JSONObject jsonObject = new JSONObject(json);
        // getString throws JSONException when "result" is absent, and the comparison is
        // case-sensitive, so a value of "ok" counts as failure.
        boolean success = jsonObject.getString("result").equals("OK");
        if(!success) {
            int errorCode = 1002;
            // The server's errorMsg becomes the exception text with code 1002; if errorMsg is also
            // absent, a JSONException is thrown instead.
            String errMsg = jsonObject.getString("errorMsg");
            throw new DWResponseException(errorCode, errMsg);
        }
        return jsonObject;
    }

    /**
     * 返回码1003表示json数据部分字段没有数据
     */
    public static LiveMessage parseLiveMessage(String json) throws DWResponseException, JSONException {
        // After the envelope check, the keys name, desc, bitrate, live, user and pusherNode are
        // all required, because the get* accessors throw JSONException when a key is missing.
        JSONObject object = parseResult(json);
        LiveMessage message = new LiveMessage();
        RoomInfo roomInfo = new RoomInfo();
        String name = object.getString("name");
        String desc = object.getString("desc");
        int bitrate = object.getInt("bitrate");
        JSONObject liveObj = object.getJSONObject("live");
        if(liveObj == null) {
            throw new DWResponseException(1003, "json数据部分字段没有数据");
        }
        Publisher publisher = new Publisher();
        JSONObject userObj = object.getJSONObject("user");
        String userName = userObj.getString("name");
        String userId = userObj.getString("id");
        String sessionId = userObj.getString("sessionId");
        // Keys that are present but hold empty strings fail here with code 1003 instead of
        // producing a half-filled Publisher.
        if(TextUtils.isEmpty(userName) || TextUtils.isEmpty(userId) || TextUtils.isEmpty(sessionId)) {
            throw new DWResponseException(1003, "json数据部分字段没有数据");
        }
        publisher.setName(userName);
        publisher.setId(userId);
        publisher.setSessionId(sessionId);
        // The primary push address is read from pusherNode and is kept apart from the per-node
        // URLs collected below.
        String pushUrl = object.getJSONObject("pusherNode").getString("primary");
        if(TextUtils.isEmpty(pushUrl)) {
            throw new DWResponseException(1003, "json数据部分字段没有数据");
        }
        // Nodes keep array order, and each gets its position as its index, so the third entry has
        // index 2. If the array is empty, setRtmpNodes is never called.
        JSONArray nodes = liveObj.getJSONArray("publishUrls");
        if(nodes != null && nodes.length() > 0) {
            List<RtmpNode> lists = new ArrayList<RtmpNode>();
            for(int i = 0; i < nodes.length(); i++) {
                JSONObject node = nodes.getJSONObject(i);
                RtmpNode nodeObj = new RtmpNode();
                String app = node.getString("app");
                String host = node.getString("host");
                String nodeDesc = node.getString("desc");
                String url = node.getString("publishUrl");
                String token = node.getString("token");
                String nodeId = node.getString("nodeId");
                String httpDNSType = "";
                // httpDNSType is the only optional node key and falls back to an empty string; the
                // other six keys must be present.
                if(node.has("httpDNSType")) {
                    httpDNSType = node.getString("httpDNSType");
                }
                nodeObj.setApp(app);
                nodeObj.setHost(host);
                nodeObj.setUrl(url);
                nodeObj.setDesc(nodeDesc);
                nodeObj.setToken(token);
                nodeObj.setNodeId(nodeId);
                nodeObj.setIndex(i);
                nodeObj.setSpare(false);
                nodeObj.setHttpDNSType(httpDNSType);
                lists.add(nodeObj);
            }
            message.setRtmpNodes(lists);
        }
        // sparePublishUrls节点可能不存在
        if(liveObj.has("sparePublishUrls")) {
            JSONArray sparePublishUrls = liveObj.getJSONArray("sparePublishUrls");
            List<RtmpNode> listsNodes = new ArrayList<RtmpNode>();
            if(sparePublishUrls != null && sparePublishUrls.length() > 0) {
                for(int i = 0; i < sparePublishUrls.length(); i++) {
                    JSONObject node = sparePublishUrls.getJSONObject(i);
                    RtmpNode nodeObj = new RtmpNode();
                    String app = node.getString("app");
                    String host = node.getString("host");
                    String nodeDesc = node.getString("desc");
                    String url = node.getString("publishUrl");
                    String token = node.getString("token");
                    String nodeId = node.getString("nodeId");
                    String httpDNSType = "";
                    if(node.has("httpDNSType")) {
                        httpDNSType = node.getString("httpDNSType");
                    }
                    nodeObj.setApp(app);
                    nodeObj.setHost(host);
                    nodeObj.setUrl(url);
                    nodeObj.setDesc(nodeDesc);
                    nodeObj.setToken(token);
                    nodeObj.setNodeId(nodeId);
                    nodeObj.setIndex(i);
                    nodeObj.setSpare(true);
                    nodeObj.setHttpDNSType(httpDNSType);
                    listsNodes.add(nodeObj);
                }
                message.setSpareNode(listsNodes);
            }
        } else {
            message.setSpareNode(new ArrayList<RtmpNode>());
        }

        //module暂设定默认值为1
        int module = 1;
        // Absent keys keep their defaults, module 1 and manuallyRecordMode 0. A present key must
        // be numeric or getInt throws.
        if(object.has("module")){
            module = object.getInt("module");
        }
        //录制模式默认值为0
        int manuallyRecordMode = 0;
        if(object.has("manuallyRecordMode")){
            manuallyRecordMode = object.getInt("manuallyRecordMode");
        }

        roomInfo.setModule(module);
        roomInfo.setManuallyRecordMode(manuallyRecordMode);

        // Every setter runs only after all required values have been read, so any exception above
        // means no message is returned at all.
        message.setPublisher(publisher);
        message.setMaxBitrate(bitrate);
        message.setLiveRoomName(name);
        message.setLiveRoomDesc(desc);
        message.setPushUrl(pushUrl);
        message.setRoomInfo(roomInfo);
        return message;
    }

    /**
     * 解析直播id
     */
    public static String parseLiveId(String json) throws DWResponseException, JSONException {
        // Only live.id is read; it goes through the same envelope check and the same 1003 rule for
        // an empty value.
        JSONObject object = parseResult(json);
        JSONObject liveObj = object.getJSONObject("live");
        if(liveObj == null) {
            throw new DWResponseException(1003, "json数据部分字段没有数据");
        }
        String liveId = liveObj.getString("id");
        if(TextUtils.isEmpty(liveId)) {
            throw new DWResponseException(1003, "json数据部分字段没有数据");
        }
        return liveId;
    }

    /**
     * 解析JSONObject，判断请求结果是否成功
     */
    public static boolean isResultOk(String json) {
        // Every failure path returns false: empty input, malformed JSON, a missing "result" key,
        // or any value other than "OK".
        if(TextUtils.isEmpty(json)) {
            return false;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            return "OK".equals(jsonObject.getString("result"));
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * 解析公聊数据
     */
    public static ChatPublic parsePublicMsg(String json) throws JSONException {
        // No envelope check is made here, because a chat payload is a flat message object; the six
        // keys below are all required.
        if(TextUtils.isEmpty(json)) {
            throw new NullPointerException("parsePublicMsg");
        }
        JSONObject jsonObject = new JSONObject(json);
        String userId = jsonObject.getString("userid");
        String userName = jsonObject.getString("username");
        String userRole = jsonObject.getString("userrole");
        String userAvatar = jsonObject.getString("useravatar");
        String msg = jsonObject.getString("msg");
        String time = jsonObject.getString("time");
        ChatUser user = new ChatUser();
        user.setUserId(userId);
        user.setUserName(userName);
        user.setUserRole(userRole);
        user.setUserAvatar(userAvatar);

        ChatMsg chatMsg = new ChatMsg();
        chatMsg.setMsg(msg);
        chatMsg.setTime(time);
        ChatPublic chatPublic = new ChatPublic();
        chatPublic.setMsg(chatMsg);
        chatPublic.setFrom(user);
        return chatPublic;
    }

    /**
     * 解析私聊数据
     */
    public static ChatPrivate parsePrivateMsg(String json) throws JSONException {
        if(TextUtils.isEmpty(json)) {
            throw new NullPointerException("parsePrivateMsg");
        }
        JSONObject jsonObject = new JSONObject(json);
        String fromUserId = jsonObject.getString("fromuserid");
        String fromUserName = jsonObject.getString("fromusername");
        // optString returns an empty string for a missing role, avatar or recipient name. Only
        // fromuserid, fromusername, touserid, msg and time must exist.
        String fromUserRole = jsonObject.optString("fromuserrole");
        String fromUserAvatar = jsonObject.optString("fromuseravatar");
        String toUserId = jsonObject.getString("touserid");
        String toUserName = jsonObject.optString("tousername");
        String msg = jsonObject.getString("msg");
        String time = jsonObject.getString("time");
        ChatUser fromUser = new ChatUser();
        fromUser.setUserId(fromUserId);
        fromUser.setUserName(fromUserName);
        fromUser.setUserRole(fromUserRole);
        fromUser.setUserAvatar(fromUserAvatar);

        // Only the recipient's id and name are set; its role and avatar stay unset.
        ChatUser toUser = new ChatUser();
        toUser.setUserId(toUserId);
        toUser.setUserName(toUserName);

        ChatMsg chatMsg = new ChatMsg();
        chatMsg.setMsg(msg);
        chatMsg.setTime(time);
        ChatPrivate chatPrivate = new ChatPrivate();
        chatPrivate.setFrom(fromUser);
        chatPrivate.setTo(toUser);
        chatPrivate.setMsg(chatMsg);
        return chatPrivate;
    }

    /**
     * 解析自定义消息
     * @param json
     * @return message
     * @throws JSONException
     */
    public static String parseCustomMessage(String json) throws JSONException {
        if(TextUtils.isEmpty(json)){
            throw  new NullPointerException("parseCustomMessage");
        }
        JSONObject jsonObject = new JSONObject(json);
        // The text is nested under value.message, so {"value":{"message":"hi"}} returns "hi". A
        // missing level throws JSONException.
        JSONObject object = jsonObject.getJSONObject("value");
        return object.getString("message");
    }


}

/*
 * Turns JSON text from the push service and the chat channel into model objects. Service replies
 * go through getResponse first, which rejects empty text and any reply whose result is not OK.
 * parseLoginMsg or parseLiveId then read the fields they need and raise DWResponseException with
 * code 1003 when a required string is empty. Chat payloads (public, private, custom and disconnect
 * messages) skip the result check, are parsed directly, and throw NullPointerException on empty
 * input. isOK is the only method that reports failure by its return value instead of by an
 * exception.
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

    /**
     * The private constructor keeps the class from being instantiated; every method is static and
     * no state is shared.
     */
    private JsonUtil() {
    }

    /**
     * 根据json数据获得一个JSONObject通用对象，并判断返回结果是否是正确的
     *
     * @param json 待解析的json数据
     * @return JSONObject
     * @throws JSONException 解析异常
     */
    public static JSONObject getResponse(String json) throws DWResponseException, JSONException {
        // Null fails here as well as the empty string, with code 1001, before any parsing is
        // tried.
        if (TextUtils.isEmpty(json)) {
            throw new DWResponseException(1001, "json数据为空");
        }
        JSONObject jsonObject = new JSONObject(json);
        // getString throws JSONException when result is absent, so a reply without that key never
        // reaches the OK check.
        String result = jsonObject.getString("result");
        // The comparison is exact and case-sensitive, so "ok" or "OK " is treated as a failure and
        // goes to the errorMsg branch.
        if (result.equals("OK")) {
            return jsonObject;
        } else {
            // The service's errorMsg becomes the exception message under code 1002; if errorMsg is
            // itself missing, a JSONException is thrown instead.
            throw new DWResponseException(1002, jsonObject.getString("errorMsg"));
        }
    }

    /**
     * 解析登录返回的json数据，解析部分字段
     *
     * @param json json格式字符串
     * @return LiveMessage
     * @throws JSONException 解析异常
     * @throws DWResponseException 自定义异常
     */
    public static LiveMessage parseLoginMsg(String json) throws DWResponseException, JSONException {
        // Any empty, malformed or non-OK reply stops here with the exception from getResponse,
        // before a LiveMessage is built.
        JSONObject jsonObject = getResponse(json);
        LiveMessage liveMessage = new LiveMessage();

        String liveRoomName = jsonObject.getString("name");//直播间名称
        String liveRoomDesc = jsonObject.getString("desc");
        // getInt accepts a numeric string as well as a number, and throws JSONException if bitrate
        // cannot be read as an int.
        int maxBitrate = jsonObject.getInt("bitrate");

        JSONObject liveObject = jsonObject.getJSONObject("live");
        if (liveObject == null) {
            throw new DWResponseException(1003, "json数据部分字段没有数据");
        }

        Publisher publisher = new Publisher();
        JSONObject publisherObject = jsonObject.getJSONObject("user");
        String name = publisherObject.getString("name");
        String id = publisherObject.getString("id");
        String sessionId = publisherObject.getString("sessionId");
        // All three user fields must be non-empty; for example, an empty sessionId fails with code
        // 1003 even when name and id are present.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(id) || TextUtils.isEmpty(sessionId)) {
            throw new DWResponseException(1003, "json数据部分字段没有数据");
        } else {
            publisher.setName(name);
            publisher.setId(id);
            publisher.setSessionId(sessionId);
        }
        // chatHost is required, and it is the value that is later stored as the LiveMessage push
        // URL.
        String chatHost = jsonObject.getString("chatHost");
        if (TextUtils.isEmpty(chatHost)) {
            throw new DWResponseException(1003, "json数据部分字段没有数据");
        }

        // getJSONArray throws if publishUrls is absent; an empty array is allowed and leaves the
        // node list unset on the LiveMessage.
        JSONArray jsonArray = liveObject.getJSONArray("publishUrls");
        if (jsonArray != null && jsonArray.length() > 0) {
            ArrayList<RtmpNode> networkNodes = new ArrayList<RtmpNode>();
            // Each array element becomes one RtmpNode, and all six keys are required in each
            // element, so one incomplete entry fails the whole login parse.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject networkObj = jsonArray.getJSONObject(i);
                RtmpNode networkNode = new RtmpNode();
                String mApp = networkObj.getString("app");
                String mHost = networkObj.getString("host");
                String mDesc = networkObj.getString("desc");
                String nwNodePublishUrl = networkObj.getString("publishUrl");
                String nwToken = networkObj.getString("token");
                String mNodeId = networkObj.getString("nodeId");
                networkNode.setApp(mApp);
                networkNode.setHost(mHost);
                networkNode.setUrl(nwNodePublishUrl);
                networkNode.setDesc(mDesc);
                networkNode.setToken(nwToken);
                networkNodes.add(networkNode);
                networkNode.setNodeId(mNodeId);
                // The index records the element's position in publishUrls; for example, the third
                // entry gets index 2.
                networkNode.setIndex(i);
            }
            liveMessage.setRtmpNodes(networkNodes);
        }

        // Fields are copied into the LiveMessage only after every check has passed, so a failed
        // parse never yields a partly filled object.
        liveMessage.setPublisher(publisher);
        liveMessage.setMaxBitrate(maxBitrate);
        liveMessage.setLiveRoomName(liveRoomName);
        liveMessage.setLiveRoomDesc(liveRoomDesc);
        liveMessage.setPushUrl(chatHost);
        return liveMessage;
    }

    /**
     * 根据json字符串解析得到liveId
     *
     * @param json json字符串
     * @return liveId
     */
    public static String parseLiveId(String json) throws DWResponseException, JSONException {
        // This uses the same result check as the login parse, but only live.id is read, and an
        // empty id fails with code 1003.
        JSONObject jsonObject = getResponse(json);
        JSONObject liveObject = jsonObject.getJSONObject("live");
        if (liveObject == null) {
            throw new DWResponseException(1003, "json数据部分字段没有数据");
        }
        String liveId = liveObject.getString("id");
        if (TextUtils.isEmpty(liveId)) {
            throw new DWResponseException(1003, "json数据部分字段没有数据");
        }
        return liveId;
    }

    /**
     * 根据返回的json字符串判断返回状态
     *
     * @param json 返回的结果中的json字符串
     * @return true-正确的返回true，错误的返回false
     */
    public static boolean isOK(String json) {
        // Unlike getResponse, failures here are reported as false rather than thrown: empty text,
        // malformed JSON, a missing result key and any result other than OK all give false.
        if (TextUtils.isEmpty(json))
            return false;
        try {
            JSONObject jsonObject = new JSONObject(json);
            return "OK".equals(jsonObject.getString("result"));
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * 解析公聊消息
     *
     * @param json 聊天消息数据（json字符串）
     * @return ChatPublic
     * @throws JSONException 解析过程出错
     */
    public static ChatPublic parsePublicMsg(String json) throws JSONException {
        // Chat payloads carry no result field, so getResponse is not used, and empty input is
        // rejected with NullPointerException rather than DWResponseException.
        if (TextUtils.isEmpty(json)) {
            throw new NullPointerException("parsePublicMsg");
        }

        JSONObject jsonObject = new JSONObject(json);
        // All six keys are read with getString, so a message missing any of them throws
        // JSONException; the avatar, for instance, is not optional here.
        String userId = jsonObject.getString("userid");
        String userName = jsonObject.getString("username");
        String userRole = jsonObject.getString("userrole");
        String userAvatar = jsonObject.getString("useravatar");
        String msg = jsonObject.getString("msg");
        String time = jsonObject.getString("time");
        ChatUser chatUser = new ChatUser();
        chatUser.setUserId(userId);
        chatUser.setUserName(userName);
        chatUser.setUserRole(userRole);
        chatUser.setUserAvatar(userAvatar);
        ChatMsg chatMsg = new ChatMsg();
        chatMsg.setMsg(msg);
        chatMsg.setTime(time);
        ChatPublic chatPublic = new ChatPublic();
        chatPublic.setMsg(chatMsg);
        chatPublic.setFrom(chatUser);
        return chatPublic;
    }

    /**
     * 解析私聊消息
     *
     * @param json 接收到的聊天消息数据（json字符串）
     * @return ChatPrivate
     * @throws JSONException 解析过程出错
     */
    public static ChatPrivate parsePrivateMsg(String json) throws JSONException {
        if (TextUtils.isEmpty(json)) {
            throw new NullPointerException("parsePrivateMsg");
        }

        JSONObject jsonObject = new JSONObject(json);
        String fromUserId = jsonObject.getString("fromuserid");
        String fromUserName = jsonObject.getString("fromusername");
        // The sender role and the recipient name use optString, which gives an empty string when
        // the key is absent, so those two may be missing without failing the parse.
        String fromUserRole = jsonObject.optString("fromuserrole");
        String toUserId = jsonObject.getString("touserid");
        String toUserName = jsonObject.optString("tousername");
        String msg = jsonObject.getString("msg");
        String time = jsonObject.getString("time");
        ChatUser fromChatUser = new ChatUser();
        fromChatUser.setUserId(fromUserId);
        fromChatUser.setUserName(fromUserName);
        fromChatUser.setUserRole(fromUserRole);
        // The recipient gets only an id and a name; no role is read for it.
        ChatUser toChatUser = new ChatUser();
        toChatUser.setUserId(toUserId);
        toChatUser.setUserName(toUserName);
        ChatMsg chatMsg = new ChatMsg();
        chatMsg.setMsg(msg);
        chatMsg.setTime(time);
        ChatPrivate chatPrivate = new ChatPrivate();
        chatPrivate.setFrom(fromChatUser);
        chatPrivate.setTo(toChatUser);
        chatPrivate.setMsg(chatMsg);
        return chatPrivate;
    }

    /**
     * 解析自定义消息
     *
     * @param json json字符串
     * @return 自定义消息内容
     * @throws JSONException 解析过程出错
     */
    public static String parseCustomMessage(String json) throws JSONException {
        if (TextUtils.isEmpty(json)) {
            throw new NullPointerException("parseCustomMessage");
        }
        JSONObject jsonObject = new JSONObject(json);
        // The message text sits one level down, at value.message; a missing value, or one that is
        // not an object, throws JSONException.
        JSONObject valueObject = jsonObject.getJSONObject("value");
        String customMessage = valueObject.getString("message");
        return customMessage;
    }

    /**
     * 解析断开连接消息，得到disconnectid
     *
     * @param result json字符串
     * @throws JSONException 解析异常
     */
    public static String parseDisconnect(String result) throws JSONException {
        if (TextUtils.isEmpty(result)) {
            throw new NullPointerException("parseDisconnect");
        }
        JSONObject jsonObject = new JSONObject(result);
        // Returns the disconnectid field as a string; if it is absent, JSONException is thrown.
        return jsonObject.getString("disconnectid");
    }
}

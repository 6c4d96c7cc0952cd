/*
 * Parses a JSON array of room members from the first argument and passes each member to
 * RtcClient.updateSpeaker. When the speaker is not the local user, the member is the main speaker,
 * the room is audio or audiovideo, and the local role is publisher or host, it unpublishes the
 * local stream and stops scanning. JSON errors are logged.
 */
package com.bokecc.sdk.mobile.live.rtc;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
主讲人检测任务类
 */
class MainSpeakerCheckTask implements Runnable {

    /**
     * Only args[0] is read, and its toString() must yield a JSON array of member objects.
     */
    final Object[] args;
    final SpeakerEventListener owner;

    MainSpeakerCheckTask(SpeakerEventListener listener, Object[] args) {
        this.owner = listener;
        this.args = args;
    }

    @Override
    public void run() {
        try {
            JSONArray memArray = new JSONArray(args[0].toString());
            for (int i = 0; i < memArray.length(); i++) {
                JSONObject mem = memArray.getJSONObject(i);
                boolean isMainSpeaker = mem.getBoolean("isMainSpeaker");
                // Runs before the self check, so speakerId already reflects this member.
                RtcClient.updateSpeaker(owner.client, mem);
                boolean isSelf = owner.client.speakerId.equals(owner.client.user.getId());
                if (!isSelf) {
                    // 音视频房间，且我是发布者，且主讲人进来，则放下我的流
                    boolean isAudioVideo = "audiovideo".equals(owner.client.room.getType());
                    if (isAudioVideo && (owner.client.role.equals("publisher") || owner.client.role.equals("host")) && isMainSpeaker) {
                        owner.client.unpublish();
                        // The break limits each run to one unpublish.
                        break;
                    }
                    // 纯音频房间，且我是发布者，且主讲人进来，则放下我的流
                    if ("audio".equals(owner.client.room.getType()) && (owner.client.role.equals("publisher") || owner.client.role.equals("host")) && isMainSpeaker) {
                        owner.client.unpublish();
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            // A bad array or a member without isMainSpeaker ends the whole loop early.
            Log.e("rtcclient", e.getLocalizedMessage());
        }
    }
}

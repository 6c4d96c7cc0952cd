/*
 * Holds the stream addresses returned for a live room and builds an FLV play URL from them. init
 * fills plain hosts, secure hosts, single-quality entries, optional multi-quality entries and
 * optional audio streams from one JSON object. getPlayUrl then picks the secure or plain host list
 * and hands off to a builder that joins host, QualityInfo app and suffix, and stream name.
 * Out-of-range host or definition indexes fall back to 0, and the last built URL is also stored in
 * playUrl.
 */
package com.bokecc.sdk.mobile.live.pojo;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 播放地址信息
 */

public class PlayInfo {

    private int status;
    private String liveId;
    private String stream;
    /**
     * The setHost-style methods only append, so these lists rely on init clearing them first;
     * calling a setter on its own adds to the existing entries.
     */
    private List<String> hosts = new ArrayList<String>();
    private List<String> audioStreams = new ArrayList<>();
    private List<String> secureHosts = new ArrayList<String>();
    private List<QualityInfo> quality = new ArrayList<QualityInfo>();
    private List<QualityInfo> multiQuality = new ArrayList<QualityInfo>();
    private String playUrl;

    /**
     * Clears run before the appending setters; status, stream, host, secureHosts and quality are
     * required keys, while liveId, audioStream and multiQuality are optional and keep their
     * previous values when absent, since audioStreams is cleared only inside setAudioStream.
     */
    public void init(JSONObject data) throws JSONException {
        hosts.clear();
        secureHosts.clear();
        quality.clear();
        multiQuality.clear();
        status = data.getInt("status");
        if (data.has("liveId")) {
            liveId = data.getString("liveId");
        }
        stream = data.getString("stream");
        setHost(data.getJSONArray("host"));
        if (data.has("audioStream")) {
            setAudioStream(data.getJSONArray("audioStream"));
        }
        setSecureHost(data.getJSONArray("secureHosts"));
        setQuality(data.getJSONArray("quality"));
        if (data.has("multiQuality")) {
            setMultiQuality(data.getJSONArray("multiQuality"));
        }
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getLiveId() {
        return liveId;
    }

    public void setLiveId(String liveId) {
        this.liveId = liveId;
    }

    public String getStream() {
        return stream;
    }

    public void setStream(String stream) {
        this.stream = stream;
    }

    /**
     * The secure list is returned only when requested and non-empty; otherwise the plain list
     * comes back, which may itself be empty.
     */
    public List<String> getHost(boolean secure) {
        if (secure && secureHosts.size() > 0) {
            return secureHosts;
        } else {
            return hosts;
        }
    }

    public void setHost(JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            hosts.add(array.getString(i));
        }
    }

    public void setAudioStream(JSONArray array) throws JSONException {
        audioStreams.clear();
        for (int i = 0; i < array.length(); i++) {
            audioStreams.add(array.getString(i));
        }
    }

    public void setSecureHost(JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            secureHosts.add(array.getString(i));
        }
    }

    public List<QualityInfo> getQuality() {
        return quality;
    }

    public void setQuality(JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject jsonObject = array.getJSONObject(i);
            QualityInfo qualityInfo = new QualityInfo(jsonObject);
            quality.add(qualityInfo);
        }
    }

    public List<QualityInfo> getMultiQuality() {
        return multiQuality;
    }

    public void setMultiQuality(JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject jsonObject = array.getJSONObject(i);
            QualityInfo qualityInfo = new QualityInfo(jsonObject);
            multiQuality.add(qualityInfo);
        }
    }

    /**
     * An index outside the list falls back to the first stream, e.g. index 5 with two streams
     * returns stream 0.
     */
    public String getAudioPlayUrl(int index) {
        if (index >= audioStreams.size() || index < 0) {
            index = 0;
        }
        return audioStreams.get(index);
    }

    /**
     * Secure requested with no secure hosts falls back to the plain http hosts; null comes back
     * only when the list that would be used, and the plain list, are both empty.
     */
    public String getPlayUrl(boolean supportMultiQuality, boolean secure, int index, int definition) {
        if (secure && secureHosts.size() > 0) {
            return buildSecurePlayUrl(supportMultiQuality, index, definition);
        } else if (hosts.size() > 0) {
            return buildPlayUrl(supportMultiQuality, index, definition);
        }
        return null;
    }

    private String buildPlayUrl(boolean supportMultiQuality, int index, int definition) {
        if (index >= hosts.size() || index < 0) {
            index = 0;
        }
        // The scan keeps the last host containing "ali1", or "" when none does.
        String aliHost = "";
        for(int i=0;i<hosts.size();i++){
            if(hosts.get(i)!=null&&hosts.get(i).contains("ali1")){
                aliHost =  hosts.get(i);
            }
        }

        // Multi-quality entries are used only when the caller supports them and the server sent
        // some; otherwise definition is clamped against the single quality list.
        if (supportMultiQuality && getMultiQuality().size() > 0) {
            if (definition >= getMultiQuality().size() || definition < 0) {
                definition = 0;
            }
            // Host choice: the indexed host when it contains "ali1", the indexed host again when
            // the chosen suffix is empty or no "ali1" host exists, and otherwise the scanned
            // "ali1" host in its place; e.g. hosts [a, b-ali1], index 0, suffix "_hd" builds on
            // b-ali1.
            if(hosts.get(index) != null && hosts.get(index).contains("ali1")){
                playUrl = String.format("http://%s/%s/%s%s.flv", hosts.get(index), getMultiQuality().get(definition).getApp(), stream, getMultiQuality().get(definition).getSuffix());
            }else if (TextUtils.isEmpty(getMultiQuality().get(definition).getSuffix())||TextUtils.isEmpty(aliHost)){
                playUrl = String.format("http://%s/%s/%s%s.flv", hosts.get(index), getMultiQuality().get(definition).getApp(), stream, getMultiQuality().get(definition).getSuffix());
            }else{
                playUrl = String.format("http://%s/%s/%s%s.flv", aliHost, getMultiQuality().get(definition).getApp(), stream, getMultiQuality().get(definition).getSuffix());
            }
        } else {
            if (definition >= quality.size() || definition < 0) {
                definition = 0;
            }
            playUrl = String.format("http://%s/%s/%s%s.flv", hosts.get(index), quality.get(definition).getApp(), stream, quality.get(definition).getSuffix());
        }
        return playUrl;
    }

    /**
     * Both branches take their host from secureHosts and play over https.
     */
    private String buildSecurePlayUrl(boolean supportMultiQuality, int index, int definition) {
        // Index clamping and the "ali1" scan work as in buildPlayUrl but run over secureHosts.
        if (index >= secureHosts.size() || index < 0) {
            index = 0;
        }
        String aliHost = "";
        for(int i=0;i<secureHosts.size();i++){
            if(secureHosts.get(i)!=null&&secureHosts.get(i).contains("ali1")){
                aliHost =  secureHosts.get(i);
            }
        }

        if (supportMultiQuality && getMultiQuality().size() > 0) {
            if (definition >= getMultiQuality().size() || definition < 0) {
                definition = 0;
            }
            if(secureHosts.get(index) != null && secureHosts.get(index).contains("ali1")){
                playUrl = String.format("https://%s/%s/%s%s.flv", secureHosts.get(index), getMultiQuality().get(definition).getApp(), stream, getMultiQuality().get(definition).getSuffix());
            }else if (TextUtils.isEmpty(getMultiQuality().get(definition).getSuffix())||TextUtils.isEmpty(aliHost)){
                playUrl = String.format("https://%s/%s/%s%s.flv", secureHosts.get(index), getMultiQuality().get(definition).getApp(), stream, getMultiQuality().get(definition).getSuffix());
            }else{
                playUrl = String.format("https://%s/%s/%s%s.flv", aliHost, getMultiQuality().get(definition).getApp(), stream, getMultiQuality().get(definition).getSuffix());
            }
        } else {
            if (definition >= quality.size() || definition < 0) {
                definition = 0;
            }
            playUrl = String.format("https://%s/%s/%s%s.flv", secureHosts.get(index), quality.get(definition).getApp(), stream, quality.get(definition).getSuffix());
        }
        return playUrl;
    }

}

/*
 * Fetches download metadata for a batch of videos from a play-info service and reports it to a
 * listener. getDownloadInfos starts one thread per requested model, and each thread runs
 * requestDownloadInfo. That method sends the request, parses the JSON reply into a DownloadInfo
 * with its qualities and copies, and appends it to the shared downloadInfos list. The thread that
 * adds the last expected result reorders the list to match the input and calls the listener.
 * setDownloadMode picks the media type used by later requests.
 */
package com.bokecc.sdk.mobile.download;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.TextUtils;

import com.bokecc.sdk.mobile.drm.DESUtil;
import com.bokecc.sdk.mobile.play.MediaMode;
import com.bokecc.sdk.mobile.util.DWSdkStorage;
import com.bokecc.sdk.mobile.util.DWStorageUtil;
import com.bokecc.sdk.mobile.util.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloaderHelper {

	private String userId;

	private String apiKey;

	public DownloaderHelper(String userId, String apiKey) {
		this.userId = userId;
		this.apiKey = apiKey;
		downloadInfos = new ArrayList<DownloadInfo>();
	}

	/**
	 * Passed to HttpUtil both when building the play-info URL and when rewriting each copy's
	 * playurl.
	 */
	private boolean useHttps = true;
	
	/**
	 * Cleared when a batch starts and set again only by the thread that adds the last expected
	 * result.
	 */
	private boolean idle = true;

	/**
	 * Shared by all request threads; writes and the completion check lock on this list itself.
	 */
	private List<DownloadInfo> downloadInfos;

	private OnDownloadInfoListener infoListener;

	private List<DownloadModel> downloadModels;

	private int expectedCount;

	private int requestCount;

	/**
	 * Ignored while an earlier batch is still pending (idle false) or when the list is null. Only
	 * the first 10 models are requested. expectedCount is the number of those with a non-empty
	 * video id, and the listener fires when that many results have arrived (at once, with an empty
	 * list, when there are none). Example: 3 models, one with an empty id, gives 3 threads, 2
	 * expected results.
	 */
	public void getDownloadInfos(List<DownloadModel> downloadModels, OnDownloadInfoListener onDownloadInfoListener) {
		if (idle == false) return;
		if (downloadModels == null || downloadInfos == null) return;
		infoListener = onDownloadInfoListener;
		this.downloadModels = downloadModels;
		downloadInfos.clear();
		expectedCount = 0;
		if (downloadModels.size() > 10) {
			requestCount = 10;
		} else {
			requestCount = downloadModels.size();
		}
		// Only the requested models (the first ten) can answer.
		for (int i = 0; i < requestCount; i++) {
			DownloadModel model = downloadModels.get(i);
			if (model != null && !TextUtils.isEmpty(model.getVideoId())) {
				++expectedCount;
			}
		}
		if (expectedCount == 0) {
			onDownloadInfoListener.onDownloadInfo(new ArrayList<DownloadInfo>());
			return;
		}
		// Set only after the empty-batch return, so a batch with no usable ids leaves the helper
		// idle.
		idle = false;
		for (int i = 0; i < requestCount; i++) {
			DownloadModel downloadModel = downloadModels.get(i);
			// Models that are null or have an empty id still get a thread, but requestDownloadInfo
			// returns at once without adding a result.
			new Thread(new Runnable() {
				@Override
				public void run() {
					requestDownloadInfo(downloadModel, userId, apiKey);
				}
			}).start();
		}
	}

	private final String playInfoUrl = "https://playinfo.example/servlet/app/playinfo";

	private final int FAIL = 0;

	private String token = "";

	private MediaMode mediaMode = MediaMode.VIDEOAUDIO;

	@SuppressLint("UseSparseArrays")
	private void requestDownloadInfo(DownloadModel downloadModel, String userId, String apiKey) {
		// Adds nothing, which matches expectedCount, since that count skipped these models too.
		if (downloadModel == null || TextUtils.isEmpty(downloadModel.getVideoId())) return;
		DownloadInfo downloadInfo = new DownloadInfo();
		boolean isSuccess = true;
		downloadInfo.setVideoId(downloadModel.getVideoId());
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("version", "20140214");
		paramsMap.put("videoid", downloadModel.getVideoId());
		paramsMap.put("userid", userId);
		String model = Build.MODEL;
		paramsMap.put("dt", model);
		String osVersion = Build.VERSION.SDK;
		paramsMap.put("osversion", osVersion);
		paramsMap.put("hlssupport", "0");
		paramsMap.put("vc", downloadModel.getVerificationCode());
		// Reads mediaMode when the request is built, so a later setDownloadMode call only affects
		// later requests.
		paramsMap.put("mediatype", String.valueOf(mediaMode.getMode()));
		try {
			String url = HttpUtil.getUrl(playInfoUrl, useHttps);
			String result = HttpUtil.getResult(url, paramsMap, apiKey, useHttps);
			// These checks only clear the flag and parsing goes on; a missing key then throws
			// JSONException, which is caught below and also marks failure.
			if (result == null) isSuccess = false;
			JSONObject obj = new JSONObject(result);
			if (obj.isNull("response")) isSuccess = false;
			JSONObject response = obj.getJSONObject("response");
			if (FAIL == response.getInt("result")) isSuccess = false;
			// The authvalidate object is checked only when the raw reply text contains that word;
			// a missing or zero enable marks failure.
			if (result.contains("authvalidate")) {
				JSONObject authvalidate = response.getJSONObject("authvalidate");
				int enable = authvalidate.optInt("enable");// optInt如果不存在,则返回0
				if (enable == 0) {
					isSuccess = false;
				}
			}
			JSONObject video = response.getJSONObject("video");
			int status = video.getInt("status");
			if (status != 0) isSuccess = false;
			// A failed result is still added below with its video id, so the batch count can still
			// be reached.
			if (isSuccess) {
				// The token is optional. Each request thread keeps its own.
				String token = "";
				try {
					token = response.getString("token");
				} catch (JSONException e1) {
				}
				// The defaultquality key is required. If it is missing, the whole info is marked
				// failed, unlike the optional fields read with optString.
				int defaultQuality = video.getInt("defaultquality");
				String statusinfo = video.optString("statusinfo");
				String title = video.optString("title");
				downloadInfo.setDefaultquality(defaultQuality);
				downloadInfo.setStatusinfo(statusinfo);
				downloadInfo.setTitle(title);
				JSONArray qualities = response.getJSONArray("qualities");
				ArrayList<DownloadQuality> downloadQualities = new ArrayList<DownloadQuality>();
				for (int i = 0; i < qualities.length(); i++) {
					DownloadQuality downloadQuality = new DownloadQuality();
					JSONObject qualityObj = qualities.getJSONObject(i);
					int quality = qualityObj.optInt("quality");
					downloadQuality.setQuality(quality);
					int mediatype = qualityObj.optInt("mediatype");
					downloadQuality.setMediatype(mediatype);
					String desp = qualityObj.optString("desp");
					downloadQuality.setDesp(desp);
					ArrayList<DownloadCopy> downloadCopies = new ArrayList<DownloadCopy>();
					JSONArray copies = qualityObj.getJSONArray("copies");
					for (int j = 0; j < copies.length(); j++) {
						DownloadCopy downloadCopy = new DownloadCopy();
						JSONObject copy = copies.getJSONObject(j);
						String playurl = copy.optString("playurl");
						if (!TextUtils.isEmpty(playurl)) {
							// With an empty playurl the copy's url stays unset, but the copy is
							// still added with its priority.
							String downloadUrl = HttpUtil.getUrl(playurl, useHttps);
							downloadCopy.setUrl(downloadUrl);
							if (downloadUrl.contains(".pcm?")) {
								// encrypted copy: store the decrypt string for this video
								DWSdkStorage sdkStorage = DWStorageUtil.getDWSdkStorage();
								if (sdkStorage != null) {
									// DESUtil.token is set, under DESUtil's lock, right before the
									// call that reads it. Errors thrown there are swallowed, so the
									// copy is still added to the list.
									synchronized (DESUtil.class) {
										DESUtil.token = token;
										try {
											sdkStorage.put(downloadModel.getVideoId(), DESUtil.getDecryptString(6));
										} catch (Error error) {
										}
									}
								}
							}
						}
						int priority = copy.optInt("priority");
						downloadCopy.setPriority(priority);
						downloadCopies.add(downloadCopy);
					}
					downloadQuality.setCopies(downloadCopies);
					downloadQualities.add(downloadQuality);
				}
				downloadInfo.setQualities(downloadQualities);
			}
		} catch (JSONException e) {
			isSuccess = false;
		} catch (NullPointerException e) {
			isSuccess = false;
		}
		// Every thread that passed the first check reaches here, whether it succeeded or hit a
		// caught JSONException or NullPointerException.
		downloadInfo.setSuccess(isSuccess);

		// requests run on several threads at once
		synchronized (downloadInfos) {
			downloadInfos.add(downloadInfo);

			// The size check is made inside the lock, so only one thread can see the count reach
			// expectedCount.
			if (downloadInfos.size() == expectedCount && infoListener != null) {
				idle = true;
				// Each model takes the first unused result with its video id. Example: for models
				// with ids B, A, B and results arriving as A, B, B, the output is B, A, B, and
				// each B model gets its own result.
				List<DownloadInfo> orderDownloadInfos = new ArrayList<DownloadInfo>();
				for (DownloadModel downloadModel2 : downloadModels) {
					for (DownloadInfo downloadInfo2 : downloadInfos) {
						if (downloadModel2 != null && !TextUtils.isEmpty(downloadModel2.getVideoId())) {
							if (downloadModel2.getVideoId().equals(downloadInfo2.getVideoId()) && !orderDownloadInfos.contains(downloadInfo2)) {
								orderDownloadInfos.add(downloadInfo2);
								break;
							}
						}
					}
				}
				// Runs on the request thread that finished the batch, while it still holds the
				// list's lock.
				infoListener.onDownloadInfo(orderDownloadInfos);
			}
		}

	}

	/**
	 * The three listed modes are copied, and any other value leaves mediaMode unchanged. A null
	 * argument throws NullPointerException from the enum switch.
	 */
	public void setDownloadMode(MediaMode downloadMode) {
		switch (downloadMode) {
		case VIDEOAUDIO:
			mediaMode = MediaMode.VIDEOAUDIO;
			break;
		case VIDEO:
			mediaMode = MediaMode.VIDEO;
			break;
		case AUDIO:
			mediaMode = MediaMode.AUDIO;
			break;
		default:
			break;
		}
	}

}

/*
 * Sends usage statistics as GET requests, each on its own background thread, so callers never wait
 * on the network. The static visitor report ignores the reply. The per-instance exercise report
 * parses the JSON reply and passes either an "accuracy" array or an "error" string to the listener
 * held in statisticsListener. That field is read only when the reply arrives, so a listener set
 * after the call but before the reply still receives it. All exceptions in both threads are
 * swallowed.
 */
package com.bokecc.sdk.mobile.play;

import android.text.TextUtils;

import com.bokecc.sdk.mobile.util.HttpUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class InfoCollector {

    /**
     * 访客数记录
     */
    public static void reportVisitInfo(String visitorId, String videoId, String userId, String message) {
        // LinkedHashMap iterates in insertion order, so the parameters reach createQueryString in
        // the order they are put here.
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("visitorId", visitorId);
        params.put("videoId", videoId);
        params.put("userId", userId);
        params.put("message", message);
        final String url = "https://spark.bokecc.com/servlet/visitor/collect?"
                + HttpUtil.createQueryString(params);
        // Each call starts a new thread and returns at once; many calls in a row mean many threads
        // running at the same time.
        Thread reportVisitInfoThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // The returned body is discarded, and any exception from the request is caught
                    // and dropped, so a failed report leaves no trace.
                    HttpUtil.retrieve(url, 5 * 1000, null, HttpUtil.HttpMethod.GET,
                            false);
                } catch (Exception e) {

                }
            }
        });
        reportVisitInfoThread.start();
    }

    private OnExerciseStatisticsListener statisticsListener;

    /**
     * Passing null is allowed; every callback site below checks for null before calling.
     */
    public void setOnExerciseStatisticsListener(OnExerciseStatisticsListener onExerciseStatisticsListener){
        statisticsListener = onExerciseStatisticsListener;
    }

    /**
     * 测验统计上传
     */
    public void reportExerciseInfo(String exerciseId, String questionMes, String videoId, String userId) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("exerciseId", exerciseId);
        params.put("questionMes", questionMes);
        params.put("videoId", videoId);
        params.put("userId", userId);
        final String url = "https://spark.bokecc.com/servlet/exercise/collect?"
                + HttpUtil.createQueryString(params);
        Thread reportExerciseInfoThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = HttpUtil.retrieve(url, 5 * 1000, null,
                            HttpUtil.HttpMethod.GET, false);
                    // Both a null and an empty reply lead to onError with this fixed text.
                    if (TextUtils.isEmpty(result)) {
                        if(statisticsListener != null){
                            statisticsListener.onError("statistics result is null");
                        }
                    } else {
                        // Text that is not valid JSON makes this constructor throw; the catch
                        // below swallows it, so the listener hears nothing.
                        JSONObject jsonObject = new JSONObject(result);
                        // "accuracy" is checked first, so a reply with both keys only reaches
                        // onSuccess, and a reply with neither key fires no callback.
                        if (jsonObject.has("accuracy")) {
                            // optJSONArray yields null when the value is not an array, so
                            // onSuccess can receive null.
                            JSONArray exerciseStatistics = jsonObject.optJSONArray("accuracy");
                            if(statisticsListener != null){
                                statisticsListener.onSuccess(exerciseStatistics);
                            }
                        } else if(jsonObject.has("error")){
                            String error = jsonObject.optString("error");
                            if(statisticsListener != null){
                                statisticsListener.onError(error);
                            }
                        }
                    }
                } catch (Exception e) {

                }
            }
        });
        reportExerciseInfoThread.start();
    }
}

/*
 * Exercise statistics arrive as a JSON array of accuracy, or as an error message.
 */
package com.bokecc.sdk.mobile.play;

import org.json.JSONArray;

/**
 * 课堂练习统计结果
 */
public interface OnExerciseStatisticsListener {

    void onSuccess(JSONArray accuracy);

    void onError(String msg);
}

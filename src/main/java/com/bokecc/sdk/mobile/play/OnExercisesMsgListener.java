/*
 * Classroom exercises arrive as one raw JSON array, left unparsed.
 */
package com.bokecc.sdk.mobile.play;

import org.json.JSONArray;

/**
 * 课堂练习
 */
public interface OnExercisesMsgListener {

    void onExercisesMessage(JSONArray exercisesArray);
}

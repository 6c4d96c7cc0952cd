/*
 * Lazily creates one shared wrapper around the private SharedPreferences file
 * "cc_push_share_preferences_name", using a double null check around a class-level lock. The first
 * non-null context opens the file, later contexts are ignored, and a null context throws
 * NullPointerException.
 */
package com.bokecc.sdk.mobile.push.tools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 类名：PushPreferences Push 配置信息
 */
public class PushPreferences {

    private static PushPreferences instance = null;
    private SharedPreferences preferences;

    private PushPreferences(Context context) {
        preferences = context.getSharedPreferences("cc_push_share_preferences_name", Context.MODE_PRIVATE);
    }

    public static PushPreferences getInstance(Context context) {
        if (context == null) {
            throw new NullPointerException("参数context为空");
        }
        if (instance == null) {
            synchronized (PushPreferences.class) {
                if (instance == null) {
                    instance = new PushPreferences(context);
                }
            }
        }
        return instance;
    }

}

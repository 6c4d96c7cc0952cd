/*
 * Wraps one private SharedPreferences file in a process-wide singleton that stores and reads the
 * five value types SharedPreferences supports, choosing the typed call from the runtime type of
 * the value passed. getInstance must first be called with a non-null Context to obtain the object
 * that put and get run on. Writes go through apply, and reads use the argument both to select the
 * type and as the default.
 */
package com.bokecc.sdk.mobile.push.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class SPUtil {

    private SharedPreferences preferences;
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static SPUtil instance = null;

    private SPUtil(Context context) {
        this.preferences = context.getSharedPreferences("cc_push_share_preferences_name", Context.MODE_PRIVATE);
    }

    public static SPUtil getInstance(Context context) {
        if (context == null) {
            throw new NullPointerException("参数context为空");
        }
        // Only the first caller's context opens the preferences; contexts passed in later calls
        // are checked for null but otherwise ignored.
        if (instance == null) {
            synchronized (SPUtil.class) {
                if (instance == null) {
                    instance = new SPUtil(context);
                }
            }
        }
        return instance;
    }

    public void put(String key, Object value) {
        if (TextUtils.isEmpty(key)) {
            throw new NullPointerException("key是空值");
        }

        SharedPreferences.Editor editor = preferences.edit();
        // Any other type, including null, is rejected with IllegalArgumentException before
        // anything is written.
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            throw new IllegalArgumentException("value参数非法");
        }
        // apply updates the in-memory values at once and writes to disk asynchronously, so put
        // does not block and reports no write failure.
        editor.apply();
    }

    public Object get(String key, Object value) {
        if (TextUtils.isEmpty(key)) {
            throw new NullPointerException("key是空值");
        }

        // The default's runtime type selects the getter; for example, get(key, 0) returns an
        // Integer, but if key was stored with put(key, 5L), SharedPreferences throws
        // ClassCastException.
        if (value instanceof String) {
            return preferences.getString(key, (String) value);
        }
        // A null default cannot select a type, so it is refused.
        if (null == value) {
            throw new NullPointerException("value是空值");
        } else if (value instanceof Integer) {
            return preferences.getInt(key, (Integer) value);
        } else if (value instanceof Long) {
            return preferences.getLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            return preferences.getBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            return preferences.getFloat(key, (Float) value);
        }
        throw new IllegalArgumentException("value参数非法");
    }

    public String getString(String key) {
        // Missing keys read as an empty string rather than null.
        return preferences.getString(key, "");
    }
}

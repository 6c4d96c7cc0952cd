/*
 * Keeps one process-wide wrapper around a private SharedPreferences file. Callers store and read
 * primitive and String values, and the runtime type of the value or default decides which typed
 * accessor is used.
 */
package com.bokecc.sdk.mobile.push.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class SPUtil {
	private SharedPreferences preferences;
	private static SPUtil instance = null;

	/**
	 * The SharedPreferences handle is fetched once and reused for every later put and get.
	 */
	private SPUtil(Context context) {
		preferences = context.getSharedPreferences("cc_push_share_preferences_name", Context.MODE_PRIVATE);
	}
	/**
	 * Only the context from the first call is used. Later calls return the same instance and
	 * ignore their argument, apart from the null check.
	 */
	public static SPUtil getInstance(Context context) {
		if (null == context) {
			throw new NullPointerException("参数context为空");
		}

		if (instance == null) {
			synchronized (SPUtil.class) {
				if (null == instance) {
					instance = new SPUtil(context);
				}
			}
		}
		return instance;
	}
	/**
	 * A null value is not an instance of any listed type, so it ends in IllegalArgumentException.
	 * apply queues the write without waiting for it to reach disk.
	 */
	public void put(String key, Object value) {
		if (TextUtils.isEmpty(key)) {
			throw new NullPointerException("key是空值");
		}

		SharedPreferences.Editor editor = preferences.edit();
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
		editor.apply();
	}
	/**
	 * The default's type selects the accessor and the returned type. A String default is handled
	 * before the null check, so a null default throws NullPointerException. Reading a key stored
	 * under another type makes SharedPreferences throw ClassCastException.
	 */
	public Object get(String key, Object value) {
		if (TextUtils.isEmpty(key)) {
			throw new NullPointerException("key是空值");
		}

		if (value instanceof String) {
			return preferences.getString(key, (String)value);
		}
		
		if (null == value) {
			throw new NullPointerException("value是空值");
		}
		
		if (value instanceof Integer) {
			return preferences.getInt(key, (Integer)value);
		} else if (value instanceof Long) {
			return preferences.getLong(key, (Long)value);
		} else if (value instanceof Boolean) {
			return preferences.getBoolean(key, (Boolean)value);
		} else if (value instanceof Float) {
			return preferences.getFloat(key, (Float)value);
		} else {
			throw new IllegalArgumentException("value参数非法");
		}
	}
	
	/**
	 * A missing key yields an empty string rather than null.
	 */
	public String getString(String key) {
		return preferences.getString(key, "");
	}
}

/*
 * Keeps the current content token in a shared static field; getDecryptString ignores its version
 * argument and returns that token, or null before one is set.
 */
package com.bokecc.sdk.mobile.drm;

/**
 * The content token of the video being fetched (the play info's token) and the key derived from
 * it for offline protected files; the cipher is not known here, so the key is the token itself.
 */
public class DESUtil {

    public static String token;

    /** The key of the current token for the given key version. */
    public static String getDecryptString(int version) {
        return token;
    }
}

/*
 * App-supplied key store: put saves a video's decryption string by video id, and get looks it up.
 */
package com.bokecc.sdk.mobile.util;

/**
 * The app's store for the keys of downloaded protected videos, by video id.
 */
public interface DWSdkStorage {

    void put(String videoId, String decryptString);

    String get(String videoId);
}

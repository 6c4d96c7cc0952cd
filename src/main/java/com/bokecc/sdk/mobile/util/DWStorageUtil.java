/*
 * Static holder for one DWSdkStorage: a later set replaces the earlier one, and setting null
 * clears it.
 */
package com.bokecc.sdk.mobile.util;

/**
 * Holds the {@link DWSdkStorage} the app registers; null until it does.
 */
public class DWStorageUtil {

    private static DWSdkStorage dwSdkStorage;

    public static void setDWSdkStorage(DWSdkStorage storage) {
        dwSdkStorage = storage;
    }

    public static DWSdkStorage getDWSdkStorage() {
        return dwSdkStorage;
    }
}

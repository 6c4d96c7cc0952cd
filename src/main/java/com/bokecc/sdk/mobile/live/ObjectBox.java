/*
 * Keeps one process-wide ObjectBox store for a drawing database in the app's files directory, and
 * rebuilds it from an empty directory on every init call. init closes any earlier store, deletes
 * the directory recursively, builds a new store and then sets the availability flag. Callers
 * should check isDbAvailable before calling get, because get returns null after a failed build.
 */
package com.bokecc.sdk.mobile.live;

import android.content.Context;

import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.replay.pojo.MyObjectBox;

import io.objectbox.BoxStore;

import java.io.File;

public class ObjectBox {
    private static boolean dbAvailable = false;

    private static BoxStore boxStore;
    public static void init(Context context) {
        String baseDir = context.getFilesDir().getPath() + "/hd_live/drawsdb";
        File databaseFileDir = new File(baseDir);
        // The old store is closed before its directory is deleted so that it lets go of its files,
        // and the flag is cleared first so the closed store is never reported as available.
        if (boxStore != null) {
            dbAvailable = false;
            boxStore.close();
            boxStore = null;
        }
        delFile(databaseFileDir);
        try {
            boxStore = MyObjectBox.builder().androidContext(context.getApplicationContext()).baseDirectory(databaseFileDir).name("drawsdb").build();
        } catch (Exception e) {
            dbAvailable = false;
            ELog.e("ObjectBox",e.getMessage());
        }
        // Availability follows boxStore, so a build exception leaves the database unavailable.
        if(boxStore == null) {
            dbAvailable = false;
            ELog.e("ObjectBox","BoxStore init failed");
        } else {
            dbAvailable = true;
            ELog.e("ObjectBox","BoxStore init success");
        }
    }

    /**
     * Children are deleted before their directory because File.delete fails on a non-empty
     * directory; the returned value covers only the top-level entry.
     */
    private static boolean delFile(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File f : files) {
                delFile(f);
            }
        }
        return file.delete();
    }

    public static boolean isDbAvailable() {
        return dbAvailable;
    }

    public static BoxStore get() {
        return boxStore;
    }
}

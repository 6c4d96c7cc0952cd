/*
 * Appends timestamped log lines to a per-day file under external storage, using one short-lived
 * thread per message. A single shared instance must first be set up with init, which stores the
 * context and print flag and builds the log directory path; until then writeLog does nothing. Each
 * writeLog call creates a LogWriter that opens the day's file in append mode on the calling
 * thread. The LogWriter then writes one line and closes the file on its own thread.
 */
package com.bokecc.sdk.mobile.live.logging;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogHelper {

    private static final String TAG = "LogHelper";

    private Context context;
    private static LogHelper instance = null;
    private LogWriter logDumper = null;
    private boolean printLog;
    /**
     * Static and null until init runs; writeLog checks it to detect a missing init call.
     */
    private static String logPath = null;

    private LogHelper() {
    }

    public static LogHelper getInstance() {
        if (instance == null) {
            instance = new LogHelper();
        }
        return instance;
    }

    public boolean init(Context context, boolean print, String roomId) {
        this.context = context;
        printLog = print;
        // With a room id the path gets an extra folder, so room "abc" gives
        // <external>/abc/cclivelog; otherwise it is <external>/cclivelog.
        if (roomId != null && !TextUtils.isEmpty(roomId)) {
            logPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + roomId
                    + File.separator + "cclivelog";
        } else {
            logPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "cclivelog";
        }

        File logdir = new File(logPath);
        if (!logdir.exists()) {
            Log.i(TAG, "初始化日志存储目录");
            // Returns false if the directory could not be created, while an already existing
            // directory returns true without further checks.
            return logdir.mkdirs();
        }
        return true;
    }

    public synchronized void writeLog(String logmsg) {
        // When init was given print as false, every call returns here and writes nothing.
        if (!printLog) {
            return;
        }
        if (context == null) {
            Log.e(TAG, "LogHelper context == null, 无法继续生成日志");
            return;
        }

        if (logPath == null) {
            Log.e(TAG, "LogHelper未执行过初始化操作init()，请在Application类做初始化操作");
            return;
        }

        // Only the newest writer is kept in the field; earlier threads keep running on their own.
        logDumper = new LogWriter(logPath, logmsg);
        logDumper.start();
    }


    private class LogWriter extends Thread {

        private File logFile;

        private BufferedWriter writer = null;

        private String content;

        private LogWriter(String logPath, String logmsg) {
            try {
                logFile = new File(logPath, "cclive-" + getFileName() + ".log");
                // Append mode adds to the day's file instead of replacing it. If opening fails,
                // writer stays null and run writes nothing.
                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logFile, true)));
                content = logmsg;
            } catch (FileNotFoundException e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
        }

        @Override
        public void run() {
            try {
                if (writer != null && content != null && !TextUtils.isEmpty(content)) {
                    // Produces lines such as "[14:05:09]： message", and skips null or empty
                    // content.
                    writer.write("[" + getCurrentTime() + "]： " + content + "\n");
                }
            } catch (IOException e) {
                Log.e(TAG, e.getLocalizedMessage());
            } finally {
                // Closing flushes the buffered text to the file; without it the line could stay
                // unwritten.
                if (writer != null) {
                    try {
                        writer.close();
                        writer = null;
                    } catch (IOException e) {
                        Log.e(TAG, e.getLocalizedMessage());
                    }
                }
            }
        }

    }


    /**
     * 取得日志文件的名称
     */
    private static String getFileName() {
        // The date alone names the file, giving one log file per calendar day in the form
        // cclive-yyyy-MM-dd.log.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        Date date = new Date(System.currentTimeMillis());
        return format.format(date);
    }

    /**
     * 取得写入内容里的时间部分
     */
    private static String getCurrentTime() {
        DateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
        Date date = new Date(System.currentTimeMillis());
        return format.format(date);
    }

}

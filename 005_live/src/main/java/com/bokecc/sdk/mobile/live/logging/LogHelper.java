/*
 * Appends timestamped lines to a per-day file under external storage, starting one background
 * thread per message. init must run first to set the context, the printLog switch and the static
 * logPath. writeLog does nothing unless printLog is true and both of those values are set;
 * otherwise it starts a LogDumper that opens cclive-yyyy-MM-dd.log in append mode and writes one
 * line.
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogHelper {
	private static final String TAG = "LogHelper";
	private static LogHelper instance = null;
	private static String logPath = null;
	private LogDumper logDumper = null;
	private Context context;
	private boolean printLog;
	
	private LogHelper(){}
	public static LogHelper getInstance(){
		if(instance == null){
			instance = new LogHelper();
		}
		return instance;
	}
	
	/** 
	 * 初始化日志相关信息
	 * 
	 * @param printLog  是否打印日志
	 * @param dirPath   打印日志存放的文件目录
	 * @return 日志目录已存在或创建成功时返回true
	 */
	public boolean init(Context context, boolean printLog, String dirPath){
		this.context = context;
		this.printLog = printLog;
		// With dirPath "logs" the directory is <external storage>/logs/cclivelog, and a null or
		// empty dirPath gives <external storage>/cclivelog.
		if (dirPath != null && !TextUtils.isEmpty(dirPath)) {
            logPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                    + dirPath + File.separator + "cclivelog";
        } else {
            logPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "cclivelog";
        }
		
		File file = new File(logPath);
		if(!file.exists()){
			Log.i(TAG, "初始化日志存储目录");
			// Returns the result of mkdirs; logPath stays set even when it returns false, so
			// writeLog will still try to write.
			return file.mkdirs();
		} 
		return true;
	}

	/**
	 * 记录日志 
	 * 
	 * @param logContent 日志内容
	 */
	public synchronized void writeLog(String logContent) {
		if (!this.printLog) {
			return;
		} 
		if(context == null){
			Log.e(TAG, "LogHelper context == null, 无法继续生成日志");
			return;
		}
		if(logPath == null){
			Log.e(TAG, "LogHelper未执行过初始化操作init()，请在Application类做初始化操作");
			return;
		}
		// Each call opens its own writer on its own thread, so lines from calls made close
		// together may reach the file in any order; the field holds only the latest dumper.
		logDumper = new LogDumper(logPath, logContent);
		logDumper.start();
	}

	private class LogDumper extends Thread {
		private File file;
		private BufferedWriter writer = null;
		private String content;

		private LogDumper(String dirPath, String logContent) {
			try {
				// The date is taken when the dumper is built, not when it writes.
				this.file = new File(dirPath, "cclive-" + getFileName() + ".log");
				// If the file cannot be opened, writer stays null and run writes nothing.
				this.writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(this.file, true)));
				this.content = logContent;
			} catch (FileNotFoundException e) {
				Log.e(TAG, e.getLocalizedMessage());
			}
		}

		@Override
		public void run() {
			try {
				// Null or empty content writes nothing, but the finally block still closes the
				// file.
				if (this.writer != null && content != null) {
					if(!TextUtils.isEmpty(content)){
						this.writer.write("[" + getCurrentTime() + "]： " + content + "\n");
					}
				}
			} catch (IOException e) {
				Log.e(TAG, e.getLocalizedMessage());
			} finally {
				if (this.writer != null) {
					try {
						this.writer.close();
						writer = null;
					} catch (IOException e) {
						Log.e(TAG, e.getLocalizedMessage());
					}
				}
			}
		}
	}

	private static String getFileName() {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd",
				Locale.CHINA);
		return simpleDateFormat.format(new Date(System.currentTimeMillis()));
	}
	
	private static String getCurrentTime(){
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss",
				Locale.CHINA);
		return simpleDateFormat.format(new Date(System.currentTimeMillis()));
	}
}

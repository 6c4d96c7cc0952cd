/*
 * Saves replay drawing records as rows of a SQLite table through one shared instance. That
 * instance and its DBHelper are built on the first getInstance call, using the context
 * DWLiveEngine holds at that time.
 */
package com.bokecc.sdk.mobile.live.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.bokecc.sdk.mobile.live.DWLiveEngine;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayDrawData;

public class DBDrawDao {
    public static final String TABLE_NAME = "draws";
    public static final String SQL_CREATE_TABLE = "create table " + TABLE_NAME + "(" +
            "id integer primary key autoincrement," +
            "time integer," +
            "data text," +
            "pageNum PAGE_NUM," +
            "drawData text" +
            ")";
    private DBHelper dbHelper;

    private DBDrawDao(){
        dbHelper = new DBHelper(DWLiveEngine.getInstance().getContext());
    }

    public static DBDrawDao getInstance() {
        return DBDrawDao.InstanceHolder.instance;
    }

    private static class InstanceHolder {
        /**
         * The holder class is initialised only when getInstance first reads it, and the JVM runs
         * that initialisation once.
         */
        private static DBDrawDao instance = new DBDrawDao();
    }

    /**
     * Synchronized so that concurrent calls don't close the database while another call is still
     * writing. A failure in getWritableDatabase reaches the caller, but other errors do not.
     */
    public synchronized <T> void insert(T bean){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            if (bean != null && bean instanceof ReplayDrawData) {
                ReplayDrawData drawData  = (ReplayDrawData)bean;

                ContentValues cv = new ContentValues();
                cv.put("time", drawData.getTime());
                cv.put("data", drawData.getData());
                cv.put("pageNum", drawData.getPageNum());
                // This column holds the text that the record's toString returns.
                cv.put("drawData", drawData.toString());
                db.insert(TABLE_NAME, null, cv);
            }
        }catch (Exception e){
            // Insert errors are printed and dropped, so the caller can't tell whether a row was
            // written.
            e.printStackTrace();

        }finally {
            // The database is closed after every call, even when the bean was skipped.
            db.close();
        }
    }

}

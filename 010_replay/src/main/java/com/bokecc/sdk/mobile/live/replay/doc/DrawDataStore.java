/*
 * Keeps replay drawing records grouped by page, either in an ObjectBox box when the database is
 * available or in an in-memory map from page number to list. The constructor picks the backend and
 * empties any records left in the box. The one-argument addData and readData route by the same
 * ObjectBox.isDbAvailable check, so that check must give the same answer for the store's whole
 * life, or box or memCache may be null. The two-argument addData, clear and readDrawFromMemCache
 * work only on the map.
 */
package com.bokecc.sdk.mobile.live.replay.doc;

import com.bokecc.sdk.mobile.live.ObjectBox;
import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayDrawData;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayDrawData_;

import io.objectbox.Box;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class DrawDataStore {
    /**
     * Used only when the database is available; null otherwise.
     */
    private Box<ReplayDrawData> box;
    /**
     * Page number to that page's draws; created by the constructor only without the database, or
     * lazily by the two-argument addData.
     */
    private HashMap<Integer, List<ReplayDrawData>> memCache;

    public DrawDataStore() {
        if (ObjectBox.isDbAvailable()) {
            box = ObjectBox.get().boxFor(ReplayDrawData.class);
            boolean isEmpty = box.isEmpty();
            if (!isEmpty) {
                try {
                    // Drops records from an earlier session so reads only see draws added through
                    // this instance; a failure here is only logged.
                    box.removeAll();
                } catch (Exception e) {
                    ELog.i("DrawDataStore", e.getMessage());
                }
            }
        } else {
            memCache = new HashMap<>();
        }
    }

    public void addData(ReplayDrawData replayDraw) {
        if (ObjectBox.isDbAvailable()) {
            box.put(replayDraw);
        } else {
            List<ReplayDrawData> dataList = memCache.get(replayDraw.getPageNum());
            if (dataList == null) {
                dataList = new LinkedList<>();
                memCache.put(replayDraw.getPageNum(), dataList);
            }
            // Defaults to appending, then moves to the first entry with a later time, so the list
            // stays time-ordered and equal times keep arrival order; e.g. times [10, 20, 30] plus
            // a new 20 inserts at index 2.
            int insertPos = dataList.size();
            for (int i = 0; i < dataList.size(); i++) {
                ReplayDrawData data = dataList.get(i);
                if (data.time > replayDraw.time) {
                    insertPos = i;
                    break;
                }
            }
            dataList.add(insertPos, replayDraw);
        }
    }

    /**
     * Always writes to the map, even when the database exists, and appends without sorting; the
     * flag is never read.
     */
    public void addData(ReplayDrawData replayDraw, boolean useMem) {
        if (memCache == null) {
            memCache = new HashMap<>();
        }
        List<ReplayDrawData> dataList = memCache.get(replayDraw.getPageNum());
        if (dataList == null) {
            dataList = new LinkedList<>();
            memCache.put(replayDraw.getPageNum(), dataList);
        }
        dataList.add(replayDraw);
    }

    public void clear() {
        if (memCache != null) {
            memCache.clear();
        }
    }

    public List<ReplayDrawData> readData(int pageNum) {
        if (ObjectBox.isDbAvailable()) {
            return queryDrawsFromDb(pageNum);
        } else {
            return readDrawFromMemCache(pageNum);
        }
    }

    private List<ReplayDrawData> queryDrawsFromDb(int pageNum) {
        return box.query()
                .equal(ReplayDrawData_.pageNum, pageNum)
                .sort(new Comparator<ReplayDrawData>() {
                    @Override
                    public int compare(ReplayDrawData u1, ReplayDrawData u2) {
                        // Ascending by time.
                        return u1.time - u2.time;
                    }
                })
                .build().find();
    }

    public List<ReplayDrawData> readDrawFromMemCache(int pageNum) {
        // Needs memCache to exist, i.e. no database or an earlier two-argument addData.
        List<ReplayDrawData> dataList = memCache.get(pageNum);
        if (dataList == null) {
            return new LinkedList<>();
        }
        // Returns a copy so callers can remove entries without changing the stored page list.
        List<ReplayDrawData> resultList = new LinkedList<>();
        resultList.addAll(dataList);
        return resultList;
    }
}

/*
 * Keeps replay drawing records grouped by page number, with one list per page inside a
 * SparseArray. Both add methods create a page's list the first time that page is seen and then add
 * to it. readData returns a fresh copy of one page's records, sorted by ascending time. clear
 * empties every page, but the map object stays, so later adds still work.
 */
package com.bokecc.sdk.mobile.live.replay.doc;

import android.util.SparseArray;

import com.bokecc.sdk.mobile.live.replay.pojo.ReplayDrawData;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class DrawDataStore {
    /**
     * Keyed by page number. Each list is shared by all later adds for that page and is never
     * returned to callers directly.
     */
    private SparseArray<List<ReplayDrawData>> pageDataLists = new SparseArray<>();

    public void addData(ReplayDrawData replayDraw) {
        List<ReplayDrawData> dataList = pageDataLists.get(replayDraw.getPageNum());
        if (dataList == null) {
            dataList = new LinkedList<>();
            pageDataLists.put(replayDraw.getPageNum(), dataList);
        }
        // the list is sorted by time when read
        int insertPos = 0;
        for (int i = 0; i < dataList.size(); i++) {
            ReplayDrawData data = dataList.get(i);
            insertPos = i;
            if (data.time < replayDraw.time) {
                continue;
            }
        }
        dataList.add(insertPos, replayDraw);
    }

    public void addData(ReplayDrawData replayDraw, boolean useMem) {
        if (pageDataLists == null) {
            pageDataLists = new SparseArray<>();
        }
        List<ReplayDrawData> dataList = pageDataLists.get(replayDraw.getPageNum());
        if (dataList == null) {
            dataList = new LinkedList<>();
            pageDataLists.put(replayDraw.getPageNum(), dataList);
        }
        // Appends at the end with no ordering step; reads still come back time-ordered because
        // they sort a copy.
        dataList.add(replayDraw);
    }

    public void clear() {
        if (pageDataLists != null) {
            pageDataLists.clear();
        }
    }

    public List<ReplayDrawData> readData(int pageNum) {
        // Same result as readDrawFromMemCache.
        return readDrawFromMemCache(pageNum);
    }

    /**
     * Copies the page's list so callers can change the result without touching the store; an
     * unknown page yields an empty list, not null. Collections.sort is stable, so records with
     * equal time keep their stored order: stored times 5, 2, 5 read back as 2, 5, 5.
     */
    public List<ReplayDrawData> readDrawFromMemCache(int pageNum) {
        if (pageDataLists == null) {
            return new LinkedList<>();
        }
        List<ReplayDrawData> dataList = pageDataLists.get(pageNum);
        if (dataList == null) {
            return new LinkedList<>();
        }
        List<ReplayDrawData> resultList = new LinkedList<>();
        resultList.addAll(dataList);
        Collections.sort(resultList, new Comparator() {
            @Override
            public int compare(Object o, Object o1) {
                return compareByTime((ReplayDrawData) o, (ReplayDrawData) o1);
            }

            public int compareByTime(ReplayDrawData o1, ReplayDrawData o2) {
                // Negative when o1 is earlier, so the sort runs in ascending time.
                return o1.time - o2.time;

            }
        });
        return resultList;
    }

}

/*
 * Document metadata parsed from one JSON object, with its pages indexed by page number in a
 * SparseArray. mode, docTotalPage and pages are required and throw if missing. The string fields
 * fall back to empty strings through optString.
 */
package com.bokecc.sdk.mobile.live.pojo;

import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomDocInfo {
    private String docId;
    private String docName;
    private int mode;
    private int docTotalPage;
    private String iconSrc;
    private SparseArray<Page> pages;

    public class Page {
        private int pageIndex;
        private String title;
        private String src;

        /**
         * pageIndex is required; a missing title or src becomes an empty string.
         */
        public Page(JSONObject object) throws JSONException {
            pageIndex = object.getInt("pageIndex");
            title = object.optString("title");
            src = object.optString("src");
        }

        public int getPageIndex() {
            return pageIndex;
        }

        public String getTitle() {
            return title;
        }

        public String getSrc() {
            return src;
        }
    }

    public RoomDocInfo(JSONObject json) throws JSONException {
        docId = json.optString("docId");
        docName = json.optString("docName");
        mode = json.getInt("mode");
        docTotalPage = json.getInt("docTotalPage");
        iconSrc = json.optString("iconSrc");
        pages = new SparseArray<Page>();
        JSONArray array = json.getJSONArray("pages");
        for (int i = 0; i < array.length(); i++) {
            Page page = new Page(array.getJSONObject(i));
            // Each page is keyed by its own pageIndex, not by its position in the array. A
            // repeated index keeps only the later page. Indices 0 and 2 leave no entry at key 1.
            pages.put(page.pageIndex, page);
        }
    }

    public String getDocId() {
        return docId;
    }

    public String getDocName() {
        return docName;
    }

    public int getMode() {
        return mode;
    }

    public int getDocTotalPage() {
        return docTotalPage;
    }

    public String getIconSrc() {
        return iconSrc;
    }

    public SparseArray<Page> getPages() {
        return pages;
    }
}

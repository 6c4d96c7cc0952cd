/*
 * Parses a room document description from JSON and indexes its pages by their own pageIndex in a
 * SparseArray. Name, id and icon use optString and become empty strings when absent, while mode,
 * docTotalPage and the pages array are required.
 */
package com.bokecc.sdk.mobile.live.pojo;

import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 直播文档信息
 */
public class RoomDocInfo {
    private String docId; // 文档Id
    private String docName; // 文档名称
    private int mode; // 模式类型 0：单文档，1：多文档
    private int docTotalPage; // 文档总页数
    private String iconSrc; // 文档小图标
    private SparseArray<Page> pages; // 文档对应的每一页的图片地址 Integer：索引

    public RoomDocInfo(JSONObject docJson) throws JSONException {
        docId = docJson.optString("docId");
        docName = docJson.optString("docName");
        mode = docJson.getInt("mode");
        docTotalPage = docJson.getInt("docTotalPage");
        iconSrc = docJson.optString("iconSrc");
        // Pages are keyed by pageIndex, not array position, so a later page with the same index
        // replaces an earlier one: indexes 0, 1, 1 give two entries, keeping the second page 1.
        // The entry count therefore need not match docTotalPage.
        pages = new SparseArray<Page>();
        JSONArray pageArray = docJson.getJSONArray("pages");
        for (int i = 0; i < pageArray.length(); i++) {
            Page page = new Page(pageArray.getJSONObject(i));
            pages.put(page.getPageIndex(), page);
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

    public class Page {
        private int pageIndex;
        private String title;
        private String src;

        /**
         * pageIndex is required; title and src default to empty strings.
         */
        public Page(JSONObject pageJson) throws JSONException {
            pageIndex = pageJson.getInt("pageIndex");
            title = pageJson.optString("title");
            src = pageJson.optString("src");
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
}

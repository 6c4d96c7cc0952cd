/*
 * Describes one document page: which document it belongs to, its page number out of the total, its
 * URL, whether it uses the SDK, and its size. The constructor parses a live page message and
 * setHistoryPageInfo a history record with other key names; both pass the url through
 * HttpUtil.getUrl with the secure flag. A missing width or height becomes 1000 by 600, and only
 * the history path also replaces a stored 0 with those defaults.
 */
package com.bokecc.sdk.mobile.live.pojo;

import com.bokecc.sdk.mobile.live.util.HttpUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PageInfo {

    private String docName;
    private String docId;
    private int pageIndex;
    private int totalPage;
    private String fileName;
    private String pageUrl;
    private boolean useSDk;
    private int width;
    private int height;

    /**
     * This path never sets docName and setHistoryPageInfo never sets fileName, so each getter
     * returns null for data from the other source.
     */
    public PageInfo(JSONObject root, boolean secure) throws JSONException {
        this.docId = root.getString("docid");
        this.fileName = root.getString("fileName");
        this.pageIndex = root.getInt("page");
        this.totalPage = root.getInt("totalPage");
        this.pageUrl = HttpUtil.getUrl(root.getString("url"), secure);
        this.useSDk = root.getBoolean("useSDK");
        // An absent height becomes 600 and an absent width 1000, while a present 0 is kept as 0.
        if (root.has("height")) {
            height = root.getInt("height");
        } else {
            height = 600;
        }

        if (root.has("width")) {
            width = root.getInt("width");
        } else {
            width = 1000;
        }
    }

    public void setHistoryPageInfo(JSONObject jsonObject, boolean isSecure) throws JSONException {
        docName = jsonObject.getString("docName");
        // History records give the id as "encryptDocId", and the page number and total as
        // "pageNum" and "docTotalPage".
        docId = jsonObject.getString("encryptDocId");
        if (jsonObject.has("height")) {
            // A zero falls back to the default, so height 0 gives 600 and height 720 gives 720;
            // width works the same way with 1000.
            height = jsonObject.getInt("height") == 0 ? 600 : jsonObject.getInt("height");
        } else {
            height = 600;
        }

        if (jsonObject.has("width")) {
            width = jsonObject.getInt("width") == 0 ? 1000 : jsonObject.getInt("width");
        } else {
            width = 1000;
        }

        pageIndex = jsonObject.getInt("pageNum");
        totalPage = jsonObject.getInt("docTotalPage");
        pageUrl = HttpUtil.getUrl(jsonObject.getString("url"), isSecure);
        useSDk = jsonObject.getBoolean("useSDK");
    }

    public PageInfo() {
    }

    public void setDocName(String docName) {
        this.docName = docName;
    }

    public String getDocName() {
        return docName;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    public String getDocId() {
        return docId;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public boolean isUseSDk() {
        return useSDk;
    }

    public void setUseSDk(boolean useSDk) {
        this.useSDk = useSDk;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public String toString() {
        return "PageInfo{" +
                "docId='" + docId + '\'' +
                ", pageIndex=" + pageIndex +
                ", pageUrl='" + pageUrl + '\'' +
                '}';
    }

}

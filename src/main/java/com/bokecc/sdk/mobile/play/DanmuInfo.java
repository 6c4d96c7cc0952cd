/*
 * A mutable holder for one entry: text content, a colour code kept as a string, and a long time
 * value. It has plain getters and setters with no validation.
 */
package com.bokecc.sdk.mobile.play;

/**
 * 弹幕类，封装了弹幕的相关数据信息
 *
 */
public class DanmuInfo {

    /**
     * 弹幕文本内容
     */
    private String content;
    /**
     * 弹幕颜色编码
     */
    private String fc;
    /**
     * 弹幕出现时间
     */
    private long pt;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getFc() {
        return fc;
    }

    public void setFc(String fc) {
        this.fc = fc;
    }

    public long getPt() {
        return pt;
    }

    /**
     * Any long is accepted, including negative values; nothing here checks the range.
     */
    public void setPt(long pt) {
        this.pt = pt;
    }
}

/*
 * A mutable holder for one marquee step, set and read only through its getters and setters, with
 * no range checks.
 */
package com.bokecc.sdk.mobile.play;

/**
 * 跑马灯的一段动作: 序号, 时长 (毫秒) 与起止位置和透明度
 */
public class MarqueeAction {

    /**
     * Every field starts at zero until its setter is called.
     */
    private int index;
    private int duration;
    /**
     * Start and end values come in matching pairs for x position, y position and alpha; each is
     * stored as a float with no checks.
     */
    private float startXpos;
    private float startYpos;
    private float startAlpha;
    private float endXpos;
    private float endYpos;
    private float endAlpha;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public float getStartXpos() {
        return startXpos;
    }

    public void setStartXpos(float startXpos) {
        this.startXpos = startXpos;
    }

    public float getStartYpos() {
        return startYpos;
    }

    public void setStartYpos(float startYpos) {
        this.startYpos = startYpos;
    }

    public float getStartAlpha() {
        return startAlpha;
    }

    public void setStartAlpha(float startAlpha) {
        this.startAlpha = startAlpha;
    }

    public float getEndXpos() {
        return endXpos;
    }

    public void setEndXpos(float endXpos) {
        this.endXpos = endXpos;
    }

    public float getEndYpos() {
        return endYpos;
    }

    public void setEndYpos(float endYpos) {
        this.endYpos = endYpos;
    }

    public float getEndAlpha() {
        return endAlpha;
    }

    public void setEndAlpha(float endAlpha) {
        this.endAlpha = endAlpha;
    }
}

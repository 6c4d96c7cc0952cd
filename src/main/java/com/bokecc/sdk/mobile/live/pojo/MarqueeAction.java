/*
 * Parses one marquee animation step from a JSON object: a duration plus optional start and end
 * states, each built by MarqueeActionBean from the nested "start" and "end" objects. All parsing
 * happens in the constructor, setters allow later edits, and the nested beans are Serializable
 * too.
 */
package com.bokecc.sdk.mobile.live.pojo;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MarqueeAction implements Serializable {
    private int duration;//轮播时间
    private MarqueeActionBean start;
    private MarqueeActionBean end;

    /**
     * A missing "duration" gives 0 and a missing "start" or "end" leaves that field null, so
     * callers must null-check both; a present key of the wrong type makes getInt or getJSONObject
     * throw JSONException.
     */
    public MarqueeAction(JSONObject marquee) throws JSONException {
        if (marquee.has("duration")) {
            duration = marquee.getInt("duration");
        } else {
            duration = 0;
        }
        if (marquee.has("start")) {
            start = new MarqueeActionBean(marquee.getJSONObject("start"));
        } else {
            start = null;
        }
        if (marquee.has("end")) {
            end = new MarqueeActionBean(marquee.getJSONObject("end"));
        } else {
            end = null;
        }
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public MarqueeActionBean getStart() {
        return start;
    }

    public void setStart(MarqueeActionBean start) {
        this.start = start;
    }

    public MarqueeActionBean getEnd() {
        return end;
    }

    public void setEnd(MarqueeActionBean end) {
        this.end = end;
    }

    @Override
    public String toString() {
        return "MarqueeAction{" +
                "duration=" + duration +
                ", start=" + start +
                ", end=" + end +
                '}';
    }
}

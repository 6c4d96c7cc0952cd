/*
 * Carries the text shown by a marquee: its content, font size and color string. They are parsed
 * once from a JSON object in the constructor and can be edited through the setters afterwards.
 */
package com.bokecc.sdk.mobile.live.pojo;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MarqueeText implements Serializable {
    private String content; //文字内容
    private int font_size;  // 字号
    private String color;   //颜色字符串

    /**
     * Missing keys default to empty content, font size 0 and an empty color, so a missing key
     * never leaves a field null; a "font_size" that cannot be read as an int makes getInt throw
     * JSONException.
     */
    public MarqueeText(JSONObject text) throws JSONException {
        if (text.has("content")) {
            content = text.getString("content");
        } else {
            content = "";
        }
        if (text.has("font_size")) {
            font_size = text.getInt("font_size");
        } else {
            font_size = 0;
        }
        if (text.has("color")) {
            color = text.getString("color");
        } else {
            color = "";
        }
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getFont_size() {
        return font_size;
    }

    public void setFont_size(int font_size) {
        this.font_size = font_size;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    @Override
    public String toString() {
        return "MarqueeText{" +
                "content='" + content + '\'' +
                ", font_size=" + font_size +
                ", color='" + color + '\'' +
                '}';
    }
}

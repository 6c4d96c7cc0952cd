/*
 * A plain data holder for a marquee: a list of MarqueeAction, an int loop value, a type string,
 * and optional text and image parts in two nested holder classes. Nothing here checks or links
 * these values; unset objects stay null and loop stays 0.
 */
package com.bokecc.sdk.mobile.play;

import java.util.ArrayList;

/**
 * 封装跑马灯信息类
 *
 */
public class MarqueeInfo {

    /**
     * Stays null until setAction is called.
     */
    private ArrayList<MarqueeAction> action;

    private int loop;

    private String type;

    public int getLoop() {
        return loop;
    }

    public void setLoop(int loop) {
        this.loop = loop;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Returns null if no TextBean was ever set.
     */
    public TextBean getTextBean() {
        return textBean;
    }

    public void setTextBean(TextBean text) {
        this.textBean = text;
    }

    public ImageBean getImageBean() {
        return imageBean;
    }

    public void setImageBean(ImageBean image) {
        this.imageBean = image;
    }

    /**
     * 跑马灯文字
     */
    private TextBean textBean;

    /**
     * The accessor names use underscore forms such as getFont_size while the field is named
     * fontSize, so callers must use the method names as they stand.
     */
    public static class TextBean {
        private String content;//文字内容
        private int fontSize;
        private String color;
        // getter and setter
        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public int getFont_size() {
            return fontSize;
        }

        public void setFont_size(int font_size) {
            this.fontSize = font_size;
        }

        public String getColor() {
            return color;
        }

        public void setColor(String color) {
            this.color = color;
        }
    }

    /**
     * 跑马灯图片
     */
    private ImageBean imageBean;

    /**
     * ImageBean follows the same pattern, with getImage_url and setImage_url wrapping the imageUrl
     * field; width and height are ints with no range check.
     */
    public static class ImageBean {
        private String imageUrl;//图片链接
        private int width;
        private int height;

        public String getImage_url() {
            return imageUrl;
        }

        public void setImage_url(String image_url) {
            this.imageUrl = image_url;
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
    }

    /**
     * 跑马灯的运动行为
     */

    public ArrayList<MarqueeAction> getAction() {
        return action;
    }

    /**
     * Stores the caller's list reference, so later changes to that list show through getAction.
     */
    public void setAction(ArrayList<MarqueeAction> action) {
        this.action = action;
    }

}

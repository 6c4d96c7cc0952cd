/*
 * Holds a room template read from JSON: its type, name, description and the placement strings for
 * the document, chat and Q&A areas. All six keys are required, so a missing one throws
 * JSONException; setters can change any value afterwards.
 */
package com.bokecc.sdk.mobile.live.pojo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Function: 直播间模板核心类
 */
public class TemplateInfo {

    private String type;//模板类型

    private String name;//模板名称

    private String description;//模板描述

    private String pdfView;//模板中的PDF展示位置

    private String chatView;//模板中的聊天区展示位置

    private String qaView;//模板中的问答区展示位置

    public TemplateInfo(JSONObject jsonObject) throws JSONException {
        type = jsonObject.getString("type");
        name = jsonObject.getString("name");
        // The description is read from the key "desc", not "description".
        description = jsonObject.getString("desc");
        pdfView = jsonObject.getString("pdfView");
        chatView = jsonObject.getString("chatView");
        qaView = jsonObject.getString("qaView");
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPdfView() {
        return pdfView;
    }

    public void setPdfView(String pdfView) {
        this.pdfView = pdfView;
    }

    public String getChatView() {
        return chatView;
    }

    public void setChatView(String chatView) {
        this.chatView = chatView;
    }

    public String getQaView() {
        return qaView;
    }

    public void setQaView(String qaView) {
        this.qaView = qaView;
    }

}

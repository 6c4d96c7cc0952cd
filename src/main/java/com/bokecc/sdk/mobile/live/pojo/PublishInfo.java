/*
 * Reads optional push-stream settings, a mobile-device flag and a resolution string, from JSON,
 * leaving each one null when its key is absent. A JSONException is printed and swallowed, so the
 * object is always built, possibly with null fields.
 */
package com.bokecc.sdk.mobile.live.pojo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 直播推流对象
 */
public class PublishInfo {
    //是否标记为手机编码
    private Boolean mobileDeviceType;
    private String mobileDeviceTypeKey = "isMobileDeviceType";

    //分辨率
    private String resolution;
    private String resolutionKey = "resolution";

    public PublishInfo(JSONObject jsonObject) {
        try {
            if(jsonObject.has(mobileDeviceTypeKey)){
                // Boxed Boolean so a missing key reads back as null, distinct from false; if this
                // value has the wrong type, resolution is not read either.
                mobileDeviceType = jsonObject.getBoolean(mobileDeviceTypeKey);
            }
            if(jsonObject.has(resolutionKey)){
                resolution = jsonObject.getString(resolutionKey);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Boolean getMobileDeviceType() {
        return mobileDeviceType;
    }

    public String getResolution() {
        return resolution;
    }
}

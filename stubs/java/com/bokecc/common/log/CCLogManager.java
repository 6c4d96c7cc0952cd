/*
 * Stand-in for the vendor's common library (com.bokecc.common), which is not in the tree and not
 * served: keeps the base info and posts each report, merged with it, as JSON to the stand-in
 * server's log endpoint.
 */
package com.bokecc.common.log;

import com.bokecc.sdk.mobile.live.DWHttpRequest;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Collections;

public class CCLogManager {

    private static final CCLogManager INSTANCE = new CCLogManager();
    private final HashMap<String, Object> baseInfo = new HashMap<>();

    public static CCLogManager getInstance() {
        return INSTANCE;
    }

    public void init(String business, String sdkVersion) {
        baseInfo.put("business", business);
        baseInfo.put("sdkVersion", sdkVersion);
    }

    public void setBaseInfo(HashMap<String, Object> info) {
        baseInfo.putAll(info);
    }

    public void logReport(HashMap<String, Object> report) {
        HashMap<String, Object> entry = new HashMap<>(baseInfo);
        entry.putAll(report);
        final String body = new JSONObject(entry).toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                new DWHttpRequest().retrieve("https://m-flare.bokecc.com/log/report", 5000,
                        Collections.singletonList(body), com.bokecc.sdk.mobile.live.util.HttpUtil.HttpMethod.POST);
            }
        }).start();
    }
}

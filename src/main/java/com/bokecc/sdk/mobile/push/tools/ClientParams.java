/*
 * Adds the fixed parameters service=1, client=2 and version=2.2.0 to a request map in place,
 * replacing existing values; a null map is ignored.
 */
package com.bokecc.sdk.mobile.push.tools;

import java.util.Map;

/**
 * 类名：客户端请求参数，内部实现中请求到服务器默认添加 service、client、version
 */
public class ClientParams {

    /**
     * 请求参数默认添加 service、client、version
     */
    public static void addCommonParams(Map<String, String> params) {
        if (params == null) {
            return;
        }
        params.put("service", "1");
        params.put("client", "2");
        params.put("version", "2.2.0");
    }

}

package com.bokecc.sdk.mobile.push.network;

import com.bokecc.sdk.mobile.push.http.NetworkUtil;

/**
 * 网络状态: the push client's name for {@link NetworkUtil}.
 */
public class NetUtil extends NetworkUtil {
}

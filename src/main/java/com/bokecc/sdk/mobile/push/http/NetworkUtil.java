/*
 * Reports whether Android's ConnectivityManager has an active network marked available; HTTP sends
 * and socket reconnect ticks check it before going ahead.
 */
package com.bokecc.sdk.mobile.push.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    /**
     * <p>方法名称：判断网络状态是否可用</p>
     *
     * @param context
     * @return boolean
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
            // Returns false when there is no connectivity service, no active network, or the
            // active one is not available. It does not check that any server can be reached.
            if (networkInfo != null && networkInfo.isAvailable()) {
                return true;
            }
        }
        return false;
    }

}

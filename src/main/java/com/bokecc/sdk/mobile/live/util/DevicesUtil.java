/*
 * Reads the screen width in pixels from the context's display metrics at the time of the call.
 */
package com.bokecc.sdk.mobile.live.util;

import android.content.Context;

public class DevicesUtil {

    /** The screen's width in pixels. */
    public static int getDeviceScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}

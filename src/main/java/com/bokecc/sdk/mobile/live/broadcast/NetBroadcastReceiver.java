/*
 * Turns each system connectivity broadcast into a NetMsg on the default CCEventBus, checking
 * NetworkUtils when the broadcast is received, so subscribers see the state at that moment.
 */
package com.bokecc.sdk.mobile.live.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.bokecc.sdk.mobile.live.eventbus.CCEventBus;
import com.bokecc.sdk.mobile.live.message.NetMsg;
import com.bokecc.sdk.mobile.live.util.NetworkUtils;

/**
 * Registered by DWLiveEngine for CONNECTIVITY_ACTION: posts a NetMsg (1 connected, 0 not) on
 * CCEventBus for each change.
 */
public class NetBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            CCEventBus.getDefault().post(new NetMsg(NetworkUtils.isNetworkAvailable(context) ? 1 : 0));
        }
    }
}

/*
 * Routes audio over a Bluetooth SCO link when the device supports SCO outside calls. start fetches
 * the AudioManager, restarts SCO and registers a receiver that turns SCO on once the link reports
 * connected. stop unregisters the receiver and turns SCO off if it is on. stop does nothing until
 * start has obtained the AudioManager.
 */
package com.bokecc.sdk.mobile.push.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * @Description 蓝牙sco连接辅助工具类
 */
public class BluetoothScoHelper {

    private static final String TAG = BluetoothScoHelper.class.getSimpleName();

    private AudioManager audioManager;
    private BroadcastReceiver scoReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(audioManager == null) return;
            // -1 is the default when the extra is missing; it matches neither state and is
            // ignored.
            int scoAudioState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
            if (AudioManager.SCO_AUDIO_STATE_CONNECTED == scoAudioState) {
                LogUtil.i(TAG, "bluetooth connected");
                audioManager.setBluetoothScoOn(true);
            }
            if (AudioManager.SCO_AUDIO_STATE_DISCONNECTED == scoAudioState) {
                LogUtil.i(TAG, "bluetooth disconnected");
            }

        }
    };

    public void start(Context context) {
        if (audioManager == null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        if (audioManager == null) return;
        if (audioManager.isBluetoothScoAvailableOffCall()) {
            // Any SCO link is stopped before a new one is started.
            audioManager.stopBluetoothSco();
            try {
                //开启蓝牙scoDataChannel
                LogUtil.i(TAG, "start bluetooth data channel");
                audioManager.startBluetoothSco();
                context.registerReceiver(scoReceiver, new IntentFilter(
                        AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
            } catch (Exception e) {

            }
        }
    }

    public void stop(Context context) {
        if (audioManager == null) return;
        if (audioManager.isBluetoothScoAvailableOffCall()) {
            try {
                // Unregistering is wrapped because it throws when the receiver was never
                // registered, for example when start hit an exception before registering.
                context.unregisterReceiver(scoReceiver);
            } catch (Exception e) {

            }
            if (audioManager.isBluetoothScoOn()) {
                LogUtil.i(TAG, "stop bluetooth data channel");
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
            }
        }
    }
}

/*
 * Routes audio through a Bluetooth SCO headset. startAndRegister restarts the SCO link and
 * registers a receiver that turns SCO audio on once the link reports connected. stopAndUnregister
 * removes that receiver and turns SCO off if it is on. The AudioManager is fetched lazily on the
 * first start, so stop does nothing until start has run.
 */
package com.bokecc.sdk.mobile.push.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

public class BluetoothMicTool {

    private static final String TAG = BluetoothMicTool.class.getSimpleName();

    private AudioManager audioManager;

    private BroadcastReceiver scoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(audioManager != null){
                // -1 is the default when the extra is absent, so it matches neither state.
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                if(AudioManager.SCO_AUDIO_STATE_CONNECTED == state){//蓝牙连接
                    LogUtil.i(TAG, "bluetooth connected");
                    audioManager.setBluetoothScoOn(true);
                }
                if(AudioManager.SCO_AUDIO_STATE_DISCONNECTED == state){//蓝牙断开连接
                    LogUtil.i(TAG, "bluetooth disconnected");
                }
            }
        }
    };

    public void startAndRegister(Context context){
        if(audioManager == null){
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        if(audioManager != null && audioManager.isBluetoothScoAvailableOffCall()){
            audioManager.stopBluetoothSco();
            try{
                LogUtil.i(TAG, "start bluetooth data channel");
                audioManager.startBluetoothSco();
                // Exceptions from starting SCO or registering are ignored; if startBluetoothSco
                // throws, the receiver stays unregistered.
                context.registerReceiver(scoReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
            } catch (Exception ex){

            }
        }
    }

    public void stopAndUnregister(Context context){
        if(audioManager != null && audioManager.isBluetoothScoAvailableOffCall()){
            try{
                // Unregistering a receiver that was never registered throws
                // IllegalArgumentException, which is swallowed here.
                context.unregisterReceiver(scoReceiver);
            } catch (Exception ex){

            }
            // SCO is torn down only if it is currently switched on.
            if(audioManager.isBluetoothScoOn()){
                LogUtil.i(TAG, "stop bluetooth data channel");
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
            }
        }
    }
}

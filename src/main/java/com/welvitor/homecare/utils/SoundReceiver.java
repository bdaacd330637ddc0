/*
 * Keeps one process-wide status code. register seeds it from the current audio outputs, and each
 * headset-plug or Bluetooth connection broadcast updates it and pushes it to every listener. The
 * two hasHeadsetStatus overloads differ: the one taking a Context asks AudioManager now, while the
 * other returns the last stored code. unRegister can be called any number of times.
 */
package com.welvitor.homecare.utils;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows headsets being plugged in and out (wired, Bluetooth) and tells its listeners.
 */
public class SoundReceiver extends BroadcastReceiver {
    public static final int HEADSET_STATUS_NONE = 0;
    public static final int HEADSET_STATUS_WIRED = 1;
    public static final int HEADSET_STATUS_BLUETOOTH = 2;

    public interface OnHeadSetListener {
        void onHeadSetChanged(int status);
    }

    private static final SoundReceiver instance = new SoundReceiver();
    /**
     * Copy-on-write, so a listener may add or remove listeners while onReceive iterates.
     */
    private final List<OnHeadSetListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Application context of the current registration; null means not registered.
     */
    private Context context;
    /**
     * volatile, so the no-argument getter sees writes made on the receiver's thread.
     */
    private volatile int status = HEADSET_STATUS_NONE;

    public static SoundReceiver getInstance() {
        return instance;
    }

    /** The headset connected now, asked of the audio devices. */
    public int hasHeadsetStatus(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int found = HEADSET_STATUS_NONE;
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            int type = device.getType();
            // A wired or USB headset wins at once, while Bluetooth is only remembered; e.g.
            // outputs A2DP then wired headphones give WIRED.
            if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                    || type == AudioDeviceInfo.TYPE_USB_HEADSET) {
                return HEADSET_STATUS_WIRED;
            }
            if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                found = HEADSET_STATUS_BLUETOOTH;
            }
        }
        return found;
    }

    /** The headset last seen by the receiver. */
    public int hasHeadsetStatus() {
        return status;
    }

    public void register(Context context) {
        // Dropping any earlier registration first keeps a second register from receiving each
        // broadcast twice.
        unRegister();
        this.context = context.getApplicationContext();
        // Broadcasts report only changes, so the starting state comes from the device list.
        status = hasHeadsetStatus(this.context);
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        this.context.registerReceiver(this, filter);
    }

    public void unRegister() {
        if (context != null) {
            try {
                context.unregisterReceiver(this);
            } catch (IllegalArgumentException ignored) {
                // not registered
            }
            // Cleared even after a failed unregister, so later calls do nothing.
            context = null;
        }
    }

    public void addListener(OnHeadSetListener listener) {
        listeners.add(listener);
    }

    public void removeListener(OnHeadSetListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            // A state of 1 means plugged in. On unplug the devices are asked again, so a
            // still-connected Bluetooth headset gives BLUETOOTH rather than NONE.
            status = intent.getIntExtra("state", 0) == 1 ? HEADSET_STATUS_WIRED : hasHeadsetStatus(context);
        } else {
            // Any other action is taken as the Bluetooth connection change. Connected wins even
            // over a plugged wired headset, while connecting or disconnecting states fall back to
            // the device list.
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
            status = state == BluetoothProfile.STATE_CONNECTED ? HEADSET_STATUS_BLUETOOTH : hasHeadsetStatus(context);
        }
        // Listeners are told on every broadcast, even when the status did not change.
        for (OnHeadSetListener listener : listeners) {
            listener.onHeadSetChanged(status);
        }
    }
}

/*
 * Three static routes over one AudioManager. Each sets the mode, speakerphone and SCO itself, so
 * they can be called in any order.
 */
package com.welvitor.homecare.utils;

import android.content.Context;
import android.media.AudioManager;

/**
 * Routes the camera's sound to the speaker or a headset, and back to normal.
 */
public class SoundUtils {
    /**
     * To the wired headset, or to a Bluetooth one over SCO. Live video talks both ways, so it uses the
     * communication mode; recorded video plays in the normal mode.
     */
    public static void myChangeToHeadset(Context context, AudioManager audioManager, boolean wired, boolean isLiveVideo) {
        audioManager.setMode(isLiveVideo ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(false);
        if (wired) {
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
        } else {
            // The SCO link comes up asynchronously after startBluetoothSco returns.
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
        }
    }

    public static void myChangeToSpeaker(AudioManager audioManager, boolean isLiveVideo) {
        audioManager.setMode(isLiveVideo ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
        audioManager.setSpeakerphoneOn(true);
    }

    /**
     * The routes are torn down before the mode goes back to normal.
     */
    public static void changeToNormal(AudioManager audioManager) {
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(AudioManager.MODE_NORMAL);
    }
}

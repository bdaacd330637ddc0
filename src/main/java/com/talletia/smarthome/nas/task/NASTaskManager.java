/*
 * A single shared instance, created on the first getsInstance call; onNASResume only writes a
 * debug log line.
 */
package com.talletia.smarthome.nas.task;

import com.tencent.mars.xlog.Log;

/**
 * The NAS tasks of the app, told when a page comes back to the screen.
 */
public class NASTaskManager {
    private static final String TAG = "NASTaskManager";
    private static NASTaskManager sInstance;

    /**
     * Synchronized, so two threads calling at once still get the same instance.
     */
    public static synchronized NASTaskManager getsInstance() {
        if (sInstance == null) {
            sInstance = new NASTaskManager();
        }
        return sInstance;
    }

    public void onNASResume() {
        Log.d(TAG, "onNASResume");
    }
}

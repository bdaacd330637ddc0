// Stand-in for React Native's ThemedReactContext: the context views are made in; its work runs on the UI
// queue (the main thread here).
package com.facebook.react.uimanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

public class ThemedReactContext extends ReactContext {
    public ThemedReactContext(ReactApplicationContext reactApplicationContext, Context base) {
        // The application context is dropped here; React Native's themed context keeps it.
        super(base);
    }

    /** Runs the work on the UI queue (the main thread here). */
    public void runOnUiQueueThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}

// Stand-in for the react-native-background-actions headless task service: a Service that runs JS
// tasks in the background on the React Native host it is handed; JS can't run here, so it only
// keeps that host.
package com.asterinet.react.bgactions;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.facebook.react.ReactNativeHost;

public class CustomHeadlessJsTaskService extends Service {
    private static ReactNativeHost reactNativeHost;

    public static void setReactNativeHost(@Nullable ReactNativeHost host) {
        reactNativeHost = host;
    }

    /** The host the background tasks run on. */
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

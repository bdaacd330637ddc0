// Stand-in for Facebook's SoLoader: loads React Native's native libraries; the JVM has none to load.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
    /**
     * Does nothing here; SoLoader sets up native library loading.
     */
    public static void init(Context context, boolean nativeExopackage) {
    }
}

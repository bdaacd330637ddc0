// Stand-in for React Native's WritableMap: a map Java fills for JS.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

public interface WritableMap extends ReadableMap {
    void putInt(String key, int value);

    void putDouble(String key, double value);

    void putString(String key, @Nullable String value);
}

// Stand-in for React Native's ReadableMap: a map passed between JS and Java.
package com.facebook.react.bridge;

public interface ReadableMap {
    int getInt(String name);
}

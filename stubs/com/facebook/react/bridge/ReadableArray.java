// Stand-in for React Native's ReadableArray: an array passed from JS.
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface ReadableArray {
    int size();

    int getInt(int index);

    double getDouble(int index);

    ArrayList<Object> toArrayList();
}

// Stand-in for React Native's Arguments: makes the maps and arrays handed to JS, here Java-backed.
package com.facebook.react.bridge;

import java.util.List;

public class Arguments {
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    public static WritableArray makeNativeArray(List<?> objects) {
        return new JavaOnlyArray(objects);
    }
}

// Stand-in for React Native's JavaOnlyMap: a WritableMap kept in Java (the real maps are native); it
// prints as JSON.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

public class JavaOnlyMap implements WritableMap {
    private final Map<String, Object> values = new LinkedHashMap<>();

    @Override
    public int getInt(String name) {
        return ((Number) values.get(name)).intValue();
    }

    @Override
    public void putInt(String key, int value) {
        values.put(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    @Override
    public void putString(String key, @Nullable String value) {
        values.put(key, value);
    }

    @Override
    public String toString() {
        // This prints JSON; React Native's JavaOnlyMap prints its backing map's plain toString.
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (json.length() > 1) {
                json.append(',');
            }
            json.append(JavaOnlyArray.toJson(entry.getKey())).append(':').append(JavaOnlyArray.toJson(entry.getValue()));
        }
        return json.append('}').toString();
    }
}

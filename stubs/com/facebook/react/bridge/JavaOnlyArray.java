// Stand-in for React Native's JavaOnlyArray: a WritableArray kept in Java (the real arrays are
// native); it prints as JSON.
package com.facebook.react.bridge;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class JavaOnlyArray implements WritableArray {
    private final List<Object> values;

    public JavaOnlyArray(List<?> values) {
        this.values = new ArrayList<>(values);
    }

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public int getInt(int index) {
        return ((Number) values.get(index)).intValue();
    }

    @Override
    public double getDouble(int index) {
        return ((Number) values.get(index)).doubleValue();
    }

    @Override
    public ArrayList<Object> toArrayList() {
        return new ArrayList<>(values);
    }

    @Override
    public String toString() {
        // This prints JSON with text quoted; React Native's JavaOnlyArray prints its list's plain
        // toString.
        StringBuilder json = new StringBuilder("[");
        for (Object value : values) {
            if (json.length() > 1) {
                json.append(',');
            }
            json.append(toJson(value));
        }
        return json.append(']').toString();
    }

    static String toJson(Object value) {
        if (value == null || value instanceof Number || value instanceof Boolean
                || value instanceof JavaOnlyMap || value instanceof JavaOnlyArray) {
            return String.valueOf(value);
        }
        return JSONObject.quote(value.toString());
    }
}

// Stand-in for React Native's ReactMarker: performance markers; no listener is registered here, so a
// marker goes nowhere.
package com.facebook.react.bridge;

public class ReactMarker {
    public static void logMarker(ReactMarkerConstants name) {
    }
}

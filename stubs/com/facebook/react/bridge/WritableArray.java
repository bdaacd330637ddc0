// Stand-in for React Native's WritableArray: an array Java hands to JS.
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
}

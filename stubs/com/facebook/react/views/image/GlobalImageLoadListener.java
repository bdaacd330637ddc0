// Stand-in for React Native's GlobalImageLoadListener: hears image loads of all image views.
package com.facebook.react.views.image;

/**
 * Empty here; React Native's interface declares onLoadAttempt.
 */
public interface GlobalImageLoadListener {
}

// Stand-in for React Native's UIImplementationProvider: the UI manager's implementation choice.
package com.facebook.react.uimanager;

public class UIImplementationProvider {
}

// Stand-in for React Native's JavaScriptExecutorFactory: the JS engine choice; there is none here.
package com.facebook.react.bridge;

public interface JavaScriptExecutorFactory {
}

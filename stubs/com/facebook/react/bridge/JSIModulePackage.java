// Stand-in for React Native's JSIModulePackage: JSI modules; there are none here.
package com.facebook.react.bridge;

public interface JSIModulePackage {
}

// Stand-in for React Native's RedBoxHandler: shows JS errors in developer mode; none here.
package com.facebook.react.devsupport.interfaces;

public interface RedBoxHandler {
}

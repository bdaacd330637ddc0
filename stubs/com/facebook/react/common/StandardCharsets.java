// Stand-in for React Native's StandardCharsets: the UTF-8 charset.
package com.facebook.react.common;

import java.nio.charset.Charset;

public class StandardCharsets {
    public static final Charset UTF_8 = java.nio.charset.StandardCharsets.UTF_8;
}

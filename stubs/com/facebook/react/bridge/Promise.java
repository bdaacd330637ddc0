// Stand-in for React Native's Promise: the answer of a module method to a JS promise.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

public interface Promise {
    void resolve(@Nullable Object value);

    void reject(String message);

    void reject(Throwable throwable);
}

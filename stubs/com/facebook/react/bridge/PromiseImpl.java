// Stand-in for React Native's PromiseImpl: hands a promise's answer to a resolve or a reject callback.
// Only the first answer counts, as in React Native; later ones are dropped.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

public class PromiseImpl implements Promise {
    private Callback resolve;
    private Callback reject;

    public PromiseImpl(Callback resolve, Callback reject) {
        this.resolve = resolve;
        this.reject = reject;
    }

    @Override
    public synchronized void resolve(@Nullable Object value) {
        if (resolve != null) {
            resolve.invoke(value);
        }
        resolve = null;
        reject = null;
    }

    @Override
    public void reject(String message) {
        settleRejected(message);
    }

    @Override
    public void reject(Throwable throwable) {
        settleRejected(throwable.getMessage());
    }

    private synchronized void settleRejected(String message) {
        if (reject != null) {
            // Only a message goes in the error here; React Native's PromiseImpl also puts a code
            // and stack details.
            WritableMap error = Arguments.createMap();
            error.putString("message", message);
            reject.invoke(error);
        }
        resolve = null;
        reject = null;
    }
}

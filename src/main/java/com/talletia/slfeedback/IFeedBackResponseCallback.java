/*
 * Receives a request's result on success, or a code and a message on failure.
 */
package com.talletia.slfeedback;

/**
 * Outcome of one feedback request. It is called on the FeedBackManager pool thread, not the main
 * thread.
 */
public interface IFeedBackResponseCallback {
    void onSuccess(Object result);

    void onFailure(int code, String message);
}

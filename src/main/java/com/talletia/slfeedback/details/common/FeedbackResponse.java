/*
 * Carries one call's outcome in two public, mutable fields; a caller checks which of
 * successPayload and systemException is set, and toString prints both.
 */
package com.talletia.slfeedback.details.common;

/**
 * Result of one FEEDBACK_LIB call: the parsed payload, or the exception that kept it from coming.
 */
public class FeedbackResponse<T> {
    public T successPayload;
    public Throwable systemException;

    @Override
    public String toString() {
        return "FeedbackResponse{successPayload=" + successPayload
                + ", systemException=" + systemException + '}';
    }
}

/*
 * Query reply: the shared code from BaseResponse plus a FeedBackDetail in data, which stays null
 * until filled in; toString prints both.
 */
package com.talletia.slfeedback.model;

/**
 * Reply to a feedback query.
 */
public class FeedBackDetailResponse extends BaseResponse {
    private FeedBackDetail data;

    public FeedBackDetail getData() {
        return data;
    }

    @Override
    public String toString() {
        return "FeedBackDetailResponse{code=" + getCode() + ", data=" + data + '}';
    }
}

/*
 * Reply to adding a feedback: BaseResponse's code plus a Data holding the new id and time.
 * toString leaves the id and time out while data is null.
 */
package com.talletia.slfeedback.model;

/**
 * Reply to "add one feedback": the new topic id and the server's record time in ms.
 */
public class FeedBackResponse extends BaseResponse {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private String id;
        /**
         * Boxed, so a reply without a time gives null rather than 0.
         */
        private Long time;

        public String getId() {
            return id;
        }

        public Long getTime() {
            return time;
        }
    }

    @Override
    public String toString() {
        return "FeedBackResponse{code=" + getCode()
                + (data == null ? "" : ", id=" + data.id + ", time=" + data.time) + '}';
    }
}

/*
 * Holds a query result as the server returns it: a count beside a list of Detail records, each
 * carrying its replies as Reply objects in list order. Nothing here derives one value from
 * another. count is stored as given and is never checked against the size of details.
 */
package com.talletia.slfeedback.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The records a query found: count and their details, each with its replies.
 */
public class FeedBackDetail {
    private int count;
    /**
     * Null until filled in, unlike reply below, which starts as an empty list.
     */
    private ArrayList<Detail> details;

    public int getCount() {
        return count;
    }

    public ArrayList<Detail> getDetails() {
        return details;
    }

    @Override
    public String toString() {
        return "FeedBackDetail{count=" + count + ", details=" + details + '}';
    }

    public static class Detail {
        private String id;
        private String text;
        private int status;
        private int recordStatus;
        private long bugTime;
        private long time;
        private int freq;
        private String category;
        /**
         * Starts empty, so getReply gives an empty list for a record without replies unless a null
         * is written into the field; toString counts a null list as 0.
         */
        private List<Reply> reply = new ArrayList<>();

        public String getId() {
            return id;
        }

        public String getText() {
            return text;
        }

        public int getStatus() {
            return status;
        }

        public int getRecordStatus() {
            return recordStatus;
        }

        public long getBugTime() {
            return bugTime;
        }

        public long getTime() {
            return time;
        }

        public int getFreq() {
            return freq;
        }

        public String getCategory() {
            return category;
        }

        public List<Reply> getReply() {
            return reply;
        }

        @Override
        public String toString() {
            return "Detail{id='" + id + "', text='" + text + "', status=" + status
                    + ", recordStatus=" + recordStatus + ", replies=" + (reply == null ? 0 : reply.size()) + '}';
        }

        /**
         * One message of the conversation; type 0 user, 1 auto reply, 2 customer service.
         */
        public static class Reply {
            private String text;
            private long ts;
            /**
             * Kept apart from ts and set on its own, so it does not change when ts changes.
             */
            private String timeText;
            private int type;

            public String getText() {
                return text;
            }

            public void setText(String text) {
                this.text = text;
            }

            public void setTs(long ts) {
                this.ts = ts;
            }

            public String getTimeText() {
                return timeText;
            }

            public void setTimeText(String timeText) {
                this.timeText = timeText;
            }

            public int getType() {
                return type;
            }
        }
    }
}

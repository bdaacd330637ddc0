/*
 * Write-only holder for a reply. The app id, the topic id, the text and a ts value are set one by
 * one, fields left unset stay at their defaults, and toString prints them all for logging.
 */
package com.talletia.slfeedback.model;

/**
 * Request body for the user's reply to a feedback topic.
 */
public class CommentAdd_Struct {
    private String appid;
    private String id;
    private String text;
    private long ts;

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    @Override
    public String toString() {
        return "CommentAdd_Struct{appid='" + appid + "', id='" + id + "', text='" + text + "', ts=" + ts + '}';
    }
}

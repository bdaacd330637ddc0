/*
 * Write-only holder for a query. App id, account and topic id are set through setters, any left
 * unset stays null, and toString prints all three for logging.
 */
package com.talletia.slfeedback.model;

/**
 * Request body for querying feedback, by account or by one topic id.
 */
public class FeedBackQuery_Struct {
    private String appid;
    private String account;
    private String id;

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "FeedBackQuery_Struct{appid='" + appid + "', account='" + account + "', id='" + id + "'}";
    }
}

/*
 * Holds the app id, the topic ids and the account for the link request; toString prints the ids
 * through Arrays.toString.
 */
package com.talletia.slfeedback.model;

import java.util.Arrays;

/**
 * Request body that links the given topic ids to an account.
 */
public class FeedBackUpdateModel_Struct {
    private String appid;
    private String[] id;
    private String account;

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public void setId(String[] id) {
        // Stores the caller's array itself, so later changes to that array show up here.
        this.id = id;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    @Override
    public String toString() {
        return "FeedBackUpdateModel_Struct{appid='" + appid + "', id=" + Arrays.toString(id)
                + ", account='" + account + "'}";
    }
}

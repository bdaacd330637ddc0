/*
 * Carries one delete request (an app id, an array of ids, an account and a phone number) through
 * plain getters and setters; toString prints the ids array element by element rather than as an
 * array reference.
 */
package com.talletia.slfeedback.model;

import java.util.Arrays;

public class FeedBackDelete_Struct {
    private String appid;
    private String[] ids;
    private String account;
    private String phone;

    @Override
    public String toString() {
        return "FeedBackDelete_Struct{" +
                "appid='" + appid + '\'' +
                ", ids=" + Arrays.toString(ids) +
                ", account='" + account + '\'' +
                ", phone='" + phone + '\'' +
                '}';
    }

    public String getAccount() {
        return account;
    }
    public String getAppid() {
        return appid;
    }
    public String[] getIds() {
        return ids;
    }
    public String getPhone() {
        return phone;
    }
    public void setAccount(String account) {
        this.account = account;
    }
    public void setAppid(String appid) {
        this.appid = appid;
    }
    /**
     * The array is stored as given, and getIds returns that same reference, so later changes to it
     * by a caller show through.
     */
    public void setIds(String[] ids) {
        this.ids = ids;
    }
    public void setPhone(String phone) {
        this.phone = phone;
    }
}

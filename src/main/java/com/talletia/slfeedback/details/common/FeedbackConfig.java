/*
 * Keeps the feedback module's settings in one private shared-preferences file named by
 * FeedBackUtils.PREFS_NAME, reached through the single instance from self(). Every getter reads
 * the file afresh and every setter writes with apply, so the next read in this process sees a
 * value just set. init passes the stored account id, which may be null, to
 * FeedBackDataRepo.updateRecordsFromServerToLocalDb, so setAccountId must run before init for that
 * call to get the account.
 */
package com.talletia.slfeedback.details.common;

import android.content.Context;
import android.content.SharedPreferences;

import cn.com.talletia.app.base.ui.BaseApp;

import com.talletia.slfeedback.model.FeedBackDataRepo;
import com.talletia.slfeedback.utils.FeedBackUtils;

/**
 * Settings of the feedback module: the feedback server's address and the signed-in account.
 */
public class FeedbackConfig {
    private static final String KEY_SERVER_ADDRESS = "server_address";
    private static final String KEY_ACCOUNT_ID = "account_id";
    /** Used until a server address is stored. */
    public static final String DEFAULT_SERVER_ADDRESS = "http://127.0.0.1:8480/";

    private static final FeedbackConfig INSTANCE = new FeedbackConfig();

    public static FeedbackConfig self() {
        return INSTANCE;
    }

    /**
     * Called when the feedback module opens: brings the account's records from the server into the
     * local store and links this device's records to the account.
     */
    public void init() {
        FeedBackDataRepo.updateRecordsFromServerToLocalDb(getAccountId());
    }

    private SharedPreferences prefs() {
        return BaseApp.Companion.getBaseAppContext().getSharedPreferences(FeedBackUtils.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The server's base address, ending in '/'. */
    public String getServerAddress() {
        String address = prefs().getString(KEY_SERVER_ADDRESS, DEFAULT_SERVER_ADDRESS);
        // A stored address without the trailing slash gets one: "host:8480" becomes "host:8480/",
        // while "host:8480/" comes back unchanged.
        return address.endsWith("/") ? address : address + "/";
    }

    public void setServerAddress(String address) {
        // Passing null removes the stored value, so getServerAddress falls back to the default.
        prefs().edit().putString(KEY_SERVER_ADDRESS, address).apply();
    }

    public String getAccountId() {
        // Null until an account id has been stored.
        return prefs().getString(KEY_ACCOUNT_ID, null);
    }

    public void setAccountId(String accountId) {
        prefs().edit().putString(KEY_ACCOUNT_ID, accountId).apply();
    }
}

/*
 * Reads device, OS and app version strings for a feedback report, logging each value as it is
 * fetched. The Build-based getters read static fields and need no context. The app version comes
 * from the package manager via the BaseApp context, and getRNVersion returns that same value.
 */
package com.talletia.slfeedback.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import cn.com.talletia.app.base.ui.BaseApp;

import com.tencent.mars.xlog.Log;

/**
 * VersionUtil 获取手机版本，需要反馈所在的手机系统信息
 */
public class VersionUtil {

    public static final String TAG = "VersionUtil";

    /**
     * @return String
     */
    public static String getDisplay() {

        // Build.DISPLAY is the build id string shown to the user.
        String display = Build.DISPLAY;
        Log.d(TAG, "getDisplay-->" + display);
        return display;
    }

    /**
     * getModel
     *
     * @return
     */
    public static String getModel() {
        String model = Build.MODEL;
        Log.d(TAG, "getModel-->" + model);
        return model;
    }

    /**
     * 获取系统OS版本信息
     *
     * @return
     */
    public static String getOsver() {
        String version_OsVer = Build.VERSION.RELEASE;
        Log.d(TAG, "getOsver-->" + version_OsVer);
        return version_OsVer;
    }

    /**
     * 获取应用版本名称
     *
     * @return
     */
    public static String getSwInnerVersion() {
        // Stays null if the app's own package lookup throws NameNotFoundException.
        String appVersionName = null;
        try {
            PackageManager packageManager = BaseApp.Companion.getBaseAppContext().getPackageManager();
            PackageInfo  packageInfo = packageManager.getPackageInfo(BaseApp.Companion.getBaseAppContext().getPackageName(), 0);
            appVersionName = packageInfo.versionName;
            Log.d(TAG, "appVersionName: " + appVersionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersionName;
    }

    /**
     * getAndroidVersion
     *
     * @return
     */
    public static String getAndroidVersion() {

        // Returns the same value as getOsver, without logging it.
        return Build.VERSION.RELEASE;
    }

    /**
     * RN版本
     *
     * @return
     */
    public static String getRNVersion(String rnVersion) {

        // The argument is not used; the result is the app version name, or null if the package
        // lookup fails.
        return VersionUtil.getSwInnerVersion();
    }

}

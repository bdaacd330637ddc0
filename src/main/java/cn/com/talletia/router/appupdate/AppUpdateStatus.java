package cn.com.talletia.router.appupdate;

/**
 * The update state of an app package.
 */
public class AppUpdateStatus {
}

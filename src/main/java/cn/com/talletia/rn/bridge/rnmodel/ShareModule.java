/*
 * Holds one process-wide flag, false until set, that any code may read or change directly.
 */
package cn.com.talletia.rn.bridge.rnmodel;

/**
 * What the React Native pages share: whether the page on screen was started from outside the app
 * (LauncherActivity's main_start), so that back returns there.
 */
public class ShareModule {
    /**
     * Because the field is static, it keeps its value after the page that set it is gone, until
     * something resets it.
     */
    public static boolean startFromLauncher = false;
}

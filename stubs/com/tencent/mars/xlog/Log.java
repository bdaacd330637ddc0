// Stand-in for Tencent mars xlog's Log (native, not served): hands each line on to android.util.Log.
package com.tencent.mars.xlog;

/**
 * Every line goes only to logcat here; xlog writes its lines to its own log files.
 */
public final class Log {
    private Log() {
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, String.valueOf(msg));
    }

    /** xlog's formatted form: the message is a format for the arguments. */
    public static void w(String tag, String format, Object... args) {
        android.util.Log.w(tag, String.format(String.valueOf(format), args));
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, String.valueOf(msg), tr);
    }

    /** xlog's formatted form: the message is a format for the arguments. */
    public static void e(String tag, String format, Object... args) {
        android.util.Log.e(tag, String.format(String.valueOf(format), args));
    }

    /** android.util.Log writes at once: nothing is buffered. */
    public static void appenderFlush() {
    }
}

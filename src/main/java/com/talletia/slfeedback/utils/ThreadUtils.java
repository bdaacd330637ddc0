/*
 * All posted work shares one background thread. Tasks run one after another in the order posted,
 * so a slow task delays the ones behind it.
 */
package com.talletia.slfeedback.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the feedback screens' file and form work off the main thread.
 */
public class ThreadUtils {
    private static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor();

    public static void postOnBackgroundThread(Runnable runnable) {
        BACKGROUND.execute(runnable);
    }
}

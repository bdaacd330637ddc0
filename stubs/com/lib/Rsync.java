// Stand-in for the camera SDK's rsync client (native library, not available here): plain, it records a cancel.
package com.lib;

public class Rsync {
    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }
}

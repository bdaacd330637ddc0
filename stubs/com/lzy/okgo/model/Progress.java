// Stand-in for OkGo's download progress (not served): tag, file path, bytes so far and fraction (0..1).
package com.lzy.okgo.model;

/**
 * There are no totalSize, speed or status fields here, unlike OkGo's Progress.
 */
public class Progress {
    public String tag;
    public String filePath;
    public long currentSize;
    public float fraction;
}

/*
 * The map is final and handed out itself, so callers fill it through getFileSizeMap. totalSize has
 * no setter here and starts at 0.
 */
package com.talletia.slfeedback.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Upload progress: bytes sent per file position, and the total size.
 */
public class FileUploadProgressStruct {
    private final Map<Integer, Long> fileSizeMap = new HashMap<>();
    private long totalSize;

    public Map<Integer, Long> getFileSizeMap() {
        return fileSizeMap;
    }

    public long getTotalSize() {
        return totalSize;
    }
}

/*
 * Pairs a file list with one useWlan flag that applies to every file in it; toString prints both.
 */
package com.talletia.slfeedback.model;

import java.util.List;

/**
 * The files of a submitted feedback and whether their upload waits for Wi-Fi.
 */
public class FileListWrapper {
    /**
     * Null until set; the list is stored as given, not copied.
     */
    private List<FileNoUriStruct> fileNoUriStructs;
    /**
     * Defaults to false until set.
     */
    private boolean useWlan;

    public List<FileNoUriStruct> getFileNoUriStructs() {
        return fileNoUriStructs;
    }

    public void setFileNoUriStructs(List<FileNoUriStruct> fileNoUriStructs) {
        this.fileNoUriStructs = fileNoUriStructs;
    }

    public boolean isUseWlan() {
        return useWlan;
    }

    public void setUseWlan(boolean useWlan) {
        this.useWlan = useWlan;
    }

    @Override
    public String toString() {
        return "FileListWrapper{files=" + fileNoUriStructs + ", useWlan=" + useWlan + '}';
    }
}

/*
 * Adds a Uri object to FileNoUriStruct's fields. Its toString replaces the parent's and prints
 * path, size, name and the Uri, but not log, position or uriStr.
 */
package com.talletia.slfeedback.model;

import android.net.Uri;

/**
 * One attachment: its file, size, name and the URI it was picked or shared under.
 */
public class FileStruct extends FileNoUriStruct {
    private Uri fileUri;

    public Uri getFileUri() {
        return fileUri;
    }

    public void setFileUri(Uri fileUri) {
        this.fileUri = fileUri;
    }

    @Override
    public String toString() {
        return "FileStruct{filePath='" + getFilePath() + "', fileSize=" + getFileSize() + ", fileName='" + getFileName()
                + "', uri=" + fileUri + '}';
    }
}

package com.talletia.slfeedback.model;

import android.net.Uri;

/**
 * One attachment: its file, size, name and the URI it was picked or shared under.
 */
public class FileStruct {
    private String filePath;
    private long fileSize;
    private String fileName;
    private int position;
    private Uri fileUri;
    private String uriStr;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getPosition() {
        return position;
    }

    public Uri getFileUri() {
        return fileUri;
    }

    public void setFileUri(Uri fileUri) {
        this.fileUri = fileUri;
    }

    public String getUriStr() {
        return uriStr;
    }

    public void setUriStr(String uriStr) {
        this.uriStr = uriStr;
    }

    @Override
    public String toString() {
        return "FileStruct{filePath='" + filePath + "', fileSize=" + fileSize + ", fileName='" + fileName
                + "', uri=" + fileUri + '}';
    }
}

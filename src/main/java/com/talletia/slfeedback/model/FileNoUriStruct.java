/*
 * Plain attachment fields with getters and setters and no checks, where the URI is kept only as
 * the string uriStr. toString prints the name, path, size and log but leaves out position and
 * uriStr. Numeric fields read 0 and strings null until set.
 */
package com.talletia.slfeedback.model;

/**
 * An attachment as handed to FileUploadWorker in JSON: FileStruct without its Uri object.
 * FileStruct extends it with the Uri.
 */
public class FileNoUriStruct {
    private String fileName;
    private String filePath;
    private long fileSize;
    private int position;
    /**
     * Holds the URI as text. FileStruct's fileUri is a separate field, and setting one never
     * changes the other.
     */
    private String uriStr;
    private boolean log;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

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

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getUriStr() {
        return uriStr;
    }

    public void setUriStr(String uriStr) {
        this.uriStr = uriStr;
    }

    public boolean isLog() {
        return log;
    }

    public void setLog(boolean log) {
        this.log = log;
    }

    @Override
    public String toString() {
        return "FileNoUriStruct{fileName='" + fileName + "', filePath='" + filePath + "', fileSize=" + fileSize
                + ", log=" + log + '}';
    }
}

/*
 * Holds one feedback row in memory. Most fields mirror feedback table columns under camel-case
 * names, such as account_name as accountName and media_path_1 as mediaPath1. progress has no
 * column. All fields are public, so callers can bypass the getters and setters, which do no
 * checking. The three constructors fill only some fields or none. The int, long and boolean fields
 * start at zero or false, and the String and Long fields start at null.
 */
package com.talletia.slfeedback.model;

public class FeedbackModel {
    /**
     * Kept as a String, although the table's _id column is INTEGER.
     */
    public String id;
    public String accountName;
    public String accountId;
    public String topicId;
    public int type;
    public String content;
    public String mediaPath1;
    public String mediaPath2;
    public String mediaPath3;
    public String module;
    public String subModule;
    public String freq;
    public String occurrenceTime;
    public String phoneNumber;
    public String logPath;
    public int status;
    public String errorId;
    /**
     * Has no getter or setter here; of the methods shown, only toString reads it.
     */
    public String data1;
    /**
     * Named after the submit_times column, so its accessors are getSubmit_times and
     * setSubmit_times.
     */
    public int submit_times;
    /**
     * Boxed, so unlike the int fields it stays null until set and prints as "null" in toString.
     */
    public Long ts;
    public int recordStatus;
    /**
     * Read through isChecked() and written through setChecked(); the matching table column
     * is_checked defaults to 0.
     */
    public boolean isChecked;
    /**
     * The table's file_size column also defaults to 0, matching this field's starting value.
     */
    public long fileSize;
    /**
     * A single String, while the table column is named oss_filename and FeedBackModel_Struct
     * carries ossFileName as an array.
     */
    public String ossFiles;
    /**
     * No column in the feedback table matches this field, so it lives only on the object.
     */
    public int progress;

    public FeedbackModel() {
    }

    /**
     * Fills only content and occurrenceTime; every other field keeps its default.
     */
    public FeedbackModel(String content, String occurrenceTime) {
        this.content = content;
        this.occurrenceTime = occurrenceTime;
    }

    /**
     * Fills only the two account fields, phoneNumber and topicId.
     */
    public FeedbackModel(String accountName, String accountId, String phoneNumber, String topicId) {
        this.accountName = accountName;
        this.accountId = accountId;
        this.phoneNumber = phoneNumber;
        this.topicId = topicId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getContent() {
        return content;
    }

    public String getErrorId() {
        return errorId;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getFreq() {
        return freq;
    }

    public String getId() {
        return id;
    }

    public String getLogPath() {
        return logPath;
    }

    public String getMediaPath1() {
        return mediaPath1;
    }

    public String getMediaPath2() {
        return mediaPath2;
    }

    public String getMediaPath3() {
        return mediaPath3;
    }

    public String getModule() {
        return module;
    }

    public String getOccurrenceTime() {
        return occurrenceTime;
    }

    public String getOssFiles() {
        return ossFiles;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public int getProgress() {
        return progress;
    }

    public int getRecordStatus() {
        return recordStatus;
    }

    public int getStatus() {
        return status;
    }

    public String getSubModule() {
        return subModule;
    }

    public int getSubmit_times() {
        return submit_times;
    }

    public String getTopicId() {
        return topicId;
    }

    public Long getTs() {
        return ts;
    }

    public int getType() {
        return type;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setErrorId(String errorId) {
        this.errorId = errorId;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setFreq(String freq) {
        this.freq = freq;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLogPath(String logPath) {
        this.logPath = logPath;
    }

    public void setMediaPath1(String mediaPath1) {
        this.mediaPath1 = mediaPath1;
    }

    public void setMediaPath2(String mediaPath2) {
        this.mediaPath2 = mediaPath2;
    }

    public void setMediaPath3(String mediaPath3) {
        this.mediaPath3 = mediaPath3;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public void setOccurrenceTime(String occurrenceTime) {
        this.occurrenceTime = occurrenceTime;
    }

    public void setOssFiles(String ossFiles) {
        this.ossFiles = ossFiles;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setRecordStatus(int recordStatus) {
        this.recordStatus = recordStatus;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setSubModule(String subModule) {
        this.subModule = subModule;
    }

    public void setSubmit_times(int submit_times) {
        this.submit_times = submit_times;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }

    public void setTs(Long ts) {
        this.ts = ts;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Puts each field after accountName on its own line. ossFiles is printed without quotes, and
     * progress is left out.
     */
    @Override
    public String toString() {
        return "FeedbackModel{" +
                "id='" + id + '\'' +
                ", accountName='" + accountName + '\'' +
                "\n, accountId='" + accountId + '\'' +
                "\n, topicId='" + topicId + '\'' +
                "\n, type=" + type +
                "\n, content='" + content + '\'' +
                "\n, mediaPath1='" + mediaPath1 + '\'' +
                "\n, mediaPath2='" + mediaPath2 + '\'' +
                "\n, mediaPath3='" + mediaPath3 + '\'' +
                "\n, module='" + module + '\'' +
                "\n, subModule='" + subModule + '\'' +
                "\n, freq='" + freq + '\'' +
                "\n, occurrenceTime='" + occurrenceTime + '\'' +
                "\n, phoneNumber='" + phoneNumber + '\'' +
                "\n, logPath='" + logPath + '\'' +
                "\n, status=" + status +
                "\n, errorId='" + errorId + '\'' +
                "\n, data1='" + data1 + '\'' +
                "\n, ts=" + ts +
                "\n, recordStatus=" + recordStatus +
                "\n, submit_times=" + submit_times +
                "\n, isChecked=" + isChecked +
                "\n, fileSize=" + fileSize +
                "\n, ossFiles=" + ossFiles +
                "\n}";
    }
}

/*
 * Holds one feedback submission as a mutable bean. The constructor stores the user-facing fields,
 * then fills the device fields model, osVer, myosVer and outswVer from VersionUtil, while appid
 * starts as VALUE_APPUID. Account, moduleType, recordStatus, appVerName, swVer and both file-name
 * arrays stay null until their setters run. No no-argument constructor is declared, so every
 * instance goes through the one below.
 */
package com.talletia.slfeedback.model;

import com.talletia.slfeedback.utils.VersionUtil;

public class FeedBackModel_Struct {
    /**
     * Default app id placed in the appid field of each new instance; setAppid can replace it per
     * instance.
     */
    public static final String VALUE_APPUID = "5a74654e6f7465636f6c6c656374696f";

    private String appid = VALUE_APPUID;
    private String category;
    private String moduleTitle;
    private String module;
    private String moduleType;
    private String text;
    private String phone;
    private String account;
    private Long ts;
    private Integer freq;
    private String udid;
    private Integer recordStatus;
    private String appVerName;
    private String model;
    private String swVer;
    private String outswVer;
    private String osVer;
    private String myosVer;
    private String[] fileName;
    private String[] ossFileName;

    /**
     * The parameters map onto differently named fields: module_title to moduleTitle, txt to text
     * and uid to udid. Because ts and freq are boxed, a null argument is accepted and kept.
     */
    public FeedBackModel_Struct(String category, String module_title, String module, String txt,
                                String phone, Long ts, Integer freq, String uid) {
        this.category = category;
        this.moduleTitle = module_title;
        this.module = module;
        this.text = txt;
        this.phone = phone;
        this.ts = ts;
        this.freq = freq;
        this.udid = uid;

        // The device values are read once here, so an instance keeps what VersionUtil reported
        // when it was created. myosVer takes getAndroidVersion and outswVer takes getDisplay, and
        // this constructor does not fill swVer.
        this.model = VersionUtil.getModel();
        this.osVer = VersionUtil.getOsver();
        this.myosVer = VersionUtil.getAndroidVersion();
        this.outswVer = VersionUtil.getDisplay();
    }

    public String getAccount() {
        return account;
    }

    public String getAppVerName() {
        return appVerName;
    }

    public String getAppid() {
        return appid;
    }

    public String getCategory() {
        return category;
    }

    /**
     * Returns the stored array itself, not a copy; getOssFileName behaves the same way.
     */
    public String[] getFileName() {
        return fileName;
    }

    public Integer getFreq() {
        return freq;
    }

    public String getModel() {
        return model;
    }

    public String getModule() {
        return module;
    }

    public String getModuleTitle() {
        return moduleTitle;
    }

    public String getModuleType() {
        return moduleType;
    }

    public String getMyosVer() {
        return myosVer;
    }

    public String getOsVer() {
        return osVer;
    }

    public String[] getOssFileName() {
        return ossFileName;
    }

    public String getOutswVer() {
        return outswVer;
    }

    public String getPhone() {
        return phone;
    }

    public Integer getRecordStatus() {
        return recordStatus;
    }

    public String getSwVer() {
        return swVer;
    }

    public String getText() {
        return text;
    }

    public Long getTs() {
        return ts;
    }

    public String getUdid() {
        return udid;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setAppVerName(String appVerName) {
        this.appVerName = appVerName;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setFileName(String[] fileName) {
        this.fileName = fileName;
    }

    public void setFreq(Integer freq) {
        this.freq = freq;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public void setModuleTitle(String moduleTitle) {
        this.moduleTitle = moduleTitle;
    }

    public void setModuleType(String moduleType) {
        this.moduleType = moduleType;
    }

    public void setMyosVer(String myosVer) {
        this.myosVer = myosVer;
    }

    /**
     * The lower-case parameter osver is stored in osVer, the field that getOsVer returns.
     */
    public void setOsVer(String osver) {
        this.osVer = osver;
    }

    public void setOssFileName(String[] ossFileName) {
        this.ossFileName = ossFileName;
    }

    public void setOutswVer(String outswVer) {
        this.outswVer = outswVer;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setRecordStatus(Integer recordStatus) {
        this.recordStatus = recordStatus;
    }

    public void setSwVer(String swVer) {
        this.swVer = swVer;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTs(Long ts) {
        this.ts = ts;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }
}

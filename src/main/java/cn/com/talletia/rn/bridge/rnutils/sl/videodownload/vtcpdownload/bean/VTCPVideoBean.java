/*
 * Holds one downloadable recording and its thumbnail picture as plain mutable fields with getters
 * and setters and no logic. VTCPVideoDownloadDBHelper copies every field into a table column and
 * builds beans back from rows. A field added here therefore needs a matching column, a put and a
 * read there, or it is lost when the record is stored. Fields that are never set keep Java
 * defaults: null strings, zero numbers and false.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.videodownload.vtcpdownload.bean;

public class VTCPVideoBean {

    private String userName; //用户名
    private String devId; //设备id
    /**
     * The database helper deletes and updates rows by matching this value, so beans that share a
     * videoId are treated there as one record and are all affected together.
     */
    private String videoId; //视频id
    private int videoType; //视频类型
    private String videoDownloadPath; //录像下载地址
    /**
     * This is an int while downloadTime and startTime are longs; the helper reads this column back
     * with getInt, so the value must fit in 32 bits to round-trip.
     */
    private int videoStartTime; //录像开始时间，时间戳
    private int videoEndTime; // 结束时间，时间戳
    private long downloadTime; //开始录像下载时间，时间戳
    private long downloadInstance; //下载实例
    /**
     * Nothing here limits the value; the defined state codes are the STATE_DOWNLOAD_ constants in
     * VTCPVideoDownloadConstant.
     */
    private int downloadState; //下载状态
    /**
     * This is stored in its own column beside downloadState, so the two survive a save and reload
     * separately; no code here keeps them in step.
     */
    private int lastDownloadState; //最新下载状态
    private int downloadProgress; //下载进度
    private int lastDownloadProgress; //最新的下载进度
    private long downloadVideoSize; //当前已下载视频大小
    private int transProtocol; //传输协议
    private int downloadType; //下载类型
    private int speed;
    /**
     * This is an int flag rather than a boolean, stored and read back as a plain integer with no
     * check that it is 0 or 1; verifyCA works the same way.
     */
    private int useTLS; //是否启用TLS
    private int verifyCA; //是否验证CA
    private long startTime; //开始录像时间
    private String urlType; //url类型
    private String urlInterface;
    private String ethMac; //mac地址
    private String picUrl; //图片对应的url
    private String picDownloadPath; //图片的下载地址
    private int picEncryptMode; //图片的加密模式
    private String picSessionKey; //图片的sessionKey
    /**
     * The helper saves this as 1 or 0 and reads it back as true for any nonzero value.
     */
    private boolean picIsDownloaded; //图片是否下载完成

    public String getDevId() {
        return devId;
    }

    public long getDownloadInstance() {
        return downloadInstance;
    }

    public int getDownloadProgress() {
        return downloadProgress;
    }

    public int getDownloadState() {
        return downloadState;
    }

    public long getDownloadTime() {
        return downloadTime;
    }

    public int getDownloadType() {
        return downloadType;
    }

    public long getDownloadVideoSize() {
        return downloadVideoSize;
    }

    public String getEthMac() {
        return ethMac;
    }

    public int getLastDownloadProgress() {
        return lastDownloadProgress;
    }

    public int getLastDownloadState() {
        return lastDownloadState;
    }

    public String getPicDownloadPath() {
        return picDownloadPath;
    }

    public int getPicEncryptMode() {
        return picEncryptMode;
    }

    public String getPicSessionKey() {
        return picSessionKey;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public int getSpeed() {
        return speed;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getTransProtocol() {
        return transProtocol;
    }

    public String getUrlInterface() {
        return urlInterface;
    }

    public String getUrlType() {
        return urlType;
    }

    public int getUseTLS() {
        return useTLS;
    }

    public String getUserName() {
        return userName;
    }

    public int getVerifyCA() {
        return verifyCA;
    }

    public String getVideoDownloadPath() {
        return videoDownloadPath;
    }

    public int getVideoEndTime() {
        return videoEndTime;
    }

    public String getVideoId() {
        return videoId;
    }

    public int getVideoStartTime() {
        return videoStartTime;
    }

    public int getVideoType() {
        return videoType;
    }

    public boolean isPicIsDownloaded() {
        return picIsDownloaded;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public void setDownloadInstance(long downloadInstance) {
        this.downloadInstance = downloadInstance;
    }

    public void setDownloadProgress(int downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public void setDownloadState(int downloadState) {
        this.downloadState = downloadState;
    }

    public void setDownloadTime(long downloadTime) {
        this.downloadTime = downloadTime;
    }

    public void setDownloadType(int downloadType) {
        this.downloadType = downloadType;
    }

    public void setDownloadVideoSize(long downloadVideoSize) {
        this.downloadVideoSize = downloadVideoSize;
    }

    public void setEthMac(String ethMac) {
        this.ethMac = ethMac;
    }

    public void setLastDownloadProgress(int lastDownloadProgress) {
        this.lastDownloadProgress = lastDownloadProgress;
    }

    public void setLastDownloadState(int lastDownloadState) {
        this.lastDownloadState = lastDownloadState;
    }

    public void setPicDownloadPath(String picDownloadPath) {
        this.picDownloadPath = picDownloadPath;
    }

    public void setPicEncryptMode(int picEncryptMode) {
        this.picEncryptMode = picEncryptMode;
    }

    public void setPicIsDownloaded(boolean picIsDownloaded) {
        this.picIsDownloaded = picIsDownloaded;
    }

    public void setPicSessionKey(String picSessionKey) {
        this.picSessionKey = picSessionKey;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setTransProtocol(int transProtocol) {
        this.transProtocol = transProtocol;
    }

    public void setUrlInterface(String urlInterface) {
        this.urlInterface = urlInterface;
    }

    public void setUrlType(String urlType) {
        this.urlType = urlType;
    }

    public void setUseTLS(int useTLS) {
        this.useTLS = useTLS;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setVerifyCA(int verifyCA) {
        this.verifyCA = verifyCA;
    }

    public void setVideoDownloadPath(String videoDownloadPath) {
        this.videoDownloadPath = videoDownloadPath;
    }

    public void setVideoEndTime(int videoEndTime) {
        this.videoEndTime = videoEndTime;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public void setVideoStartTime(int videoStartTime) {
        this.videoStartTime = videoStartTime;
    }

    public void setVideoType(int videoType) {
        this.videoType = videoType;
    }
}

/*
 * Holds one video's play or download parameters as plain fields, each with a getter and a setter.
 * Nothing is checked, converted or derived, so each getter returns exactly what was last set. The
 * int and long fields read 0 until set, and the String fields read null. A field the cloud reply
 * left out therefore looks the same as one it sent as 0 or null. Readers must check for null
 * before using any URL, key or path.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.video;

/**
 * Play or download parameters of one video as the cloud answers them (filled by VideoHelper.getVideoToken).
 */
public class VideoToken {
    /**
     * Set first by its filler and read back as the device the token belongs to. The setter does
     * not compare it with any device, so a token can be paired with the wrong id.
     */
    private String devId;
    private int videoType;
    private String streamUrl;
    private String token;
    private String reqServer;
    private String sessionKey;
    /**
     * Like every int field here, 0 means either a real 0 or never set. Code that branches on this
     * value cannot tell the two apart.
     */
    private int reqType;
    /**
     * encryptMode and encryptMethod are two separate ints, each kept as given, and neither is
     * checked against the other.
     */
    private int encryptMode;
    private int encryptMethod;
    private String ethMac;
    private String videoUrl;
    private String videoPath;
    private int videoEncryptMethod;
    private String videoSessionKey;
    /**
     * videoKey is a String of its own, stored apart from videoSessionKey. Setting one leaves the
     * other unchanged.
     */
    private String videoKey;
    /**
     * The only long field. Its unit is whatever the filler used, since no method here reads or
     * converts it.
     */
    private long videoStartTime;
    /**
     * urlType and urlInterface are kept as strings, not numbers, so a comparison needs equals and
     * cannot use ==.
     */
    private String urlType;
    private String urlInterface;
    /**
     * Stored as given. A negative or 0 value is not rejected.
     */
    private int duration;
    private String picUrl;
    private int picEncryptMethod;
    private String picSessionKey;
    private String stream;
    /**
     * Stored as given. 0 here means the value was never set, or that the reply said 0.
     */
    private int fps;

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public int getVideoType() {
        return videoType;
    }

    public void setVideoType(int videoType) {
        this.videoType = videoType;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getReqServer() {
        return reqServer;
    }

    public void setReqServer(String reqServer) {
        this.reqServer = reqServer;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public int getReqType() {
        return reqType;
    }

    public void setReqType(int reqType) {
        this.reqType = reqType;
    }

    public int getEncryptMode() {
        return encryptMode;
    }

    public void setEncryptMode(int encryptMode) {
        this.encryptMode = encryptMode;
    }

    public int getEncryptMethod() {
        return encryptMethod;
    }

    public void setEncryptMethod(int encryptMethod) {
        this.encryptMethod = encryptMethod;
    }

    public String getEthMac() {
        return ethMac;
    }

    public void setEthMac(String ethMac) {
        this.ethMac = ethMac;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public int getVideoEncryptMethod() {
        return videoEncryptMethod;
    }

    public void setVideoEncryptMethod(int videoEncryptMethod) {
        this.videoEncryptMethod = videoEncryptMethod;
    }

    public String getVideoSessionKey() {
        return videoSessionKey;
    }

    public void setVideoSessionKey(String videoSessionKey) {
        this.videoSessionKey = videoSessionKey;
    }

    public String getVideoKey() {
        return videoKey;
    }

    public void setVideoKey(String videoKey) {
        this.videoKey = videoKey;
    }

    public long getVideoStartTime() {
        return videoStartTime;
    }

    public void setVideoStartTime(long videoStartTime) {
        this.videoStartTime = videoStartTime;
    }

    public String getUrlType() {
        return urlType;
    }

    public void setUrlType(String urlType) {
        this.urlType = urlType;
    }

    public String getUrlInterface() {
        return urlInterface;
    }

    public void setUrlInterface(String urlInterface) {
        this.urlInterface = urlInterface;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public int getPicEncryptMethod() {
        return picEncryptMethod;
    }

    public void setPicEncryptMethod(int picEncryptMethod) {
        this.picEncryptMethod = picEncryptMethod;
    }

    public String getPicSessionKey() {
        return picSessionKey;
    }

    public void setPicSessionKey(String picSessionKey) {
        this.picSessionKey = picSessionKey;
    }

    public String getStream() {
        return stream;
    }

    public void setStream(String stream) {
        this.stream = stream;
    }

    public int getFps() {
        return fps;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }
}

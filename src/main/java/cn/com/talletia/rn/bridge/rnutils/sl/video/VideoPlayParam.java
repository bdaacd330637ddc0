/*
 * Holds the current playback state in one lazily created instance. The state covers the device id,
 * the path, a numeric play type, the last played path, URL and JSON used to detect repeats, a
 * playing flag and a stop URL. The fields are volatile so each read sees the latest write from any
 * thread, and getInstance is synchronized so only one instance is made. The is...() predicates
 * classify videoPlayType by fixed codes, and some codes fall in more than one class, such as 1 for
 * both live and VTCP.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.video;

public class VideoPlayParam {
    private volatile String devId;
    private volatile String videoPath;

    // 当前的播放类型
    private volatile int videoPlayType = -1;
    private volatile String playType;

    private volatile String lastVideoPlayPath;
    private volatile String lastVideoPlayUrl;
    private volatile String lastVideoJsonData; //用于判断视频播放数据是否相同

    private volatile boolean videoIsPlaying;
    private volatile String stopVideoUrl;

    private static VideoPlayParam videoPlayParam;

    private VideoPlayParam() {
    }

    public static synchronized VideoPlayParam getInstance() {
        if (videoPlayParam == null) {
            videoPlayParam = new VideoPlayParam();
        }
        return videoPlayParam;
    }

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public int getVideoPlayType() {
        return videoPlayType;
    }

    public void setVideoPlayType(int videoPlayType) {
        this.videoPlayType = videoPlayType;
    }

    public String getPlayType() {
        return playType;
    }

    public void setPlayType(String playType) {
        this.playType = playType;
    }

    public String getLastVideoPlayPath() {
        return lastVideoPlayPath;
    }

    public void setLastVideoPlayPath(String lastVideoPlayPath) {
        this.lastVideoPlayPath = lastVideoPlayPath;
    }

    public String getLastVideoPlayUrl() {
        return lastVideoPlayUrl;
    }

    public void setLastVideoPlayUrl(String lastVideoPlayUrl) {
        this.lastVideoPlayUrl = lastVideoPlayUrl;
    }

    public String getLastVideoJsonData() {
        return lastVideoJsonData;
    }

    public void setLastVideoJsonData(String lastVideoJsonData) {
        this.lastVideoJsonData = lastVideoJsonData;
    }

    public boolean isAlarmVideo() {
        // Alarm types are 51 and 61; 51 also counts as VTCP video.
        return 51 == videoPlayType ||
                61 == videoPlayType;
    }

    public boolean isCloudVideo() {
        // Cloud types are 52 and 62; 52 also counts as VTCP video.
        return 52 == videoPlayType ||
                62 == videoPlayType;
    }

    public boolean isLiveVideo() {
        // Type 1 is also VTCP live and type 2 is also QiNiu live.
        return 1 == videoPlayType ||
                2 == videoPlayType;
    }

    public boolean isLocalShortVideo() {
        return 3 == videoPlayType ||
                8 == videoPlayType;
    }

    public boolean isQiNiuLive() {
        return 2 == videoPlayType;
    }

    public boolean isSmbVideo() {
        return 7 == videoPlayType;
    }

    public boolean isTFVideo() {
        return 41 == videoPlayType ||
                42 == videoPlayType;
    }

    public boolean isVTCPLive() {
        return 1 == videoPlayType;
    }

    public boolean isVTCPVideo() {
        return 1 == videoPlayType ||
                51 == videoPlayType ||
                52 == videoPlayType;
    }

    /**
     * Resets only the device id, the path and the type; playType, the playing flag, the stop URL
     * and the last-played fields keep their values, the last-played ones until
     * clearLastVideoParam.
     */
    public void clearVideoParam() {
        this.devId = null;
        this.videoPath = null;
        this.videoPlayType = -1;
    }

    /**
     * After this, the next VideoHelper.isSameVideoPlay call with non-null input returns false.
     */
    public void clearLastVideoParam() {
        this.lastVideoPlayPath = null;
        this.lastVideoJsonData = null;
        this.lastVideoPlayUrl = null;
    }

    public void setStopVideoUrl(String stopVideoUrl) {
        this.stopVideoUrl = stopVideoUrl;
    }

    public String getStopVideoUrl() {
        return stopVideoUrl;
    }

    public boolean isVideoIsPlaying() {
        return videoIsPlaying;
    }

    public void setVideoIsPlaying(boolean videoIsPlaying) {
        this.videoIsPlaying = videoIsPlaying;
    }
}

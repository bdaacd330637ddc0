/*
 * Holds process-wide which camera page type is open, as one eagerly created instance. volatile
 * makes a value written on one thread visible at once to readers on another. clear sets the value
 * back to -1.
 */
package cn.com.talletia.rn.bridge.rnview.sl;

/**
 * The camera page JS has open, which decides the videos it may play: 0 live, 1 alarm video, 2 TF-card
 * playback, 3 cloud playback, 4 local short video (-1 none).
 */
public class CameraParams {
    private static final CameraParams instance = new CameraParams();
    private volatile int videoType = -1;

    public static CameraParams getInstance() {
        return instance;
    }

    public int getVideoType() {
        return videoType;
    }

    public void setVideoType(int videoType) {
        this.videoType = videoType;
    }

    public void clear() {
        videoType = -1;
    }
}

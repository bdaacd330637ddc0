/*
 * Plain holder that carries one video's cover state between the cover workers and
 * VideoCoverLoadDBHelper. The database stores the path, type and cover path, but not visibility.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.coverload.bean;

/**
 * One video whose cover is wanted: its path and type ("local", "alarm", "cloud"), the cover file made for it, and
 * whether its view is on screen (written on the UI thread, read by the cover workers).
 */
public class CoverBean {
    private String videoPath;
    private String videoType;
    private String coverPath;
    /**
     * volatile, so a worker sees the latest value set from another thread without locking.
     */
    private volatile boolean visible;

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public String getVideoType() {
        return videoType;
    }

    public void setVideoType(String videoType) {
        this.videoType = videoType;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}

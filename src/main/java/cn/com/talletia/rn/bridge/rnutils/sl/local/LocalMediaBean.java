/*
 * Plain data holder for one album entry, with a getter and setter for each field. It only holds
 * values and checks none of them.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.local;

/**
 * One picture (type 0) or video (type 1) of the local album, as JS reads it.
 */
public class LocalMediaBean {
    /**
     * The setter accepts any int, not only the two values described.
     */
    private int type;
    private int index;
    private long size;
    private long time;
    private long duration;
    private String path;
    private String surfacePath;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getSurfacePath() {
        return surfacePath;
    }

    public void setSurfacePath(String surfacePath) {
        this.surfacePath = surfacePath;
    }
}

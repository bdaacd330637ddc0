/*
 * Holds the log and crash settings as plain fields, set one by one by whoever builds the config.
 * Nothing is checked or defaulted. The booleans start false, the longs 0 and the strings null. A 0
 * size or age therefore cannot be told apart from a value that was never set.
 */
package cn.com.talletia.router.logupload;

/** Settings of the app's log and crash reporting: name, crash hosts, console, file size and age limits, key. */
public class LogConfig {
    private String appName;
    private String crashTestHost;
    private String crashProdHost;
    /**
     * False unless set, so the console stays off by default.
     */
    private boolean openConsole;
    /**
     * Stored as given, with no lower bound. A 0 or negative value passes through unchanged.
     */
    private long maxFileSize;
    private long maxAliveTime;
    /**
     * Kept as given. Null until set.
     */
    private String namePrefix;
    private String publicKey;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setCrashTestHost(String crashTestHost) {
        this.crashTestHost = crashTestHost;
    }

    public String getCrashProdHost() {
        return crashProdHost;
    }

    public void setCrashProdHost(String crashProdHost) {
        this.crashProdHost = crashProdHost;
    }

    public boolean isOpenConsole() {
        return openConsole;
    }

    public void setOpenConsole(boolean openConsole) {
        this.openConsole = openConsole;
    }

    public long getMaxFileSize() {
        return maxFileSize;
    }

    public void setMaxFileSize(long maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    /** Seconds a log is kept. */
    public long getMaxAliveTime() {
        return maxAliveTime;
    }

    public void setMaxAliveTime(long maxAliveTime) {
        this.maxAliveTime = maxAliveTime;
    }

    public String getNamePrefix() {
        return namePrefix;
    }

    public void setNamePrefix(String namePrefix) {
        this.namePrefix = namePrefix;
    }

    /**
     * Only a setter exists for this field. The key is kept as given and is not parsed or checked.
     */
    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }
}

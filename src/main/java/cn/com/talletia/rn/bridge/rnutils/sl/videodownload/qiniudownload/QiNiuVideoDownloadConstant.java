/*
 * Numeric download states stored on each entry and sent to JS as its state. At startup the manager
 * turns RAW, INIT, DOWNLOADING and CODING into PAUSE, and reaching SUCCEED removes an entry.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.videodownload.qiniudownload;

public class QiNiuVideoDownloadConstant {
    public static final int DOWNLOAD_RAW = 0;
    public static final int DOWNLOAD_INIT = 1;
    public static final int DOWNLOAD_DOWNLOADING = 2;
    public static final int DOWNLOAD_CODING = 3; // 转码中
    public static final int DOWNLOAD_SUCCEED = 4;
    public static final int DOWNLOAD_FAILED = 5;
    public static final int DOWNLOAD_TERMINATED = 6;
    public static final int DOWNLOAD_UNMATCHED = 7;
    public static final int DOWNLOAD_NOT_FOUND = 8;
    public static final int DOWNLOAD_PAUSE = 9;
    public static final int DOWNLOAD_DELETE = 10;
}

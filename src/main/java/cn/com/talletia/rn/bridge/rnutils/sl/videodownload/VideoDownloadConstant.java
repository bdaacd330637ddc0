/*
 * Shared constants for the video download bridge: the event names sent to JS, the numeric video
 * source types that pick how a download is stopped, and the toast codes sent with download toasts.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.videodownload;

public class VideoDownloadConstant{
    public static final String EVENT_GET_DOWNLOAD_LIST = "getDownloadList";
    public static final String EVENT_GET_DOWNLOAD_STATUS = "getDownloadStatus";
    public static final String EVENT_GET_DOWNLOAD_TOAST = "getDownloadToast";

    public static final int TYPE_VIDEO_CLOUD = 0;
    public static final int TYPE_VIDEO_TF = 1;
    public static final int TYPE_VIDEO_ALARM = 2;

    public static final int TOAST_VIDEO_EXIST = 0;
    public static final int TOAST_CAN_NOT_STOP = 1;
    public static final int TOAST_CAN_NOT_DELETE = 2;
}

/*
 * Fixed integer codes for video downloads: the values 0 to 10 describe the state a download record
 * is in, and the values 1 to 3 name the actions a caller can ask for.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.videodownload.vtcpdownload;

public class VTCPVideoDownloadConstant {


    //下载状态
    public static final int STATE_DOWNLOAD_INIT = 0;//初始状态
    public static final int STATE_DOWNLOAD_START = 1;//发送录像消息成功
    public static final int STATE_DOWNLOAD_DOWNLOADING = 2;//正在下载录像
    public static final int STATE_DOWNLOAD_COMPLETE = 3;//录像下载完成
    public static final int STATE_DOWNLOAD_STOP = 4;//停止录像下载
    public static final int STATE_DOWNLOAD_STREAM_INTERRUPT = 5;//下载录像时流中断
    public static final int STATE_DOWNLOAD_PAUSE = 6;//暂停下载
    public static final int STATE_DOWNLOAD_FAIL_FOR_INTERNAL_ERROR = 7;//下载录像时出现内部异常
    public static final int STATE_DOWNLOAD_FAIL_FOR_LINK_FAIL = 8;//下载录像时建立链路失败
    public static final int STATE_DOWNLOAD_FAIL_FOR_START_FAIL = 9;//开启录像失败
    public static final int STATE_DOWNLOAD_DELETE = 10;//删除下载录像
    //接口状态
    public static final int DOWNLOAD_PAUSE = 1;//暂停下载
    public static final int DOWNLOAD_RESUME = 2;//恢复下载
    public static final int DOWNLOAD_STOP = 3;//停止下载
}

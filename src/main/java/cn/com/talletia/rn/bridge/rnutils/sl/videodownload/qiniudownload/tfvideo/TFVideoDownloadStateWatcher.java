/*
 * Receives download state reports for a TF card video and forwards them to
 * QiNiuVideoDownloadHelper.updateDownloadState. Before each forward it copies the current length
 * of the target file into the bean's video size, so the size follows the bytes written so far.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.videodownload.qiniudownload.tfvideo;

import android.content.Context;

import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.qiniudownload.QiNiuVideoDownloadHelper;

import java.io.File;

import org.videolan.libijk.VideoDownloadBean;
import org.videolan.libijk.VideoDownloadWatcher;

/**
 * <pre>
 *     desc   : tf视频下载状态监听
 * </pre>
 */
public class TFVideoDownloadStateWatcher implements VideoDownloadWatcher {

    private final Context context;

    private final File videoFile;

    public TFVideoDownloadStateWatcher(Context context, File videoFile) {
        this.context = context;
        this.videoFile = videoFile;
    }

    @Override
    public void downloadState(VideoDownloadBean videoDownloadBean) {
        // A null or missing file leaves the bean's earlier size unchanged; the state is forwarded
        // either way.
        if (videoFile != null && videoFile.exists()) {
            videoDownloadBean.setVideoSize(videoFile.length());
        }
        QiNiuVideoDownloadHelper.getInstance().updateDownloadState(videoDownloadBean, context);
    }
}

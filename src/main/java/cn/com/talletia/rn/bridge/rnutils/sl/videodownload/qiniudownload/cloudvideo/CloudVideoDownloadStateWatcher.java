/*
 * Receives download-state callbacks, refreshes the bean's video size from the local file's current
 * length, then passes the bean and the stored context to QiNiuVideoDownloadHelper so the state is
 * updated there.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.videodownload.qiniudownload.cloudvideo;

import android.content.Context;

import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.qiniudownload.QiNiuVideoDownloadHelper;

import java.io.File;

import org.videolan.libijk.VideoDownloadBean;
import org.videolan.libijk.VideoDownloadWatcher;

/**
 * 云视频下载状态观察者
 */
public class CloudVideoDownloadStateWatcher implements VideoDownloadWatcher {

    private final Context context;
    private final File videoFile;

    public CloudVideoDownloadStateWatcher(Context context, File videoFile){
        this.context = context;
        this.videoFile = videoFile;
    }

    @Override
    public void downloadState(VideoDownloadBean videoDownloadBean) {
        // If the file is absent, the size already in the bean is forwarded unchanged.
        if (videoFile != null && videoFile.exists()) {
            videoDownloadBean.setVideoSize(videoFile.length());
        }
        QiNiuVideoDownloadHelper.getInstance().updateDownloadState(videoDownloadBean, context);
    }
}

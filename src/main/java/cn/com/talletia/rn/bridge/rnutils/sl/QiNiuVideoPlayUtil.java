/*
 * Starts playback of a camera video described by a JSON object, either a live stream or a recorded
 * clip. The constructor parses the JSON into a video token once, and play reads that token to pick
 * a path. The live path (request type 3) builds a tokenised URL and writes live and decryption
 * parameters into the player helper. Alarm clips are downloaded to the cache under a key-derived
 * tag and played from the file when the download finishes. Other recorded clips get decryption
 * parameters and are streamed from their URL. Each path ends in playVideo, which hands a URL or
 * file path to the media service.
 */
package cn.com.talletia.rn.bridge.rnutils.sl;

import android.content.Context;

import cn.com.talletia.app.base.ui.BaseApp;
import cn.com.talletia.rn.bridge.rnservice.sl.CameraIJKMediaService;
import cn.com.talletia.rn.bridge.rnutils.sl.video.VideoHelper;
import cn.com.talletia.rn.bridge.rnutils.sl.video.VideoPlayParam;
import cn.com.talletia.rn.bridge.rnutils.sl.video.VideoToken;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okserver.OkDownload;
import com.lzy.okserver.download.AESKey;
import com.lzy.okserver.download.DownloadListener;
import com.lzy.okserver.download.DownloadTask;
import com.tencent.mars.xlog.Log;
import com.welvitor.homecare.utils.FileUtils;

import ijk.media.player.IjkMediaPlayerHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QiNiuVideoPlayUtil {

    /**
     * Besides tagging logs, this string is the prefix of each download tag and the name of the
     * cache subfolder that downloads go to.
     */
    private static final String TAG = "QiNiuVideoPlayUti";

    private final CameraIJKMediaService cameraIJKMediaService;
    private final JSONObject jsonObject;
    /**
     * Built once in the constructor; play reads request type, URL, device, MAC, key and encryption
     * fields from it.
     */
    private final VideoToken videoToken;
    /**
     * Download tasks started by this instance, kept so unregisterTask can detach their listeners.
     */
    private final List<DownloadTask> taskList;

    public QiNiuVideoPlayUtil(CameraIJKMediaService cameraIJKMediaService, JSONObject jsonObject)
            throws JSONException {

        // The token is parsed before the list is created, so a JSONException from the token leaves
        // no object behind.
        this.cameraIJKMediaService = cameraIJKMediaService;
        videoToken = VideoHelper.getVideoToken(jsonObject);
        this.jsonObject = jsonObject;
        taskList = new ArrayList<>();
    }

    ////==下载并播放云录视频
    private void downloadAndPlayEncryptVideo(
            Context context,
            String url,
            String devId,
            String ethMac,
            String sessionKey,
            int encryptMethod) {

        // Only whether the session key is null is logged, not the key itself.
        Log.d(TAG,
                "url = " + url +
                        ", devId = " + devId +
                        ", ethMac = " + ethMac +
                        ", sessionKey is null = " + (sessionKey == null) +
                        ", encryptMethod = " + encryptMethod);

        // Method 0 skips key derivation and the download; the URL goes straight to the player.
        if(encryptMethod == 0) {
            playVideo(url);
        } else {
            // The key comes from the device id, MAC and session key; when it is null nothing is
            // downloaded or played, only logged.
            byte[] bytesKey = VideoHelper.getBytesSessionKey(devId, ethMac, sessionKey);
            if(bytesKey != null) {
                // Because the tag and the file name come from the key, a second play of the same
                // clip finds the same task and file.
                String hexString = VideoHelper.bytes2HexString(bytesKey);	//用作任务tag
                String tag = TAG + "-" + hexString;
                DownloadTask task;

                // A finished earlier download is reused; if its file has gone, remove(true) drops
                // the task and its file so the code below downloads again.
                if(OkDownload.getInstance().hasTask(tag)) {	//已下载好的则直接播放
                    task = OkDownload.getInstance().getTask(tag);
                    if(FileUtils.isFileExists(task.progress.filePath)) {
                        playVideo(task.progress.filePath);
                        return;
                    } else {
                        //当文件不存在，尝试重新下载该云录（不应该出现这种异常）
                        task.remove(true);
                    }
                }

                // The folder is set on the shared OkDownload instance before the request, so this
                // task writes to e.g. <cache>/QiNiuVideoPlayUti/<devId>/<hex>.
                GetRequest request = OkGo.get(url);
                OkDownload.getInstance().setFolder(
                        FileUtil.getCachePath(context)
                                + File.separator
                                + TAG);

                // The AES key travels with the task as extra1, and the listener is keyed by the
                // same tag as the task.
                task = OkDownload.request(tag, request)
                        .fileName(devId + File.separator + hexString)
                        .extra1(new AESKey(bytesKey))
                        .register(new DownloadListener(tag) {
                            @Override
                            public void onStart(Progress progress) {
                                Log.d(TAG, "video downloading starts");
                            }

                            @Override
                            public void onProgress(Progress progress) {

                            }

                            // An error is only logged; the task stays registered and nothing is
                            // played.
                            @Override
                            public void onError(Progress progress) {
                                Log.d(TAG, "video downloading error");
                            }

                            @Override
                            public void onFinish(File file, Progress progress) {
                                // This detaches the listeners of every task in the list, not only
                                // this one, before the file is played.
                                unregisterTask();
                                Log.d(TAG, "video downloading finish, then playing");
                                playVideo(file.getAbsolutePath());
                            }

                            @Override
                            public void onRemove(Progress progress) {

                            }
                        })
                        .save();

                task.start();
                // The task joins the list after it starts, so a finish handled before this line
                // would not see it.
                taskList.add(task);

            } else {
                Log.d(TAG, "bytesKey is null, so exit the downAndPlayEncryptVideo method");
            }
        }
    }

    ////==播放视频
    private void playVideo(String url) {
        Log.d(TAG, "play video!!!");
        // Live URLs, remote clip URLs and downloaded file paths all reach the player through here.
        cameraIJKMediaService.startIJKVideo(url);
    }

    ////==取消任务注册
    private void unregisterTask() {
        // Each unRegister is guarded separately so one failing task does not stop the rest; the
        // tasks stay in the list.
        for(DownloadTask task : taskList) {
            try{
                task.unRegister(task.progress.tag);
            } catch(Exception e){
                e.printStackTrace();
            }
        }
        Log.d(TAG, "unregister task");
    }

    /**
     * Throws when a key cannot be derived for a live stream, or for a recorded clip whose
     * encryption mode is not 0.
     */
    public void play(IjkMediaPlayerHelper helper) throws Exception {
        if (videoToken.getReqType() == 3 ) { //七牛直播
            Log.d(TAG, "play: it is a qiNiu live video");

            VideoHelper.setQiNiuLivePlayParams(jsonObject, helper.getQiNiuLivePlayParams());
            // Play type 2 marks live; recorded clips below set 61 for alarms and 62 otherwise.
            VideoPlayParam.getInstance().setVideoPlayType(2);

            Map<String, String> map = VideoHelper.getQiNiuVideoUrlParams(videoToken);
            String url = map.get("head") + "//" +
                    videoToken.getReqServer() + "/" +
                    map.get("param1") + "/" +
                    map.get("param2") + "&token=" +
                    videoToken.getToken();
            // The token is masked before logging the URL.
            Log.d(TAG, "play: url = " + VideoHelper.maskToken(url));

            String hexSessionKey = VideoHelper.getHexSessionKey(
                    videoToken.getDevId(),
                    videoToken.getEthMac(),
                    videoToken.getSessionKey());

            Log.d(TAG, "play: hexSessionKey is null = " + (hexSessionKey == null));

            // A live stream cannot start without the hex key: the exception is thrown before any
            // player call.
            if (hexSessionKey != null) {
                VideoHelper.videoEncryption(
                        videoToken.getSessionKey(),
                        hexSessionKey,
                        videoToken.getEncryptMode(),
                        helper.getVideoEncryptParams());

                playVideo(url);
            } else {
                throw new Exception("hexSessionKey is null");
            }

        } else {  //云录
            Log.d(TAG, "play: it is a short video");
            String url = videoToken.getVideoUrl();
            Log.d(TAG, "play: url = " + url);

            // Alarm videos set play type 61 and no encryption parameters; the clip is downloaded,
            // decrypted and played from the file (or played as is when the method is 0).
            if(VideoHelper.isAlarmVideo(url)) {	//云录告警
                Log.d(TAG, "play: it is a alarm video");
                VideoPlayParam.getInstance().setVideoPlayType(61);
                // The app context is used here; the clip's own session key and encryption method
                // feed the download.
                downloadAndPlayEncryptVideo(BaseApp.Companion.getBaseAppContext(), url, videoToken.getDevId(),
                        videoToken.getEthMac(), videoToken.getVideoSessionKey(), videoToken.getVideoEncryptMethod());
            } else {	//普通云录
                Log.d(TAG, "play: it is a cloud video");
                VideoPlayParam.getInstance().setVideoPlayType(62);

                String sessionKey = videoToken.getVideoSessionKey();
                int encryptMode = videoToken.getVideoEncryptMethod();
                Log.d(TAG, "play: sessionKey is null = " + (sessionKey == null) + ", encryptMode = " + encryptMode);

                String hexSessionKey = VideoHelper.getHexSessionKey(videoToken.getDevId(), videoToken.getEthMac(), sessionKey);
                Log.d(TAG, "play: hexSessionKey is null = " + (hexSessionKey == null));

                // A null key is only accepted for mode 0, and the encryption parameters are still
                // written in that case, with mode 0.
                if( (hexSessionKey == null) && (encryptMode != 0) ) {
                    throw new Exception("encryptMode is not 0 and hexSessionKey is null");
                } else {
                    VideoHelper.videoEncryption(
                            sessionKey,
                            hexSessionKey,
                            encryptMode,
                            helper.getVideoEncryptParams());
                }

                // Unlike alarm clips, these are streamed from the URL rather than downloaded
                // first.
                playVideo(url);
            }
        }
    }

}

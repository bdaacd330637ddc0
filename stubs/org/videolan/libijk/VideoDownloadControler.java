// Stand-in for the camera SDK's video downloader (native library, not available here): fetches the URL over HTTP
// with OkHttp into the file, one thread per download, and reports state (2 downloading, 4 done, 5 failed),
// progress (0-100), size and its download id to the watcher; a download ended by stop() reports nothing more.
// Streams are written as served (no transcoding); the TLS of a camera's file host behind the relay is not
// modelled, so an https URL on loopback is read over http.
package org.videolan.libijk;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class VideoDownloadControler {
    private static final OkHttpClient client = new OkHttpClient();
    private final Map<Integer, Call> calls = new ConcurrentHashMap<>();

    public int start(int downloadId, String url, String filePath, double duration, int fps,
                     VideoDownloadWatcher watcher, int encryptMode, String hexSessionKey) {
        Call call;
        try {
            String plain = url.startsWith("https://127.0.0.1:") ? "http" + url.substring(5) : url;
            call = client.newCall(new Request.Builder().url(plain).build());
        } catch (IllegalArgumentException e) {
            report(watcher, downloadId, 5, 0, 0);
            return -1;
        }
        calls.put(downloadId, call);
        new Thread(() -> {
            long size = 0;
            try (Response response = call.execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    throw new java.io.IOException("HTTP " + response.code());
                }
                long total = response.body().contentLength();
                int lastProgress = -1;
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(filePath)) {
                    byte[] buffer = new byte[64 * 1024];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        size += n;
                        int progress = total > 0 ? (int) (size * 100 / total) : 0;
                        if (progress != lastProgress && progress < 100 && !call.isCanceled()) {
                            lastProgress = progress;
                            report(watcher, downloadId, 2, progress, size);
                        }
                    }
                }
                report(watcher, downloadId, 4, 100, size);
            } catch (Exception e) {
                if (!call.isCanceled()) {
                    report(watcher, downloadId, 5, 0, size);
                }
            } finally {
                calls.remove(downloadId, call);
            }
        }, "VideoDownload-" + downloadId).start();
        return 0;
    }

    public void stop(int downloadId) {
        Call call = calls.remove(downloadId);
        if (call != null) {
            call.cancel();
        }
    }

    private static void report(VideoDownloadWatcher watcher, int downloadId, int state, int progress, long size) {
        VideoDownloadBean bean = new VideoDownloadBean();
        bean.setCloudVideoDownloadId(downloadId);
        bean.setDownloadState(state);
        bean.setDownloadProgress(progress);
        bean.setVideoSize(size);
        watcher.downloadState(bean);
    }
}

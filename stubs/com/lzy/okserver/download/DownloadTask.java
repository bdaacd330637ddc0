// Stand-in for OkServer's download task (not served): fetches its request's URL with OkHttp on its own thread into
// folder/fileName, decrypts it when an AESKey is its extra1, and tells its listeners on the main thread (progress
// as it was when each piece came).
package com.lzy.okserver.download;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okserver.OkDownload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadTask {
    private static final OkHttpClient client = new OkHttpClient();
    private static final Handler main = new Handler(Looper.getMainLooper());

    public final Progress progress = new Progress();
    private final GetRequest<?> request;
    private final String folder;
    private final Map<Object, DownloadListener> listeners = new ConcurrentHashMap<>();
    private Serializable extra1;
    private volatile Call call;

    public DownloadTask(String tag, GetRequest<?> request, String folder) {
        this.request = request;
        this.folder = folder;
        progress.tag = tag;
    }

    public DownloadTask fileName(String fileName) {
        progress.filePath = folder + File.separator + fileName;
        return this;
    }

    public DownloadTask extra1(Serializable extra1) {
        this.extra1 = extra1;
        return this;
    }

    public DownloadTask register(DownloadListener listener) {
        listeners.put(listener.tag, listener);
        return this;
    }

    public void unRegister(String tag) {
        listeners.remove(tag);
    }

    /**
     * Keeps the task in memory only; OkServer's save also writes it to its database, so tasks
     * outlive a restart.
     */
    public DownloadTask save() {
        OkDownload.getInstance().addTask(progress.tag, this);
        return this;
    }

    public void start() {
        if (call != null) {
            return;
        }
        if (progress.filePath == null) {
            progress.filePath = folder + File.separator + progress.tag;
        }
        call = client.newCall(new Request.Builder().url(request.getUrl()).build());
        tell(l -> l.onStart(progress));
        // Each task gets its own new thread here; OkServer runs tasks on its download thread pool.
        new Thread(this::run, "DownloadTask-" + progress.tag).start();
    }

    private void run() {
        File file = new File(progress.filePath);
        try (Response response = call.execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new java.io.IOException("HTTP " + response.code());
            }
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            long total = response.body().contentLength();
            // Always starts from byte 0 and rewrites the file, so a start after a pause fetches
            // everything again; OkServer resumes with a Range request from the size already saved.
            progress.currentSize = 0;
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    progress.currentSize += n;
                    progress.fraction = total > 0 ? (float) progress.currentSize / total : 0;
                    Progress now = new Progress();
                    now.tag = progress.tag;
                    now.filePath = progress.filePath;
                    now.currentSize = progress.currentSize;
                    now.fraction = progress.fraction;
                    tell(l -> l.onProgress(now));
                }
            }
            if (extra1 instanceof AESKey) {
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(((AESKey) extra1).key, "AES"));
                Files.write(file.toPath(), cipher.doFinal(Files.readAllBytes(file.toPath())));
            }
            progress.fraction = 1;
            call = null;
            tell(l -> l.onFinish(file, progress));
        } catch (Exception e) {
            // A pause gives listeners no call here; OkServer reports it through onProgress with a
            // paused status.
            boolean paused = call != null && call.isCanceled();
            call = null;
            if (!paused) {
                tell(l -> l.onError(progress));
            }
        }
    }

    public void pause() {
        Call c = call;
        if (c != null) {
            c.cancel();
        }
    }

    public void remove(boolean deleteFile) {
        pause();
        OkDownload.getInstance().removeTask(progress.tag);
        if (deleteFile && progress.filePath != null) {
            new File(progress.filePath).delete();
        }
        tell(l -> l.onRemove(progress));
    }

    private void tell(java.util.function.Consumer<DownloadListener> event) {
        main.post(() -> {
            for (DownloadListener listener : listeners.values()) {
                event.accept(listener);
            }
        });
    }
}

// Stand-in for OkServer's download manager (not served): keeps tasks by tag and the folder new tasks write to.
package com.lzy.okserver;

import com.lzy.okgo.request.GetRequest;
import com.lzy.okserver.download.DownloadTask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OkDownload {
    private static final OkDownload instance = new OkDownload();
    private final Map<String, DownloadTask> tasks = new ConcurrentHashMap<>();
    private volatile String folder = System.getProperty("java.io.tmpdir");

    public static OkDownload getInstance() {
        return instance;
    }

    public static DownloadTask request(String tag, GetRequest<?> request) {
        DownloadTask task = instance.tasks.get(tag);
        // A new task is not put in tasks until save() is called; OkServer's request stores it at
        // once.
        return task != null ? task : new DownloadTask(tag, request, instance.folder);
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public boolean hasTask(String tag) {
        return tasks.containsKey(tag);
    }

    public DownloadTask getTask(String tag) {
        return tasks.get(tag);
    }

    public DownloadTask removeTask(String tag) {
        return tasks.remove(tag);
    }

    public void addTask(String tag, DownloadTask task) {
        tasks.put(tag, task);
    }
}

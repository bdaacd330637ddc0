// Stand-in for the camera SDK's rsync client (native library, not available here): it mirrors a folder of the
// camera's TF card into a local folder as rsync does (changed files by size and time, times kept, files gone from
// the card removed). The card is the folder the stand-in camera file host serves (standin.CameraRoutes.cameraDir);
// cancel stops a sync between files.
package com.lib;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import standin.CameraRoutes;

public class Rsync {
    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    /** Mirrors remoteDir of the card into localDir: 0 when done, -1 when cancelled or failed. */
    public int sync(String remoteDir, String localDir) {
        cancelled = false;
        try {
            return mirror(new File(CameraRoutes.cameraDir(), remoteDir), new File(localDir)) ? 0 : -1;
        } catch (IOException e) {
            return -1;
        }
    }

    private boolean mirror(File from, File to) throws IOException {
        to.mkdirs();
        File[] sources = from.listFiles();
        if (sources == null) {
            return false;
        }
        for (File source : sources) {
            if (cancelled) {
                return false;
            }
            File target = new File(to, source.getName());
            if (source.isDirectory()) {
                if (!mirror(source, target)) {
                    return false;
                }
            } else if (target.length() != source.length() || target.lastModified() != source.lastModified()) {
                Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                target.setLastModified(source.lastModified());
            }
        }
        File[] targets = to.listFiles();
        for (File target : targets == null ? new File[0] : targets) {
            if (!new File(from, target.getName()).exists()) {
                delete(target);
            }
        }
        return true;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children) {
            delete(child);
        }
        file.delete();
    }
}

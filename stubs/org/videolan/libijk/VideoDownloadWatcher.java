// Stand-in for the camera SDK's download-state callback (native library, not available here).
package org.videolan.libijk;

public interface VideoDownloadWatcher {
    void downloadState(VideoDownloadBean videoDownloadBean);
}

/*
 * The view the player draws into. The player passes in the video's pixel size, its sample aspect
 * ratio and its rotation, and asks whether it must wait for a resize before starting.
 * ISurfaceHolder ties a surface to a player.
 */
package com.talletia.homegatewaycamera.ijk.widget.media;

import ijk.media.player.IMediaPlayer;

/**
 * The view the player draws into; it follows the video's size, sample aspect ratio and rotation.
 */
public interface IRenderView {
    void setVideoSize(int videoWidth, int videoHeight);

    /**
     * The ratio is num/den. The TextureView render keeps its last ratio when either value is not
     * positive.
     */
    void setVideoSampleAspectRatio(int videoSarNum, int videoSarDen);

    void setVideoRotation(int degree);

    /** True when the player must wait until the view has taken the video's size before it starts. */
    boolean shouldWaitForResize();

    interface ISurfaceHolder {
        void bindToMediaPlayer(IMediaPlayer mp);
    }
}

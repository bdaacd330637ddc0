/*
 * Selects tracks on a player, where only video streams can be switched, by index.
 */
package com.talletia.homegatewaycamera.ijk.widget.media;

import ijk.media.player.IMediaPlayer;

/**
 * Track selection on a player. This player picks its video stream by index; no track is reported
 * as selected (-1).
 */
public class MediaPlayerCompat {
    /**
     * A null player is ignored.
     */
    public static void selectTrack(IMediaPlayer mp, int stream) {
        if (mp != null) {
            mp.setVideoStreamSelected(stream, true);
        }
    }

    public static void deselectTrack(IMediaPlayer mp, int stream) {
        if (mp != null) {
            mp.setVideoStreamSelected(stream, false);
        }
    }

    public static int getSelectedTrack(IMediaPlayer mp, int trackType) {
        // Always -1, for any player or track type.
        return -1;
    }
}

// Stand-in for the IJK player's track description (native renderer, not available here).
package ijk.media.player.misc;

public interface ITrackInfo {
    int getTrackType();
}

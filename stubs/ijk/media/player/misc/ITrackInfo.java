// Stand-in for the IJK player's track description (native renderer, not available here); only named as a type.
package ijk.media.player.misc;

public interface ITrackInfo {
}

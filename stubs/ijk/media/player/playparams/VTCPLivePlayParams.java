// Stand-in for the IJK player's VTCP live-play parameters (native renderer, not available here); only named as a type.
package ijk.media.player.playparams;

public class VTCPLivePlayParams {
}

// Stand-in for the IJK player's QiNiu live-play parameters (native renderer, not available here): holds what is set.
package ijk.media.player.playparams;

public class QiNiuLivePlayParams {
    private String devId = "";
    private String transport = "";
    private String playCmd = "";
    private String options = "";

    public void clearParams() {
        devId = "";
        transport = "";
        playCmd = "";
        options = "";
    }

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public String getTransport() {
        return transport;
    }

    public void setTransport(String transport) {
        this.transport = transport;
    }

    public String getPlayCmd() {
        return playCmd;
    }

    public void setPlayCmd(String playCmd) {
        this.playCmd = playCmd;
    }

    public String getOptions() {
        return options;
    }

    public void setOptions(String options) {
        this.options = options;
    }
}

// Stand-in for the IJK player's stream-encryption parameters (native renderer, not available here): holds what is set.
package ijk.media.player.playparams;

public class VideoEncryptParams {
    private boolean encryptEnabled;
    private int encryptMode;
    private String sessionKey = "";
    private String dataSessionKey = "";

    public void clearParams() {
        encryptEnabled = false;
        encryptMode = 0;
        sessionKey = "";
        dataSessionKey = "";
    }

    public void setEncryptEnabled(boolean encryptEnabled) {
        this.encryptEnabled = encryptEnabled;
    }

    public void setEncryptMode(int encryptMode) {
        this.encryptMode = encryptMode;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public void setDataSessionKey(String dataSessionKey) {
        this.dataSessionKey = dataSessionKey;
    }
}

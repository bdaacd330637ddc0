// Stand-in for the camera SDK's GB reverse-audio talk (native library, not available here): plain, it keeps the URL
// it talks to and counts the bytes it is handed.
package org.videolan.libijk;

public class VoiceTalkController {
    private static final VoiceTalkController instance = new VoiceTalkController();
    private String url;
    private long sentBytes;

    public static VoiceTalkController getInstance() {
        return instance;
    }

    public void ReverseAudioPlay(String url) {
        this.url = url;
        sentBytes = 0;
    }

    public void RealTimeTalkRtp(byte[] pcm, int len, int flag, String dumpPath) {
        if (url != null) {
            sentBytes += len > 0 ? len : pcm.length;
        }
    }

    public void ReverseAudioStop() {
        url = null;
    }
}

// Stand-in for the camera SDK's GB reverse-audio talk (native library, not available here): plain, it takes the
// audio it is handed and sends it nowhere.
package org.videolan.libijk;

public class VoiceTalkController {
    private static final VoiceTalkController instance = new VoiceTalkController();

    public static VoiceTalkController getInstance() {
        return instance;
    }

    public void ReverseAudioPlay(String url) {
    }

    public void RealTimeTalkRtp(byte[] pcm, int len, int flag, String dumpPath) {
    }

    public void ReverseAudioStop() {
    }
}

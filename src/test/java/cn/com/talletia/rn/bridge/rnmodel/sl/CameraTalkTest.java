package cn.com.talletia.rn.bridge.rnmodel.sl;

import android.Manifest;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraTalkTest {

    @Test
    public void soundAndTalkTurnOnAndOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        CameraHost host = new CameraHost("IJKReactVideo");
        File clip = File.createTempFile("clip", ".mp4");
        Files.write(clip.toPath(), new byte[4096]);
        host.play(clip.getPath());

        CameraHost.Answers answers = new CameraHost.Answers();
        host.module.enableCameraVoice(answers);
        assertEquals(1, answers.next());
        host.module.openRealTimeSpeechForGB("rtp://talk.example/1", answers);
        assertEquals(1, answers.next());
        for (int i = 0; i < 100 && host.events("getSoundDecibel").isEmpty(); i++) {
            CameraHost.idle(0.05);
        }
        assertFalse("the microphone's level", host.events("getSoundDecibel").isEmpty());
        assertTrue(host.module.getCameraIJKMediaService().isRealTimeSpeechOpen());
        host.module.closeRealTimeSpeech(answers);
        assertEquals(1, answers.next());
        assertFalse(host.module.getCameraIJKMediaService().isRealTimeSpeechOpen());
        CameraHost.idle(1);
        int sent = host.events("getSoundDecibel").size();
        CameraHost.idle(0.5);
        assertEquals("talk stopped", sent, host.events("getSoundDecibel").size());
        host.module.disableCameraVoice(answers);
        assertEquals(1, answers.next());
    }

    @Test
    public void talkWithoutTheMicrophonePermissionAnswers0() throws Exception {
        CameraHost host = new CameraHost("IJKReactVideo");
        File clip = File.createTempFile("clip", ".mp4");
        host.play(clip.getPath());
        CameraHost.Answers answers = new CameraHost.Answers();
        host.module.openRealTimeSpeech(answers);
        assertEquals(0, answers.next());
        CameraHost.idle(1);
        assertTrue(host.events("getSoundDecibel").isEmpty());
    }
}

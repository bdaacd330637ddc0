/*
 * Drives the camera module's voice and talk calls under Robolectric through CameraHost, which
 * plays a clip, holds the module, records emitted events and queues each call's answer for
 * answers.next(). Each test first grants or withholds the microphone permission. It then checks
 * the answer codes and the stream of getSoundDecibel events. Talk must make those events appear
 * and closing it must stop them, a boosted loud input must report a level of 0, and talk without
 * the permission must answer 0 and emit nothing.
 */
package cn.com.talletia.rn.bridge.rnmodel.sl;

import android.Manifest;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.lang.reflect.Field;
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
        // Without this grant the talk call answers 0, as the last test shows.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        CameraHost host = new CameraHost("IJKReactVideo");
        File clip = File.createTempFile("clip", ".mp4");
        // Writes 4096 zero bytes so the clip exists with content before play is asked for it.
        Files.write(clip.toPath(), new byte[4096]);
        host.play(clip.getPath());

        CameraHost.Answers answers = new CameraHost.Answers();
        host.module.enableCameraVoice(answers);
        assertEquals(1, answers.next());
        host.module.openRealTimeSpeechForGB("rtp://talk.example/1", answers);
        assertEquals(1, answers.next());
        // Polls for the first level reading for up to 100 steps of 0.05 s, about 5 s, and leaves
        // as soon as one arrives.
        for (int i = 0; i < 100 && host.events("getSoundDecibel").isEmpty(); i++) {
            CameraHost.idle(0.05);
        }
        assertFalse("the microphone's level", host.events("getSoundDecibel").isEmpty());
        assertTrue(host.module.getCameraIJKMediaService().isRealTimeSpeechOpen());
        host.module.closeRealTimeSpeech(answers);
        assertEquals(1, answers.next());
        assertFalse(host.module.getCameraIJKMediaService().isRealTimeSpeechOpen());
        // The one-second idle lets any reading already on its way land. The count taken after it
        // must then stay the same through another half second, which shows the reading loop has
        // ended rather than merely slowed.
        CameraHost.idle(1);
        int sent = host.events("getSoundDecibel").size();
        CameraHost.idle(0.5);
        assertEquals("talk stopped", sent, host.events("getSoundDecibel").size());
        host.module.disableCameraVoice(answers);
        assertEquals(1, answers.next());
    }

    @Test
    public void loudTalkIsBoostedUpToFullScaleNotWrapped() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        CameraHost host = new CameraHost("IJKReactVideo");
        // Replaces the microphone input: every read fills the buffer with loud samples and takes
        // 50 ms, so readings come at a steady pace. An interrupted read returns 0 bytes.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // The pair 0x30, 0x75 stored low byte first is the 16-bit value 0x7530. The loop
                // stops one byte short on an odd size so i + 1 stays inside the buffer.
                for (int i = offset; i + 1 < offset + size; i += 2) { // 30000, little-endian
                    data[i] = 0x30;
                    data[i + 1] = 0x75;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
        host.play(File.createTempFile("clip", ".mp4").getPath());
        // The speech helper is reached through its private field by reflection, so renaming
        // realTimeSpeechUtil in the service breaks this test at run time, not at compile time.
        Field speech = host.module.getCameraIJKMediaService().getClass().getDeclaredField("realTimeSpeechUtil");
        speech.setAccessible(true);
        ((cn.com.talletia.rn.bridge.rnutils.sl.RealTimeSpeechUtil) speech.get(host.module.getCameraIJKMediaService()))
                .setBoostAudio(true);
        CameraHost.Answers answers = new CameraHost.Answers();
        host.module.enableCameraVoice(answers);
        answers.next();
        host.module.openRealTimeSpeech(answers);
        answers.next();
        for (int i = 0; i < 100 && host.events("getSoundDecibel").isEmpty(); i++) {
            CameraHost.idle(0.05);
        }
        // Only the first reading is checked, within 0.01. The test's name takes a level of 0 to
        // mean the boosted samples were held at full scale rather than wrapped.
        assertEquals(0, (Double) host.events("getSoundDecibel").get(0), 0.01);
        host.module.closeRealTimeSpeech(answers);
        answers.next();
    }

    @Test
    public void talkWithoutTheMicrophonePermissionAnswers0() throws Exception {
        CameraHost host = new CameraHost("IJKReactVideo");
        File clip = File.createTempFile("clip", ".mp4");
        host.play(clip.getPath());
        CameraHost.Answers answers = new CameraHost.Answers();
        // No permission was granted in this test, so the call must answer 0 and the idle second
        // after it must bring no level reading.
        host.module.openRealTimeSpeech(answers);
        assertEquals(0, answers.next());
        CameraHost.idle(1);
        assertTrue(host.events("getSoundDecibel").isEmpty());
    }
}

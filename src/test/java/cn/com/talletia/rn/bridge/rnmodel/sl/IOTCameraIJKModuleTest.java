/*
 * Exercises IOTCameraIJKModule and its neighbours in the registry as JS would use them, on a
 * PlaybackHost built afresh for each test. Calls that answer through promises or callbacks land in
 * host.answers in call order. Playback reports arrive as emitted events, which are read with
 * host.events and awaited with waitFor because they are posted back to the main looper. The player
 * controller is taken from the module's media service so tests can check its speed and state
 * directly.
 */
package cn.com.talletia.rn.bridge.rnmodel.sl;

import static cn.com.talletia.rn.bridge.rnmodel.sl.PlaybackHost.args;
import static cn.com.talletia.rn.bridge.rnmodel.sl.PlaybackHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.BatteryManager;
import android.provider.Settings;
import android.view.WindowManager;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.talletia.homegatewaycamera.ijk.widget.media.IjkPlayerController;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import cn.com.talletia.android.util.MmkvUtils;
import cn.com.talletia.rn.bridge.rnview.sl.IJKReactVideo;
import cn.com.talletia.rn.bridge.rnview.sl.IJKPlayerView;

/** The camera module's device info and playback by React tag and by view command, as JS asks them. */
@RunWith(RobolectricTestRunner.class)
public class IOTCameraIJKModuleTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private PlaybackHost host;
    private IjkPlayerController controller;

    @Before
    public void setUp() {
        host = new PlaybackHost();
        // Taken before any test runs so every test checks the same controller the service drives.
        controller = host.module.getCameraIJKMediaService().getIjkPlayerController();
    }

    @After
    public void tearDown() throws Exception {
        host.module.getCameraIJKMediaService().stopIJKVideo();
        Thread.sleep(1100); // the progress and rate loops end at their next check
    }

    @Test
    public void registryGivesTheCameraModulesAndViewsAndTheSensorReports() throws Exception {
        List<String> modules = host.modules.stream().map(NativeModule::getName).collect(Collectors.toList());
        // containsAll allows other modules; only the presence of these three names is checked.
        assertTrue(modules.containsAll(Arrays.asList("RNSensorsAccelerometer", "IOTCameraIJKModule", "FmBusinessModule")));
        // The first five view managers must come in exactly this order.
        assertEquals(Arrays.asList("IJKReactVideo", "IJKMultiReactVideo", "EXOReactVideo", "GlideImageView",
                "LocalImageView"), host.managers.stream().limit(5).map(m -> m.getName()).collect(Collectors.toList()));

        SensorManager sensors = (SensorManager) host.context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        RNSensor sensor = (RNSensor) host.modules.get(modules.indexOf("RNSensorsAccelerometer"));
        // An update interval of 0 lets the single event sent below be reported without waiting.
        sensor.setUpdateInterval(0);
        sensor.startUpdates();
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{1, 0, 9}).setTimestamp(1).build());
        JavaOnlyMap reading = (JavaOnlyMap) PlaybackHost.events(host.context, "RNSensorsAccelerometer").get(0);
        assertEquals(Arrays.asList(1, 0, 9), Arrays.asList(reading.getInt("x"), reading.getInt("y"), reading.getInt("z")));

        // getScpServer must answer the stored cloud platform address unchanged.
        MmkvUtils.INSTANCE.put("cloudPlatformAddress", "http://127.0.0.1:8480");
        ((FmBusinessModule) host.modules.get(modules.indexOf("FmBusinessModule"))).getScpServer(host.promise());
        assertEquals(Arrays.asList("http://127.0.0.1:8480"), host.answers);
    }

    @Test
    public void deviceAndScreenInfoForJs() throws Exception {
        Map<String, Object> constants = host.module.getConstants();
        // These equal Android's ActivityInfo screen orientation values: landscape 0, portrait 1,
        // reverse landscape 8, reverse portrait 9. The start orientation is portrait.
        assertEquals(Arrays.asList(0, 1, 8, 9, 1), Arrays.asList(constants.get("LANDSCAPE"), constants.get("PORTRAIT"),
                constants.get("REVERSE_LANDSCAPE"), constants.get("REVERSE_PORTRAIT"), constants.get("initOrientation")));
        // With auto-rotation switched on, getRotation must answer 1.
        Settings.System.putInt(host.context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        host.module.getRotation(host.callback());
        ((AudioManager) host.context.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_COMMUNICATION);
        host.module.getMicrophoneState(host.promise());
        host.module.getBatteryPercentage(host.callback()); // no battery report yet: no answer
        host.context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
        // The sticky battery broadcast gives level 45 of scale 50, so the answer is 45 * 100 / 50
        // = 90.
        host.module.getBatteryPercentage(host.callback());
        host.module.checkNavigationBars(host.callback());
        // Five calls give four answers because the first battery query answers nothing. The list
        // reads rotation, microphone, battery, navigation bars.
        assertEquals(Arrays.asList(1, 3, 90, 0), host.answers);

        host.module.setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // The orientation request is applied on the main looper, so it is awaited rather than read
        // at once.
        waitFor(() -> host.activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.activity.getRequestedOrientation());
        IOTCameraIJKModule.keepScreenOn(true);
        assertTrue((host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void navigationBarsOfAWindowNotShownYetAnswerZero() {
        // The new activity is only created, never started or shown, and becomes the module's
        // current activity, so its window has no navigation bars to report.
        host.context.onHostResume(Robolectric.buildActivity(Activity.class).create().get());
        host.module.checkNavigationBars(host.callback());
        assertEquals(Arrays.asList(0), host.answers);
    }

    @Test
    public void playbackByReactTagReportsStatusAndProgress() throws Exception {
        host.show("IJKReactVideo", 1);
        String clip = "file://" + PlaybackHost.file(tmp.getRoot(), "clip.mp4", 1000).getPath();
        // The type is set before startViewPlay, as in every offline start here; the source tests
        // show the type decides which sources are accepted.
        host.module.setVideoType(4);
        host.module.startViewPlay(1, args(clip, "offline", "", ""), host.promise());
        // Two progress reports show the offline player is running before the seek is asked for.
        waitFor(() -> host.events("offlinePlayer").size() >= 2);
        host.module.seekViewPlay(1, args(4000), host.promise());
        // The seek to 4000 counts as done once a progress report reaches it.
        waitFor(() -> host.events("offlinePlayer").stream().anyMatch(p -> (int) p >= 4000));
        host.module.speedViewPlay(1, args(2.0), host.promise());
        host.module.pauseViewPlay(1, host.promise());
        // Pausing must report status 4, which getPlayerState then answers as well.
        waitFor(() -> host.events("getPlayerStatus").contains(4));
        host.module.getPlayerState(host.callback());
        host.module.resumeViewPlay(1, host.promise());
        waitFor(() -> host.events("getPlayerStatus").size() >= 5);
        host.module.stopViewPlay(1, host.promise());
        waitFor(() -> host.events("getPlayerStatus").contains(6));

        assertEquals(Arrays.asList(1, 2, 3, 4, 3, 6), host.events("getPlayerStatus"));
        assertEquals(2.0f, controller.getSpeed(), 0f);
        // Promise calls resolve with no value and record null. The single 4 is the player state
        // answered between pause and resume.
        assertEquals(Arrays.asList(null, null, null, null, 4, null, null), host.answers);
    }

    @Test
    public void playbackByReactTagRejectsAMissingViewAndWrongArguments() {
        host.show("IJKReactVideo", 1);
        // Tag 7 has no view, so both calls are rejected before their arguments are read.
        host.module.stopViewPlay(7, host.promise());
        host.module.seekViewPlay(7, args(1), host.promise());
        host.module.startViewPlay(1, null, host.promise());
        // One argument where four are expected is rejected on its count, after the null check
        // above.
        host.module.startViewPlay(1, args("only-one"), host.promise());
        assertEquals(Arrays.asList("rejected {\"message\":\"cannot find view\"}", "rejected {\"message\":\"cannot find view\"}",
                "rejected {\"message\":\"args is null\"}", "rejected {\"message\":\"args size is wrong\"}"), host.answers);
    }

    @Test
    public void startsWithNothingToPlayLeaveTheNextStartFree() throws Exception {
        host.show("IJKReactVideo", 1);
        host.module.setVideoType(4);
        // An empty path, and a cloud start with no device id, each start nothing. Neither may
        // leave a start in progress that would block the next one.
        host.module.startViewPlay(1, args("", "offline", "", ""), host.promise());
        host.module.startViewPlay(1, args("", "cloud", "", "{}"), host.promise()); // QiNiu data, no device id
        String clip = "file://" + PlaybackHost.file(tmp.getRoot(), "next.mp4", 1000).getPath();
        host.module.startViewPlay(1, args(clip, "offline", "", ""), host.promise());
        waitFor(() -> host.events("getPlayerStatus").contains(3));
        // Only the third start reports, so the history is exactly 1, 2, 3.
        assertEquals(Arrays.asList(1, 2, 3), host.events("getPlayerStatus"));
    }

    @Test
    public void viewCommandsPlayALocalVideoToItsEnd() throws Exception {
        IJKPlayerView view = (IJKPlayerView) host.show("IJKReactVideo", 1);
        IJKReactVideo manager = (IJKReactVideo) host.manager("IJKReactVideo");
        File clip = PlaybackHost.file(tmp.getRoot(), "short.mp4", 1000);
        // The clip's duration is set to 700 ms so playback reaches its end quickly.
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "700");
        manager.receiveCommand(view, 2, args("file://" + clip.getPath(), "offline", "", ""));
        waitFor(() -> controller.getPlayerState() == 6); // stopped by the service once complete
        List<Object> progress = host.events("offlinePlayer");
        // The history closes with 5 when the clip runs out, with no pause or stop in between.
        assertEquals(Arrays.asList(1, 2, 3, 5), host.events("getPlayerStatus"));
        // The last progress report is -10000 once playback has ended.
        assertEquals(-10000, progress.get(progress.size() - 1));

        manager.receiveCommand(view, 2, args("only-one")); // neither 2 nor 4 arguments: nothing starts
        // Command 4 on a player already at state 6 must leave it there after the main looper has
        // run.
        manager.receiveCommand(view, 4, null);
        PlaybackHost.waitFor(() -> true);
        assertEquals(6, controller.getPlayerState());
    }
}

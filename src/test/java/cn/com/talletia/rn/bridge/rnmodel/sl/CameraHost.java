/*
 * Extends PlaybackHost for the camera tests. It sets external storage to FileUtil.BASE_PATH,
 * installs the DeviceStandIns microphone and, when given a view name, shows that manager's view
 * under tag 1. play starts tag 1 the way JS passes its arguments, and Answers queues module
 * callbacks so tests read them in the order of their calls. idle runs the main looper in real
 * time, so work that background threads post back to it gets done.
 */
package cn.com.talletia.rn.bridge.rnmodel.sl;

import android.os.Looper;

import cn.com.talletia.rn.bridge.rnutils.sl.FileUtil;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.PromiseImpl;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** PlaybackHost with the device's storage and microphone, showing the named view under tag 1. */
class CameraHost extends PlaybackHost {
    CameraHost(String shownView) {
        // one storage for the process, as on a device: Robolectric gives each test another, the app keeps its first
        ShadowEnvironment.setExternalStorageDirectory(new File(FileUtil.BASE_PATH).toPath());
        DeviceStandIns.microphone();
        if (shownView != null) {
            show(shownView, 1);
            // The 0.2 s lets the shown view finish its main-thread setup before a test plays into
            // it.
            idle(0.2);
        }
    }

    /** Plays a local file in view tag 1 as JS does, and waits until the player plays. */
    void play(String path) {
        // The arguments follow JS's order: URL, mode, then two empty strings. The promise has null
        // callbacks, so play judges the start by waiting, not by its result.
        module.startViewPlay(1, Arguments.makeNativeArray(Arrays.asList("file://" + path, "local", "", "")),
                new PromiseImpl(null, null));
        idle(0.5);
    }

    /** A JS callback whose answers the test takes in order. */
    static class Answers implements com.facebook.react.bridge.Callback {
        /**
         * The queue is thread-safe, so callbacks from worker threads can add answers while next
         * polls.
         */
        final LinkedBlockingQueue<List<Object>> queue = new LinkedBlockingQueue<>();

        @Override
        public void invoke(Object... args) {
            queue.add(Arrays.asList(args));
        }

        /** The first argument of the next answer, running the main looper while waiting. */
        Object next() throws InterruptedException {
            // 200 rounds of up to 50 ms give about 10 s before next fails with "no answer".
            for (int i = 0; i < 200; i++) {
                // Callbacks posted to the main looper only run when it is idled, so every round
                // idles before it polls.
                shadowOf(Looper.getMainLooper()).idle();
                List<Object> answer = queue.poll(50, TimeUnit.MILLISECONDS);
                if (answer != null) {
                    return answer.get(0);
                }
            }
            throw new AssertionError("no answer");
        }
    }

    @Override
    List<Object> events(String name) {
        // Reads the events sent through this host's own context.
        return events(context, name);
    }

    static void idle(double seconds) {
        // With a do-while, idle(0) still runs one pass, and idle(0.5) runs about 25 passes of 20
        // ms each.
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt is rethrown unchecked so that callers need not declare it.
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
    }
}

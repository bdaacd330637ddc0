package cn.com.talletia.rn.bridge.rnmodel.sl;

import android.app.Activity;
import android.os.Looper;

import cn.com.talletia.rn.bridge.rnpackage.PackageManager;
import cn.com.talletia.rn.bridge.rnutils.sl.FileUtil;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** The React Native host's part for the camera tests: the registry's modules over an activity showing view tag 1. */
class CameraHost {
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final ReactApplicationContext context = new ReactApplicationContext(activity.getApplication());
    final List<NativeModule> modules = new ArrayList<>();
    final List<ViewManager> managers = new ArrayList<>();
    IOTCameraIJKModule camera;

    CameraHost(String shownView) {
        // one storage for the process, as on a device: Robolectric gives each test another, the app keeps its first
        ShadowEnvironment.setExternalStorageDirectory(new File(FileUtil.BASE_PATH).toPath());
        DeviceStandIns.microphone();
        context.onHostResume(activity);
        for (ReactPackage reactPackage : PackageManager.getRNPackages()) {
            modules.addAll(reactPackage.createNativeModules(context));
            managers.addAll(reactPackage.createViewManagers(context));
        }
        for (NativeModule module : modules) {
            if (module instanceof IOTCameraIJKModule) {
                camera = (IOTCameraIJKModule) module;
            }
        }
        if (shownView != null) {
            activity.setContentView(manager(shownView).createView(1, new ThemedReactContext(context, activity)));
            idle(0.2);
        }
    }

    ViewManager manager(String name) {
        for (ViewManager manager : managers) {
            if (manager.getName().equals(name)) {
                return manager;
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Plays a local file in view tag 1 as JS does, and waits until the player plays. */
    void play(String path) {
        camera.startViewPlay(1, Arguments.makeNativeArray(Arrays.asList("file://" + path, "local", "", "")),
                new PromiseImpl(null, null));
        idle(0.5);
    }

    /** A JS callback whose answers the test takes in order. */
    static class Answers implements com.facebook.react.bridge.Callback {
        final LinkedBlockingQueue<List<Object>> queue = new LinkedBlockingQueue<>();

        @Override
        public void invoke(Object... args) {
            queue.add(Arrays.asList(args));
        }

        /** The first argument of the next answer, running the main looper while waiting. */
        Object next() throws InterruptedException {
            for (int i = 0; i < 200; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                List<Object> answer = queue.poll(50, TimeUnit.MILLISECONDS);
                if (answer != null) {
                    return answer.get(0);
                }
            }
            throw new AssertionError("no answer");
        }
    }

    List<Object> events(String name) {
        List<Object> data = new ArrayList<>();
        for (ReactContext.EmittedEvent event : new ArrayList<>(context.getEmittedEvents())) {
            if (event.name.equals(name)) {
                data.add(event.data);
            }
        }
        return data;
    }

    static void idle(double seconds) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
    }
}

package cn.com.talletia.rn.bridge.rnmodel.sl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import cn.com.talletia.rn.bridge.rnpackage.PackageManager;
import cn.com.talletia.rn.bridge.rnview.sl.CameraParams;

/** The React Native host's part for the camera tests: the registry's modules and views over a real activity. */
class CameraHost {
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final ReactApplicationContext context = new ReactApplicationContext(activity.getApplication());
    final List<NativeModule> modules = new ArrayList<>();
    final List<ViewManager> managers = new ArrayList<>();
    final List<Object> answers = new CopyOnWriteArrayList<>();
    final IOTCameraIJKModule module;

    CameraHost() {
        context.onHostResume(activity);
        CameraParams.getInstance().clear();
        PackageManager.getRNPackages().forEach(p -> {
            modules.addAll(p.createNativeModules(context));
            managers.addAll(p.createViewManagers(context));
        });
        module = (IOTCameraIJKModule) modules.stream().filter(m -> m.getName().equals("IOTCameraIJKModule"))
                .findFirst().get();
    }

    /** A view of the named manager, shown in the activity under the React tag. */
    View show(String manager, int tag) {
        View view = manager(manager).createView(tag, new ThemedReactContext(context, activity));
        activity.setContentView(view);
        return view;
    }

    ViewManager manager(String name) {
        return managers.stream().filter(m -> m.getName().equals(name)).findFirst().get();
    }

    Callback callback() {
        return values -> answers.add(values.length == 0 ? null : values[0]);
    }

    Promise promise() {
        return new PromiseImpl(callback(), values -> answers.add("rejected " + values[0]));
    }

    static ReadableArray args(Object... values) {
        return Arguments.makeNativeArray(Arrays.asList(values));
    }

    /** The payloads of the events of that name the module emitted, oldest first. */
    List<Object> events(String name) {
        return events(IOTCameraIJKModule.rnCtx, name);
    }

    static List<Object> events(ReactContext context, String name) {
        return context.getEmittedEvents().stream().filter(e -> e.name.equals(name)).map(e -> e.data)
                .collect(Collectors.toList());
    }

    /** Runs the main looper, as the app's main thread does, until the condition holds (10 s at most). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static File file(File dir, String name, int size) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }
}

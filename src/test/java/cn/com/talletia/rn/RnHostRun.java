/*
 * Calls chosen React Native module methods or view commands inside Robolectric and prints every
 * answer, so the host side can be exercised without JS. run reads system properties, seeds
 * MmkvUtils and builds a resumed activity with Wi-Fi and permission shadows. It then collects
 * every registered package's modules and view managers over one ReactApplicationContext, and
 * callMethod and command dispatch by reflection, with fromJs turning JSON into parameter types.
 * The printing callbacks set the shared answered flag and fill answers, which answered() feeds
 * into later steps while awaitAnswer and runLooper idle the main looper between steps.
 */
package cn.com.talletia.rn;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;

import cn.com.talletia.android.util.MmkvUtils;
import cn.com.talletia.rn.bridge.rnmodel.sl.DeviceStandIns;
import cn.com.talletia.rn.bridge.rnpackage.PackageManager;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.annotations.ReactProp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import standin.MediaStoreProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of React Native, as JS would ask it (README: "React Native modules and views"). It takes the
 * packages from PackageManager.getRNPackages(), makes their modules and view managers over a real activity, and
 * calls one @ReactMethod or view command with JSON arguments; it prints callbacks, promise answers and events.
 * -Drn.module: module or view manager name; -Drn.method: method or command; -Drn.args: JSON array of the JS
 * arguments (callbacks and the promise are the host's); -Drn.props: JSON props of the view; -Drn.wait: seconds;
 * -Drn.calls: JSON array of [method, args] pairs, called in turn on one module;
 * -Drn.then: JSON array of further [method or command, args] on the same module or view, each after -Drn.gap
 * seconds (default 1) of the main looper; -Drn.view: a view manager whose view (React tag 1) the activity shows;
 * -Drn.cloud: the cloud platform address (the stand-in server's) stored as the address screen stores it;
 * -Drn.netcheck: the addresses checkCameraWiFi probes (a setting); -Drn.wifi=true: the device is on Wi-Fi;
 * -Drn.grant: permissions the user granted (comma-separated); "$N" in a step of -Drn.then is the first value of
 * the N-th answer so far (from 0). Activities the calls started are printed (action, type, stream URIs). The
 * device's media provider, media scanner, microphone, video decoder and texture views are stood in
 * (standin.MediaStoreProvider, DeviceStandIns).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceStandIns.Scanner.class, DeviceStandIns.Texture.class, DeviceStandIns.Decoder.class})
public class RnHostRun {
    // Set by any printing callback and cleared before later steps; it is volatile because a module
    // may answer from a worker thread while awaitAnswer polls on the test thread.
    private volatile boolean answered;
    // The view made for a view-manager target, kept so the end of run can report what an ImageView
    // shows.
    private View shown;
    /** The first value of each answer (callbacks and promises) so far; "$N" in a later step's args is the N-th. */
    private final List<Object> answers = new java.util.concurrent.CopyOnWriteArrayList<>();

    @Test
    public void run() throws Exception {
        String target = System.getProperty("rn.module", "SmbUtilsModule");
        String name = System.getProperty("rn.method", "isConnectedSmb");
        JSONArray args = new JSONArray(System.getProperty("rn.args", "[]"));
        if (System.getProperty("rn.cloud") != null) {
            // as the address screen stores the cloud platform address the user chose
            MmkvUtils.INSTANCE.put("cloudPlatformAddress", System.getProperty("rn.cloud"));
        }
        if (System.getProperty("rn.netcheck") != null) {
            MmkvUtils.INSTANCE.put("netCheckAddresses", System.getProperty("rn.netcheck"));
        }
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        DeviceStandIns.microphone();
        // setup() takes the activity to the resumed state, so it can be passed to onHostResume and
        // can show views.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Boolean.getBoolean is true only for the text true, in any letter case; the active
        // network then reports the Wi-Fi transport.
        if (Boolean.getBoolean("rn.wifi")) {
            ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
            NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
            shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        }
        if (System.getProperty("rn.grant") != null) {
            // The list is split at commas without trimming, so names must be given without spaces.
            shadowOf(activity.getApplication()).grantPermissions(System.getProperty("rn.grant").split(","));
        }
        ReactApplicationContext context = new ReactApplicationContext(activity.getApplication());
        // Makes the activity the context's current one.
        context.onHostResume(activity);
        List<NativeModule> modules = new ArrayList<>();
        List<ViewManager> managers = new ArrayList<>();
        // Every package contributes, so the names printed below are all that -Drn.module,
        // -Drn.view or a step can match.
        for (ReactPackage reactPackage : PackageManager.getRNPackages()) {
            modules.addAll(reactPackage.createNativeModules(context));
            managers.addAll(reactPackage.createViewManagers(context));
        }
        for (NativeModule module : modules) {
            module.initialize();
            System.out.println("[host] module " + module.getName());
        }
        for (ViewManager manager : managers) {
            System.out.println("[host] view manager " + manager.getName());
        }
        for (ViewManager manager : managers) {
            // This view takes React tag 1 and fills the activity; a view-manager target later sets
            // its own content view over it.
            if (manager.getName().equals(System.getProperty("rn.view"))) {
                activity.setContentView(manager.createView(1, new ThemedReactContext(context, activity)));
            }
        }
        JSONArray then = new JSONArray(System.getProperty("rn.then", "[]"));
        // -Drn.calls='[["method",[args]],...]' makes several calls in turn, each once the one before has answered
        JSONArray calls = new JSONArray(System.getProperty("rn.calls", "[]"));
        // A target module runs either the single -Drn.method call with its -Drn.then steps or,
        // when -Drn.calls is not empty, those calls instead, in which case -Drn.method and
        // -Drn.args go unused.
        for (NativeModule module : modules) {
            if (module.getName().equals(target) && calls.length() == 0) {
                callMethod(module, name, args);
                for (int i = 0; i < then.length(); i++) {
                    // The gap lets the timers and posted work of the step before run; the step
                    // itself is not awaited, only the last one at the end.
                    runLooper(Double.parseDouble(System.getProperty("rn.gap", "1")));
                    answered = false; // the wait at the end is for the last step's answer
                    JSONArray step = then.getJSONArray(i);
                    // answered() swaps in earlier answers: after a first answer of abc, the args
                    // ["$0"] become ["abc"].
                    callMethod(module, step.getString(0), answered(step.getJSONArray(1)));
                }
            }
            // Each call waits for its answer, up to -Drn.wait seconds, before the next starts, so
            // for example a connect finishes before the calls that need it.
            for (int i = 0; module.getName().equals(target) && i < calls.length(); i++) {
                answered = false;
                callMethod(module, calls.getJSONArray(i).getString(0), calls.getJSONArray(i).getJSONArray(1));
                awaitAnswer();
            }
        }
        for (ViewManager manager : managers) {
            if (manager.getName().equals(target)) {
                // View commands get no callback or promise, so this path never sets answered, and
                // its steps are spaced by the gap alone.
                View view = callCommand(manager, new ThemedReactContext(context, activity), activity, name, args);
                shown = view;
                for (int i = 0; i < then.length(); i++) {
                    runLooper(Double.parseDouble(System.getProperty("rn.gap", "1")));
                    command(manager, view, then.getJSONArray(i).getString(0), then.getJSONArray(i).getJSONArray(1));
                }
            }
        }
        // If answered is still true from the last call this returns at once; on a view target it
        // waits the full -Drn.wait seconds.
        awaitAnswer();
        // Drains every activity start the calls recorded; getNextStartedActivity gives null once
        // none are left.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT); // what a chooser offers
            Intent offered = inner != null ? inner : started;
            System.out.println("[host] activity started: " + started.getAction() + (inner != null ? " of "
                    + inner.getAction() : "") + ", type " + offered.getType() + ", streams "
                    + (offered.getExtras() == null ? null : offered.getExtras().get(Intent.EXTRA_STREAM)));
        }
        System.out.println("[host] events emitted: " + context.getEmittedEvents());
        if (shown instanceof android.widget.ImageView) {
            android.graphics.drawable.Drawable image = ((android.widget.ImageView) shown).getDrawable();
            System.out.println("[host] image view shows " + (image == null ? "nothing"
                    : image.getIntrinsicWidth() + "x" + image.getIntrinsicHeight() + " " + image));
        }
    }

    // Idles the main looper every 50 ms until an answer sets answered or -Drn.wait seconds pass,
    // then idles once more so work the answer posted still runs; -Drn.wait=0.5 gives a 500 ms
    // deadline, and the default is 3 s.
    private void awaitAnswer() throws InterruptedException {
        long end = System.currentTimeMillis() + (long) (Double.parseDouble(System.getProperty("rn.wait", "3")) * 1000);
        while (!answered && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Takes the first public @ReactMethod with this name, so overloads are not told apart. Each
    // Callback parameter gets a printer labelled with its index, a Promise gets resolve and reject
    // printers, and every other parameter takes the next JS argument, coming as null from opt when
    // missing. For connectSmb, the four args fill its strings and the promise is the host's.
    private void callMethod(NativeModule module, String name, JSONArray args) throws Exception {
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(ReactMethod.class)) {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                int next = 0;
                for (int i = 0; i < types.length; i++) {
                    if (types[i] == Callback.class) {
                        values[i] = printing("callback " + i);
                    } else if (types[i] == com.facebook.react.bridge.Promise.class) {
                        values[i] = new PromiseImpl(printing("promise resolved"), printing("promise rejected"));
                    } else {
                        values[i] = fromJs(args.opt(next++), types[i]);
                    }
                }
                System.out.println("[host] " + module.getName() + "." + name + args);
                method.setAccessible(true);
                method.invoke(module, values);
                return;
            }
        }
        throw new IllegalArgumentException("no @ReactMethod " + name + " in " + module.getName());
    }

    /** The step's args with each "$N" taken from the N-th answer. */
    private JSONArray answered(JSONArray args) throws Exception {
        // Works on the JSON text, so a $N anywhere is replaced, even inside a longer string; an
        // index past the answers received so far throws.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\$(\\d+)").matcher(args.toString());
        StringBuffer text = new StringBuffer();
        while (m.find()) {
            // The answer is JSON-quoted and its outer quotes cut, so a quote or backslash stays
            // valid inside the string it lands in: an answer a"b goes in as a\"b.
            String answer = JSONObject.quote(String.valueOf(answers.get(Integer.parseInt(m.group(1)))));
            answer = answer.substring(1, answer.length() - 1);
            // quoteReplacement keeps $ and backslashes in the answer literal, instead of letting
            // them be read as group references.
            m.appendReplacement(text, java.util.regex.Matcher.quoteReplacement(answer));
        }
        return new JSONArray(m.appendTail(text).toString());
    }

    /** Runs the main looper for the given seconds, as the app's main thread would. */
    private static void runLooper(double seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    // Makes a fresh view with React tag 1 and sets each -Drn.props key through the @ReactProp
    // setter of that name, converting the value to the setter's second parameter type. It then
    // shows the view and sends the command; a prop that no setter names is ignored.
    private View callCommand(ViewManager manager, ThemedReactContext context, Activity activity, String command,
                             JSONArray args) throws Exception {
        View view = manager.createView(1, context);
        JSONObject props = new JSONObject(System.getProperty("rn.props", "{}"));
        for (Iterator<String> keys = props.keys(); keys.hasNext(); ) {
            String key = keys.next();
            for (Method method : manager.getClass().getMethods()) {
                ReactProp prop = method.getAnnotation(ReactProp.class);
                if (prop != null && prop.name().equals(key)) {
                    method.setAccessible(true);
                    method.invoke(manager, view, fromJs(props.get(key), method.getParameterTypes()[1]));
                }
            }
        }
        // as React Native does, the view takes its props before it is shown
        activity.setContentView(view);
        command(manager, view, command, args);
        System.out.println("[host] view " + view);
        return view;
    }

    private static void command(ViewManager manager, View view, String command, JSONArray args) throws Exception {
        // A command name missing from the map, or a manager with no map at all, is skipped without
        // any output.
        Integer id = manager.getCommandsMap() == null ? null : (Integer) manager.getCommandsMap().get(command);
        if (id != null) {
            System.out.println("[host] " + manager.getName() + " command " + command + args);
            manager.receiveCommand(view, id, (ReadableArray) fromJs(args, ReadableArray.class));
        }
    }

    // Every answer adds its first value, or an empty string when there is none or it is null, so
    // $N counts callback and promise answers in the order they came, across all steps.
    private Callback printing(String label) {
        return values -> {
            answered = true;
            answers.add(values.length > 0 && values[0] != null ? values[0] : "");
            StringBuilder text = new StringBuilder();
            for (Object value : values) {
                text.append(' ').append(value);
            }
            System.out.println("[host] " + label + ":" + text);
        };
    }

    // Arrays become native arrays with their items kept as parsed, and JSON null becomes null.
    // Numbers narrow to an int, float, double or long parameter, and a String parameter takes any
    // value's text, so 5 becomes "5"; booleans and other values pass through as parsed.
    private static Object fromJs(Object value, Class<?> type) throws Exception {
        if (value instanceof JSONArray) {
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                items.add(fromJs(((JSONArray) value).get(i), Object.class));
            }
            return Arguments.makeNativeArray(items);
        }
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (type == int.class || type == Integer.class) {
            return ((Number) value).intValue();
        }
        // The (Object) cast keeps the conditional from promoting the float to a double before
        // boxing.
        if (type == double.class || type == float.class) {
            return type == float.class ? (Object) ((Number) value).floatValue() : ((Number) value).doubleValue();
        }
        if (type == long.class) {
            return ((Number) value).longValue();
        }
        return type == String.class ? value.toString() : value;
    }
}

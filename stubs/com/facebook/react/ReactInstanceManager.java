// Stand-in for React Native's ReactInstanceManager: makes the React context with the packages' native
// modules, and follows the host activity's life. No JS engine can run here: "loading" the bundle
// reads the file and prints what would run; back presses go to JS as the hardwareBackPress event.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {
    private final ReactInstanceManagerBuilder settings;
    private final List<NativeModule> nativeModules = new ArrayList<>();
    private Activity currentActivity;
    private LifecycleState lifecycleState;
    private ReactApplicationContext currentReactContext;

    ReactInstanceManager(ReactInstanceManagerBuilder settings) {
        this.settings = settings;
        currentActivity = settings.currentActivity;
        lifecycleState = settings.initialLifecycleState;
    }

    public static ReactInstanceManagerBuilder builder() {
        return new ReactInstanceManagerBuilder();
    }

    /** Makes the React context and its native modules once, then "runs" the bundle. */
    public void createReactContextInBackground() {
        // Unlike React Native's manager, which fails an assertion on a second call and asks for
        // recreateReactContextInBackground, this stub returns here and keeps the context it has.
        if (currentReactContext != null) {
            return;
        }
        currentReactContext = new ReactApplicationContext(settings.application);
        for (ReactPackage reactPackage : settings.packages) {
            nativeModules.addAll(reactPackage.createNativeModules(currentReactContext));
        }
        for (NativeModule module : nativeModules) {
            module.initialize();
        }
        if (lifecycleState == LifecycleState.RESUMED && currentActivity != null) {
            currentReactContext.onHostResume(currentActivity);
        }
        String source = settings.jsBundleFile != null
                ? settings.jsBundleFile + " (" + new File(settings.jsBundleFile).length() + " bytes)"
                : "asset " + settings.bundleAssetName;
        System.out.println("[RN host] bundle " + source + " with " + nativeModules.size()
                + " native modules; no JS engine runs here");
    }

    @Nullable
    public ReactContext getCurrentReactContext() {
        return currentReactContext;
    }

    public LifecycleState getLifecycleState() {
        return lifecycleState;
    }

    public void onHostResume(Activity activity) {
        currentActivity = activity;
        lifecycleState = LifecycleState.RESUMED;
        if (currentReactContext != null) {
            currentReactContext.onHostResume(activity);
        }
    }

    public void onHostPause(@Nullable Activity activity) {
        lifecycleState = LifecycleState.BEFORE_RESUME;
        if (currentReactContext != null) {
            currentReactContext.onHostPause();
        }
    }

    public void onHostDestroy(@Nullable Activity activity) {
        if (activity == currentActivity) {
            lifecycleState = LifecycleState.BEFORE_CREATE;
            currentActivity = null;
            if (currentReactContext != null) {
                currentReactContext.onHostDestroy();
            }
        }
    }

    /** Ends the React context: the host screen is let go and the native modules are told. */
    public void destroy() {
        onHostDestroy(currentActivity);
        if (currentReactContext != null) {
            for (NativeModule module : nativeModules) {
                module.onCatalystInstanceDestroy();
            }
            currentReactContext.destroy();
            currentReactContext = null;
        }
    }

    /** JS decides what back does; it hears the press as the hardwareBackPress event. */
    public void onBackPressed() {
        // With no React context, the press is dropped here; React Native's manager then falls back
        // to the activity's default back handling.
        if (currentReactContext != null) {
            currentReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("hardwareBackPress", null);
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, @Nullable Intent data) {
        if (currentReactContext != null) {
            currentReactContext.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    /** The developer menu; printed, as there is no dev server here. */
    public void showDevOptionsDialog() {
        System.out.println("[RN host] developer menu for " + settings.jsMainModulePath);
    }
}

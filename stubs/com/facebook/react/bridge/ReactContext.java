// Stand-in for React Native's ReactContext: the context modules live in, with the current activity,
// activity-result listeners and JS modules. JS can't run here, so every call a module makes to a JS
// module is printed, and the events emitted through RCTDeviceEventEmitter are kept in getEmittedEvents().
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {

    /** One event emitted to JS: its name and payload. */
    public static final class EmittedEvent {
        public final String name;
        public final Object data;

        EmittedEvent(String name, Object data) {
            this.name = name;
            this.data = data;
        }

        @Override
        public String toString() {
            return name + " " + data;
        }
    }

    private final List<ActivityEventListener> activityEventListeners = new CopyOnWriteArrayList<>();
    private final List<EmittedEvent> emittedEvents = new CopyOnWriteArrayList<>();
    private volatile Activity currentActivity;
    private volatile boolean active = true;

    public ReactContext(Context base) {
        super(base);
    }

    @Nullable
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /** Active until its instance manager is destroyed. */
    public boolean hasActiveReactInstance() {
        return active;
    }

    public void destroy() {
        active = false;
    }

    @SuppressWarnings("unchecked")
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        // This makes a new proxy on each call that records or prints; React Native's context takes
        // the module from its running instance instead.
        return (T) Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[]{jsInterface},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(this, args);
                    }
                    if (jsInterface == DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
                        EmittedEvent event = new EmittedEvent((String) args[0], args[1]);
                        emittedEvents.add(event);
                        System.out.println("[RN event] " + event);
                    } else {
                        System.out.println("[RN js call] " + jsInterface.getSimpleName() + "." + method.getName()
                                + Arrays.toString(args));
                    }
                    return null;
                });
    }

    /** The events modules emitted through RCTDeviceEventEmitter, oldest first. */
    public List<EmittedEvent> getEmittedEvents() {
        return emittedEvents;
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        activityEventListeners.add(listener);
    }

    public void removeActivityEventListener(ActivityEventListener listener) {
        activityEventListeners.remove(listener);
    }

    /**
     * This only stores the activity; React Native's context also notifies lifecycle listeners,
     * which this stub lacks.
     */
    public void onHostResume(@Nullable Activity activity) {
        currentActivity = activity;
    }

    /**
     * This is empty here; React Native's context tells its lifecycle listeners that the host
     * paused.
     */
    public void onHostPause() {
    }

    public void onHostDestroy() {
        currentActivity = null;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, @Nullable Intent data) {
        for (ActivityEventListener listener : activityEventListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }
}

/*
 * Keeps one process-wide record of open React Native activities and forwards their lifecycle
 * status to a single remote listener. Activities report through changeAppStatus, where a stack of
 * class names decides which activity is on top, and only that one's status passes through
 * AppStatusChangeCaller to the listener. registerListener must run first, because it supplies the
 * camera media service used to stop video when a new activity is pushed. The three app-state flags
 * are separate volatile holders that changeAppStatus neither reads nor writes.
 */
package cn.com.talletia.rn.bridge.rnservice.sl;

import android.content.Context;

import cn.com.talletia.rn.bridge.rnservice.sl.listener.AppStatusRemoteChangeListener;

import com.tencent.mars.xlog.Log;

import java.util.Stack;

public class AppStatusService {
    public interface StatusChangeListener {
        void onChange(int status);
    }

    /**
     * Holds at most one listener, and its private constructor leaves creation to AppStatusService.
     */
    public static class AppStatusChangeCaller {
        private StatusChangeListener listener;

        private AppStatusChangeCaller() {
        }

        /**
         * Statuses arriving with no listener registered are dropped.
         */
        public void change(int status) {
            if (null != listener) {
                listener.onChange(status);
            }
        }

        public void unregisterListener() {
            if (null != listener) {
                listener = null;
            }
        }

        /**
         * Replaces any earlier listener; passing null has the same effect as unregistering.
         */
        public void registerListener(StatusChangeListener listener) {
            this.listener = listener;
        }
    }

    public static final int APP_ON_RESUME = 1;
    public static final int APP_ON_STOP = 2;
    public static final int APP_ON_DESTROY = 3;
    private static final String TAG = "AppStatusService";
    private static AppStatusService appStatusService;

    /**
     * While false, changeAppStatus neither forwards statuses nor stops video, and
     * cameraIJKMediaService may still be null.
     */
    private volatile boolean listenerIsRegistered;

    private volatile boolean appIsDestroy;
    private volatile boolean appIsStop;
    private volatile boolean appIsResume;

    private volatile AppStatusRemoteChangeListener listener;

    private final AppStatusChangeCaller remoteCaller = new AppStatusChangeCaller();
    /**
     * Each class name appears at most once, and the top entry is the most recently opened activity
     * not yet destroyed.
     */
    private final Stack<String> rnActivityStack = new Stack<>();

    private CameraIJKMediaService cameraIJKMediaService;

    private AppStatusService() {

    }

    /**
     * Created on the first call, after which every caller shares the same stack and listener.
     */
    public static AppStatusService getInstance() {
        if (null == appStatusService) {
            appStatusService = new AppStatusService();
        }
        return appStatusService;
    }

    public void changeAppStatus(String activityClzName, int status) {
        synchronized (AppStatusService.class) {
            // A newly opened RN activity stops the video of the one below it
            if (!rnActivityStack.contains(activityClzName)) {
                // Example: with [A] on the stack, a first report from B stops video, pushes B, and
                // from then on A's statuses go unforwarded until B is destroyed.
                if (!rnActivityStack.isEmpty() && listenerIsRegistered) {
                    cameraIJKMediaService.stopIJKVideo();
                }
                // Pushing before the top check keeps the stack non-empty, so peek below cannot
                // throw.
                rnActivityStack.add(activityClzName);
            }

            // Only the top activity forwards its status
            if (activityClzName.equals(rnActivityStack.peek()) && listenerIsRegistered) {
                remoteCaller.change(status);
            }

            // Removal comes after forwarding, so the top activity's destroy still reaches the
            // listener; remove also drops the name from any depth.
            if (status == APP_ON_DESTROY) {
                rnActivityStack.remove(activityClzName);
            }
        }
    }

    public void registerListener(Context context, CameraIJKMediaService cameraIJKMediaService) {

        // Clearing first makes the guard below pass, so each call installs a new listener and
        // media service.
        unregisterListener();

        if (!listenerIsRegistered) {
            Log.d(TAG, "registerListener");
            this.cameraIJKMediaService = cameraIJKMediaService;
            this.listener = new AppStatusRemoteChangeListener(context, cameraIJKMediaService);
            remoteCaller.registerListener(this.listener);
            listenerIsRegistered = true;
        }
    }

    public void unregisterListener() {
        if (listenerIsRegistered) {
            Log.d(TAG, "unregisterListener");
            remoteCaller.unregisterListener();
            // The media service reference stays, but it is unused while the flag is false.
            this.listener = null;
            listenerIsRegistered = false;
        }
    }

    /**
     * Null before registration and after unregistering.
     */
    public AppStatusRemoteChangeListener getListener() {
        return listener;
    }

    public boolean isAppDestroy() {
        return appIsDestroy;
    }

    public boolean isAppResume() {
        return appIsResume;
    }

    public boolean isAppStop() {
        return appIsStop;
    }

    public void setAppIsDestroy(boolean appIsDestroy) {
        this.appIsDestroy = appIsDestroy;
    }

    public void setAppIsResume(boolean appIsResume) {
        this.appIsResume = appIsResume;
    }

    public void setAppIsStop(boolean appIsStop) {
        this.appIsStop = appIsStop;
    }
}

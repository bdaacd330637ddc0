/*
 * Exposes camera playback, recording, snapshots, talk-back, downloads, local and memory-card
 * media, and device queries to React Native JavaScript as one native module. The constructor
 * builds a single media service and takes its player controller, and those two objects serve every
 * playback, recording and audio call. Calls that drive a player view find it by its React tag,
 * post the work to the main thread and resolve the promise right away. File, network and
 * memory-card work runs on shared worker pools, and answers come back through callbacks or through
 * sendEventToJs. The most recently built instance and its React context are kept in static fields
 * so static helpers can reach the current activity and the JavaScript event emitter.
 */
package cn.com.talletia.rn.bridge.rnmodel.sl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import cn.com.talletia.android.util.MmkvUtils;
import cn.com.talletia.android.util.NetworkUtils;
import cn.com.talletia.app.base.ui.BaseApp;
import cn.com.talletia.rn.bridge.FmUtils;
import cn.com.talletia.rn.bridge.rnservice.sl.AppStatusService;
import cn.com.talletia.rn.bridge.rnservice.sl.CameraIJKMediaService;
import cn.com.talletia.rn.bridge.rnutils.sl.LocalFileManagerUtil;
import cn.com.talletia.rn.bridge.rnutils.sl.PicCatchUtil;
import cn.com.talletia.rn.bridge.rnutils.sl.QiNiuVideoDownloadUtil;
import cn.com.talletia.rn.bridge.rnutils.sl.TFListQueryUtil;
import cn.com.talletia.rn.bridge.rnutils.sl.ThreadPoolUtil;
import cn.com.talletia.rn.bridge.rnutils.sl.VideoRecordUtil;
import cn.com.talletia.rn.bridge.rnutils.sl.listener.camraonline.CameraOnlineResponseListener;
import cn.com.talletia.rn.bridge.rnutils.sl.local.LocalMediaBean;
import cn.com.talletia.rn.bridge.rnutils.sl.threadpool.base.BaseThreadPool;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.qiniudownload.QiNiuVideoDownloadHelper;
import cn.com.talletia.rn.bridge.rnview.sl.CameraParams;
import cn.com.talletia.rn.bridge.rnview.sl.IJKPlayerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.tencent.mars.xlog.Log;
import com.talletia.homegatewaycamera.ijk.widget.media.IjkPlayerController;
import com.welvitor.homecare.SmartHomeCloudRequest;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import lib.zte.homecare.okhttp.ResponseHandler;
import lib.zte.homecare.okhttp.ZResponse;
import lib.zte.homecare.znative.ZTELib;

public class IOTCameraIJKModule extends ReactContextBaseJavaModule {

    /**
     * Set by the most recent constructor call. It is null until the module is first built, and the
     * static helpers check for that.
     */
    public static ReactApplicationContext rnCtx = null;
    /**
     * This is the application context, not an activity, so it stays valid across activity changes
     * and is used for system services, settings and the worker utilities.
     */
    private final Context appCtx;
    /**
     * Comes from cameraIJKMediaService rather than being built here, so the snapshot, recording
     * and player-state calls work on the same player the service drives.
     */
    private final IjkPlayerController ijkPlayerController;
    private final CameraIJKMediaService cameraIJKMediaService;
    /**
     * Replaced on each construction, so getInstance returns the latest module.
     */
    public static IOTCameraIJKModule me = null;
    private static final String TAG = "IOTCameraIJKModule";
    /**
     * Bound to the main looper so that posted Runnables touch the player views on the UI thread.
     */
    private final Handler mHandler;

    /**
     * These four keys are exported by getConstants, so JavaScript can pass the matching value
     * straight back to setOrientation.
     */
    private static final String ORIENTATION_LANDSCAPE_KEY = "LANDSCAPE";
    private static final String ORIENTATION_PORTRAIT_KEY = "PORTRAIT";
    private static final String ORIENTATION_REVERSE_LANDSCAPE_KEY = "REVERSE_LANDSCAPE";
    private static final String ORIENTATION_REVERSE_PORTRAIT_KEY = "REVERSE_PORTRAIT";

    public IOTCameraIJKModule(ReactApplicationContext reactContext) {
        super(reactContext);
        Log.i(TAG, "IOTCameraIJKModule: sdk = "+ Build.VERSION.SDK_INT);
        // The statics are set before the service is built, so anything the service triggers can
        // already reach rnCtx.
        me = this;
        rnCtx = reactContext;
        appCtx = reactContext.getApplicationContext();
        mHandler = new Handler(Looper.getMainLooper());
        // The service must exist before the next line reads its controller from it.
        cameraIJKMediaService = new CameraIJKMediaService(appCtx);
        ijkPlayerController = cameraIJKMediaService.getIjkPlayerController();
        // Registers the service for app status changes, using the application context rather than
        // the activity.
        AppStatusService.getInstance().registerListener(appCtx, cameraIJKMediaService);

    }

    /**
     * React tags are used as Android view ids. The result is null if there is no activity, the
     * activity is finishing, no view has that id, or the view is not an IJKPlayerView. Any
     * non-null result can therefore be cast to IJKPlayerView by the caller.
     */
    private View getCurrentIJKPlayerView(int reactTag){
        Activity activity = getCurrentActivity();
        if(activity == null || activity.isFinishing()) return null;
        View nowView = activity.findViewById(reactTag);
        Log.d(TAG, "getCurrentIJKPlayerView: view = "+nowView);
        if(nowView == null) return null;
        if(!(nowView instanceof IJKPlayerView)) return null;
        return nowView;
    }

    @NonNull
    @Override
    public String getName() {
        return "IOTCameraIJKModule";
    }

    /**
     * Reads the activity through the static context on each call, so it follows activity changes
     * and returns null before the module exists.
     */
    public static Activity getNowActivity(){
        if(rnCtx != null){
            return rnCtx.getCurrentActivity();
        }else{
            return null;
        }
    }

    /**
     * Sets or clears the window's keep-screen-on flag. With no current activity or window it does
     * nothing.
     */
    public static void keepScreenOn(boolean on) {
        final Activity activity = getNowActivity();
        if (activity != null) {
            final Window window = activity.getWindow();
            if (window != null) {
                if (on) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        }
    }

    @ReactMethod
    public void threadPoolShutdown() {
        Log.d(TAG, "threadPoolShutdown");
        // Hands shutdown of the worker pools to ThreadPoolUtil. Later calls that fetch a pool from
        // there depend on how it recreates them.
        ThreadPoolUtil.clearPool();
    }

    /**
     * React Native reads these once when the module is set up and exposes them as constants on the
     * JavaScript module, so they do not track later changes.
     */
    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        Map<String, Object> constants = MapBuilder.newHashMap();
        // The four values are ActivityInfo request codes: LANDSCAPE 0, PORTRAIT 1,
        // REVERSE_LANDSCAPE 8, REVERSE_PORTRAIT 9.
        constants.put(ORIENTATION_LANDSCAPE_KEY, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        constants.put(ORIENTATION_PORTRAIT_KEY, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        constants.put(ORIENTATION_REVERSE_LANDSCAPE_KEY,
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        constants.put(ORIENTATION_REVERSE_PORTRAIT_KEY,
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        // This is a Configuration orientation (1 portrait, 2 landscape), a different scale from
        // the ActivityInfo codes above. For example, landscape here is 2, while the LANDSCAPE
        // constant is 0.
        constants.put("initOrientation", getReactApplicationContext().getResources().getConfiguration().orientation);
        return constants;
    }

    @ReactMethod
    public void shareMediaContent(String jsonData){
        Log.d(TAG, "shareMediaContent: jsonData = "+jsonData);
        if(TextUtils.isEmpty(jsonData)){
            return;
        }
        // The activity is captured on the bridge thread, before the work moves to a pool thread,
        // so the share uses the activity that was current when the call was made.
        final Activity currentActivity = getCurrentActivity();
        if(currentActivity == null){
            Log.e(TAG, "shareMediaContent: activity is null, so return");
            return;
        }

        Runnable r = new Runnable() {
            @Override
            public void run() {
                JSONArray jsonArray = JSON.parseArray(jsonData);
                LocalFileManagerUtil manager = new LocalFileManagerUtil();
                // Two or more entries take the multi-file share. Otherwise only the first entry is
                // shared.
                if(jsonArray.size()>1){
                    manager.shareMultipleFiles(currentActivity,jsonArray);
                }else{
                    manager.shareSingleFile(currentActivity,jsonArray.getJSONObject(0));
                }
            }
        };

        BaseThreadPool localFileMangerThreadPool = ThreadPoolUtil.getLocalFileMangerThreadPool();
        try {
            localFileMangerThreadPool.execute(r);
        } catch (Exception e) {
            e.printStackTrace();
            localFileMangerThreadPool.remove(r);
        }
    }

    @ReactMethod
    public void getRotation(Callback callback){
        // ACCELEROMETER_ROTATION is 1 when auto-rotate is on and 0 when it is off. If the setting
        // is missing, the default of 0 is reported.
        int autoRotation = 0;
        try {
            autoRotation = Settings.System.getInt(appCtx.getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        callback.invoke(autoRotation);
    }

    @ReactMethod
    public void getMicrophoneState(Promise promise) {
        Log.d(TAG, "getMicrophoneState");
        AudioManager audioManager = (AudioManager) appCtx.getSystemService(Context.AUDIO_SERVICE);
        // Resolves with the AudioManager audio mode integer, for example MODE_NORMAL 0 or
        // MODE_IN_COMMUNICATION 3.
        promise.resolve(audioManager.getMode());
    }

    @ReactMethod
    public void getBatteryPercentage(Callback callback) {
        // Registering a null receiver for the sticky battery broadcast returns the last battery
        // intent without subscribing to anything.
        Intent batteryIntent = appCtx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent != null) {
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // A missing level or scale reports 0%.
            if (level == -1 || scale == -1) {
                callback.invoke(0);
                return;
            }
            // The percentage is level / scale × 100, truncated. For example, level 50 with scale
            // 200 gives 0.25 × 100 = 25.
            callback.invoke((int)(((float) level / (float) scale) * 100.0f));
        }else{
            Log.d(TAG, "getBatteryPercentage: batteryIntent is null");
        }
    }

    @ReactMethod
    public void getPlayerState(Callback callback) {
        // The state comes from the shared controller, not from a particular view, so it reflects
        // whichever stream that controller is playing.
        int state = ijkPlayerController.getPlayerState();
        Log.d(TAG, "getPlayerState: state = "+state);
        callback.invoke(state);
    }

    public static IOTCameraIJKModule getInstance() {
        return me;
    }

    public CameraIJKMediaService getCameraIJKMediaService() {
        return cameraIJKMediaService;
    }

    @ReactMethod
    public void initVideoDownloadList(int position, String jsonData) {
        Log.d(TAG, "init video download list");
        // Delegates to the download utility singleton, which is created from the application
        // context on first use.
        QiNiuVideoDownloadUtil.getInstance(appCtx).initVideoDownloadList(jsonData);
    }

    @ReactMethod
    public void getAllDownloadJsonString(int isFromStartDownloadList, Callback callback) {
        Log.d(TAG, "get all download jsonString");
        // The last list sent with getDownloadStatus, and the number of downloads not finished yet.
        callback.invoke(QiNiuVideoDownloadHelper.getInstance().getAllDownloadJsonString(),
                QiNiuVideoDownloadUtil.getInstance(appCtx).getDownloadingNum());
    }

    /**
     * Each download call requires API 26. Each one hands the callback, when there is one, to the
     * download utility, which decides when to answer.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    @ReactMethod
    public void startVideoDownload(int index, String videoPath) {
        Log.d(TAG, "start video downloading");
        QiNiuVideoDownloadUtil.getInstance(appCtx).start(appCtx, videoPath);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    @ReactMethod
    public void stopVideoDownload(int index, String jsonData, Callback callback) {
        Log.d(TAG, "stop video downloading");
        QiNiuVideoDownloadUtil.getInstance(appCtx).stop(appCtx, jsonData, callback);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    @ReactMethod
    public void restartVideoDownload(int index, String videoPath, Callback callback) {
        Log.d(TAG, "restart video downloading");
        QiNiuVideoDownloadUtil.getInstance(appCtx).restart(appCtx, videoPath, callback);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    @ReactMethod
    public void deleteVideoDownload(int index, String jsonData, Callback callback) {
        Log.d(TAG, "delete video downloading");
        QiNiuVideoDownloadUtil.getInstance(appCtx).delete(appCtx, jsonData, callback);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    @ReactMethod
    public void deleteVideosDownload(int index, String jsonData, Callback callback) {
        Log.d(TAG, "delete videos downloading");
        QiNiuVideoDownloadUtil.getInstance(appCtx).deleteVideos(appCtx, jsonData, callback);
    }

    @ReactMethod
    public void setOrientation(final int orientationType){
        Log.d(TAG, "setOrientation");
        // Requested orientation and system UI flags must be changed on the UI thread, so the whole
        // body runs there.
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = getCurrentActivity();
                if(null== activity){
                    return;
                }
                // The orientation is applied first. The UI flags below are set only for the four
                // known codes, and any other value only changes the requested orientation.
                activity.setRequestedOrientation(orientationType);
                View decorView = activity.getWindow().getDecorView();
                if (orientationType == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE||
                        orientationType == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                    // Landscape goes immersive. With fitsSystemWindows off and the layout flags
                    // set, content draws under the status and navigation bars. The sticky flag
                    // lets a swipe show the bars for a moment without leaving immersive mode.
                    decorView.setFitsSystemWindows(false);
                    decorView.setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE|
                                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|
                                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|
                                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|
                                    View.SYSTEM_UI_FLAG_FULLSCREEN|
                                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    );
                } else if(orientationType == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT||
                        orientationType == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT){
                    // Portrait undoes the landscape setup. Content fits inside the system bars
                    // again, and only the stable-layout flag is kept, so the bars reappear.
                    decorView.setFitsSystemWindows(true);
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                }
                // Forces a new layout and redraw so the inset and flag changes take effect at
                // once.
                decorView.requestLayout();
                decorView.invalidate();
            }
        });
    }

    @SuppressLint("NewApi")
    @ReactMethod
    public void checkNavigationBars(Callback callback) {
        Log.d(TAG, "checkNavigationBars");
        // Reports 0 when no activity or window is attached. Otherwise it reports the bottom
        // navigation-bar inset in pixels (below Android 11, the stable bottom inset).
        if(null == getCurrentActivity()){
            callback.invoke(0);
            return;
        }
        WindowInsets rootWindowInsets = getCurrentActivity().getWindow().getDecorView().getRootWindowInsets();
        // The branch after this uses WindowInsets.Type and getInsets, which exist only from API
        // 30. This early return keeps older versions off them, which is what the NewApi
        // suppression relies on.
        if(null == rootWindowInsets || Build.VERSION.SDK_INT < Build.VERSION_CODES.R){
            callback.invoke(null == rootWindowInsets ? 0 : rootWindowInsets.getStableInsetBottom());
            return;
        }
        Insets insets = rootWindowInsets.getInsets(WindowInsets.Type.navigationBars());
        int height = insets.bottom;
        callback.invoke(height);
    }

    @ReactMethod
    public void setVideoType(int videoType){
        Log.d(TAG, "setVideoType = "+videoType);
        // Stores the type in the shared camera-parameter singleton, so it applies to later
        // playback rather than to a view chosen by tag.
        CameraParams.getInstance().setVideoType(videoType);
    }

    @ReactMethod
    public void startViewPlay(final int reactTag, @Nullable final ReadableArray args, final Promise promise){
        Log.d(TAG, "startViewPlay");
        final View currentIJKPlayerView = getCurrentIJKPlayerView(reactTag);
        if(currentIJKPlayerView == null){
            Log.d(TAG, "startViewPlay: cannot find view");
            promise.reject("cannot find view");
            return;
        }
        // The view is checked before args, so a missing view is reported even when args is also
        // null.
        if(args == null){
            Log.d(TAG, "startViewPlay: args is null");
            promise.reject("args is null");
            return;
        }
        final IJKPlayerView ijkPlayerView = (IJKPlayerView) currentIJKPlayerView;
        final ArrayList<Object> list = args.toArrayList();
        if(args.size() == 2){
            final String type = (String) list.get(0);
            final String path = (String) list.get(1);
            Log.d(TAG, "startViewPlay: type = "+type);
            Log.d(TAG, "startViewPlay: url = "+path);
            // vStart runs later on the main thread. The promise resolved below only confirms that
            // the start was posted, not that playback began.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ijkPlayerView.vStart(type, path);
                }
            });
        }else if(args.size() == 4){
            final String path = (String) list.get(0);
            final String type = (String) list.get(1);
            final String sessionId = (String) list.get(2);
            final String jsonData = (String) list.get(3);
            Log.d(TAG, "startViewPlay: path = "+path);
            Log.d(TAG, "startViewPlay: type = "+type);
            Log.d(TAG, "startViewPlay: devId = "+sessionId);
            Log.d(TAG, "startViewPlay: jsonData = "+jsonData);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ijkPlayerView.vStart(path, type, sessionId, jsonData);
                }
            });
        }else{
            Log.d(TAG, "startViewPlay: args size is wrong");
            promise.reject("args size is wrong");
            return;
        }

        promise.resolve(null);
    }

    @ReactMethod
    public void stopViewPlay(final int reactTag, Promise promise){
        Log.d(TAG, "stopViewPlay");
        View currentIJKPlayerView = getCurrentIJKPlayerView(reactTag);
        if(currentIJKPlayerView == null){
            Log.d(TAG, "stopViewPlay: cannot find view");
            promise.reject("cannot find view");
            return;
        }
        final IJKPlayerView ijkPlayerView = (IJKPlayerView) currentIJKPlayerView;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ijkPlayerView.vStop();
            }
        });
        promise.resolve(null);
    }

    @ReactMethod
    public void pauseViewPlay(final int reactTag, Promise promise){
        Log.d(TAG, "pauseViewPlay");
        View currentIJKPlayerView = getCurrentIJKPlayerView(reactTag);
        if(currentIJKPlayerView == null){
            Log.d(TAG, "pauseViewPlay: cannot find view");
            promise.reject("cannot find view");
            return;
        }
        final IJKPlayerView ijkPlayerView = (IJKPlayerView) currentIJKPlayerView;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ijkPlayerView.vPause();
            }
        });
        promise.resolve(null);
    }

    @ReactMethod
    public void resumeViewPlay(final int reactTag, Promise promise){
        Log.d(TAG, "resumeViewPlay");
        View currentIJKPlayerView = getCurrentIJKPlayerView(reactTag);
        if(currentIJKPlayerView == null){
            Log.d(TAG, "resumeViewPlay: cannot find view");
            promise.reject("cannot find view");
            return;
        }
        final IJKPlayerView ijkPlayerView = (IJKPlayerView) currentIJKPlayerView;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ijkPlayerView.vResume();
            }
        });
        promise.resolve(null);
    }

    @ReactMethod
    public void catchIJKVideoPicture(String saveDir, Callback callback) {
        Log.d(TAG, "catchIJKVideoPicture");
        // Runs on a new thread so that grabbing and saving the frame does not block the bridge
        // thread.
        Thread thread = new Thread(()->{
            PicCatchUtil picCatchUtil = null;
            // Stays empty unless savePic returns, so a failed capture reports an empty path.
            String picturePath = "";
            try {
                picCatchUtil = new PicCatchUtil(appCtx,ijkPlayerController,saveDir,0L);
                Bitmap pictureBitmap = picCatchUtil.getBitmap();
                picturePath = picCatchUtil.savePic(pictureBitmap);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if(picCatchUtil!=null){
                    picCatchUtil.clearBitmap();
                }
                callback.invoke(picturePath);
            }
        });
        thread.setUncaughtExceptionHandler(((t, e) -> e.printStackTrace()));
        thread.start();
    }

    @ReactMethod
    public void startIJKRecordVideo(String saveDir, Callback callback) {
        try {
            if (!VideoRecordUtil.getInstance().isVideoRecording()) {
                Log.d(TAG, "startIJKRecordVideo: start video recording");
                VideoRecordUtil.getInstance().startVideoRecord(appCtx,ijkPlayerController,saveDir,callback);
            }else{
                Log.d(TAG, "startIJKRecordVideo: video is recording now!!!");
                callback.invoke(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.invoke(0);
            // After a failed start the recorder state is cleared, so the next start does not see a
            // half-started recording.
            VideoRecordUtil.getInstance().clearAll();
        }
    }

    @ReactMethod
    public void stopIJKRecordVideo(String saveDir,Callback callback) {
        String result = "";
        try {
            if (VideoRecordUtil.getInstance().isVideoRecording()) {
                Log.d(TAG, "stopIJKRecordVideo: stop video recoding");
                result = VideoRecordUtil.getInstance().stopVideoRecord(appCtx,saveDir);
            }else{
                Log.d(TAG, "stopIJKRecordVideo: video is not Recording now!!!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            VideoRecordUtil.getInstance().clearAll();
        }finally {
            callback.invoke(result);
        }
    }

    @ReactMethod
    public void cancelIJKRecordVideo(Callback callback) {
        try {
            if (VideoRecordUtil.getInstance().isVideoRecording()) {
                Log.d(TAG, "cancelIJKRecordVideo: cancel video recoding");
                VideoRecordUtil.getInstance().cancelRecord();
                callback.invoke(1);
            }else{
                Log.d(TAG, "cancelIJKRecordVideo: video is not Recording now!!!");
                callback.invoke(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.invoke(0);
        }
    }

    @ReactMethod
    public void speedViewPlay(final int reactTag, @Nullable final ReadableArray args, Promise promise){
        Log.d(TAG, "speedViewPlay");
        final View currentIJKPlayerView = getCurrentIJKPlayerView(reactTag);
        if(currentIJKPlayerView == null){
            Log.d(TAG, "speedViewPlay: cannot find view");
            promise.reject("cannot find view");
            return;
        }
        if(args == null){
            Log.d(TAG, "speedViewPlay: args is null");
            promise.reject("args is null");
            return;
        }
        if(args.size()==1){//倍速
            final float speed = (float)args.getDouble(0);
            final IJKPlayerView ijkPlayerView = (IJKPlayerView) currentIJKPlayerView;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ijkPlayerView.vSpeedAt(speed);
                }
            });

        }else{
            Log.d(TAG, "speedViewPlay: args size is wrong");
            promise.reject("args size is wrong");
            return;
        }
        promise.resolve(null);
    }

    @ReactMethod
    public void seekViewPlay(int reactTag, @Nullable final ReadableArray args, Promise promise){
        Log.d(TAG, "seekViewPlay");
        final View currentIJKPlayerView = getCurrentIJKPlayerView(reactTag);
        if(currentIJKPlayerView == null){
            Log.d(TAG, "seekViewPlay: cannot find view");
            promise.reject("cannot find view");
            return;
        }
        if(args == null){
            Log.d(TAG, "seekViewPlay: args is null");
            promise.reject("args is null");
            return;
        }
        if(args.size()==1){//快进
            final long position = args.getInt(0);
            final IJKPlayerView ijkPlayerView = (IJKPlayerView) currentIJKPlayerView;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ijkPlayerView.vSeekTo(position);
                }
            });
        }else{
            Log.d(TAG, "seekViewPlay: args size is wrong");
            promise.reject("args size is wrong");
            return;
        }
        promise.resolve(null);
    }

    @ReactMethod
    public void stopPlayVideo() {
        Log.d(TAG, "stopPlayVideo");
        // Stops through the media service on the main thread rather than through a view, so no
        // React tag is needed.
        mHandler.post(()->cameraIJKMediaService.stopIJKVideo());
    }

    @ReactMethod
    public void checkCameraWiFi(Callback callback){
        Log.d(TAG, "checkCameraWiFi");
        BaseThreadPool netCheckThreadPool = ThreadPoolUtil.getNetCheckThreadPool();
        Runnable runnable = ()->{
            boolean reachable;
            // Without Wi-Fi the probes are skipped and the answer is 0 at once.
            if(NetworkUtils.INSTANCE.isWifiConnected(BaseApp.Companion.getInstance())) {
                // The hosts are tried in order and the first reachable one ends the loop. Each
                // probe waits up to 3000 ms, so a full miss takes about 12 s before answering.
                // They are a setting (comma-separated), public DNS servers unless set.
                String[] checkIPs = MmkvUtils.INSTANCE.getString("netCheckAddresses",
                        "223.5.5.5,119.29.29.29,180.76.76.76,8.8.8.8").split(",");
                boolean seekReachable = false;
                for (String checkIP : checkIPs) {
                    try {
                        Log.d(TAG, "check ip = " + checkIP);
                        seekReachable = InetAddress.getByName(checkIP).isReachable(3000);
                        if (seekReachable) {
                            break;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                reachable = seekReachable;
            } else {
                reachable = false;
            }
            Log.d(TAG, "checkCameraWiFi: reachable = "+reachable);
            if(reachable){
                callback.invoke(1);
            }else{
                callback.invoke(0);
                // The pool is shut down only on the unreachable path. After a reachable answer it
                // stays running.
                netCheckThreadPool.shutdown();
            }
        };
        try {
            netCheckThreadPool.execute(runnable);
        } catch (Exception e) {
            e.printStackTrace();
            netCheckThreadPool.remove(runnable);
        }
    }

    @ReactMethod
    public void checkCameraOnline(String sessionIds,Callback callback){
        Log.d(TAG, "checkCameraOnline");
        BaseThreadPool netCheckThreadPool = ThreadPoolUtil.getNetCheckThreadPool();
        Runnable runnable = ()->{
            HashMap<String, String> params = new HashMap<>();
            // homeId and roomId are sent as empty strings, and the client id comes from the native
            // library.
            params.put("homeId", "");
            params.put("roomId", "");
            params.put("clientid", ZTELib.getInstence().getClientID());
            ResponseHandler resp =
                    new ResponseHandler(new ZResponse("/api/device-manage/ztelife2.0/query-list",
                            new CameraOnlineResponseListener(sessionIds,callback)));
            SmartHomeCloudRequest.getInstance().sendCloudGetRequest(FmUtils.getScpServer() + "/api/device-manage/ztelife2.0/query-list", params, resp);
            // Shuts the pool down right after the request is handed off, so the response is
            // handled outside this task.
            netCheckThreadPool.shutdown();
        };
        try {
            netCheckThreadPool.execute(runnable);
        } catch (Exception e) {
            e.printStackTrace();
            netCheckThreadPool.remove(runnable);
        }
    }

    @ReactMethod
    public void openRealTimeSpeech(Callback callback) {
        Log.d(TAG, "openRealTimeSpeech");
        try {
            cameraIJKMediaService.enableRealTimeSpeech(null, callback);
        } catch (Exception e) {
            e.printStackTrace();
            callback.invoke(0);
        }
    }

    @ReactMethod
    public void openRealTimeSpeechForGB(String audioSendUrl, Callback callback) {
        Log.d(TAG, "openRealTimeSpeechForGB: audioSendUrl = "+audioSendUrl);
        try {
            cameraIJKMediaService.enableRealTimeSpeech(audioSendUrl, callback);
        } catch (Exception e) {
            e.printStackTrace();
            callback.invoke(0);
        }
    }

    @ReactMethod
    public void disableCameraVoice(Callback callback){
        try {
            cameraIJKMediaService.disableSound();
            callback.invoke(1);
        } catch (Exception e) {
            e.printStackTrace();
            callback.invoke(0);
        }
    }

    @ReactMethod
    public void enableCameraVoice(Callback callback){
        try {
            // On success the service invokes the callback itself. This method answers only on
            // failure, with 0.
            cameraIJKMediaService.enableSound(callback);
        } catch (Exception e) {
            e.printStackTrace();
            callback.invoke(0);
        }
    }

    @ReactMethod
    public void closeRealTimeSpeech(Callback callback) {
        Log.d(TAG, "closeRealTimeSpeech");
        try {
            // Answers 1 once the service returns without throwing, and 0 if it throws.
            cameraIJKMediaService.disableRealtimeSpeech();
            callback.invoke(1);
        } catch (Exception e) {
            e.printStackTrace();
            callback.invoke(0);
        }
    }

    @ReactMethod
    public void queryLocalPictureAndVideo(String saveDir, Callback callback){
        Log.d(TAG, "queryLocalPictureAndVideo");
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Pictures come first and videos after them, all in one JSON array string. If
                // saveDir holds no media the answer is "[]".
                List<LocalMediaBean> list = new ArrayList<>();
                LocalFileManagerUtil manager = new LocalFileManagerUtil(appCtx);
                List<LocalMediaBean> picture = manager.getLocalPictures(saveDir);
                list.addAll(picture);
                List<LocalMediaBean> video = manager.getLocalVideos(saveDir);
                list.addAll(video);
                String jsonString = JSON.toJSONString(list);
                Log.d(TAG, "queryLocalPictureAndVideo: json = "+jsonString);
                callback.invoke(jsonString);
            }
        };
        BaseThreadPool localFileMangerThreadPool = ThreadPoolUtil.getLocalFileMangerThreadPool();
        try {
            localFileMangerThreadPool.execute(r);
        } catch (Exception e) {
            e.printStackTrace();
            localFileMangerThreadPool.remove(r);
        }
    }

    @ReactMethod
    public void deleteLocalPictureAndVideo(String deleteParams, Callback callback) {
        Log.d(TAG, "deleteLocalPictureAndVideo: deleteParams = "+deleteParams);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                new LocalFileManagerUtil(appCtx).deleteLocalFiles(rnCtx, deleteParams, getCurrentActivity());
                // Always answers 1 once deleteLocalFiles returns. It does not report whether any
                // particular file was deleted.
                callback.invoke(1);
            }
        };
        BaseThreadPool localFileMangerThreadPool = ThreadPoolUtil.getLocalFileMangerThreadPool();
        try {
            localFileMangerThreadPool.execute(r);
        } catch (Exception e) {
            e.printStackTrace();
            localFileMangerThreadPool.remove(r);
        }
    }

    @ReactMethod
    public void querySDCardPictureAndVideo(String startTime, String endTime, String fileType){
        Log.d(TAG, "querySDCardPictureAndVideo");
        BaseThreadPool tfQueryThreadPool = ThreadPoolUtil.getTfQueryThreadPool();
        Runnable runnable = ()->{
            new TFListQueryUtil().queryTFVideoList(startTime, endTime, fileType, getCurrentActivity());
        };

        try {
            tfQueryThreadPool.execute(runnable);
        } catch (Exception e) {
            e.printStackTrace();
            tfQueryThreadPool.remove(runnable);
        }
    }

    @ReactMethod
    public void deleteTmpPic(String path) {
        File file = new File(path);
        if(file.exists()){
            file.delete();
        }
        VideoRecordUtil.getInstance().clearQuote();
    }

    @ReactMethod
    public void cameraShutdown(String saveDir, boolean isCancel) {
        VideoRecordUtil videoRecordUtil = VideoRecordUtil.getInstance();
        if(ijkPlayerController.getIjkMediaPlayer() != null && ijkPlayerController.getPlayerState() == IjkPlayerController.STATE_PLAYING && videoRecordUtil.isVideoRecording()){
            if(isCancel){
                videoRecordUtil.cancelRecord();
                Log.d(TAG, "cameraShutdown: cancel video recording");
            }else{
                // The path returned by stopVideoRecord is dropped, since this method has no
                // callback.
                videoRecordUtil.stopVideoRecord(appCtx, saveDir);
                videoRecordUtil.clearQuote();
                Log.d(TAG, "cameraShutdown: save video recording");
            }
        }
    }

    /**
     * Events are dropped without notice when the module has not been built or the React instance
     * is not active, so callers cannot rely on delivery.
     */
    public static void sendEventToJs(String eventName, Object params) {
        if (rnCtx != null && rnCtx.hasActiveReactInstance()) {
            rnCtx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
        }
    }
}

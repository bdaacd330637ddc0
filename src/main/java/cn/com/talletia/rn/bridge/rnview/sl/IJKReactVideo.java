/*
 * React Native view manager, registered under the name "IJKReactVideo", that creates an
 * IJKPlayerView for each tag and routes commands from JavaScript to it. getCommandsMap tells
 * JavaScript which integer belongs to each command name, and receiveCommand switches on that
 * integer to call the matching view method. A start command carries two or four string arguments
 * that choose one of the two vStart overloads, and seek and speed read their first argument; these
 * commands do nothing when the arguments are null.
 */
package cn.com.talletia.rn.bridge.rnview.sl;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.tencent.mars.xlog.Log;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class IJKReactVideo extends SimpleViewManager<IJKPlayerView> {
    private static final String TAG= "IJKReactVideo";

    /**
     * These ids must match the values returned by getCommandsMap, since receiveCommand matches on
     * the integer alone.
     */
    private static final int COMMAND_PAUSE_ID = 1;
    private static final int COMMAND_START_ID = 2;
    private static final int COMMAND_STOP_ID = 3;
    private static final int COMMAND_SEEK_TO_ID = 4;
    private static final int COMMAND_RESUME_ID = 5;
    private static final int COMMAND_SPEED_AT_ID = 6;

    private static final String COMMAND_START_NAME = "start";
    private static final String COMMAND_STOP_NAME = "stop";
    private static final String COMMAND_PAUSE_NAME = "pause";
    private static final String COMMAND_SEEK_TO_NAME = "seekTo";
    private static final String COMMAND_RESUME_NAME = "resume";
    private static final String COMMAND_SPEED_AT_NAME = "speedAt";

    @NonNull
    @Override
    public String getName() {
        return TAG;
    }

    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        // Keys are the names JavaScript sends; for example "seekTo" arrives as 4 and reaches
        // vSeekTo.
        return MapBuilder.of( COMMAND_PAUSE_NAME, COMMAND_PAUSE_ID,
                COMMAND_START_NAME, COMMAND_START_ID,
                COMMAND_STOP_NAME, COMMAND_STOP_ID,
                COMMAND_SEEK_TO_NAME, COMMAND_SEEK_TO_ID,
                COMMAND_RESUME_NAME, COMMAND_RESUME_ID,
                COMMAND_SPEED_AT_NAME, COMMAND_SPEED_AT_ID
                );
    }

    @NonNull
    @Override
    public IJKPlayerView createViewInstance(@NonNull ThemedReactContext reactContext) {
        Log.d(TAG, "createViewInstance");
        // Each new view builds its own video surface in its constructor and makes it the shared
        // controller's current one.
        return new IJKPlayerView(reactContext);
    }

    @Override
    public void receiveCommand(@NonNull IJKPlayerView root, int commandId, @Nullable ReadableArray args) {
        Log.d(TAG, "receiveCommand: commandId = " + commandId);
        Log.d(TAG, "receiveCommand: args = " + args);

        switch (commandId) {
            case COMMAND_PAUSE_ID:
                // 暂停
                root.vPause();
                break;

            case COMMAND_START_ID:
                // 开始播放
                if (args == null) {
                    return;
                }

                // Each element is cast to String, so a non-string argument throws
                // ClassCastException, while a null element passes through as null.
                List<Object> list = args.toArrayList();
                // The argument count selects the overload: ["tf", url] calls vStart(type, url),
                // and [path, type, devId, jsonUrl] calls the four-argument form. Any other count
                // does nothing.
                if (args.size() == 2) {
                    String type = (String) list.get(0);
                    String url = (String) list.get(1);
                    Log.d(TAG, "receiveCommand: type = " + type);
                    Log.d(TAG, "receiveCommand: url = " + url);
                    root.vStart(type, url);
                } else if (args.size() == 4) {
                    String path = (String) list.get(0);
                    String type = (String) list.get(1);
                    String deviceId = (String) list.get(2);
                    String jsonUrl = (String) list.get(3);
                    Log.d(TAG, "receiveCommand: path = " + path);
                    Log.d(TAG, "receiveCommand: type = " + type);
                    Log.d(TAG, "receiveCommand: devId = " + deviceId);
                    Log.d(TAG, "receiveCommand: jsonData = " + jsonUrl);
                    root.vStart(path, type, deviceId, jsonUrl);
                }
                break;

            case COMMAND_STOP_ID:
                // 停止
                root.vStop();
                break;

            case COMMAND_SEEK_TO_ID:
                // 跳转
                if (args == null) {
                    return;
                }

                // The seek time is read as an int and widened to the long that vSeekTo takes.
                root.vSeekTo(args.getInt(0));
                break;
            case COMMAND_RESUME_ID:
                // 继续
                root.vResume();
                break;
            case COMMAND_SPEED_AT_ID:
                // 设置播放速度
                if (args == null) {
                    return;
                }

                // The JavaScript number arrives as a double and is narrowed to float, so 1.5
                // reaches vSpeedAt unchanged.
                float speedAt = (float) args.getDouble(0);
                root.vSpeedAt(speedAt);
                break;

            default:
                break;
        }
    }
}

/*
 * Bridges one IJKMultiPlayerView tile to React Native. JS sends commands by name, getCommandsMap
 * turns them into ids, and receiveCommand calls the matching method on the tile. Only start takes
 * arguments.
 */
package cn.com.talletia.rn.bridge.rnview.sl;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.tencent.mars.xlog.Log;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * Exposed to React Native under the name "IJKMultiReactVideo": one tile of the multi-camera screen.
 * Commands by the same ids as IJKReactVideo: pause 1, start 2 ([videoUrl, uniqueCode], the code
 * naming the tile in its events), stop 3, resume 5.
 */
public class IJKMultiReactVideo extends SimpleViewManager<IJKMultiPlayerView> {
    private static final String TAG = "IJKMultiReactVideo";
    private static final int COMMAND_PAUSE_ID = 1;
    private static final int COMMAND_START_ID = 2;
    private static final int COMMAND_STOP_ID = 3;
    private static final int COMMAND_RESUME_ID = 5;

    @NonNull
    @Override
    public String getName() {
        // The component name JS uses is the same string as the log tag, so renaming TAG renames
        // the component.
        return TAG;
    }

    @NonNull
    @Override
    public IJKMultiPlayerView createViewInstance(@NonNull ThemedReactContext reactContext) {
        return new IJKMultiPlayerView(reactContext);
    }

    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        Map<String, Integer> commands = MapBuilder.newHashMap();
        commands.put("pause", COMMAND_PAUSE_ID);
        commands.put("start", COMMAND_START_ID);
        commands.put("stop", COMMAND_STOP_ID);
        commands.put("resume", COMMAND_RESUME_ID);
        return commands;
    }

    @Override
    public void receiveCommand(@NonNull IJKMultiPlayerView root, int commandId, @Nullable ReadableArray args) {
        // Every command is logged with its args, including a start's URL.
        Log.d(TAG, "receiveCommand: commandId = " + commandId + ", args = " + args);
        switch (commandId) {
            case COMMAND_PAUSE_ID:
                root.vPause();
                break;
            case COMMAND_START_ID:
                // A start with missing args, or with any count other than 2, is dropped silently
                // and the tile stays as it was.
                if (args == null || args.size() != 2) {
                    return;
                }
                // Each element is cast to String. A number from JS throws ClassCastException here,
                // while a null passes through to vStart. toArrayList builds a new list on each
                // call.
                root.vStart((String) args.toArrayList().get(0), (String) args.toArrayList().get(1));
                break;
            case COMMAND_STOP_ID:
                root.vStop();
                break;
            case COMMAND_RESUME_ID:
                root.vResume();
                break;
            // Any other id, including 4, does nothing.
            default:
                break;
        }
    }
}

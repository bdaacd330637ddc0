/*
 * Bridges a native EXOPlayerView to React Native. The "videoUrl" prop replaces what the view
 * plays, and commands sent by name from JS are mapped to ids and run on the view.
 */
package cn.com.talletia.rn.bridge.rnview.sl;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.tencent.mars.xlog.Log;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * Exposed to React Native under the name "EXOReactVideo": an EXOPlayerView that plays its
 * "videoUrl" prop; commands pause (1) and release (2).
 */
public class EXOReactVideo extends SimpleViewManager<EXOPlayerView> {
    private static final String TAG = "EXOReactVideo";
    private static final int COMMAND_PAUSE_ID = 1;
    private static final int COMMAND_RELEASE_ID = 2;

    @NonNull
    @Override
    public String getName() {
        // The component name JS uses is the same string as the log tag, so renaming TAG renames
        // the component.
        return TAG;
    }

    @NonNull
    @Override
    public EXOPlayerView createViewInstance(@NonNull ThemedReactContext reactContext) {
        return new EXOPlayerView(reactContext);
    }

    @ReactProp(name = "videoUrl")
    public void setVideoUrl(EXOPlayerView view, String videoUrl) {
        Log.d(TAG, "setVideoUrl: " + videoUrl);
        // The old player is released before the new URL is set, so two streams never play at once
        // in one view.
        view.releasePlayer();
        view.setVideoUrl(videoUrl);
    }

    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        Map<String, Integer> commands = MapBuilder.newHashMap();
        commands.put("pause", COMMAND_PAUSE_ID);
        commands.put("release", COMMAND_RELEASE_ID);
        return commands;
    }

    @Override
    public void receiveCommand(@NonNull EXOPlayerView root, int commandId, @Nullable ReadableArray args) {
        // Args are ignored, and an unknown id does nothing.
        switch (commandId) {
            case COMMAND_PAUSE_ID:
                root.pause();
                break;
            case COMMAND_RELEASE_ID:
                root.releasePlayer();
                break;
            default:
                break;
        }
    }
}

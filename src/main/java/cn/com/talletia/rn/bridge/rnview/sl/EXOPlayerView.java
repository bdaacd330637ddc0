package cn.com.talletia.rn.bridge.rnview.sl;

import static androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import cn.com.talletia.rn.bridge.rnmodel.sl.IOTCameraIJKModule;
import cn.com.talletia.rn.bridge.rnservice.sl.CameraIJKMediaService;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

public class EXOPlayerView extends FrameLayout {
    private ExoPlayer player;
    private PlayerView playerView;
    private ViewGroup.LayoutParams containerParams;
    private FrameLayout.LayoutParams playerParams;
    private String videoUrl;
    private int videoWidth;
    private int videoHeight;
    private static final String TAG = "EXOPlayerView";
    private Context context;


    public static final String SIZE_CHANGED_EVENT = "exoPlayerSizeChanged";

    private CameraIJKMediaService cameraService;

    public EXOPlayerView(@NonNull Context context) {
        this(context, null);
    }

    public EXOPlayerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews(context);
    }

    private void initViews(Context context){

        cameraService = IOTCameraIJKModule.getInstance().getCameraIJKMediaService();
        playerView = new PlayerView(context);
        // Full width but wrap-content height until a video size is known; applyVideoSize then
        // overwrites both dimensions on these same params.
        containerParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.addView(playerView, containerParams);

    }

    // Fits the player view to the screen while keeping the video's aspect ratio, then reports the size in dp to JS
    @SuppressLint("UnsafeOptInUsageError")
    private void applyVideoSize(ExoPlayer exoPlayer){
        int videoWidth = exoPlayer.getVideoSize().width;
        int videoHeight = exoPlayer.getVideoSize().height;
        // Zero sizes are skipped, so the layout stays as it is and no event is sent.
        if(videoWidth > 0 && videoHeight > 0){
            float aspectRatio = (float) videoWidth / videoHeight;
            int viewWidth = getResources().getDisplayMetrics().widthPixels;
            int viewHeight = getResources().getDisplayMetrics().heightPixels;
            // A video wider than the screen's ratio keeps the screen width and shrinks the height;
            // otherwise it keeps the screen height and shrinks the width. Example: a 1920x1080
            // video (1.78) on a 1080x2340 screen (0.46) gives 1080x607.
            if(aspectRatio > ((float)viewWidth/ viewHeight)){
                viewHeight = (int) (viewWidth / aspectRatio);
            }else{
                viewWidth = (int) (viewHeight * aspectRatio);
            }
            ViewGroup.LayoutParams params = playerView.getLayoutParams();
            params.width = viewWidth;
            params.height = viewHeight;
            playerView.setLayoutParams(params);

            playerView.setResizeMode(RESIZE_MODE_FIT);

            // Converts pixels to dp for JavaScript; at density 2.75 the 1080x607 example is sent
            // as 392x220, truncated by the int casts.
            float scale = getResources().getDisplayMetrics().density;

            WritableMap sizeMap = Arguments.createMap();
            sizeMap.putInt("width",(int)(viewWidth/scale));
            sizeMap.putInt("height",(int)(viewHeight/scale));
            IOTCameraIJKModule.sendEventToJs(SIZE_CHANGED_EVENT,sizeMap);

            Log.i(TAG, "Aspect ratio updated: Width=" + viewWidth + ", Height=" + viewHeight);


        }

    }

    public void pause(){
        if(player != null){
            player.pause();
        }
    }

    /**
     * Stops and releases, then clears the field so later pause or releasePlayer calls do nothing
     * until setVideoUrl builds a new player.
     */
    public void releasePlayer(){
        if(player != null){
            player.stop();
            player.release();
            player = null;
        }
    }

    public void setVideoUrl(String url){
        videoUrl = url;

        player = new ExoPlayer.Builder(context).build();
        // The listener is the only caller of applyVideoSize, so the view is resized each time the
        // stream reports a new video size.
        player.addListener(new Player.Listener() {
            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {
                Player.Listener.super.onVideoSizeChanged(videoSize);
                videoWidth = videoSize.width;
                videoHeight = videoSize.height;
                Log.d("DEV=====Click---play--with-height",(videoSize.height+""));
                applyVideoSize(player);
            }
        });
        playerView.setPlayer(player);
        // With an empty or null URL the player is still created and attached, but nothing is
        // loaded or played.
        if(!TextUtils.isEmpty(videoUrl)){
            String cameraUrl = videoUrl;
            if(videoUrl.startsWith("smb://")){
                cameraUrl = cameraService.getHttpUrl(videoUrl);
            }
            Log.d("DEV=====play==",(cameraUrl+""));
            MediaItem mediaItem = MediaItem.fromUri(cameraUrl);
            player.setMediaItem(mediaItem);
            player.prepare();
            player.play();
            Log.d("DEV=====play==end",(".............."));
        }

    }
}

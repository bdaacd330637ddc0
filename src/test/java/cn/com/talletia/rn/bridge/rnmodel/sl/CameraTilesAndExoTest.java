package cn.com.talletia.rn.bridge.rnmodel.sl;

import static cn.com.talletia.rn.bridge.rnmodel.sl.CameraHost.args;
import static cn.com.talletia.rn.bridge.rnmodel.sl.CameraHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;

import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.Arrays;

import cn.com.talletia.rn.bridge.rnview.sl.EXOPlayerView;
import cn.com.talletia.rn.bridge.rnview.sl.EXOReactVideo;
import cn.com.talletia.rn.bridge.rnview.sl.IJKMultiPlayerView;
import cn.com.talletia.rn.bridge.rnview.sl.IJKMultiReactVideo;

/** The multi-camera tile and the Exo view, through their view managers. */
@RunWith(RobolectricTestRunner.class)
public class CameraTilesAndExoTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void tileReportsItsStatusAndRateUnderItsCode() throws Exception {
        CameraHost host = new CameraHost();
        IJKMultiPlayerView tile = (IJKMultiPlayerView) host.show("IJKMultiReactVideo", 5);
        IJKMultiReactVideo manager = (IJKMultiReactVideo) host.manager("IJKMultiReactVideo");
        File clip = CameraHost.file(tmp.getRoot(), "tile.mp4", 10);
        manager.receiveCommand(tile, 2, args("file://" + clip.getPath(), "tile-a"));
        waitFor(() -> host.events("getMultiSpeedRate").size() >= 2);
        manager.receiveCommand(tile, 1, null);
        manager.receiveCommand(tile, 3, null);
        waitFor(() -> host.events("getMultiPlayerStatus").contains("{\"tile-a\":6}"));
        assertEquals(Arrays.asList("{\"tile-a\":1}", "{\"tile-a\":2}", "{\"tile-a\":3}", "{\"tile-a\":4}", "{\"tile-a\":6}"),
                host.events("getMultiPlayerStatus"));
        assertTrue(host.events("getMultiSpeedRate").contains("{\"tile-a\":\"0 b\\/s\"}"));
        Thread.sleep(1100); // the rate loop ends at its next check
    }

    @Test
    public void exoViewFitsTheVideoAndReportsItsSizeInDp() throws Exception {
        CameraHost host = new CameraHost();
        EXOPlayerView view = (EXOPlayerView) host.show("EXOReactVideo", 6);
        File clip = CameraHost.file(tmp.getRoot(), "exo.mp4", 10);
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
        ((EXOReactVideo) host.manager("EXOReactVideo")).setVideoUrl(view, clip.getPath());
        float density = host.activity.getResources().getDisplayMetrics().density;
        int width = host.activity.getResources().getDisplayMetrics().widthPixels;
        JavaOnlyMap size = (JavaOnlyMap) host.events("exoPlayerSizeChanged").get(0);
        assertEquals((int) (width / density), size.getInt("width"));
        assertEquals((int) ((int) (width / (1920f / 1080)) / density), size.getInt("height"));
        ((EXOReactVideo) host.manager("EXOReactVideo")).receiveCommand(view, 2, null);
    }
}

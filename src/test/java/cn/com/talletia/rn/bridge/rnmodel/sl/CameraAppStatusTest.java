package cn.com.talletia.rn.bridge.rnmodel.sl;

import static cn.com.talletia.rn.bridge.rnmodel.sl.CameraHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.facebook.react.uimanager.ThemedReactContext;
import com.talletia.smarthome.ui.home.HomeActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

import cn.com.talletia.rn.ZTEReactFragment;
import cn.com.talletia.rn.bridge.rnview.sl.CameraParams;
import cn.com.talletia.rn.bridge.rnview.sl.IJKPlayerView;
import ijk.media.player.IjkMediaPlayer;

/** The home screen's life reaches the camera page: its video pauses, resumes and is unloaded. */
@RunWith(RobolectricTestRunner.class)
public class CameraAppStatusTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void homeScreenStopResumeAndDestroyReachTheVideo() throws Exception {
        CameraHost host = new CameraHost();
        ZTEReactFragment.Companion.setLocalHost(null);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        IOTCameraIJKModule module = IOTCameraIJKModule.getInstance(); // the one the home screen's host made, if any
        IJKPlayerView view = (IJKPlayerView) host.manager("IJKReactVideo")
                .createView(1, new ThemedReactContext(host.context, home.get()));
        module.setVideoType(4);
        view.vStart("file://" + CameraHost.file(tmp.getRoot(), "clip.mp4", 10).getPath(), "offline", "", "");
        waitFor(() -> events("getPlayerStatus").contains(3));

        home.pause().stop();
        waitFor(() -> events("getPlayerStatus").contains(4));
        home.restart().resume();
        waitFor(() -> events("getPlayerStatus").size() >= 5);
        home.pause().stop().destroy();
        waitFor(() -> !IjkMediaPlayer.isIjkPlayerLoad());

        assertEquals(Arrays.asList(1, 2, 1, 2, 3), events("getAppStatus"));
        assertEquals(Arrays.asList(1, 2, 3, 4, 3, 4, 6), events("getPlayerStatus"));
        assertFalse(IjkMediaPlayer.isIjkPlayerLoad());
        assertEquals(-1, CameraParams.getInstance().getVideoType());
        view.vStop();
        module.threadPoolShutdown();
    }

    private static List<Object> events(String name) {
        return CameraHost.events(IOTCameraIJKModule.rnCtx, name);
    }
}

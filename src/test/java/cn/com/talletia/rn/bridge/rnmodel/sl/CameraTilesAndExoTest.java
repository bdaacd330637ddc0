/*
 * Drives the multi-camera tile and the Exo view through their React view managers on a
 * PlaybackHost, using files of zero bytes from a temporary folder. Tile status and rate events
 * carry JSON text keyed by the code the tile was started with, so each wait matches the exact
 * string it expects. Tile tests end with a sleep past one second so the rate loop a tile started
 * sees its stop before the next test builds a new host.
 */
package cn.com.talletia.rn.bridge.rnmodel.sl;

import static cn.com.talletia.rn.bridge.rnmodel.sl.PlaybackHost.args;
import static cn.com.talletia.rn.bridge.rnmodel.sl.PlaybackHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import cn.com.talletia.rn.bridge.rnservice.sl.AppStatusService;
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
        PlaybackHost host = new PlaybackHost();
        IJKMultiPlayerView tile = (IJKMultiPlayerView) host.show("IJKMultiReactVideo", 5);
        IJKMultiReactVideo manager = (IJKMultiReactVideo) host.manager("IJKMultiReactVideo");
        File clip = PlaybackHost.file(tmp.getRoot(), "tile.mp4", 10);
        // Command 2 takes the url and the tile's code; every later event of this tile is keyed by
        // "tile-a".
        manager.receiveCommand(tile, 2, args("file://" + clip.getPath(), "tile-a"));
        waitFor(() -> host.events("getMultiSpeedRate").size() >= 2);
        manager.receiveCommand(tile, 1, null);
        manager.receiveCommand(tile, 3, null);
        waitFor(() -> host.events("getMultiPlayerStatus").contains("{\"tile-a\":6}"));
        // The whole status history must be exactly this order, one JSON object per change.
        assertEquals(Arrays.asList("{\"tile-a\":1}", "{\"tile-a\":2}", "{\"tile-a\":3}", "{\"tile-a\":4}", "{\"tile-a\":6}"),
                host.events("getMultiPlayerStatus"));
        // The slash of the rate unit appears as \/ because the payload is JSON text, where
        // org.json escapes it.
        assertTrue(host.events("getMultiSpeedRate").contains("{\"tile-a\":\"0 b\\/s\"}"));
        Thread.sleep(1100); // the rate loop ends at its next check
    }

    @Test
    public void tileStartedOnResumeStopsOnCommand() throws Exception {
        PlaybackHost host = new PlaybackHost();
        IJKMultiPlayerView tile = (IJKMultiPlayerView) host.show("IJKMultiReactVideo", 5);
        AppStatusService app = AppStatusService.getInstance();
        // The app is marked stopped before vStart so the start is held back; clearing the flag and
        // setting resume below is what lets it run.
        app.setAppIsStop(true); // a start while the app is stopped waits for the resume
        tile.vStart("file://" + PlaybackHost.file(tmp.getRoot(), "tile.mp4", 10).getPath(), "tile-b");
        tile.onChange(2);
        // A condition that is already true makes waitFor idle the main looper once, running
        // whatever onChange(2) posted.
        waitFor(() -> true);
        app.setAppIsStop(false);
        app.setAppIsResume(true);
        tile.onChange(1);
        waitFor(() -> host.events("getMultiPlayerStatus").contains("{\"tile-b\":3}"));
        tile.vStop();
        waitFor(() -> host.events("getMultiPlayerStatus").contains("{\"tile-b\":6}"));
        assertTrue(host.events("getMultiPlayerStatus").contains("{\"tile-b\":6}"));
        Thread.sleep(1100);
    }

    @Test
    public void exoViewPlaysItsUrlAndPausesOnCommand() throws Exception {
        PlaybackHost host = new PlaybackHost();
        // Tag 6 keeps this view apart from the tile tag used above. Its first child is expected to
        // be the PlayerView the manager builds.
        EXOPlayerView view = (EXOPlayerView) host.show("EXOReactVideo", 6);
        EXOReactVideo manager = (EXOReactVideo) host.manager("EXOReactVideo");
        String url = "file://" + PlaybackHost.file(tmp.getRoot(), "exo.mp4", 10).getPath();
        manager.setVideoUrl(view, url);
        Player player = ((PlayerView) view.getChildAt(0)).getPlayer();
        // The url must reach the player unchanged as the uri of its current media item.
        assertEquals(url, player.getCurrentMediaItem().localConfiguration.uri.toString());
        assertTrue(player.getPlayWhenReady());
        // Command 1 must clear playWhenReady, which setVideoUrl had set; command 2 afterwards is
        // sent without a check.
        manager.receiveCommand(view, 1, null);
        assertFalse(player.getPlayWhenReady());
        manager.receiveCommand(view, 2, null);
    }
}

package cn.com.talletia.rn.bridge.rnmodel.sl;

import static cn.com.talletia.rn.bridge.rnmodel.sl.CameraHost.args;
import static cn.com.talletia.rn.bridge.rnmodel.sl.CameraHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import cn.com.talletia.android.util.MmkvUtils;
import standin.StandInServer;

/** Each kind of source a camera page plays, its page rule, and the events of its start. */
@RunWith(RobolectricTestRunner.class)
public class CameraVideoSourcesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CameraHost host;
    private HttpServer server;

    @Before
    public void setUp() {
        host = new CameraHost();
        host.show("IJKReactVideo", 1);
    }

    @After
    public void tearDown() throws Exception {
        host.module.getCameraIJKMediaService().stopIJKVideo();
        if (server != null) {
            server.stop(0);
        }
        Thread.sleep(1100);
    }

    private void start(String path, String type, String devId, String json) throws Exception {
        host.module.startViewPlay(1, args(path, type, devId, json), host.promise());
        waitFor(() -> host.events("getPlayerStatus").contains(3) || host.events("getPlayerStatus").contains(-1));
    }

    @Test
    public void liveStreamPlaysOnTheLivePageAndReportsItsRate() throws Exception {
        host.module.setVideoType(0);
        start("vtcp://127.0.0.1:9000/live/cam1", "live", "", "");
        waitFor(() -> host.events("getSpeedRate").size() >= 2);
        assertEquals(Arrays.asList(1, 2, 3), host.events("getPlayerStatus"));
        assertEquals(Arrays.asList("0 b/s", "0 b/s"), host.events("getSpeedRate").subList(0, 2));
    }

    @Test
    public void pageRulesAndUnreachableSourcesAnswerMinusOne() throws Exception {
        host.module.setVideoType(0);
        start("vtcp://127.0.0.1:9000/rec/cam1?rectype=alarm", "alarm", "", ""); // an alarm video on the live page
        assertEquals(Collections.singletonList(-1), host.events("getPlayerStatus"));

        start("smb://guest@127.0.0.1:1/share/a.mp4", "offline", "", ""); // SMB server not there
        assertEquals(Collections.singletonList(0), host.events("getSmbConnectState"));

        host.module.setVideoType(-1);
        start("http://127.0.0.1:1/none.mp4", "live", "", ""); // stream that can't be had
        waitFor(() -> host.events("getPlayerStatus").size() >= 4);
        assertEquals(Arrays.asList(-1, -1, 1, -1), host.events("getPlayerStatus"));
    }

    @Test
    public void tfCardAndCloudVideosPlayFromTheCloud() throws Exception {
        System.setProperty("standin.camera.dir", tmp.getRoot().getPath());
        CameraHost.file(tmp.getRoot(), "cam1/rec1.mp4", 200_000);
        server = StandInServer.start(0);
        String cloud = "http://127.0.0.1:" + server.getAddress().getPort();
        MmkvUtils.INSTANCE.put("cloudPlatformAddress", cloud);

        host.module.setVideoType(2); // TF: stream token from the cloud, then through the relay to the camera
        start("cam1/rec1.mp4?ch=1", "tf", "CAM-OID", "");
        waitFor(() -> host.events("getSpeedRate").stream().anyMatch(r -> r.toString().endsWith("Kb/s")));
        assertEquals(Collections.singletonList(1), host.events("getTFVideoPlayStatus"));
        assertEquals(Arrays.asList(1, 2, 3), host.events("getPlayerStatus"));
        assertTrue(host.events("getSpeedRate").stream().anyMatch(r -> r.toString().endsWith("Kb/s")));

        host.module.stopPlayVideo();
        waitFor(() -> host.events("getPlayerStatus").contains(6));
        host.module.setVideoType(3); // cloud: QiNiu record with a plain video URL
        host.module.startViewPlay(1, args("", "cloud", "CAM-OID", "{\"videourl\":\"" + cloud + "/web/tf/cam1/rec1.mp4\"}"),
                host.promise());
        waitFor(() -> host.events("getPlayerStatus").size() >= 7);
        assertEquals(Arrays.asList(1, 2, 3, 6, 1, 2, 3), host.events("getPlayerStatus"));
    }
}

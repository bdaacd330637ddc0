/*
 * Starts each kind of camera source through startViewPlay on tag 1 and checks the status, rate,
 * SMB-connect and TF events that JS would receive. setVideoType sets the page the module plays
 * for, and a source that doesn't fit that page answers -1. Network sources come from a local SMB
 * server started by a script, or from StandInServer on a free port, which serves files under the
 * folder named by the standin.camera.dir property. Events pile up over a test because the host's
 * context keeps them all, so assertions compare whole histories.
 */
package cn.com.talletia.rn.bridge.rnmodel.sl;

import static cn.com.talletia.rn.bridge.rnmodel.sl.PlaybackHost.args;
import static cn.com.talletia.rn.bridge.rnmodel.sl.PlaybackHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import cn.com.talletia.android.util.MmkvUtils;
import cn.com.talletia.rn.bridge.rnutils.sl.listener.tfvideo.TFVideoPlayResponseListener;
import cn.com.talletia.rn.bridge.rnutils.sl.video.VideoHelper;
import cn.com.talletia.rn.bridge.rnutils.sl.video.VideoPlayParam;
import standin.StandInServer;

/** Each kind of source a camera page plays, its page rule, and the events of its start. */
@RunWith(RobolectricTestRunner.class)
public class CameraVideoSourcesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private PlaybackHost host;
    private HttpServer server;

    @Before
    public void setUp() {
        host = new PlaybackHost();
        host.show("IJKReactVideo", 1);
    }

    @After
    public void tearDown() throws Exception {
        // Stops playback and the server, then waits past a second so the progress and rate loops
        // see the stop before the next test.
        host.module.getCameraIJKMediaService().stopIJKVideo();
        if (server != null) {
            server.stop(0);
        }
        Thread.sleep(1100);
    }

    private void start(String path, String type, String devId, String json) throws Exception {
        host.module.startViewPlay(1, args(path, type, devId, json), host.promise());
        // Returns on the first 3 or -1 anywhere in the history, so a start that follows an earlier
        // -1 returns at once; callers that need a later outcome wait for it themselves.
        waitFor(() -> host.events("getPlayerStatus").contains(3) || host.events("getPlayerStatus").contains(-1));
    }

    @Test
    public void liveStreamPlaysOnTheLivePageAndReportsItsRate() throws Exception {
        host.module.setVideoType(0);
        start("vtcp://127.0.0.1:9000/live/cam1", "live", "", "");
        // Rate events come on their own loop, so at least two are awaited before checking them; a
        // stream with no data behind it reports no bytes.
        waitFor(() -> host.events("getSpeedRate").size() >= 2);
        assertEquals(Arrays.asList(1, 2, 3), host.events("getPlayerStatus"));
        assertEquals(Arrays.asList("0 b/s", "0 b/s"), host.events("getSpeedRate").subList(0, 2));
    }

    @Test
    public void pageRulesAndUnreachableSourcesAnswerMinusOne() throws Exception {
        host.module.setVideoType(0);
        // Video type 0 with an alarm record must be refused with -1 before anything plays.
        start("vtcp://127.0.0.1:9000/rec/cam1?rectype=alarm", "alarm", "", ""); // an alarm video on the live page
        assertEquals(Collections.singletonList(-1), host.events("getPlayerStatus"));

        // Nothing listens on port 1, so the SMB connection state is reported as 0.
        start("smb://guest@127.0.0.1:1/share/a.mp4", "offline", "", ""); // SMB server not there
        assertEquals(Collections.singletonList(0), host.events("getSmbConnectState"));

        host.module.setVideoType(-1);
        start("http://127.0.0.1:1/none.mp4", "live", "", ""); // stream that can't be had
        // The earlier -1 already met start's wait, so this waits for the fourth status. The
        // unreachable http stream adds 1 and then -1 after the first two refusals.
        waitFor(() -> host.events("getPlayerStatus").size() >= 4);
        assertEquals(Arrays.asList(-1, -1, 1, -1), host.events("getPlayerStatus"));
    }

    @Test
    public void smbVideoIsFetchedFromTheLocalSamba() throws Exception {
        // The script must exit 0, having started the local SMB server, before any file is placed
        // in its share.
        assertEquals(0, new ProcessBuilder("bash", "build/samba.sh", "start").inheritIO().start().waitFor());
        String env = System.getenv("SMB_DIR");
        File dir = new File(env != null ? env : "/tmp/fttr-samba", "share/camera-test");
        File clip = PlaybackHost.file(dir, "clip.mp4", 5000);
        // The share's server runs as another user, so the folder and clip are opened for reading
        // and traversal by everyone.
        for (File f : new File[]{dir, clip}) {
            f.setReadable(true, false);
            f.setExecutable(true, false);
        }
        String user = System.getenv("SMB_USER") != null ? System.getenv("SMB_USER") : "nasuser";
        String password = System.getenv("SMB_PASSWORD") != null ? System.getenv("SMB_PASSWORD") : "naspass";
        String share = System.getenv("SMB_SHARE") != null ? System.getenv("SMB_SHARE") : "nas";
        // The clip and folder are removed even when start throws, so a failed run leaves nothing
        // in the share.
        try {
            start("smb://" + user + ":" + password + "@127.0.0.1/" + share + "/camera-test/clip.mp4", "offline", "", "");
        } finally {
            clip.delete();
            dir.delete();
        }
        assertEquals(Collections.singletonList(1), host.events("getSmbConnectState"));
        assertEquals(Arrays.asList(1, 2, 3), host.events("getPlayerStatus"));
    }

    @Test
    public void tfCardAndCloudVideosPlayFromTheCloud() throws Exception {
        System.setProperty("standin.camera.dir", tmp.getRoot().getPath());
        // The file sits at cam1/rec1.mp4 under the served folder, the same path the TF start asks
        // for. Its 200000 bytes give the rate loop enough to report a non-zero Kb/s or Mb/s.
        PlaybackHost.file(tmp.getRoot(), "cam1/rec1.mp4", 200_000);
        // Port 0 lets the system pick a free port; the cloud address stored next is built from it.
        server = StandInServer.start(0);
        String cloud = "http://127.0.0.1:" + server.getAddress().getPort();
        MmkvUtils.INSTANCE.put("cloudPlatformAddress", cloud);

        host.module.setVideoType(2); // TF: stream token from the cloud, then through the relay to the camera
        start("cam1/rec1.mp4?ch=1", "tf", "CAM-OID", "");
        // Only a rate with a non-zero leading digit and a K or M unit counts, so "0 b/s" readings
        // don't end the wait.
        waitFor(() -> host.events("getSpeedRate").stream().anyMatch(r -> r.toString().matches("[1-9][0-9]* [KM]b/s")));
        assertEquals(Collections.singletonList(1), host.events("getTFVideoPlayStatus"));
        assertEquals(Arrays.asList(1, 2, 3), host.events("getPlayerStatus"));
        assertTrue(host.events("getSpeedRate").stream().anyMatch(r -> r.toString().matches("[1-9][0-9]* [KM]b/s")));
        // No log line outside the player's own tag may carry a token in the clear: the character
        // after "token=" must be an asterisk. (?s) lets the match span several lines.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> !l.tag.equals("IjkPlayerController") // the player's own aside
                && l.msg.matches("(?s).*token=[^*].*")));

        // The TF play must be stopped and its 6 seen before the cloud start, which is why the
        // final history reads 1, 2, 3, 6, 1, 2, 3.
        host.module.stopPlayVideo();
        waitFor(() -> host.events("getPlayerStatus").contains(6));
        host.module.setVideoType(3); // cloud: QiNiu record with a plain video URL
        host.module.startViewPlay(1, args("", "cloud", "CAM-OID", "{\"videourl\":\"" + cloud + "/web/tf/cam1/rec1.mp4\"}"),
                host.promise());
        waitFor(() -> host.events("getPlayerStatus").size() >= 7);
        assertEquals(Arrays.asList(1, 2, 3, 6, 1, 2, 3), host.events("getPlayerStatus"));
    }

    @Test
    public void tokenAnswerWithoutItsResultObjectTellsJsThePlayFailed() throws Exception {
        host.module.setVideoType(2);
        // A result that is a string rather than an object must answer JS with a TF status of 0.
        TFVideoPlayResponseListener.getInstance(new ReentrantLock(), null)
                .onSuccess("/api/v3/get-stream-token", new JSONObject().put("result", "busy"));
        assertEquals(Collections.singletonList(0), host.events("getTFVideoPlayStatus"));
    }

    @Test
    public void alarmRecordIsDecryptedAndPlayedFromItsFile() throws Exception {
        System.setProperty("standin.camera.dir", tmp.getRoot().getPath());
        // 30000 zero bytes are encrypted with AES in ECB mode and PKCS5 padding under a session
        // key built from the same device id, MAC and media key the JSON below sends. The module
        // must derive that same key to recover them.
        byte[] clip = new byte[30_000];
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(VideoHelper.getBytesSessionKey("CAM1", "aa:bb", "vk"), "AES"));
        // The file's path under the served folder mirrors the path after /media/ in the video url.
        File alarm = new File(tmp.getRoot(), "cam-alarmvideo.ztehome.com.cn/alarm.mp4");
        alarm.getParentFile().mkdirs();
        Files.write(alarm.toPath(), cipher.doFinal(clip));
        server = StandInServer.start(0);

        host.module.setVideoType(1);
        start("", "alarm", "CAM1", "{\"videourl\":\"http://127.0.0.1:" + server.getAddress().getPort()
                + "/media/cam-alarmvideo.ztehome.com.cn/alarm.mp4\",\"ethMac\":\"aa:bb\",\"cloud_encryptmethod\":1,"
                + "\"cloud_mediakey\":\"vk\"}");
        assertEquals(Arrays.asList(1, 2, 3), host.events("getPlayerStatus"));
        // The file the module last played must hold exactly the original bytes, which shows it
        // decrypted the download before playing.
        assertArrayEquals(clip, Files.readAllBytes(new File(VideoPlayParam.getInstance().getLastVideoPlayUrl()).toPath()));
    }
}

/*
 * Drives IOTCameraIJKModule's download methods through the module instance PackageManager builds,
 * with the HttpServer from StandInServer serving files written into a temporary folder. Each test
 * writes media, and sometimes a cover image, into that folder and calls startVideoDownload or the
 * stop, restart and delete methods with a JSON object keyed "0", "1" and so on. It then polls the
 * events emitted on the module's ReactContext until the expected getDownloadStatus,
 * getDownloadToast or getSdcardVideo entries appear. The download singletons are reset before each
 * test, and album and cache folders are checked afterwards for the saved bytes.
 */
package cn.com.talletia.rn.bridge.rnutils.sl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import cn.com.talletia.android.util.MmkvUtils;
import cn.com.talletia.rn.bridge.rnmodel.sl.IOTCameraIJKModule;
import cn.com.talletia.rn.bridge.rnpackage.PackageManager;
import cn.com.talletia.rn.bridge.rnutils.sl.tfquery.controller.RsyncController;
import cn.com.talletia.rn.bridge.rnutils.sl.video.VideoHelper;
import cn.com.talletia.rn.bridge.rnutils.sl.video.VideoPlayParam;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.qiniudownload.QiNiuVideoDownloadHelper;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.qiniudownload.database.QiNiuVideoDownloadDBHelper;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.vtcpdownload.bean.VTCPVideoBean;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.vtcpdownload.database.VTCPVideoDownloadDBHelper;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.videolan.libijk.VideoDownloadBean;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import standin.StandInServer;

/** The download methods of IOTCameraIJKModule as the React Native host calls them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class VideoDownloadTest {
    /**
     * Started once for the whole class with 0 as its port; base() reads the port it actually
     * bound.
     */
    private static HttpServer server;
    /**
     * Folder the server serves from; its path reaches the server only through the
     * standin.camera.dir system property, set before start.
     */
    private static File dir;
    private IOTCameraIJKModule module;
    private ReactApplicationContext context;
    /**
     * Copy-on-write so the test thread can read the list while module callbacks, which can run on
     * other threads, add to it.
     */
    private final List<Object> answers = new CopyOnWriteArrayList<>();
    /**
     * A single value is stored as itself and several as a list: a callback given 1 adds 1, and one
     * given "{}" and 0 adds the list ["{}", 0], the forms the assertions compare against.
     */
    private final Callback callback = values -> answers.add(values.length == 1 ? values[0] : Arrays.asList(values));

    @BeforeClass
    public static void startServer() throws Exception {
        dir = Files.createTempDirectory("standin-camera").toFile();
        System.setProperty("standin.camera.dir", dir.getPath());
        server = StandInServer.start(0);
    }

    @Before
    public void host() throws Exception {
        // a new app start: the download singletons are made again from this test's application
        clear(QiNiuVideoDownloadUtil.class, "qiNiuVideoDownloadUtil");
        clear(QiNiuVideoDownloadHelper.class, "qiNiuVideoDownloadHelper");
        clear(RsyncController.class, "controller");
        // The shared VideoPlayParam singleton is cleared so no device id from an earlier test
        // carries over.
        VideoPlayParam.getInstance().setDevId(null);
        // The cloud platform address points at the local server, so requests built from it reach
        // the same server as the video URLs.
        MmkvUtils.INSTANCE.put("cloudPlatformAddress", base());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        context = new ReactApplicationContext(activity.getApplication());
        // onHostResume attaches the built activity to the context as its current activity before
        // the module is made.
        context.onHostResume(activity);
        // The module is taken by its React name from the packages' createNativeModules, so it is
        // built the way the host builds it; get() fails the test if no module has that name.
        module = (IOTCameraIJKModule) PackageManager.getRNPackages().stream()
                .flatMap(p -> p.createNativeModules(context).stream())
                .filter(m -> m.getName().equals("IOTCameraIJKModule")).findFirst().get();
    }

    @Test
    public void cloudVideoReachesTheAlbumWithProgressCoverAndDuplicateToast() throws Exception {
        // put seeds its bytes from the size, so the returned array is the exact content expected
        // in the album.
        byte[] data = put("cloud.mp4", 400_000);
        // An 8 by 6 PNG; the addr field below points the entry's cover at it.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 6, 1), "png", new File(dir, "cover.png"));
        String json = videos(video("CAM1", 0, 1_700_000_000_000L).put("videourl", base() + "/media/cloud.mp4?kbps=200")
                .put("addr", base() + "/media/cover.png").put("cloud_encryptmethod", 1).put("cloud_mediakey", "mk"));

        module.startVideoDownload(0, json);
        // The second start is made only once state 2 has been reported, so the first entry is
        // already in the list when it arrives.
        await(() -> entryStates().contains(2));
        // The repeated start is answered with a getDownloadToast event, whose payload is checked
        // below with toastType 0.
        module.startVideoDownload(0, json);
        await(() -> !events("getDownloadToast").isEmpty());
        await(() -> finished());

        assertEquals("{\"videoStartTime\":\"1700000000000\",\"videoType\":0,\"toastType\":0}",
                events("getDownloadToast").get(0));
        assertTrue(statuses().stream().anyMatch(s -> s.has("0") && s.optJSONObject("0").optInt("progress") > 0
                && s.optJSONObject("0").optInt("progress") < 100));
        assertTrue(statuses().stream().anyMatch(s -> s.has("0") && s.optJSONObject("0").has("localPicPath")));
        assertArrayEquals(data, Files.readAllBytes(albumFiles("CAM1").get(0).toPath()));
        // The cover fetched into the cache folder must not remain there as a .jpg once the video
        // is finished.
        assertEquals(0, new File(FileUtil.getCachePath(context)).listFiles((d, n) -> n.endsWith(".jpg")).length);
    }

    @Test
    public void alarmVideoIsDecryptedIntoTheAlbum() throws Exception {
        byte[] plain = new byte[300_000];
        new Random(2).nextBytes(plain);
        // The file is encrypted with AES in ECB mode under the key getBytesSessionKey derives from
        // the device id, the ethMac value and videoKey, the same three values the request carries,
        // so the module must derive the same key to recover plain.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(VideoHelper.getBytesSessionKey("CAM2", "aa:bb", "vk"), "AES"));
        Files.write(new File(dir, "alarm.mp4").toPath(), cipher.doFinal(plain));
        ByteArrayOutputStream album = new ByteArrayOutputStream();
        // Album output goes through MediaStore here, so a stream is registered on the shadow
        // content resolver for video row 1, and the bytes written there are compared with plain.
        Uri videos = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        shadowOf(context.getContentResolver()).registerOutputStream(Uri.parse(videos + "/1"), album);

        module.startVideoDownload(0, videos(video("CAM2", 2, 1_700_000_100_000L)
                .put("videourl", base() + "/media/alarm.mp4").put("encryptmethod", 1).put("videoKey", "vk")));
        await(() -> finished());

        assertArrayEquals(plain, album.toByteArray());
        // The first insert's RELATIVE_PATH must equal FileUtil.getDCIMPath for the device.
        assertEquals(FileUtil.getDCIMPath("CAM2"), shadowOf(context.getContentResolver()).getInsertStatements()
                .get(0).getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(statuses().stream().anyMatch(s -> s.has("0") && s.optJSONObject("0").optInt("progress") == 100));
    }

    @Test
    public void tfCardVideoComesThroughStreamTokenAndRelay() throws Exception {
        byte[] data = put("tf1.mp4", 200_000);

        // A videoType 1 entry carries a path instead of a videourl; the file named there must
        // still reach the album byte for byte.
        module.startVideoDownload(0, videos(video("CAM3", 1, 1_700_000_200_000L).put("path", "tf1.mp4?ch=1")));
        await(() -> finished());

        assertArrayEquals(data, Files.readAllBytes(albumFiles("CAM3").get(0).toPath()));
    }

    @Test
    public void stopRestartDeleteOneAndDeleteSeveralAnswerTheirCallbacks() throws Exception {
        put("long.mp4", 1_000_000);
        String one = videos(video("CAM4", 0, 1_700_000_300_000L).put("videourl", base() + "/media/long.mp4?kbps=200").put("cloud_mediakey", "mk"));
        module.startVideoDownload(0, one);
        await(() -> entryStates().contains(2));

        module.stopVideoDownload(0, one, callback);
        await(() -> answers.size() == 1);
        // After stop the entry's last reported state is 9, and the callback has answered once.
        assertEquals(9, lastEntryState());
        module.restartVideoDownload(0, one, callback);
        await(() -> answers.size() == 2 && lastEntryState() == 2);
        module.deleteVideoDownload(0, one, callback);
        await(() -> answers.size() == 3);
        // Stop, restart and delete each answered 1.
        assertEquals(Arrays.asList(1, 1, 1), answers);
        // With the only entry deleted, the last status event is "{}", the empty list.
        assertEquals("{}", events("getDownloadStatus").get(events("getDownloadStatus").size() - 1));

        // Two entries of the same device and file that differ only in ts, sent as "0" and "1".
        JSONObject two = new JSONObject(videos(video("CAM4", 0, 1_700_000_400_000L).put("videourl", base() + "/media/long.mp4?kbps=200")
                .put("cloud_mediakey", "mk"))).put("1", video("CAM4", 0, 1_700_000_500_000L)
                .put("videourl", base() + "/media/long.mp4?kbps=200").put("cloud_mediakey", "mk"));
        module.startVideoDownload(0, two.toString());
        // Waits until entry "1" has been reported, so deleteVideosDownload finds both entries
        // listed.
        await(() -> statuses().stream().anyMatch(s -> s.has("1")));
        module.deleteVideosDownload(0, two.toString(), callback);
        await(() -> answers.size() == 4);
        // The pause gives work still running from before the delete time to end before the list is
        // read back.
        Thread.sleep(500);
        module.getAllDownloadJsonString(0, callback);
        // answers.get(4) is the getAllDownloadJsonString answer, the empty list "{}" with 0;
        // answers.get(3) is the deleteVideosDownload answer.
        assertEquals(Arrays.asList("{}", 0), answers.get(4));
        assertEquals(1, answers.get(3));
        // list() counts names that start with a dot too, so no partial file is left in the album
        // either.
        assertEquals(0, new File(FileUtil.getAlbumPath("CAM4")).list().length);
    }

    @Test
    public void listIsRestoredFromTheDatabaseWithTheCountStillToDo() throws Exception {
        // A partial file is named with a leading dot in the album folder; albumFiles skips such
        // names.
        File partial = new File(FileUtil.getAlbumPath("CAM5"), ".1.mp4");
        partial.getParentFile().mkdirs();
        Files.write(partial.toPath(), new byte[10]);
        // A saved row in state 2 at progress 40 whose file is the partial one.
        VideoDownloadBean row = new VideoDownloadBean();
        row.setVideoId("CAM5_020231114221320");
        row.setStartTime("1700000000000");
        row.setDownloadFilePath(partial.getPath());
        row.setDownloadState(2);
        row.setDownloadProgress(40);
        new QiNiuVideoDownloadDBHelper(context).insert(row);

        // Restoring the list from the database must report this row with state 9 and progress 0
        // and remove its partial file, as asserted below.
        module.initVideoDownloadList(0, "{}");
        await(() -> !statuses().isEmpty());
        // Asked with 1, the answer must be that same status string paired with 1.
        module.getAllDownloadJsonString(1, callback);

        JSONObject entry = statuses().get(0).getJSONObject("0");
        assertEquals(9, entry.getInt("state"));
        assertEquals(0, entry.getInt("progress"));
        assertFalse(partial.exists());
        assertEquals(Arrays.asList(statuses().get(0).toString(), 1), answers.get(0));
    }

    @Test
    public void videosNotRunningOrNotListedGetToastsAndZeroAnswers() throws Exception {
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 6, 1), "png", new File(dir, "cover.png"));
        // none.mp4 is never written into dir; the entry reaches state 5 while its cover is still
        // served.
        String missing = videos(video("CAM6", 0, 1_700_000_600_000L).put("videourl", base() + "/media/none.mp4")
                .put("cloud_mediakey", "mk").put("addr", base() + "/media/cover.png"));
        module.startVideoDownload(0, missing);
        await(() -> entryStates().contains(5));
        module.stopVideoDownload(0, missing, callback);
        await(() -> answers.size() == 1);
        // A ts that no started entry has, so the four calls below find nothing listed.
        String unknown = videos(video("CAM6", 0, 1_600_000_000_000L));
        module.stopVideoDownload(0, unknown, callback);
        module.deleteVideoDownload(0, unknown, callback);
        module.restartVideoDownload(0, unknown, callback);
        module.deleteVideosDownload(0, unknown, callback);
        // Across the five calls there are three callback answers, all 0, and three toasts whose
        // toastType values, sorted, are 1, 1 and 2.
        await(() -> answers.size() == 3 && events("getDownloadToast").size() == 3);

        assertEquals(Arrays.asList(0, 0, 0), answers);
        // The regex keeps only the digit after "toastType":, so a payload ending in "toastType":2}
        // becomes 2.
        assertEquals(Arrays.asList(1, 1, 2), events("getDownloadToast").stream()
                .map(t -> Integer.valueOf(((String) t).replaceAll(".*\"toastType\":(\\d).*", "$1"))).sorted().collect(Collectors.toList()));
        // Restarting the failed entry is answered with 1, and the entry then reports state 5
        // again.
        module.restartVideoDownload(0, missing, callback);
        await(() -> answers.size() == 4);
        assertEquals(1, answers.get(3));
        await(() -> lastEntryState() == 5); // failed again at the same progress
    }

    @Test
    public void aDownloadThatFailsAgainAfterItsRestartIsShownFailed() throws Exception {
        // a file stands where the camera's album folder goes, so the download file can't be made
        File album = new File(FileUtil.getAlbumPath("CAM9"));
        album.getParentFile().mkdirs();
        Files.write(album.toPath(), new byte[1]);
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 6, 1), "png", new File(dir, "cover.png"));
        String blocked = videos(video("CAM9", 0, 1_700_000_900_000L).put("videourl", base() + "/media/none.mp4")
                .put("cloud_mediakey", "mk").put("addr", base() + "/media/cover.png"));
        module.startVideoDownload(0, blocked);
        File cache = new File(FileUtil.getCachePath(context));
        // Waits for state 5 and for exactly one non-empty .jpg in the cache, the cover, before
        // restarting.
        await(() -> lastEntryState() == 5 && cache.listFiles((d, n) -> n.endsWith(".jpg") && new File(d, n).length() > 0).length == 1);
        Thread.sleep(300); // the cover's own report, which finds nothing new
        module.restartVideoDownload(0, blocked, callback);
        await(() -> answers.size() == 1);
        // Both the reported state and the saved database row must read 5 after the restart.
        await(() -> lastEntryState() == 5 && new QiNiuVideoDownloadDBHelper(context).query().get(0).getDownloadState() == 5);
        // The blocking file is removed so the CAM9 album path is free again.
        album.delete();
    }

    @Test
    @Config(instrumentedPackages = "cn.com.talletia.rn.bridge.rnutils.sl.QiNiuVideoDownloadUtil") // a clock that stands still
    public void twoVideosOfOneDeviceStartedInOneMillisecondKeepTheirOwnFiles() throws Exception {
        byte[] a = put("a8.mp4", 300_000), b = put("b8.mp4", 200_000);
        // Both CAM8 entries go in one startVideoDownload call while the clock stands still; each
        // must still end as its own album file.
        module.startVideoDownload(0, new JSONObject(videos(video("CAM8", 0, 1_700_000_800_000L).put("videourl", base() + "/media/a8.mp4")
                .put("cloud_mediakey", "mk"))).put("1", video("CAM8", 0, 1_700_000_900_000L)
                .put("videourl", base() + "/media/b8.mp4").put("cloud_mediakey", "mk")).toString());
        await(() -> finished() && albumFiles("CAM8").size() == 2);

        List<File> files = new ArrayList<>(albumFiles("CAM8"));
        // The files are 300000 and 200000 bytes, so sorting by length puts b's copy first and a's
        // second.
        files.sort(java.util.Comparator.comparingLong(File::length));
        assertArrayEquals(b, Files.readAllBytes(files.get(0).toPath()));
        assertArrayEquals(a, Files.readAllBytes(files.get(1).toPath()));
    }

    @Test
    public void aCoverThatCannotBeHadLeavesNoEmptyFileToBeTakenLater() throws Exception {
        module.startVideoDownload(0, videos(video("CAM7", 0, 1_700_000_700_000L).put("videourl", base() + "/media/none.mp4")
                .put("cloud_mediakey", "mk").put("addr", base() + "/media/none.png")));
        await(() -> entryStates().contains(5));
        // After the cover request fails, no .jpg, empty or not, may remain in the cache.
        await(() -> new File(FileUtil.getCachePath(context)).list((d, n) -> n.endsWith(".jpg")).length == 0);
    }

    @Test
    public void malformedRequestsThrowNothingOnThePoolThread() throws Exception {
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Collects exceptions thrown on any thread that has no handler of its own, such as pool
        // threads; the previous handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
        try {
            // An entry that is a number instead of an object, then a JSON text that does not
            // parse.
            module.startVideoDownload(0, "{\"0\":1}");
            module.deleteVideosDownload(0, "[", callback);
            await(() -> answers.size() == 1);
            // Leaves time for a late failure on a pool thread to reach the handler before thrown
            // is checked.
            Thread.sleep(300);
            assertEquals(Arrays.asList(0), answers);
            assertEquals("[]", thrown.toString());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    @Config(instrumentedPackages = "cn.com.talletia.rn.bridge.rnutils.sl.tfquery.controller")
    public void rsyncWatchdogCancelsASyncPastThirtySecondsAndLetsAStoppedOneBe() throws Exception {
        // Instrumenting the controller package lets ShadowSystemClock.advanceBy move the time the
        // controller reads.
        RsyncController controller = RsyncController.getInstance();
        controller.getRsync("user", 1);
        Thread.sleep(600);
        controller.stopRsync();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        Thread.sleep(600);
        // A sync stopped before the 31 seconds pass emits no getSdcardVideo event.
        assertTrue(events("getSdcardVideo").isEmpty());

        controller.getRsync("user", 1);
        Thread.sleep(600);
        assertTrue(controller.isRsyncStart());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        // A sync left running past thirty seconds is ended: it emits "[]" on getSdcardVideo,
        // isRsyncStart turns false and isDaemonStopRsync true.
        await(() -> !events("getSdcardVideo").isEmpty());
        assertEquals("[]", events("getSdcardVideo").get(0));
        assertFalse(controller.isRsyncStart());
        assertTrue(controller.isDaemonStopRsync());
    }

    @Test
    public void vtcpRecordsAreStoredReadUpdatedAndDeleted() {
        VTCPVideoDownloadDBHelper db = new VTCPVideoDownloadDBHelper(RuntimeEnvironment.getApplication());
        ArrayList<VTCPVideoBean> beans = new ArrayList<>();
        for (String id : new String[]{"v1", "v2", "v3"}) {
            VTCPVideoBean bean = new VTCPVideoBean();
            bean.setVideoId(id);
            bean.setDevId("CAM1");
            bean.setPicIsDownloaded(true);
            beans.add(bean);
        }
        // Two rows go in through insertList and one through insert; after v1's update, v2's delete
        // and v3's deleteList only v1 remains, with progress 55 and picIsDownloaded still true.
        db.insertList(new ArrayList<>(beans.subList(0, 2)));
        db.insert(beans.get(2));
        beans.get(0).setDownloadProgress(55);
        db.update(beans.get(0));
        db.delete(beans.get(1));
        db.deleteList(new ArrayList<>(beans.subList(2, 3)));

        List<VTCPVideoBean> rows = db.query(null);
        assertEquals(1, rows.size());
        assertEquals("v1", rows.get(0).getVideoId());
        assertEquals(55, rows.get(0).getDownloadProgress());
        assertTrue(rows.get(0).isPicIsDownloaded());
    }

    private static String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Seeding Random with the size makes the content repeatable, so two files of the same size
     * hold the same bytes.
     */
    private static byte[] put(String name, int size) throws Exception {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        Files.write(new File(dir, name).toPath(), data);
        return data;
    }

    /**
     * Every entry shares the same ethMac and durationts; oid, videoType and ts vary, and ts is
     * what tells two entries of one device apart here.
     */
    private static JSONObject video(String oid, int type, long ts) throws Exception {
        return new JSONObject().put("oid", oid)
                .put("videoType", type).put("ts", ts).put("ethMac", "aa:bb").put("durationts", 10);
    }

    /**
     * Wraps one entry under key "0", the shape the module's list methods take.
     */
    private static String videos(JSONObject video) throws Exception {
        return new JSONObject().put("0", video).toString();
    }

    private static List<File> albumFiles(String oid) {
        // Names starting with a dot are left out so partial files are not counted; a missing
        // folder gives an empty list.
        File[] files = new File(FileUtil.getAlbumPath(oid)).listFiles((d, n) -> !n.startsWith("."));
        return files == null ? new ArrayList<>() : Arrays.asList(files);
    }

    private static void clear(Class<?> type, String name) throws Exception {
        // getDeclaredField throws if the named static field does not exist; setting it to null
        // lets the next use build the object again.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    private List<Object> events(String name) {
        // Reads from IOTCameraIJKModule.rnCtx rather than the test's own context, keeping emission
        // order.
        return ((ReactContext) IOTCameraIJKModule.rnCtx).getEmittedEvents().stream().filter(e -> e.name.equals(name))
                .map(e -> e.data).collect(Collectors.toList());
    }

    private List<JSONObject> statuses() {
        List<JSONObject> list = new ArrayList<>();
        for (Object data : events("getDownloadStatus")) {
            try {
                // A payload that is not a JSON object fails the test through AssertionError.
                list.add(new JSONObject((String) data));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        return list;
    }

    private List<Integer> entryStates() {
        // States of entry "0" in emission order; statuses without that key, such as "{}", are
        // skipped.
        return statuses().stream().filter(s -> s.has("0")).map(s -> s.optJSONObject("0").optInt("state"))
                .collect(Collectors.toList());
    }

    private int lastEntryState() {
        List<Integer> states = entryStates();
        // Gives -1 before any status has held entry "0", so waits for a particular state keep
        // polling.
        return states.isEmpty() ? -1 : states.get(states.size() - 1);
    }

    /** True once the list, after having held the downloads, is empty again and their videos are in the album. */
    private boolean finished() {
        List<Object> all = events("getDownloadStatus");
        // The last status must be the literal "{}" and some earlier one must have held entry "0",
        // so an empty list from before any entry was added does not count.
        return !all.isEmpty() && "{}".equals(all.get(all.size() - 1)) && statuses().stream().anyMatch(s -> s.has("0"));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for up to 15 s, idling the main looper on each turn so work posted
        // there runs; the looper is idled once more before the last check.
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("waited 15 s", condition.getAsBoolean());
    }
}

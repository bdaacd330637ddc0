/*
 * Exercises the camera module's album features from end to end: snapshots, starting, stopping and
 * cancelling recordings, and listing, deleting and sharing the files kept under
 * DCIM/smartHome/<camera>. Each test plays a 4096-byte clip through a CameraHost that shows the
 * player view. It then calls a module method with an Answers callback and reads the callback's
 * first argument with answers.next(). setUp empties every camera folder, because the album path is
 * the same for every test in the process, and tearDown clears FileProvider's cached roots.
 * DeviceStandIns shadows replace the media scanner and TextureView, and one test swaps in a slower
 * TextureView.
 */
package cn.com.talletia.rn.bridge.rnmodel.sl;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.TextureView;

import androidx.core.content.FileProvider;

import cn.com.talletia.rn.bridge.rnutils.sl.FileUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import standin.MediaStoreProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceStandIns.Scanner.class, DeviceStandIns.Texture.class})
public class CameraAlbumTest {
    private CameraHost host;
    // Answers are consumed in call order, so a call whose answer a test ignores still needs its
    // answers.next() to keep later reads in step.
    private final CameraHost.Answers answers = new CameraHost.Answers();
    private File clip;

    @Before
    public void setUp() throws Exception {
        // Gives the content resolver a provider under the media authority, which the album's
        // inserts and scans go to.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        host = new CameraHost("IJKReactVideo");
        // album("") is the folder that holds every camera's folder. It does not exist on the first
        // run, so listFiles gives null and the loop runs over an empty array.
        File[] albums = new File(album("")).listFiles();
        for (File dir : albums == null ? new File[0] : albums) {
            for (File file : dir.listFiles()) {
                // Only the files are removed and the folders stay, which keeps counts such as
                // videos("cam1") exact for each test.
                file.delete();
            }
        }
        // The recording test checks the saved video's length against these 4096 bytes.
        clip = File.createTempFile("clip", ".mp4");
        Files.write(clip.toPath(), new byte[4096]);
    }

    @After
    public void tearDown() throws Exception {
        // FileProvider keeps its roots for the process, Robolectric gives each test other storage
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    // album("cam1") gives BASE_PATH + "DCIM/smartHome/cam1/". The trailing slash makes startsWith
    // match only that folder, not one such as cam10.
    private String album(String dir) {
        return FileUtil.BASE_PATH + "DCIM/smartHome/" + dir + "/";
    }

    @Test
    public void snapshotIsAJpegInTheAlbum() throws Exception {
        host.play(clip.getPath());
        host.module.catchIJKVideoPicture("cam1", answers);
        String path = (String) answers.next();
        assertTrue(path, path.startsWith(album("cam1")) && path.endsWith(".jpg"));
        byte[] jpeg = Files.readAllBytes(new File(path).toPath());
        // The first two bytes are checked against the JPEG start marker, so a file that only has a
        // .jpg name would fail.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    @Test
    public void recordingGoesToTheAlbumAndItsCoverToTheCache() throws Exception {
        host.play(clip.getPath());
        host.module.startIJKRecordVideo("cam1", answers);
        // Start answers 1 when recording begins and 0 when it is refused.
        assertEquals(1, answers.next());
        CameraHost.idle(0.3);
        host.module.stopIJKRecordVideo("cam1", answers);
        // Stop answers the path of a cover picture outside the album, and its base name is the
        // video's name.
        String cover = (String) answers.next();
        assertTrue(cover, new File(cover).exists() && cover.endsWith(".jpg"));
        String name = new File(cover).getName().replace(".jpg", ".mp4");
        // The album video has the clip's 4096 bytes, under the cover's base name with .mp4.
        assertEquals(4096, new File(album("cam1") + name).length());
        host.module.deleteTmpPic(cover);
        assertFalse(new File(cover).exists());
    }

    private int videos(String dir) {
        // Counts only .mp4 files, so covers and snapshots are not counted; a folder that does not
        // exist counts 0.
        File[] files = new File(album(dir)).listFiles((d, name) -> name.endsWith(".mp4"));
        return files == null ? 0 : files.length;
    }

    @Test
    public void recordingRules() throws Exception {
        host.module.startIJKRecordVideo("cam1", answers);
        // The refusals come first: starting before play, starting twice, cancelling with nothing
        // recorded, and stopping with nothing recorded, which answers "" instead of a path.
        assertEquals("not playing", 0, answers.next());
        host.play(clip.getPath());
        host.module.startIJKRecordVideo("cam1", answers);
        assertEquals(1, answers.next());
        host.module.startIJKRecordVideo("cam1", answers);
        assertEquals("already recording", 0, answers.next());
        host.module.cancelIJKRecordVideo(answers);
        assertEquals(1, answers.next());
        host.module.cancelIJKRecordVideo(answers);
        assertEquals("nothing to cancel", 0, answers.next());
        host.module.stopIJKRecordVideo("cam1", answers);
        assertEquals("nothing to stop", "", answers.next());

        host.module.startIJKRecordVideo("cam1", answers);
        answers.next();
        CameraHost.idle(0.2);
        // Stopping under another camera's id answers "", and the recording is saved in neither
        // folder.
        host.module.stopIJKRecordVideo("cam2", answers);
        assertEquals("another camera's folder", "", answers.next());
        assertEquals(0, videos("cam1") + videos("cam2"));

        host.module.startIJKRecordVideo("cam1", answers);
        answers.next();
        CameraHost.idle(0.2);
        // Shutting down the camera while it records saves the recording to that camera's folder.
        host.module.cameraShutdown("cam1", false);
        assertEquals("saved at shutdown", 1, videos("cam1"));
    }

    /** A cover grab that takes a while, as on a busy device. */
    @Implements(TextureView.class)
    public static class SlowTexture extends DeviceStandIns.Texture {
        @Implementation
        protected Bitmap getBitmap(int width, int height) {
            // 300 ms is far longer than the gap between start and stop in the test below, so the
            // stop arrives while the cover grab is still running.
            SystemClock.sleep(300);
            return Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        }

        @Implementation
        protected Bitmap getBitmap() {
            // The no-argument form delegates so that both grab paths are slow.
            return getBitmap(8, 6);
        }
    }

    @Test
    @Config(shadows = SlowTexture.class)
    public void aRecordingStoppedWhileItsCoverIsGrabbedKeepsThatCover() throws Exception {
        host.play(clip.getPath());
        host.module.startIJKRecordVideo("cam1", answers);
        answers.next();
        // There is no idle between start and stop, so the stop lands during the 300 ms grab.
        host.module.stopIJKRecordVideo("cam1", answers);
        String cover = (String) answers.next();
        assertTrue(cover, cover.endsWith(".jpg"));
        assertEquals(1, videos("cam1"));
        host.module.stopPlayVideo(); // as below, for the shared play pool
        CameraHost.idle(0.2);
    }

    @Test
    public void aRecordingTheAlbumCannotTakeIsKept() throws Exception {
        // the storage is full: writing the album's first video entry fails
        shadowOf(host.context.getContentResolver()).registerOutputStream(Uri.parse(
                MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) + "/1"), new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("no space left");
            }
        });
        host.play(clip.getPath());
        host.module.startIJKRecordVideo("cam1", answers);
        answers.next();
        CameraHost.idle(0.2);
        host.module.stopIJKRecordVideo("cam1", answers);
        // The failed copy answers "" as no saved path.
        assertEquals("nothing saved", "", answers.next());
        // The recording stays behind as exactly one .mp4 in the cache folder.
        assertEquals(1, new File(FileUtil.getCachePath(host.context)).listFiles((d, n) -> n.endsWith(".mp4")).length);
        host.module.stopPlayVideo(); // its rate loop leaves the shared play pool to the later tests
        CameraHost.idle(0.2);
    }

    @Test
    public void albumListsPicturesThenVideosAndDeletes() throws Exception {
        host.play(clip.getPath());
        host.module.catchIJKVideoPicture("cam1", answers);
        String picture = (String) answers.next();
        host.module.startIJKRecordVideo("cam1", answers);
        answers.next();
        CameraHost.idle(0.2);
        host.module.stopIJKRecordVideo("cam1", answers);
        answers.next();
        host.module.queryLocalPictureAndVideo("cam1", answers);
        // The answer is a JSON array of objects with path, type and surfacePath, in which pictures
        // (type 0) come before videos (type 1).
        JSONArray list = JSON.parseArray((String) answers.next());
        assertEquals(2, list.size());
        assertEquals(picture, list.getJSONObject(0).getString("path"));
        assertEquals(0, list.getJSONObject(0).getIntValue("type"));
        assertEquals(1, list.getJSONObject(1).getIntValue("type"));
        String video = list.getJSONObject(1).getString("path");
        // For a local video, surfacePath is the video's own path.
        assertEquals(video, list.getJSONObject(1).getString("surfacePath"));

        host.module.deleteLocalPictureAndVideo(video, answers);
        assertEquals(1, answers.next());
        assertFalse(new File(video).exists());
        host.module.queryLocalPictureAndVideo("cam1", answers);
        // After the delete, only the snapshot remains in the list.
        assertEquals(1, JSON.parseArray((String) answers.next()).size());
    }

    @Test
    public void aFileTheScannerCannotIndexIsDeleted() throws Exception {
        ShadowContentResolver.registerProviderInternal("media", null); // the scanner answers no uri
        new File(album("cam1")).mkdirs();
        File video = new File(album("cam1") + "1.mp4");
        Files.write(video.toPath(), new byte[8]);
        // The delete still answers 1 and removes the file when the scanner gives no uri.
        host.module.deleteLocalPictureAndVideo(video.getPath(), answers);
        assertEquals(1, answers.next());
        assertFalse(video.exists());
    }

    private Intent shared(String json) {
        host.module.shareMediaContent(json);
        // Sharing may finish after the call returns, so the test polls about 100 times 20 ms for a
        // started activity.
        for (int i = 0; i < 100; i++) {
            CameraHost.idle(0.02);
            Intent chooser = shadowOf(host.activity).getNextStartedActivity();
            if (chooser != null) {
                assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
                // The chooser wraps the actual send intent in EXTRA_INTENT.
                return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            }
        }
        throw new AssertionError("nothing shared");
    }

    @Test
    public void shareHandsAlbumFilesOutThroughTheFileProvider() throws Exception {
        // This is the content root the FileProvider maps the album to, so cam1/2.mp4 becomes
        // prefix + "2.mp4".
        String prefix = "content://com.welvitor.zlife.fttr.fileprovider/camera_album/cam1/";
        new File(album("cam1")).mkdirs();
        Files.write(new File(album("cam1") + "1.jpg").toPath(), new byte[8]);
        Files.write(new File(album("cam1") + "2.mp4").toPath(), new byte[8]);
        Intent one = shared("[{\"url\":\"" + album("cam1") + "2.mp4\",\"type\":1}]");
        assertEquals(Intent.ACTION_SEND, one.getAction());
        assertEquals("video/*", one.getType());
        assertEquals(Uri.parse(prefix + "2.mp4"), one.getParcelableExtra(Intent.EXTRA_STREAM));

        Intent two = shared("[{\"url\":\"" + album("cam1") + "1.jpg\",\"type\":0},{\"url\":\""
                + album("cam1") + "2.mp4\",\"type\":1}]");
        // Two items go out together with ACTION_SEND_MULTIPLE, and their streams keep the order of
        // the JSON array.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, two.getAction());
        assertEquals(Uri.parse(prefix + "1.jpg"), two.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0));
        assertEquals(2, two.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }
}

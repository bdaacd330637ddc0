/*
 * Tests the React image views and the video cover cache. GlideImageView loads pictures from a
 * local StandInServer, decrypting those marked encrypted with a session key. LocalImageView shows
 * album pictures and the covers of local videos, and those covers are cached and deleted with
 * their video. Every picture or video frame has its own width-to-height ratio, so each check
 * compares the ratio of the drawable shown. Helpers create the view with its imageData prop, then
 * wait for a drawable to appear or change.
 */
package cn.com.talletia.rn.bridge.rnmodel.sl;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import cn.com.talletia.rn.bridge.rnutils.sl.FileUtil;
import cn.com.talletia.rn.bridge.rnutils.sl.VideoCoverLoadUtil;
import cn.com.talletia.rn.bridge.rnutils.sl.coverload.VideoCoverLoadManager;
import cn.com.talletia.rn.bridge.rnutils.sl.coverload.bean.CoverBean;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.sun.net.httpserver.HttpServer;
import com.welvitor.homecare.utils.CameraUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import standin.MediaStoreProvider;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceStandIns.Scanner.class})
public class CameraImageViewTest {
    {
        // one app per process: the cover manager made over an earlier test's context goes
        if (VideoCoverLoadUtil.getInstance() != null) {
            VideoCoverLoadUtil.getInstance().clear();
        }
    }

    // The host shows no player view; each test places the image view as the activity's content
    // itself.
    private final CameraHost host = new CameraHost(null);

    /** The view of the named manager with its imageData prop set as RN sets it (before the view is shown). */
    private ImageView show(String manager, String imageData) throws Exception {
        ViewManager viewManager = host.manager(manager);
        ImageView view = (ImageView) viewManager.createView(1, new ThemedReactContext(host.context, host.activity));
        set(manager, view, imageData);
        host.activity.setContentView(view);
        return view;
    }

    private void set(String manager, ImageView view, String imageData) throws Exception {
        // setImageData is found by reflection, with a ReactImageView and a String, because
        // ViewManager here is untyped; both managers used declare this signature.
        host.manager(manager).getClass().getMethod("setImageData",
                com.facebook.react.views.image.ReactImageView.class, String.class)
                .invoke(host.manager(manager), view, imageData);
    }

    private static File video(File dir, String name, int width) throws Exception {
        File video = new File(dir, name);
        Files.write(video.toPath(), new byte[100]);
        // Gives the metadata retriever a frame at time 0 that is width by 36 pixels, so a width of
        // 64 shows as 16:9.
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 0, Bitmap.createBitmap(width, 36, Bitmap.Config.ARGB_8888));
        return video;
    }

    /** The shape the view shows, once it is the one expected or after 10 s. */
    private static double shows(ImageView view, double expected) {
        // Polls up to 100 times 0.1 s while the ratio differs from the expected one by more than
        // 0.02. It returns the last ratio anyway, so the assertion reports what was shown.
        for (int i = 0; i < 100 && Math.abs(shape(drawn(view, 10)) - expected) > 0.02; i++) {
            CameraHost.idle(0.1);
        }
        return shape(view.getDrawable());
    }

    private static Drawable drawn(ImageView view, double seconds) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        // Returns null if no drawable appears before the deadline, which the wrong-key check
        // relies on.
        while (view.getDrawable() == null && System.currentTimeMillis() < end) {
            CameraHost.idle(0.05);
        }
        return view.getDrawable();
    }

    /** Glide fits the picture to the view, so a picture is told by its shape. */
    private static double shape(Drawable drawable) {
        // For example, a 40 by 30 picture gives 1.33 and a 24 by 12 picture gives 2.
        return (double) drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
    }

    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void glideImageViewShowsPlainAndEncryptedPictures() throws Exception {
        File dir = Files.createTempDirectory("cloud").toFile();
        System.setProperty("standin.camera.dir", dir.getPath());
        // The key is derived from the upper-case oid and MAC. The JSON below sends "oid1" and "
        // aabbccddeeff " with spaces, so the view must trim and upper-case them before deriving
        // the same key.
        byte[] key = CameraUtils.getBytesSessionKey("OID1", "AABBCCDDEEFF", "mk");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        Files.write(new File(dir, "plain.png").toPath(), png(40, 30));
        // Only the bytes of a 24 by 12 PNG are encrypted, so a correct decrypt shows a ratio of 2,
        // and the plain 40 by 30 picture shows 1.33.
        Files.write(new File(dir, "secret.png").toPath(), cipher.doFinal(png(24, 12)));
        HttpServer server = StandInServer.start(0);
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/web/tf/";
            String json = "{\"url\":\"%s\",\"encryptmethod\":%d,\"mediakey\":\"%s\",\"oid\":\"oid1\","
                    + "\"wlanmac\":\" aabbccddeeff \"}";
            Drawable plain = drawn(show("GlideImageView", String.format(json, base + "plain.png", 0, "")), 10);
            assertEquals(40 / 30.0, shape(plain), 0.02);
            Drawable secret = drawn(show("GlideImageView", String.format(json, base + "secret.png", 1, "mk")), 10);
            assertEquals(2, shape(secret), 0.02);
            // With mediakey "x" the key differs, so decryption fails and no drawable appears
            // within 2 s.
            assertNull("wrong key", drawn(show("GlideImageView", String.format(json, base + "secret.png", 1, "x")), 2));
        } finally {
            server.stop(0);
            System.clearProperty("standin.camera.dir");
        }
    }

    @Test
    public void localImageViewShowsPicturesAndVideoCoversThatGoWithTheVideo() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        File album = new File(FileUtil.BASE_PATH + "DCIM/smartHome/cam1");
        album.mkdirs();
        File picture = new File(album, "1.png");
        Files.write(picture.toPath(), png(20, 10));
        // A 20 by 10 picture shows at a ratio of 2.
        assertEquals(2, shape(drawn(show("LocalImageView", picture.getPath()), 10)), 0.02);

        File video = new File(album, "2.mp4");
        Files.write(video.toPath(), new byte[100]);
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 0,
                Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));
        assertEquals(16 / 9.0, shape(drawn(show("LocalImageView", video.getPath()), 10)), 0.02);
        // The cover is cached under the local cover folder with the video's base name and .jpg.
        File cover = new File(FileUtil.getCoverCachePath(host.activity) + "/local/2.jpg");
        assertTrue(cover.exists());

        CameraHost.Answers answers = new CameraHost.Answers();
        host.module.deleteLocalPictureAndVideo(video.getPath(), answers);
        assertEquals(1, answers.next());
        assertFalse(video.exists());
        // Deleting the video through the module also removes its cached cover.
        assertFalse("cover removed with its video", cover.exists());
    }

    @Test
    public void localImageViewShowsTheVideoItIsGivenLast() throws Exception {
        // A temporary folder outside the album is enough for LocalImageView to read the files.
        File dir = Files.createTempDirectory("album").toFile();
        ImageView view = show("LocalImageView", video(dir, "a.mp4", 64).getPath());
        assertEquals(16 / 9.0, shows(view, 16 / 9.0), 0.02);
        File picture = new File(dir, "p.png");
        Files.write(picture.toPath(), png(20, 10));
        set("LocalImageView", view, picture.getPath());
        assertEquals(2, shows(view, 2), 0.02);
        // Detaching and reattaching the view must not bring back the cover of a.mp4 while 3 s of
        // idling pass.
        host.activity.setContentView(new android.view.View(host.activity)); // the row scrolls away and back
        host.activity.setContentView(view);
        CameraHost.idle(3);
        assertEquals("no stale cover", 2, shape(view.getDrawable()), 0.02);
        set("LocalImageView", view, video(dir, "b.mp4", 48).getPath()); // shown already
        assertEquals(16 / 9.0, shows(view, 16 / 9.0), 0.02);
    }

    @Test
    public void cloudVideosHaveCoversOfTheirOwn() throws Exception {
        File dir = Files.createTempDirectory("cloud").toFile();
        VideoCoverLoadManager manager = VideoCoverLoadUtil.getInstance(host.activity).getManager();
        LinkedBlockingQueue<String> covers = new LinkedBlockingQueue<>();
        for (String name : new String[]{"a.mp4", "b.mp4"}) {
            // Both beans are visible cloud videos with the same frame size, so only their cover
            // paths can tell them apart.
            CoverBean bean = new CoverBean();
            bean.setVideoType("cloud");
            bean.setVideoPath(video(dir, name, 64).getPath());
            bean.setVisible(true);
            manager.registerCoverCallback(host.activity, bean, covers::add);
        }
        // Each video's callback gives a different cover path within 10 s.
        assertNotEquals(covers.poll(10, TimeUnit.SECONDS), covers.poll(10, TimeUnit.SECONDS));
        // A cloud video that was never registered has no cover, so the path is "".
        assertEquals("", manager.getCoverPath(host.activity, "cloud", dir + "/c.mp4"));
    }

    @Test
    public void glideImageViewTakesAnUnsetImage() throws Exception {
        // A null imageData must not throw when the view is created and shown.
        show("GlideImageView", null);
    }
}

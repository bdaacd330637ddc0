package cn.com.talletia.rn.bridge.rnmodel.sl;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import cn.com.talletia.rn.bridge.rnutils.sl.FileUtil;
import cn.com.talletia.rn.bridge.rnutils.sl.VideoCoverLoadUtil;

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
import java.lang.reflect.Method;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import standin.MediaStoreProvider;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

    private final CameraHost host = new CameraHost(null);

    /** The view of the named manager with its imageData prop set as RN sets it (before the view is shown). */
    private ImageView show(String manager, String imageData) throws Exception {
        ViewManager viewManager = host.manager(manager);
        ImageView view = (ImageView) viewManager.createView(1, new ThemedReactContext(host.context, host.activity));
        Method setter = viewManager.getClass().getMethod("setImageData",
                com.facebook.react.views.image.ReactImageView.class, String.class);
        setter.invoke(viewManager, view, imageData);
        host.activity.setContentView(view);
        return view;
    }

    private static Drawable drawn(ImageView view, double seconds) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (view.getDrawable() == null && System.currentTimeMillis() < end) {
            CameraHost.idle(0.05);
        }
        return view.getDrawable();
    }

    /** Glide fits the picture to the view, so a picture is told by its shape. */
    private static double shape(Drawable drawable) {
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
        byte[] key = CameraUtils.getBytesSessionKey("OID1", "AABBCCDDEEFF", "mk");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        Files.write(new File(dir, "plain.png").toPath(), png(40, 30));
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
        assertEquals(2, shape(drawn(show("LocalImageView", picture.getPath()), 10)), 0.02);

        File video = new File(album, "2.mp4");
        Files.write(video.toPath(), new byte[100]);
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 0,
                Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));
        assertEquals(16 / 9.0, shape(drawn(show("LocalImageView", video.getPath()), 10)), 0.02);
        File cover = new File(FileUtil.getCoverCachePath(host.activity) + "/local/2.jpg");
        assertTrue(cover.exists());

        CameraHost.Answers answers = new CameraHost.Answers();
        host.module.deleteLocalPictureAndVideo(video.getPath(), answers);
        assertEquals(1, answers.next());
        assertFalse(video.exists());
        assertFalse("cover removed with its video", cover.exists());
    }
}

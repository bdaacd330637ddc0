/*
 * Tests the module's two network checks through a CameraHost that shows no view. The Wi-Fi check
 * answers 0 until the active network has a Wi-Fi transport, and then probes the addresses stored
 * under netCheckAddresses. The online check posts the device list to a local StandInServer, points
 * cloudPlatformAddress at it, and expects a JSON map from each asked id to its online flag. After
 * the server stops, the same call must answer "".
 */
package cn.com.talletia.rn.bridge.rnmodel.sl;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import cn.com.talletia.android.util.MmkvUtils;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraChecksTest {
    private final CameraHost host = new CameraHost(null);
    private final CameraHost.Answers answers = new CameraHost.Answers();

    @Test
    public void wifiCheckProbesTheSetAddresses() throws Exception {
        MmkvUtils.INSTANCE.put("netCheckAddresses", "127.0.0.1");
        host.module.checkCameraWiFi(answers);
        assertEquals("no Wi-Fi: no probe", 0, answers.next());

        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Gives the active network Wi-Fi capabilities; without them the first call answered 0
        // without probing.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        host.module.checkCameraWiFi(answers);
        assertEquals(1, answers.next());
    }

    @Test
    public void onlineCheckReadsTheCloudDeviceList() throws Exception {
        // Port 0 takes any free port, which is read back from the server's address.
        HttpServer server = StandInServer.start(0);
        try {
            String cloud = "http://127.0.0.1:" + server.getAddress().getPort();
            HttpURLConnection post = (HttpURLConnection) new URL(cloud + "/api/device-manage/ztelife2.0/query-list")
                    .openConnection();
            post.setRequestMethod("POST");
            post.setDoOutput(true);
            try (OutputStream out = post.getOutputStream()) {
                // This POST seeds the server with the list the module's query reads back, one
                // entry per sessionId with its online flag.
                out.write("{\"list\":[{\"sessionId\":\"cam1\",\"online\":1},{\"sessionId\":\"cam2\",\"online\":0}]}"
                        .getBytes(StandardCharsets.UTF_8));
            }
            assertEquals(200, post.getResponseCode());
            MmkvUtils.INSTANCE.put("cloudPlatformAddress", cloud);
            host.module.checkCameraOnline("cam1,cam2,cam3", answers);
            // cam3 is not in the list, so it is reported as 0, the same as cam2, which is offline.
            assertEquals("{\"cam1\":1,\"cam2\":0,\"cam3\":0}", answers.next());
        } finally {
            server.stop(0);
        }
        // cloudPlatformAddress still names the stopped server, so the request fails and the answer
        // is "".
        host.module.checkCameraOnline("cam1", answers);
        assertEquals("no cloud answer", "", answers.next());
    }
}

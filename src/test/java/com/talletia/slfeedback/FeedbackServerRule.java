/*
 * Before each test, resets WorkManager onto the current application, marks the active network as
 * validated, points external storage at the folder FeedBackUtils fixed when it was loaded, starts
 * an HTTP server on a free loopback port and sets FeedbackConfig's server address to it. After
 * each test it stops that server. await turns a callback-style manager call into a blocking one
 * for test setup.
 */
package com.talletia.slfeedback;

import com.sun.net.httpserver.HttpServer;
import com.talletia.slfeedback.details.common.FeedbackConfig;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import standin.StandInServer;

/** Starts the stand-in server on loopback and points FeedbackConfig at it; runs manager calls to their end. */
public class FeedbackServerRule extends ExternalResource {
    /**
     * Stopped in after; tests may stop it earlier to make requests fail.
     */
    public HttpServer server;

    @Override
    protected void before() throws Throwable {
        // WorkManager is process-wide: bind it to this test's application (BaseApp keeps the first one).
        java.lang.reflect.Field field = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        field.setAccessible(true);
        field.set(null, null);
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(RuntimeEnvironment.getApplication(), new Configuration.Builder().setMinimumLoggingLevel(android.util.Log.DEBUG).build());
        // The phone is on a working (validated) network, as WorkManager's CONNECTED constraint asks.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        Shadows.shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
        // FeedBackUtils read the external storage folder once, when it was first loaded: keep that one,
        // with the app's external files inside it as on a phone.
        java.nio.file.Path storage = java.nio.file.Paths.get(com.talletia.slfeedback.utils.FeedBackUtils.EXTERNAL_STORAGE_PATH);
        storage.toFile().mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage);
        // Setting EXTERNAL_FILES_DIR as well places the app's external files folders inside the
        // same storage folder.
        ReflectionHelpers.setStaticField(ShadowEnvironment.class, "EXTERNAL_FILES_DIR", storage);
        // Port 0 lets the system pick a free port, which is read back from the bound address.
        server = StandInServer.start(0);
        FeedbackConfig.self().setServerAddress("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @Override
    protected void after() {
        server.stop(0);
    }

    /** The outcome of one callback: the payload on success, else the failure code. */
    public static class Outcome {
        public Object result;
        public int failureCode;
    }

    /**
     * Blocks the calling thread until the first callback, for up to 20 seconds, then throws "no
     * callback". On success failureCode stays 0; on failure result stays null. A request that
     * calls back on the waiting thread can only time out.
     */
    public static Outcome await(Consumer<IFeedBackResponseCallback> request) throws InterruptedException {
        Outcome outcome = new Outcome();
        CountDownLatch done = new CountDownLatch(1);
        request.accept(new IFeedBackResponseCallback() {
            @Override
            public void onSuccess(Object result) {
                outcome.result = result;
                done.countDown();
            }

            @Override
            public void onFailure(int code, String message) {
                outcome.failureCode = code;
                done.countDown();
            }
        });
        if (!done.await(20, TimeUnit.SECONDS)) {
            throw new AssertionError("no callback");
        }
        return outcome;
    }
}

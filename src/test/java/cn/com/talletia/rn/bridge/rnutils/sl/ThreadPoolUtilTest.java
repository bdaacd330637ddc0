/*
 * Checks, under Robolectric, how ThreadPoolUtil hands out its pools. A pool shut down from inside
 * one of its own jobs must be replaced, so the next getter call still runs work. The video-play
 * pool must run three blocking jobs at the same time. IOTCameraIJKModule.threadPoolShutdown must
 * give a new video-play pool while the download pool stays the same instance. Every wait is a
 * CountDownLatch with a five-second limit, so a job that never runs fails the test instead of
 * stalling it.
 */
package cn.com.talletia.rn.bridge.rnutils.sl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import cn.com.talletia.rn.bridge.rnmodel.sl.IOTCameraIJKModule;
import cn.com.talletia.rn.bridge.rnutils.sl.threadpool.base.BaseThreadPool;
import com.facebook.react.bridge.ReactApplicationContext;

/** The pools the camera jobs run on. */
@RunWith(RobolectricTestRunner.class)
public class ThreadPoolUtilTest {

    @Test
    public void aPoolShutDownByOneJobRunsTheNext() throws Exception {
        BaseThreadPool pool = ThreadPoolUtil.getNetCheckThreadPool();
        CountDownLatch shutDown = new CountDownLatch(1);
        pool.execute(() -> {
            pool.shutdown(); // as checkCameraOnline does right after sending
            shutDown.countDown();
        });
        assertTrue(shutDown.await(5, TimeUnit.SECONDS));
        CountDownLatch ran = new CountDownLatch(1);
        // The getter is called again rather than reusing pool, because the shut-down pool must not
        // be the one that receives the next job.
        ThreadPoolUtil.getNetCheckThreadPool().execute(ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void longLoopsDoNotWaitBehindEachOther() throws Exception {
        BaseThreadPool pool = ThreadPoolUtil.getVideoPlayThreadPool(); // progress, rate and a third loop
        // One count per job, so the latch opens only when all three jobs have started while none
        // has returned.
        CountDownLatch allRunning = new CountDownLatch(3);
        CountDownLatch release = new CountDownLatch(1);
        for (int i = 0; i < 3; i++) {
            pool.execute(() -> {
                allRunning.countDown();
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                }
            });
        }
        // The result is kept and asserted only after release opens, so the three blocked jobs end
        // even when the assertion fails.
        boolean together = allRunning.await(5, TimeUnit.SECONDS);
        release.countDown();
        assertTrue(together);
    }

    @Test
    public void threadPoolShutdownGivesNewPoolsButKeepsDownloads() throws Exception {
        BaseThreadPool video = ThreadPoolUtil.getVideoPlayThreadPool();
        // Both pools are taken before threadPoolShutdown runs, so the checks below compare
        // identities from before and after the call.
        BaseThreadPool download = ThreadPoolUtil.getMyDownloadThreadPool();
        new IOTCameraIJKModule(new ReactApplicationContext(RuntimeEnvironment.getApplication())).threadPoolShutdown();
        assertNotSame(video, ThreadPoolUtil.getVideoPlayThreadPool());
        assertEquals(download, ThreadPoolUtil.getMyDownloadThreadPool());
        CountDownLatch ran = new CountDownLatch(1);
        ThreadPoolUtil.getVideoPlayThreadPool().execute(ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }
}

/*
 * Robolectric tests of BaseApp's static LogConfig and of CrashAutoReport. A crash passed to the
 * default uncaught exception handler must leave a log file. crashEventReport must then send that
 * file to a local HTTP server and empty the crash directory, deleting an expired file as well.
 */
package cn.com.talletia.app.ztelogupload;

import cn.com.talletia.app.base.ui.BaseApp;
import cn.com.talletia.router.logupload.LogConfig;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import standin.CloudRoutes;

import static com.talletia.smarthome.ShellTests.await;
import static com.talletia.smarthome.ShellTests.cloud;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The log settings of the app's start, and crash logs kept at a crash and sent at the next start. */
@RunWith(RobolectricTestRunner.class)
public class LogSettingsTest {
    @Test
    public void appStartAppliesTheLogSettings() {
        LogConfig config = BaseApp.logConfig;
        assertEquals("SL", config.getAppName());
        assertEquals("fttr", config.getNamePrefix());
        // 10485760 is 10 × 1024 × 1024 bytes, and 172800 is 48 × 3600 seconds.
        assertEquals(10485760L, config.getMaxFileSize());
        assertEquals(172800L, config.getMaxAliveTime());
        assertFalse(config.isOpenConsole());
    }

    @Test
    public void crashIsKeptThenReportedAndOldLogsAreDropped() throws Exception {
        // The one-slot array lets cloud hand back the server it starts, so the test can stop it.
        HttpServer[] server = new HttpServer[1];
        BaseApp.logConfig.setCrashProdHost(cloud(server, null) + "/");
        CloudRoutes.crashReports.clear();
        // Calling the handler directly records a crash without ending the test thread.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException("boom"));
        File dir = CrashAutoReport.Companion.crashDir(RuntimeEnvironment.getApplication());
        File old = new File(dir, "fttr_1.log");
        // 172801000 ms is 172801 s, one second past the alive time, so this file must be dropped
        // rather than sent.
        assertTrue(old.createNewFile() && old.setLastModified(System.currentTimeMillis() - 172801000L));
        assertEquals(2, dir.listFiles().length);

        new CrashAutoReport().crashEventReport("fttr");
        // Waits for the background upload and cleanup; stopping the server only afterwards keeps
        // the request from being cut off.
        assertTrue(await(() -> dir.listFiles().length == 0));
        server[0].stop(0);
        assertEquals(1, CloudRoutes.crashReports.size());
        // The report begins with the app name and flavor, followed by the exception's first line.
        assertTrue(CloudRoutes.crashReports.get(0).startsWith("app=SL&flavor=fttr\njava.lang.IllegalStateException: boom"));
    }
}

/*
 * Builds SplashActivity under Robolectric in four starting states and checks where it routes. When
 * nothing is stored, it opens SectionedListActivity and finishes. A launch that is not the task
 * root just finishes. With the areaCode flag and a stored choice, it fetches the list from the
 * local server, writes the list to the savedData file, parses it into SectionedListUpdate and
 * opens HomeActivity with the choice as areaData. A failed fetch still opens home, but without
 * areaData and without the file. tearDown stops whichever server a test started through the shared
 * array and clears the shared list.
 */
package com.talletia.smarthome.ui;

import android.content.Intent;

import cn.com.talletia.android.util.MmkvUtils;

import com.sun.net.httpserver.HttpServer;
import com.talletia.smarthome.ui.fttrnode.SectionedListActivity;
import com.talletia.smarthome.ui.home.HomeActivity;
import com.talletia.smarthome.util.SectionedListUpdate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

import standin.CloudRoutes;

import static com.talletia.smarthome.ShellTests.area;
import static com.talletia.smarthome.ShellTests.cloud;
import static com.talletia.smarthome.ShellTests.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start job: the launch screen routes to area selection, or refreshes the area list and goes home. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final HttpServer[] server = new HttpServer[1];

    @After
    public void tearDown() {
        if (server[0] != null) {
            server[0].stop(0);
        }
        // SectionedListUpdate is reached through INSTANCE and lives as long as the process, so its
        // list would otherwise carry into later tests.
        SectionedListUpdate.INSTANCE.setListString("");
    }

    @Test
    public void firstLaunchOpensAreaSelection() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = nextStarted(splash);
        assertEquals(SectionedListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void launchIntoARunningTaskFinishesToShowIt() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class);
        // Set on the activity before setup runs, because the screen finishes during setup itself
        // when it is not the task root.
        shadowOf(controller.get()).setIsTaskRoot(false);
        assertTrue(controller.setup().get().isFinishing());
    }

    @Test
    public void chosenAreaRefreshesListSavesItAndOpensHomeWithAreaData() throws Exception {
        String cloud = cloud(server, null);
        // The list is set after cloud(server, null), because only the port returned there can go
        // into the area's scpDomain.
        String list = "[" + area(cloud, "500000", "重庆") + "]";
        CloudRoutes.setAreaList(list);
        MmkvUtils.INSTANCE.put("cloudPlatformAddress", cloud);
        // The choice is kept in the stationChoice store under the key choice, and home receives
        // exactly this string as areaData.
        MmkvUtils.INSTANCE.put("choice", "{\"areaCode\":\"500000\"}", "stationChoice");
        MmkvUtils.INSTANCE.put("areaCode", true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = nextStarted(splash);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("{\"areaCode\":\"500000\"}", next.getStringExtra("areaData"));
        assertEquals(list, new String(Files.readAllBytes(new File(splash.getFilesDir(), "savedData").toPath()), "UTF-8"));
        // The saved list is also parsed: 重庆 gets the pinyin CHONGQING and the header letter C.
        assertEquals("CHONGQING", SectionedListUpdate.INSTANCE.getAreaList().get(0).getPinyin());
        assertEquals("C", SectionedListUpdate.INSTANCE.getAreaList().get(0).getHeaderWord());
    }

    @Test
    public void failedRefreshOpensHomeWithoutAreaData() throws Exception {
        MmkvUtils.INSTANCE.put("cloudPlatformAddress", cloud(server, null)); // the cloud has no list: 404
        MmkvUtils.INSTANCE.put("areaCode", true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = nextStarted(splash);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // A 404 from the server gives no choice to pass on, and it leaves no savedData file
        // behind.
        assertFalse(next.hasExtra("areaData"));
        assertFalse(new File(splash.getFilesDir(), "savedData").exists());
    }
}

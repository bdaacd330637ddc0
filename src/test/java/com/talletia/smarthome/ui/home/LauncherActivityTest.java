/*
 * Builds LauncherActivity with a camera/album request in two states. When no HomeActivity has been
 * built, it starts one with main_start and sub_start copied and the stored choice added as
 * areaData, then finishes. When a home is already running, it starts nothing and finishes, and
 * home turns the posted StartEvent into a camera page once the main looper runs. setUp empties the
 * static BaseApp.activityStack so that only screens built in the test itself are in it.
 */
package com.talletia.smarthome.ui.home;

import android.content.Intent;

import cn.com.talletia.android.util.MmkvUtils;
import cn.com.talletia.app.base.ui.BaseApp;

import cn.com.talletia.rn.ZTEReactFragment;

import com.talletia.smarthome.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The trampoline: it hands a start request to a running home screen, or starts one. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    @Before
    public void setUp() {
        BaseApp.activityStack.clear(); // the stack is static: screens of earlier tests stay in it
    }

    private static Intent request() {
        return new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class)
                .putExtra("main_start", "camera").putExtra("sub_start", "album");
    }

    @Test
    public void withoutHomeItStartsHomeWithTheRequestAndTheStoredChoice() {
        MmkvUtils.INSTANCE.put("choice", "{\"areaCode\":\"00001\"}", "stationChoice");
        // Only create runs, so the routing decision and the start both happen in onCreate.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, request()).create().get();
        Intent home = shadowOf(launcher).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("camera", home.getStringExtra("main_start"));
        assertEquals("album", home.getStringExtra("sub_start"));
        assertEquals("{\"areaCode\":\"00001\"}", home.getStringExtra("areaData"));
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void withHomeRunningItPostsStartEventThatHomeReceives() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, request()).create().get();
        // Nothing is started; the request goes to the running home instead.
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertTrue(launcher.isFinishing());
        // The event reaches home only after the main looper is idled, so the page changes only
        // then.
        ShadowLooper.idleMainLooper();
        ZTEReactFragment page = (ZTEReactFragment) home.getSupportFragmentManager()
                .findFragmentById(R.id.home_page_container);
        assertEquals("camera", page.getAppId());
        assertEquals("album", page.requireArguments().getBundle("arg_launch_options").getString("sub_start"));
    }
}

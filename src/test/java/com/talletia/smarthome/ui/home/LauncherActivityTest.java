package com.talletia.smarthome.ui.home;

import android.content.Intent;

import cn.com.talletia.android.util.MmkvUtils;
import cn.com.talletia.app.base.ui.BaseApp;

import com.talletia.smarthome.nas.launcher.StartEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The trampoline: it hands a start request to a running home screen, or starts one. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private final List<StartEvent> received = new ArrayList<>();

    @Before
    public void setUp() {
        BaseApp.activityStack.clear(); // the stack is static: screens of earlier tests stay in it
    }

    @Subscribe
    public void onEvent(StartEvent event) {
        received.add(event);
    }

    private static Intent request() {
        return new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class)
                .putExtra("main_start", "camera").putExtra("sub_start", "album");
    }

    @Test
    public void withoutHomeItStartsHomeWithTheRequestAndTheStoredChoice() {
        MmkvUtils.INSTANCE.put("choice", "{\"areaCode\":\"00001\"}", "stationChoice");
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, request()).create().get();
        Intent home = shadowOf(launcher).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("camera", home.getStringExtra("main_start"));
        assertEquals("album", home.getStringExtra("sub_start"));
        assertEquals("{\"areaCode\":\"00001\"}", home.getStringExtra("areaData"));
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void withHomeRunningItPostsStartEvent() {
        Robolectric.buildActivity(HomeActivity.class).setup();
        EventBus.getDefault().register(this);
        try {
            LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, request()).create().get();
            assertNull(shadowOf(launcher).getNextStartedActivity());
            assertEquals(1, received.size());
            assertEquals("camera", received.get(0).getMainStart());
            assertEquals("album", received.get(0).getSubStart());
            assertTrue(launcher.isFinishing());
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }
}

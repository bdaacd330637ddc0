package com.talletia.smarthome.ui.home

import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.view.KeyEvent
import cn.com.talletia.rn.ZTEReactFragment
import cn.com.talletia.rn.bridge.rnmodel.ShareModule
import com.talletia.smarthome.R
import com.talletia.smarthome.nas.launcher.StartEvent
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private var controller: ActivityController<HomeActivity>? = null

    @Before
    fun setUp() {
        ZTEReactFragment.localHost = null
        ShareModule.startFromLauncher = false
    }

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
    }

    private fun start(vararg extras: Pair<String, String>): HomeActivity {
        val intent = Intent(app, HomeActivity::class.java)
        extras.forEach { intent.putExtra(it.first, it.second) }
        controller = Robolectric.buildActivity(HomeActivity::class.java, intent).setup()
        return controller!!.get()
    }

    private fun HomeActivity.page() =
        supportFragmentManager.findFragmentById(R.id.home_page_container) as ZTEReactFragment

    private fun bundle(appId: String) =
        File(app.getExternalFilesDir(null), "rn/$appId/main.jsbundle").apply { parentFile!!.mkdirs(); writeText("0") }

    @Test
    fun opensTheHomeAppOrThePageAskedFor() {
        assertEquals("home", start().page().appId)
        assertFalse(ShareModule.startFromLauncher)
        controller!!.pause().stop().destroy()

        val home = start("main_start" to "camera", "sub_start" to "live", "areaData" to "{\"areaCode\":\"00001\"}")
        assertEquals("camera", home.page().appId)
        assertTrue(ShareModule.startFromLauncher)
        EventBus.getDefault().post(StartEvent("nas", "photos"))
        shadowOf(Looper.getMainLooper()).idle()
        val page = home.page()
        assertEquals("nas", page.requireArguments().getString(ZTEReactFragment.ARG_COMPONENT_NAME))
        val options = page.requireArguments().getBundle(ZTEReactFragment.ARG_LAUNCH_OPTIONS)!!
        assertEquals("nas", options.getString("appId"))
        assertEquals("photos", options.getString("sub_start"))
        assertEquals("{\"areaCode\":\"00001\"}", options.getString("areaData"))
    }

    @Test
    fun backAndKeyUpGoToTheRunningApp() {
        bundle("home")
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean("debug_on", true).putString("debug_app_id", "home").commit()
        val home = start()
        home.onBackPressed()
        assertFalse(home.isFinishing)
        val context = ZTEReactFragment.localHost!!.reactInstanceManager.currentReactContext!!
        assertEquals("hardwareBackPress", context.emittedEvents.last().name)
        assertTrue(home.onKeyUp(KeyEvent.KEYCODE_MENU, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)))
    }

    @Test
    fun backLeavesWhenNoAppRuns() {
        val home = start()
        assertFalse(home.onKeyUp(KeyEvent.KEYCODE_MENU, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)))
        home.onBackPressed()
        assertTrue(home.isFinishing)
    }
}

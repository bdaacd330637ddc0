/*
 * Runs HomeActivity under Robolectric and checks the ZTEReactFragment page it hosts: which app it
 * opens, the launch options, the back and menu keys, forwarding of permissions and results, and
 * the lifecycle. start builds the activity through setup and keeps its controller so tearDown can
 * take it down. page reads the fragment in home_page_container. bundle writes a one-byte file at
 * rn/<appId>/main.jsbundle under external files. ZTEReactFragment.localHost and
 * ShareModule.startFromLauncher are static and shared by the pages, so setUp resets both before
 * each test. Tests that check what the host loads capture its System.out output around the step
 * that loads a bundle.
 */
package com.talletia.smarthome.ui.home

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.preference.PreferenceManager
import android.view.KeyEvent
import cn.com.talletia.rn.ZTEReactFragment
import cn.com.talletia.rn.bridge.rnmodel.ShareModule
import com.asterinet.react.bgactions.CustomHeadlessJsTaskService
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.common.LifecycleState
import com.talletia.smarthome.R
import com.talletia.smarthome.nas.launcher.BackRnMessage
import com.talletia.smarthome.nas.launcher.StartEvent
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** HomeActivity and the ZTEReactFragment pages it hosts. */
@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private var controller: ActivityController<HomeActivity>? = null

    @Before
    fun setUp() {
        // Both fields survive between tests, so a host or flag left by one test would change the
        // next.
        ZTEReactFragment.localHost = null
        ShareModule.startFromLauncher = false
    }

    @After
    fun tearDown() {
        // controller is null when a test has already taken the activity down and cleared it.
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

    /**
     * Writes "0", a single byte, which is why the host reports (1 bytes).
     */
    private fun bundle(appId: String) =
        File(app.getExternalFilesDir(null), "rn/$appId/main.jsbundle").apply { parentFile!!.mkdirs(); writeText("0") }

    @Test
    fun opensTheHomeAppOrThePageAskedFor() {
        assertEquals("home", start().page().appId)
        assertFalse(ShareModule.startFromLauncher)
        // Taken down here because the next start overwrites controller, which would leave this
        // activity alive.
        controller!!.pause().stop().destroy()

        // With main_start set, the page is that app and startFromLauncher becomes true.
        val home = start("main_start" to "camera", "sub_start" to "live", "areaData" to "{\"areaCode\":\"00001\"}")
        assertEquals("camera", home.page().appId)
        assertTrue(ShareModule.startFromLauncher)
        // The StartEvent reaches the running home through EventBus, and idle runs the posted work
        // that replaces the page. The nas page takes appId and sub_start from the event, and
        // areaData from the home's own intent.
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
        // With the home bundle and these two preferences set before start, back does not finish
        // the screen. Instead, it emits hardwareBackPress into the current React context, and the
        // menu key-up is consumed.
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
        // With no bundle written, the menu key-up is not consumed and back finishes the activity.
        assertFalse(home.onKeyUp(KeyEvent.KEYCODE_MENU, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)))
        home.onBackPressed()
        assertTrue(home.isFinishing)
    }

    @Test
    fun missingBundleShowsAToastAndAnExistingOneLoads() {
        val home = start("main_start" to "absent")
        // absent has no bundle, so the app_not_found toast shows and the shared host holds no
        // React instance.
        assertEquals(app.getString(R.string.app_not_found), ShadowToast.getTextOfLatestToast())
        assertFalse(ZTEReactFragment.localHost!!.hasInstance())

        val file = bundle("camera")
        val out = ByteArrayOutputStream()
        val console = System.out
        // The host reports the bundle it loads on standard output. The PrintStream flushes
        // automatically, and finally restores the console even if posting throws.
        System.setOut(PrintStream(out, true))
        try {
            EventBus.getDefault().post(StartEvent("camera", null))
            shadowOf(Looper.getMainLooper()).idle()
        } finally {
            System.setOut(console)
        }
        // The captured output serves as the assertion message, so a failure shows what was
        // printed.
        assertTrue(out.toString(), out.toString().contains("[RN host] bundle ${file.path} (1 bytes)"))
        val page = home.page()
        assertEquals(file.path, page.jsBundleFile)
        val root = page.requireView() as ReactRootView
        assertEquals("camera", root.jsModuleName)
        assertEquals("camera", root.appProperties!!.getString("appId"))
        // One ReactInstanceManager is shared: the page's root view and the headless task service
        // both use localHost.
        assertSame(root.reactInstanceManager, ZTEReactFragment.localHost!!.reactInstanceManager)
        assertSame(ZTEReactFragment.localHost, CustomHeadlessJsTaskService().reactNativeHost)
    }

    @Test
    fun aPageOfAnotherBundleGetsAHostOverItsOwnBundle() {
        bundle("home")
        val file = bundle("nas")
        val home = start()
        // A nas page built by hand and swapped in with commitNow loads rn/nas/main.jsbundle even
        // while home's bundle exists.
        val page = ZTEReactFragment.Builder().setComponentName("nas")
            .setLaunchOptions(Bundle().apply { putString(ZTEReactFragment.APP_ID, "nas") }).build(9)
        val out = ByteArrayOutputStream()
        val console = System.out
        System.setOut(PrintStream(out, true))
        try {
            home.supportFragmentManager.beginTransaction().replace(R.id.home_page_container, page).commitNow()
        } finally {
            System.setOut(console)
        }
        assertTrue(out.toString(), out.toString().contains("[RN host] bundle ${file.path} (1 bytes)"))
    }

    @Test
    fun backOfAPageStartedFromOutsideMovesTheTaskBack() {
        bundle("camera")
        val home = start("main_start" to "camera")
        // BackRnMessage on a page opened through main_start moves the task back and clears
        // startFromLauncher.
        EventBus.getDefault().post(BackRnMessage())
        assertTrue(shadowOf(home).isTaskMovedToBack)
        assertFalse(ShareModule.startFromLauncher)
    }

    @Test
    fun permissionAnswerReachesTheListenerUntilItTakesIt() {
        val page = start().page()
        val answers = mutableListOf<Boolean>()
        // The listener's Boolean answer decides whether it stays registered: false keeps it, true
        // removes it. Trace: DENIED adds false and keeps the listener; GRANTED adds true and
        // removes it; the third answer reaches no one, which leaves [false, true].
        page.requestPermissions(arrayOf(Manifest.permission.CAMERA), 7) { _, _, grants ->
            answers.add(grants[0] == PackageManager.PERMISSION_GRANTED)
            grants[0] == PackageManager.PERMISSION_GRANTED
        }
        // The page makes its request through its activity, where Robolectric records the last
        // request.
        assertEquals(Manifest.permission.CAMERA, shadowOf(page.requireActivity()).lastRequestedPermission.requestedPermissions[0])
        val camera = arrayOf(Manifest.permission.CAMERA)
        page.onRequestPermissionsResult(7, camera, intArrayOf(PackageManager.PERMISSION_DENIED))
        page.onRequestPermissionsResult(7, camera, intArrayOf(PackageManager.PERMISSION_GRANTED))
        page.onRequestPermissionsResult(7, camera, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(listOf(false, true), answers)
    }

    @Test
    fun pageLifeAndResultsReachTheHost() {
        bundle("home")
        val page = start().page()
        val manager = ZTEReactFragment.localHost!!.reactInstanceManager
        var result = 0
        manager.currentReactContext!!.addActivityEventListener(object : BaseActivityEventListener() {
            override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
                result = requestCode
            }
        })
        // The page passes the result to the shared manager, which calls the listener with the same
        // requestCode 3.
        page.onActivityResult(3, Activity.RESULT_OK, null)
        assertEquals(3, result)
        // The manager follows the activity: RESUMED after setup, BEFORE_RESUME on pause, RESUMED
        // again on resume and BEFORE_CREATE once destroyed.
        assertEquals(LifecycleState.RESUMED, manager.lifecycleState)
        controller!!.pause()
        assertEquals(LifecycleState.BEFORE_RESUME, manager.lifecycleState)
        controller!!.resume()
        assertEquals(LifecycleState.RESUMED, manager.lifecycleState)
        controller!!.pause().stop().destroy()
        // Cleared so that tearDown does not run pause on an activity already destroyed.
        controller = null
        assertEquals(LifecycleState.BEFORE_CREATE, manager.lifecycleState)
    }
}

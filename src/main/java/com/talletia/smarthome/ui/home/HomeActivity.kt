/*
 * Holds one page fragment at a time in home_page_container and replaces it for each launch
 * request, from the intent extras in onCreate or from a StartEvent over EventBus. openStart picks
 * the mini-app, and openPage builds the fragment with its launch options and swaps it in.
 * currentPage is the shared state through which back and key-up events reach the page. AREA_DATA
 * is read from the activity's intent, and lifecycle changes go to AppStatusService under this
 * class's name.
 */
package com.talletia.smarthome.ui.home

import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent

import cn.com.talletia.framework.base.templates.BaseActivity
import cn.com.talletia.rn.ZTEReactFragment
import cn.com.talletia.rn.bridge.rnmodel.ShareModule
import cn.com.talletia.rn.bridge.rnservice.sl.AppStatusService

import com.talletia.smarthome.R
import com.talletia.smarthome.nas.launcher.StartEvent

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The home screen: shows one React Native mini-app page at a time, the home app or the one that
 * main_start/sub_start (extras, or a StartEvent from LauncherActivity) ask for, and hands back and
 * key-up to it.
 */
class HomeActivity : BaseActivity() {

    private var currentPage: ZTEReactFragment? = null
    /**
     * Each built page takes the next number, so no two pages of this activity get the same one.
     */
    private var pageCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.home_activity)
        // Registered from onCreate to onDestroy, so StartEvents are handled on the main thread
        // even while the screen is stopped.
        EventBus.getDefault().register(this)
        openStart(intent.getStringExtra(MAIN_START), intent.getStringExtra(SUB_START))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: StartEvent) {
        openStart(event.mainStart, event.subStart)
    }

    /** Opens the mini-app main_start (at page sub_start) for a caller outside the app, else the home app. */
    private fun openStart(mainStart: String?, subStart: String?) {
        // A null or empty mainStart opens the home app, and subStart is then dropped.
        if (TextUtils.isEmpty(mainStart)) {
            openPage(HOME_APP_ID, null)
        } else {
            // Back from a page started from outside returns there
            ShareModule.startFromLauncher = true
            openPage(mainStart!!, subStart)
        }
    }

    private fun openPage(appId: String, subStart: String?) {
        // Reopening the app already shown keeps the host. A null currentPage never matches, so the
        // first page always clears it.
        if (appId != currentPage?.appId) {
            // The shared host runs the shown app's bundle: destroy it, so the new page builds one over its own
            ZTEReactFragment.localHost?.clear()
            ZTEReactFragment.localHost = null
        }
        val launchOptions = Bundle()
        launchOptions.putString(ZTEReactFragment.APP_ID, appId)
        launchOptions.putString(SUB_START, subStart)
        // Every page gets the same areaData, read from the activity's intent.
        launchOptions.putString(AREA_DATA, intent.getStringExtra(AREA_DATA))
        val page = ZTEReactFragment.Builder()
            .setComponentName(appId)
            .setLaunchOptions(launchOptions)
            .build(pageCount++)
        // commitAllowingStateLoss lets a StartEvent that arrives after state is saved still swap
        // the page, though the swap is lost if the activity is then restored.
        supportFragmentManager.beginTransaction()
            .replace(R.id.home_page_container, page)
            .commitAllowingStateLoss()
        currentPage = page
        // The commit runs later on the main thread, so the page is told it is selected before the
        // transaction executes.
        page.onPageSelected()
    }

    override fun onBackPressed() {
        // Both null and false fall through to the default back handling, which may close the
        // activity.
        if (currentPage?.onBackPressed() != true) {
            super.onBackPressed()
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // Key-up goes to the page first, and the default runs only when the page doesn't consume
        // it.
        return currentPage?.onKeyUp(keyCode, event) == true || super.onKeyUp(keyCode, event)
    }

    // The camera pages follow the screen's life: pause or stop their video, resume it, unload on destroy
    override fun onResume() {
        super.onResume()
        // The class name identifies this screen in each status change.
        AppStatusService.getInstance().changeAppStatus(javaClass.name, AppStatusService.APP_ON_RESUME)
    }

    override fun onStop() {
        super.onStop()
        AppStatusService.getInstance().changeAppStatus(javaClass.name, AppStatusService.APP_ON_STOP)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistered here so EventBus no longer holds this destroyed activity.
        EventBus.getDefault().unregister(this)
        AppStatusService.getInstance().changeAppStatus(javaClass.name, AppStatusService.APP_ON_DESTROY)
    }

    companion object {
        const val MAIN_START = "main_start"
        const val SUB_START = "sub_start"
        const val AREA_DATA = "areaData"

        /** The mini-app the home screen shows when nothing else is asked for. */
        const val HOME_APP_ID = "home"
    }
}

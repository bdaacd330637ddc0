/*
 * Splash screen that picks the first real screen. As task root it starts an AsyncLoadRNTask, whose
 * callback, or a handler message carrying this activity, clears pending messages and calls
 * navigateNext. A first launch goes to area selection; otherwise SectionedListUpdate refreshes the
 * area list and answers through this activity's UpdateCallback methods, both of which open
 * HomeActivity and finish. onDestroy detaches the task callback, empties the handler queue and
 * dismisses any privacy dialog, so nothing navigates from a destroyed screen.
 */
package com.talletia.smarthome.ui

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Message

import cn.com.talletia.android.util.MmkvUtils
import cn.com.talletia.app.ztelogupload.CrashAutoReport
import cn.com.talletia.framework.base.templates.BaseActivity

import com.talletia.slui.CommonUiUtils
import com.talletia.smarthome.R
import com.talletia.smarthome.ui.fttrnode.SectionedListActivity
import com.talletia.smarthome.ui.home.HomeActivity
import com.talletia.smarthome.ui.privacy.PrivacyDialog
import com.talletia.smarthome.util.SectionedListUpdate
import com.talletia.smarthome.utils.AppLogger

class SplashActivity : BaseActivity(), SectionedListUpdate.UpdateCallback {
    var privacyDialog: PrivacyDialog? = null
    var isPrivacyAccepted = false
    var isChanged = false
    var asyncLoadRNTask: AsyncLoadRNTask? = null
    /**
     * Reacts only to STATE_INITIAL messages whose obj is a SplashActivity; emptying the queue
     * before navigating keeps a second queued message from navigating again.
     */
    var mHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            if (msg.what == STATE_INITIAL) {
                (msg.obj as? SplashActivity)?.let {
                    it.mHandler.removeCallbacksAndMessages(null)
                    it.navigateNext()
                }
            }
        }
    }
    private var delayMillis: Int = DELAY_MILLIS
    /**
     * Success path: writes the refreshed list string to the private file savedData, then passes
     * the stored stationChoice JSON, or an empty string if none is stored, to HomeActivity as
     * areaData.
     */
    override fun dataCallback() {
        val intent = Intent(this, HomeActivity::class.java)
        SectionedListUpdate.checkData()
        saveIntoFile("savedData", SectionedListUpdate.listString)
        intent.putExtra("areaData", MmkvUtils.getString("choice", "", "stationChoice"))
        // CLEAR_TOP removes activities stacked above an existing HomeActivity, and finish keeps
        // Back from returning here.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        finish()
    }

    fun navigateNext() {
        val intent = Intent()
        CrashAutoReport().crashEventReport("fttr")
        // A missing flag reads as false, so a first launch always goes to area selection.
        // Otherwise the data refresh ends in dataCallback or exceptionCallback.
        if (!MmkvUtils.getBoolean("areaCode", false)) {
            intent.setClassName(this, SectionedListActivity::class.java.name)
            startActivity(intent)
            finish()
        } else {
            SectionedListUpdate.dataUpdate(this)
        }
    }

    /**
     * Failure path: opens HomeActivity with no areaData extra.
     */
    override fun exceptionCallback() {
        val intent = Intent(this, HomeActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLogger.d(TAG, "onCreate")
        // Loading and navigation start only when this is the task root; otherwise the app runs
        // already in this task, and this screen finishes to show it.
        if (isTaskRoot) {
            asyncLoadRNTask = AsyncLoadRNTask()
            // The callback also clears the handler so a queued STATE_INITIAL message can't cause a
            // second navigateNext.
            asyncLoadRNTask!!.setCallBack {
                mHandler.removeCallbacksAndMessages(null)
                navigateNext()
            }
            asyncLoadRNTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        } else {
            finish()
        }
        // Runs even after finish above, so the screen is laid out in both branches.
        CommonUiUtils.fullScreen(this)
        setContentView(R.layout.splash_activity)
    }

    override fun onDestroy() {
        super.onDestroy()
        AppLogger.d(TAG, "onDestroy")
        if (asyncLoadRNTask != null) {
            // Without this, a task finishing after destruction would still call navigateNext and
            // start activities.
            asyncLoadRNTask?.setCallBack(null)
        }
        mHandler.removeCallbacksAndMessages(null)
        if (privacyDialog != null) {
            privacyDialog?.dismiss()
        }
    }

    /**
     * Writes content with the platform default charset, UTF-8 on Android; MODE_PRIVATE replaces
     * any old file, use closes the stream, and any exception yields false, which dataCallback
     * ignores.
     */
    fun Context.saveIntoFile(fileName: String, content: String, mode: Int = Context.MODE_PRIVATE): Boolean = try {
        openFileOutput(fileName, mode).use { it.write(content.toByteArray()) }
        true
    } catch (e: Exception) {
        false
    }

    companion object {
        const val TAG = "SplashActivity"
        const val STATE_INITIAL = 0
        const val DELAY_MILLIS = 600
    }
}

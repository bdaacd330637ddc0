package com.talletia.slui

import android.app.Activity
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity

/** Window settings shared by the app's screens. */
object CommonUiUtils {
    /** Hides the status bar and the action bar. */
    @JvmStatic
    fun fullScreen(activity: Activity) {
        activity.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        (activity as? AppCompatActivity)?.supportActionBar?.hide()
    }
}

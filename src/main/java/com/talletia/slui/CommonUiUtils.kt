/*
 * Two stateless helpers, each applied to the activity passed in.
 */
package com.talletia.slui

import android.app.Activity
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

/** Window settings shared by the app's screens. */
object CommonUiUtils {
    /** Hides the status bar and the action bar. */
    @JvmStatic
    fun fullScreen(activity: Activity) {
        // The flag hides the status bar. The action bar is hidden only when the activity is an
        // AppCompatActivity that has one.
        activity.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        (activity as? AppCompatActivity)?.supportActionBar?.hide()
    }

    /** Paints the toolbar and the status bar in the window's background (card) colour. */
    @JvmStatic
    fun setCardBackground(toolbar: Toolbar, activity: Activity) {
        // Reads the theme's colorBackground, falling back to white when the theme doesn't define
        // it, and recycles the TypedArray before the colour is used.
        val attributes = activity.obtainStyledAttributes(intArrayOf(android.R.attr.colorBackground))
        val color = attributes.getColor(0, android.graphics.Color.WHITE)
        attributes.recycle()
        toolbar.setBackgroundColor(color)
        activity.window.statusBarColor = color
    }
}

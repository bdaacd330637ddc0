/*
 * Connects one host activity to React Native. createRootView or loadApp makes the ReactRootView
 * and starts the named component on the host's ReactInstanceManager. The activity then forwards
 * resume, pause, destroy, back presses, results and the menu key to this class. Each forward first
 * asks hasInstance, so only an existing manager receives them.
 */
package cn.com.talletia.rn

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent

import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactRootView

/**
 * Runs one React Native app in a host screen: makes its root view, starts the app in it on the
 * shared host, and hands the screen's life, results and keys to the host's instance manager.
 */
class ZTEReactDelegate(
    private val activity: Activity,
    private val reactNativeHost: ReactNativeHost,
    private val mainComponentName: String,
    private val launchOptions: Bundle?
) {
    private var reactRootView: ReactRootView? = null

    fun createRootView(): ReactRootView {
        val rootView = ReactRootView(activity)
        reactRootView = rootView
        return rootView
    }

    fun loadApp() {
        // Reuses the view from createRootView when the activity has already placed it; otherwise
        // one is made here.
        val rootView = reactRootView ?: createRootView()
        rootView.startReactApplication(reactNativeHost.reactInstanceManager, mainComponentName, launchOptions)
    }

    fun onHostResume() {
        // getReactInstanceManager builds a manager when none exists, so without this check a pause
        // or resume could start one.
        if (reactNativeHost.hasInstance()) {
            reactNativeHost.reactInstanceManager.onHostResume(activity)
        }
    }

    fun onHostPause() {
        if (reactNativeHost.hasInstance()) {
            reactNativeHost.reactInstanceManager.onHostPause(activity)
        }
    }

    fun onHostDestroy() {
        // The app is unmounted before the manager learns the host is gone. The view is dropped so
        // that a later loadApp makes a new one.
        reactRootView?.unmountReactApplication()
        reactRootView = null
        if (reactNativeHost.hasInstance()) {
            reactNativeHost.reactInstanceManager.onHostDestroy(activity)
        }
    }

    /** The running app takes the back press; false when no app runs. */
    fun onBackPressed(): Boolean {
        if (reactNativeHost.hasInstance()) {
            reactNativeHost.reactInstanceManager.onBackPressed()
            // Returns true as soon as a manager exists; what JS does with the press is left to the
            // manager.
            return true
        }
        return false
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, shouldForwardToReactInstance: Boolean) {
        // A result is passed on only when the caller asks for it through
        // shouldForwardToReactInstance.
        if (reactNativeHost.hasInstance() && shouldForwardToReactInstance) {
            reactNativeHost.reactInstanceManager.onActivityResult(activity, requestCode, resultCode, data)
        }
    }

    /** In developer mode the menu key opens the developer menu. */
    fun shouldShowDevMenuOrReload(keyCode: Int, event: KeyEvent?): Boolean {
        if (reactNativeHost.hasInstance() && reactNativeHost.useDeveloperSupport && keyCode == KeyEvent.KEYCODE_MENU) {
            reactNativeHost.reactInstanceManager.showDevOptionsDialog()
            return true
        }
        return false
    }
}

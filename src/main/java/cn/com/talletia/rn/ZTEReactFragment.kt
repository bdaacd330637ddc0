/*
 * Hosts a React Native app inside a fragment. onCreate reads the component name and launch options
 * from the arguments and derives the bundle path from the appId under the app's external files
 * folder. It then sets developer support from the build type and shared preferences, and builds a
 * ZTEReactDelegate around a ReactNativeHost kept in the companion object. onCreateView returns the
 * delegate's root view and onViewCreated loads the bundle, while lifecycle, activity-result and
 * key events are forwarded to the delegate. The delegate is set only in onCreate, so every method
 * reaching it through !! must run after that.
 */
package cn.com.talletia.rn

import android.annotation.TargetApi
import android.app.Application
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.lifecycle.LiveData

import cn.com.talletia.app.base.ui.BaseApp
import cn.com.talletia.framework.base.mvp.PresentationFragment
import cn.com.talletia.framework.base.templates.HomeSortableFragment
import cn.com.talletia.rn.bridge.rnmodel.ShareModule
import cn.com.talletia.rn.bridge.rnpackage.PackageManager
import cn.com.talletia.router.appupdate.AppUpdateStatus
import cn.com.talletia.router.base.IZTEBaseInterface

import com.asterinet.react.bgactions.CustomHeadlessJsTaskService
import com.facebook.infer.annotation.Assertions
import com.facebook.react.ReactInstanceManager
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactMarker
import com.facebook.react.bridge.ReactMarkerConstants
import com.facebook.react.common.LifecycleState
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener
import com.facebook.soloader.SoLoader
import com.talletia.smarthome.nas.launcher.BackRnMessage
import com.talletia.smarthome.nas.task.NASTaskManager

import java.io.File

import kotlin.LazyThreadSafetyMode

import lib.zte.router.net.mqtt.MQTTClient

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Implements PermissionAwareActivity so native modules can request permissions through the
 * fragment. Instances should come from createFragment or Builder, because onCreate throws when the
 * arguments are missing or lack a component name.
 */
class ZTEReactFragment(override val index: Int) : PresentationFragment(), PermissionAwareActivity,
    HomeSortableFragment {

    /**
     * Set in onCreate to <external files dir>/rn/<appId>; it stays empty before that.
     */
    var rnPackageFolder: String = ""
    var appId: String = ""

    @get:JvmName("lazyBaseService")
    private val baseService by lazy(LazyThreadSafetyMode.NONE) {
        BaseServiceFactory.create()
    }

    var appUpdateStatus: LiveData<AppUpdateStatus>? = null
    private var reactDelegate: ZTEReactDelegate? = null
    private var mPermissionListener: PermissionListener? = null

    /**
     * Computed in onCreate before getReactNativeHost copies it into the host, so a later change
     * does not reach a host that already exists.
     */
    private var useDeveloperSupport: Boolean = false

    var reactApplication: Application = BaseApp.getInstance()
    private var jsMainModuleName: String = "main.jsbundle"

    /**
     * Points at main.jsbundle inside rnPackageFolder. loadApp checks that it exists, and
     * getReactNativeHost compares it with sharedJSBundleFile to decide whether the shared host can
     * be reused.
     */
    var jsBundleFile: String = ""

    /**
     * When ShareModule reports a start from the launcher, the flag is cleared and the whole task
     * goes to the background, with the press reported as handled. Otherwise the delegate decides
     * whether JavaScript consumed the back press.
     */
    fun backHome(): Boolean {
        if (ShareModule.startFromLauncher) {
            ShareModule.startFromLauncher = false
            activity?.moveTaskToBack(true)
            return true
        }
        return reactDelegate!!.onBackPressed()
    }

    /**
     * 加载app
     */
    fun loadApp() {
        Log.d(TAG, "loadApp")
        // If the bundle file is missing, only a toast is shown and React is never started, so the
        // root view stays empty.
        val file = File(jsBundleFile)
        if (file.exists()) {
            Log.d(TAG, "mReactDelegate loadApp")
            reactDelegate!!.loadApp()
        } else {
            Log.e(TAG, "mReactDelegate loadApp no file")
            Toast.makeText(activity, R.string.app_not_found, Toast.LENGTH_SHORT).show()
        }
    }

    fun getReactNativeHost(): ReactNativeHost {
        // The host is kept in the companion object and shared by the fragments of one bundle. It
        // keeps the bundle path, developer-support flag and activity of the fragment that created
        // it, not the fragment; a fragment for another bundle destroys it and creates its own.
        if (sharedReactNativeHost != null && sharedJSBundleFile != jsBundleFile) {
            // clear() tears down the old host's instance manager before the reference is dropped,
            // so two bundles never keep live instances through this field.
            sharedReactNativeHost!!.clear()
            sharedReactNativeHost = null
        }
        if (sharedReactNativeHost == null) {
            // The path is recorded before the host is built, so the next call with the same bundle
            // path skips both branches and reuses this host.
            sharedJSBundleFile = jsBundleFile
            val reactApplication = reactApplication
            val useDeveloperSupport = useDeveloperSupport
            val jsBundleFile = jsBundleFile
            val jsMainModuleName = jsMainModuleName
            val activity = activity
            val logTag = TAG
            sharedReactNativeHost =
                object : ReactNativeHost(reactApplication) {
                    override fun getUseDeveloperSupport(): Boolean {
                        return useDeveloperSupport
                    }

                    override fun getJSBundleFile():String?{
                        Log.i(logTag, "getJSBundleFile:" + jsBundleFile)
                        return jsBundleFile
                    }

                    override fun getJSMainModuleName(): String {
                        // With developer support on, the name is "index", as used when loading
                        // from a packager; otherwise it is the fragment's jsMainModuleName,
                        // "main.jsbundle".
                        var moduleName = "main.jsbundle"
                        if (getUseDeveloperSupport()) {
                            moduleName = "index"
                            Log.i(logTag, "getJSMainModuleName:index")
                        } else {
                            moduleName = jsMainModuleName
                        }

                        return moduleName
                    }

                    override fun getPackages(): List<ReactPackage> {
                        return PackageManager.getRNPackages()
                    }

                    // Builds the manager itself rather than relying on the default, so it can pin
                    // the activity captured at creation, start in the RESUMED state and select
                    // Hermes as the engine.
                    override fun createReactInstanceManager(): ReactInstanceManager {
                        ReactMarker.logMarker(ReactMarkerConstants.BUILD_REACT_INSTANCE_MANAGER_START)
                        val builder = ReactInstanceManager.builder()
                            .setApplication(reactApplication)
                            .setCurrentActivity(activity)
                            .setJSMainModulePath(getJSMainModuleName())
                            .setUseDeveloperSupport(getUseDeveloperSupport())
                            .setRedBoxHandler(redBoxHandler)
                            .setJavaScriptExecutorFactory(javaScriptExecutorFactory)
                            .setUIImplementationProvider(getUIImplementationProvider())
                            .setJSIModulesPackage(getJSIModulePackage())
                            .setInitialLifecycleState(LifecycleState.RESUMED)
                            .setJsEngineAsHermes(true)

                        for (reactPackage in packages) {
                            builder.addPackage(reactPackage)
                        }

                        // getJSBundleFile here returns the captured non-null path, so this host
                        // always loads from that file and the asset-name branch is not taken.
                        val jsBundleFile = getJSBundleFile()
                        if (jsBundleFile != null) {
                            builder.setJSBundleFile(jsBundleFile)
                        } else {
                            builder.setBundleAssetName(Assertions.assertNotNull<String>(bundleAssetName))
                        }
                        // SoLoader is initialised on each creation of an instance manager, right
                        // before builder.build().
                        SoLoader.init(BaseApp.getInstance().applicationContext, false)
                        Log.d(logTag, "SoLoader end" )
                        val reactInstanceManager = builder.build()
                        ReactMarker.logMarker(ReactMarkerConstants.BUILD_REACT_INSTANCE_MANAGER_END)
                        Log.d(
                            logTag,
                            "createReactInstanceManager :" + (reactInstanceManager != null)
                        )
                        return reactInstanceManager
                    }
                }
        }
        // Runs on every call, including reuse, so CustomHeadlessJsTaskService always holds the
        // host of the most recent caller.
        CustomHeadlessJsTaskService.setReactNativeHost(sharedReactNativeHost)
        return sharedReactNativeHost!!
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // super runs first, then the result is passed on so React modules waiting on an activity
        // result receive it.
        reactDelegate!!.onActivityResult(requestCode, resultCode, data, true)
    }

    fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // Not an override: the hosting activity must call it. It returns true when the delegate
        // consumed the key to show the dev menu or reload.
        return reactDelegate!!.shouldShowDevMenuOrReload(keyCode, event)
    }

    fun onBackPressed():Boolean {
        Log.d(TAG, "onBackPressed startFromLauncher=" + ShareModule.startFromLauncher)
        return backHome()
    }

    /**
     * Both back entry points, this one and onBackPressed, share backHome, so launcher-start
     * handling is the same for either.
     */
    override fun onBackPressedSupport(): Boolean {
        Log.d(TAG, "onBackPressedSupport startFromLauncher=" + ShareModule.startFromLauncher)
        return backHome()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MQTTClient.setflavor("fttr")
        var bundle: Bundle?=null
        // With no arguments, mainComponentName stays null and onCreate throws further down.
        var mainComponentName = if (arguments != null) {
            bundle = requireArguments().getBundle(ARG_LAUNCH_OPTIONS)
            // The !! throws when the launch options are absent or carry no appId string.
            appId = bundle?.getString(APP_ID)!!
            // Example: appId "demo" gives <external files dir>/rn/demo, and jsBundleFile becomes
            // <external files dir>/rn/demo/main.jsbundle.
            rnPackageFolder = File(BaseApp.getInstance().getExternalFilesDir(null), "rn" + File.separator + appId).absolutePath
            jsBundleFile = rnPackageFolder + File.separator + "main.jsbundle"
            Log.d(
                TAG,
                "onCreate mainComponentName:" + requireArguments().getString(ARG_COMPONENT_NAME) + "--appId:" + appId + "--jsBundleFileRN:" + jsBundleFile
            )
            requireArguments().getString(ARG_COMPONENT_NAME)
        } else {
            null
        }

        val sp = context?.let { PreferenceManager.getDefaultSharedPreferences(it) }
        val debugOn = sp?.getBoolean(DEBUG_ON, false)
        val debugAppId = sp?.getString(DEBUG_APP_ID, "")
        val isDebug = "debug" == BuildConfig.BUILD_TYPE
        // Example: a debug build always gives true. A release build gives true only when debug_on
        // is true and debug_app_id is non-empty, so debug_on true with an empty id gives false.
        useDeveloperSupport = isDebug || (debugOn == true && !TextUtils.isEmpty(debugAppId))
        //选择debug模式时，通过外接string注入启动方式
        if(debugOn==true) {
            val launcherParam = context?.let { PreferenceManager.getDefaultSharedPreferences(it)?.getString(DEBUG_LAUNCHER_PARAM, "") }
            // The parameter goes into the same launch-options Bundle later handed to the delegate,
            // and nothing is added when there are no launch options.
            if (!TextUtils.isEmpty(launcherParam) && bundle!=null) {
                bundle.putString(DEBUG_LAUNCHER_PARAM, launcherParam)
            }
        }

        if (mainComponentName == null) {
            throw IllegalStateException("Cannot loadApp if component name is null")
        }

        // activity!! throws if the fragment is not attached. The host comes from
        // getReactNativeHost, so it may be one shared with an earlier fragment for the same
        // bundle.
        reactDelegate = ZTEReactDelegate(activity!!, getReactNativeHost(), mainComponentName, bundle)
        // Registered here and unregistered in onDestroy, so BackRnMessage events arrive only
        // between the two.
        EventBus.getDefault().register(this);
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The view comes from the delegate; onViewCreated then calls loadApp to start the bundle
        // inside it.
        return reactDelegate!!.createRootView()
    }

    override fun onDestroy() {
        super.onDestroy()
        reactDelegate!!.onHostDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(message: BackRnMessage?) {
        Log.d(TAG, "onEvent  BackRnMessage startFromLauncher=" + ShareModule.startFromLauncher)
        backHome()
    }

    override fun onPause() {
        super.onPause()
        reactDelegate!!.onHostPause()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The listener is cleared only when it returns true; otherwise it stays and also receives
        // later permission results.
        if (mPermissionListener != null &&
            mPermissionListener?.onRequestPermissionsResult(requestCode, permissions, grantResults)!!
        ) {
            mPermissionListener = null
        }
    }

    override fun onResume() {
        super.onResume()
        reactDelegate!!.onHostResume()

        // The NAS task manager is resumed on each resume, after the React host has resumed.
        NASTaskManager.getsInstance().onNASResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Log.d(TAG, "onViewCreated")
        loadApp()
    }

    @TargetApi(Build.VERSION_CODES.M)
    override fun requestPermissions(
        permissions: Array<String>,
        requestCode: Int, listener: PermissionListener
    ) {
        // Only one listener is kept, so a second request before the first result replaces it. The
        // result comes back through onRequestPermissionsResult.
        mPermissionListener = listener
        requestPermissions(permissions, requestCode)
    }

    override fun checkPermission(permission: String, pid: Int, uid: Int): Int {
        // Both permission checks go to the hosting activity and throw when the fragment is
        // detached.
        return activity!!.checkPermission(permission, pid, uid)
    }

    @TargetApi(Build.VERSION_CODES.M)
    override fun checkSelfPermission(permission: String): Int {
        return activity!!.checkSelfPermission(permission)
    }

    class Builder {
        var mComponentName: String? = null
        var mLaunchOptions: Bundle? = null

        fun setComponentName(componentName: String?): Builder {
            mComponentName = componentName
            return this
        }

        fun setLaunchOptions(launchOptions: Bundle?): Builder {
            mLaunchOptions = launchOptions
            return this
        }

        /**
         * Null values set on the builder are stored in the arguments unchanged, and a null
         * component name makes onCreate throw.
         */
        fun build(index: Int): ZTEReactFragment {
            return createFragment(index, mComponentName, mLaunchOptions)
        }
    }

    companion object {

        /**
         * Shared by every instance in the process and paired with sharedJSBundleFile, the path it
         * was built for.
         */
        private var sharedReactNativeHost: ReactNativeHost? = null
        private var sharedJSBundleFile: String? = null

        fun createFragment(
            index: Int,
            mainComponentName: String?,
            launchOptions: Bundle?
        ): ZTEReactFragment {
            val fragment = ZTEReactFragment(index)
            val args = Bundle()
            args.putString(ARG_COMPONENT_NAME, mainComponentName)
            args.putBundle(ARG_LAUNCH_OPTIONS, launchOptions)
            fragment.arguments = args
            return fragment
        }

        const val ARG_COMPONENT_NAME = "arg_component_name"
        const val ARG_LAUNCH_OPTIONS = "arg_launch_options"
        const val DEBUG_ON = "debug_on" //是否开启调试
        const val DEBUG_APP_ID = "debug_app_id"
        const val DEBUG_LAUNCHER_PARAM = "debug_launcher_param"
        const val APP_ID = "appId"

        /**
         * Reads or replaces the shared host directly without touching sharedJSBundleFile. A host
         * assigned here is kept by getReactNativeHost as long as the recorded path matches the
         * calling fragment's bundle.
         */
        var localHost: ReactNativeHost?
            get() = sharedReactNativeHost
            set(host) {
                sharedReactNativeHost = host
            }
    }

    fun getBaseService(): IZTEBaseInterface? {
        return baseService
    }
    override fun onPageSelected() {
    }
}

/*
 * Application class that applies the stored language to the app context, sets up logging and crash
 * capture, starts WorkManager and tracks live activities by class name. The companion keeps the
 * instance and the context passed to attachBaseContext. Because of that, getBaseAppContext works
 * even before the base context is attached, and afterwards it returns the application context.
 */
package cn.com.talletia.app.base.ui

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import cn.com.talletia.app.ztelogupload.CrashAutoReport
import cn.com.talletia.framework.data.utils.Languages
import cn.com.talletia.router.logupload.LogConfig
import com.talletia.smarthome.LogConfigSetup

/** The application: keeps the running activities' class names and hands out the app context. */
open class BaseApp : Application() {

    override fun attachBaseContext(base: Context) {
        // Set before super: until super returns, baseContext is null and getBaseAppContext answers
        // with startContext. Code run by switchLanguage can therefore already ask for a context.
        instance = this
        startContext = base
        // The stored language applies to the whole app; the first start moves it from SharedPreferences.
        super.attachBaseContext(Languages.switchLanguage(base, true))
    }

    override fun onCreate() {
        super.onCreate()
        // Fills logConfig first; the crash handler installed next reads its fields when a crash is
        // written.
        LogConfigSetup(logConfig)
        CrashAutoReport.install(this, logConfig)
        // WorkManager.initialize throws when called a second time, so it runs only when no
        // initialization has happened yet.
        if (!androidx.work.WorkManager.isInitialized()) androidx.work.WorkManager.initialize(this, androidx.work.Configuration.Builder().build())
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                activityStack.add(activity.javaClass.name)
            }

            override fun onActivityDestroyed(activity: Activity) {
                // remove drops only the first matching name. With two live instances of one
                // activity class, each destroy removes one entry.
                activityStack.remove(activity.javaClass.name)
            }

            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
    }

    companion object {
        /**
         * Because these are lateinit, getInstance throws if called before attachBaseContext has
         * run.
         */
        private lateinit var instance: BaseApp
        private lateinit var startContext: Context

        /** The log and crash-report settings, filled by LogConfigSetup at start. */
        @JvmField
        val logConfig = LogConfig()

        /** Class names of the activities alive now, oldest first. */
        @JvmField
        val activityStack: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()

        @JvmStatic
        fun getInstance(): Application = instance

        @JvmStatic
        fun getBaseAppContext(): Context = if (instance.baseContext != null) instance.applicationContext else startContext
    }
}

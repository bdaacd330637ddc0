/*
 * Captures crashes and uploads them on a later run. install wraps the default uncaught-exception
 * handler: a crash first writes its stack trace to files/crash as "<namePrefix>_<millis>.log",
 * then reaches the previous handler. crashEventReport picks the files with the same prefix and
 * drops those that are too old. It posts the rest one at a time on a background thread through a
 * shared OkHttp client.
 */
package cn.com.talletia.app.ztelogupload

import android.content.Context
import cn.com.talletia.app.base.ui.BaseApp
import cn.com.talletia.router.logupload.LogConfig
import com.talletia.smarthome.utils.AppLogger
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import java.io.PrintWriter

/**
 * Crash reporting: [install] keeps each uncaught exception in a crash log under `files/crash`;
 * [crashEventReport] sends the logs left by earlier runs to the crash host of the app's [LogConfig].
 */
class CrashAutoReport(private val config: LogConfig = BaseApp.logConfig) {

    /** Sends each pending crash log of [flavor] in the background; a sent log, or one older than maxAliveTime, is deleted. */
    fun crashEventReport(flavor: String) {
        // Only files named with this config's namePrefix followed by "_" are taken, which is the
        // pattern install writes.
        val logs = crashDir(BaseApp.getBaseAppContext()).listFiles { f -> f.name.startsWith("${config.namePrefix}_") }
        if (logs.isNullOrEmpty()) return
        Thread {
            for (log in logs) {
                // maxAliveTime is in seconds. For example, 86400 keeps a log for one day after it
                // was last modified.
                if (System.currentTimeMillis() - log.lastModified() > config.maxAliveTime * 1000) {
                    log.delete()
                    continue
                }
                val url = config.crashProdHost.trimEnd('/') + "/crash/report?app=${config.appName}&flavor=$flavor"
                // The whole file is read, then cut to its first maxFileSize bytes.
                val body = log.readBytes().take(config.maxFileSize.toInt()).toByteArray()
                val request = Request.Builder().url(url).post(body.toRequestBody("text/plain".toMediaType())).build()
                try {
                    // use closes the response. A failed status keeps the log for a later run.
                    client.newCall(request).execute().use { if (it.isSuccessful) log.delete() }
                } catch (e: Exception) {
                    AppLogger.d(TAG, "crash report not sent: $e")
                }
            }
        }.start()
    }

    companion object {
        private const val TAG = "CrashAutoReport"
        private val client = OkHttpClient()

        fun crashDir(context: Context) = File(context.filesDir, "crash")

        /** Writes the stack trace of an uncaught exception to a crash log, then hands it on. */
        fun install(context: Context, config: LogConfig) {
            val previous = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { thread, e ->
                val dir = crashDir(context).apply { mkdirs() }
                PrintWriter(File(dir, "${config.namePrefix}_${System.currentTimeMillis()}.log")).use { e.printStackTrace(it) }
                // Handing the exception on lets the handler that was set before still run after
                // the log is written.
                previous?.uncaughtException(thread, e)
            }
        }
    }
}

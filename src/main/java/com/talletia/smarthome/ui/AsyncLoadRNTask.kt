/*
 * The callback is set before execute. The background step creates and scans the folder, and
 * onPostExecute logs what it found and then calls the callback without passing the list on.
 */
package com.talletia.smarthome.ui

import android.os.AsyncTask
import cn.com.talletia.app.base.ui.BaseApp
import com.talletia.smarthome.utils.AppLogger
import java.io.File

/**
 * Prepares the folder of the React Native mini-apps (`<external files>/rn/<appId>/main.jsbundle`)
 * in the background and finds the installed ones, then calls the callback on the main thread.
 */
class AsyncLoadRNTask : AsyncTask<Void, Void, List<String>>() {
    private var callBack: (() -> Unit)? = null

    fun setCallBack(callBack: (() -> Unit)?) {
        this.callBack = callBack
    }

    @Deprecated("AsyncTask")
    override fun doInBackground(vararg params: Void?): List<String> {
        val rnFolder = File(BaseApp.getInstance().getExternalFilesDir(null), "rn")
        // Creates the rn folder when it is missing; an existing folder is left as it is.
        rnFolder.mkdirs()
        // Only subfolders holding a main.jsbundle file count, and their names are returned.
        // listFiles gives null when the folder can't be read, and that becomes an empty list.
        return rnFolder.listFiles { f -> File(f, "main.jsbundle").isFile }?.map { it.name } ?: emptyList()
    }

    @Deprecated("AsyncTask")
    override fun onPostExecute(result: List<String>) {
        AppLogger.d("AsyncLoadRNTask", "mini-apps installed: $result")
        callBack?.invoke()
    }
}

/*
 * Forwards debug messages to the Mars xlog logger under the caller's tag.
 */
package com.talletia.smarthome.utils

import com.tencent.mars.xlog.Log

/** The app's logger. */
object AppLogger {
    @JvmStatic
    fun d(tag: String, msg: String) = Log.d(tag, msg)
}

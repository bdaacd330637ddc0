/*
 * Forwards info-level log lines to the xlog logger.
 */
package cn.com.talletia.framework.data.logger

import com.tencent.mars.xlog.Log

/** The framework's logger. */
object ZLogger {
    @JvmStatic
    fun i(tag: String, msg: String) = Log.i(tag, msg)
}

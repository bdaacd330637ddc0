/*
 * Turns objects into JSON text with one Gson instance, built once and reused for every call.
 */
package cn.com.talletia.framework.data.utils

import com.google.gson.Gson

/** JSON through Gson, so Gson reads back what it writes. */
object JsonUtil {
    private val gson = Gson()

    @JvmStatic
    fun toJson(any: Any): String = gson.toJson(any)
}

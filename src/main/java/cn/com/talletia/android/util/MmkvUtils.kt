/*
 * Stores strings and booleans in SharedPreferences files chosen by a store id, using
 * "mmkv_default" when no id is given. It also copies an existing SharedPreferences into such a
 * store. Every call looks its file up again through store(), so callers never hold a preferences
 * object or an editor.
 */
package cn.com.talletia.android.util

import android.content.Context
import android.content.SharedPreferences
import cn.com.talletia.app.base.ui.BaseApp

/** Key-value stores, one per store id, each kept in a SharedPreferences file of that name. */
object MmkvUtils {
    private const val DEFAULT_ID = "mmkv_default"

    /**
     * Uses BaseApp's context, so it works once BaseApp.attachBaseContext has set the instance.
     * Android keeps one SharedPreferences object per name, so repeated lookups share it.
     */
    private fun store(mmapId: String): SharedPreferences =
        BaseApp.getBaseAppContext().getSharedPreferences(mmapId, Context.MODE_PRIVATE)

    @JvmOverloads
    fun getString(key: String, def: String, mmapId: String = DEFAULT_ID): String =
        store(mmapId).getString(key, def) ?: def

    @JvmOverloads
    fun getBoolean(key: String, def: Boolean, mmapId: String = DEFAULT_ID): Boolean =
        store(mmapId).getBoolean(key, def)

    @JvmOverloads
    fun put(key: String, value: String, mmapId: String = DEFAULT_ID) {
        // apply() updates memory at once and writes to disk in the background.
        store(mmapId).edit().putString(key, value).apply()
    }

    @JvmOverloads
    fun put(key: String, value: Boolean, mmapId: String = DEFAULT_ID) {
        store(mmapId).edit().putBoolean(key, value).apply()
    }

    /** Copies every entry of [prefs] into the store [mmapId]; returns how many were copied. */
    fun importFromSharedPreferences(prefs: SharedPreferences, mmapId: String): Int {
        val editor = store(mmapId).edit()
        var count = 0
        for ((key, value) in prefs.all) {
            // Only types that SharedPreferences can hold are copied; anything else is skipped and
            // not counted. A set keeps only its String elements. Example: {"a":"x","n":3} copies
            // both and returns 2.
            when (value) {
                is String -> editor.putString(key, value)
                is Boolean -> editor.putBoolean(key, value)
                is Int -> editor.putInt(key, value)
                is Long -> editor.putLong(key, value)
                is Float -> editor.putFloat(key, value)
                is Set<*> -> editor.putStringSet(key, value.filterIsInstance<String>().toSet())
                else -> continue
            }
            count++
        }
        // One apply covers all entries, so the copied values appear together.
        editor.apply()
        return count
    }
}

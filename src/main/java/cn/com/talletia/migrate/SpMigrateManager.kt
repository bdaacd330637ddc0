/*
 * Keeps one boolean per SharedPreferences file name in the MmkvUtils store "sp_migrate". A file
 * never marked reads as not migrated.
 */
package cn.com.talletia.migrate

import cn.com.talletia.android.util.MmkvUtils

/** Remembers which SharedPreferences files were moved into MmkvUtils stores already. */
object SpMigrateManager {
    private const val STORE = "sp_migrate"

    @JvmStatic
    fun isFileMigrated(spFileName: String): Boolean = MmkvUtils.getBoolean(spFileName, false, STORE)

    @JvmStatic
    fun setFileMigrated(spFileName: String, migrated: Boolean) = MmkvUtils.put(spFileName, migrated, STORE)
}

/*
 * Keeps the app's language choice under one key in MMKV, also mirrored to the default
 * SharedPreferences when set, and turns it into a Locale. The stored value is follow_system,
 * zh_CN, en_US or any language_country string. switchLanguage runs the one-time
 * SharedPreferences-to-MMKV import when called with fromBaseApp true, so reads made after that
 * call see the migrated value. It then sets the JVM default locale and returns a Context using
 * that locale. The resolvers apply different rules, and two of them give one hard-coded package
 * English where other packages get simplified Chinese.
 */
package cn.com.talletia.framework.data.utils

import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.preference.PreferenceManager

import androidx.core.os.ConfigurationCompat

import cn.com.talletia.android.util.MmkvUtils
import cn.com.talletia.app.base.ui.BaseApp
import cn.com.talletia.framework.data.logger.ZLogger
import cn.com.talletia.migrate.SpMigrateManager

import java.util.Locale

object Languages {

    /**
     * The same string is the MMKV key, the third argument of every MmkvUtils call here, and the
     * SharedPreferences key.
     */
    private const val KEY_LANGUAGE = "language"
    private const val VALUE_LANGUAGE_FOLLOW_SYSTEM = "follow_system"
    private const val VALUE_LANGUAGE_ZH_CN = "zh_CN"
    private const val VALUE_LANGUAGE_EN_US = "en_US"

    /**
     * 将 SharedPreferences 中的 language 迁移到 MMKV
     */
    fun migrateSpToMmkv(context: Context) {
        ZLogger.i("Languages", "language初始化：将sp数据转到mmkv,并删除sp保存的数据")
        // 获取默认 SharedPreferences 文件名
        val spFileName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On API 24 and above the framework supplies the default prefs file name; on older
            // levels the name is built from the package name in the form "<package>_preferences".
            PreferenceManager.getDefaultSharedPreferencesName(context)
        } else {
            "${context.packageName}_preferences"
        }
        // 检查是否已迁移
        if (SpMigrateManager.isFileMigrated(spFileName)) {
            // The import runs at most once per file name, because the migrated flag is set only
            // after importFromSharedPreferences returns.
            return
        }

        // 获取默认 SharedPreferences 实例
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // 将 SP 数据迁移到 MMKV
        MmkvUtils.importFromSharedPreferences(prefs, KEY_LANGUAGE)
        // 标记已迁移
        SpMigrateManager.setFileMigrated(spFileName, true)
    }

    /**
     * 获取本地当前语言
     */
    fun getLocalLanType(): String {
        ZLogger.i("Languages", "---[getLocalLanType]---：lanType is ${MmkvUtils.getString(KEY_LANGUAGE, VALUE_LANGUAGE_FOLLOW_SYSTEM, KEY_LANGUAGE)}")
        // Returns follow_system when nothing has been stored yet.
        return MmkvUtils.getString(KEY_LANGUAGE, VALUE_LANGUAGE_FOLLOW_SYSTEM, KEY_LANGUAGE)
    }

    /**
     * 设置本地当前语言
     */
    fun setLocalLanType(lanType: String) {
        ZLogger.i("Languages", "---[setLocalLanType]---：lanType is $lanType")
        MmkvUtils.put(KEY_LANGUAGE, lanType, KEY_LANGUAGE)
        val settings = PreferenceManager.getDefaultSharedPreferences(BaseApp.getInstance())
        // The value is also mirrored to SharedPreferences, and apply() writes it asynchronously.
        settings.edit().putString(KEY_LANGUAGE, lanType).apply()
    }

    /**
     * follow_system collapses to simplified Chinese for any zh system language and to plain
     * English otherwise. Other values split on underscores, so "en_US" becomes Locale("en","US")
     * and "fr" becomes Locale("fr",""). "a_b_c" has three parts and becomes Locale("a","") with no
     * country.
     */
    fun getLocale(languageType: String): Locale {
        val systemLocale = getSystemLocale()
        val targetLocale: Locale = if (VALUE_LANGUAGE_FOLLOW_SYSTEM == languageType) {
            if("zh" == systemLocale.language){
                Locale.SIMPLIFIED_CHINESE
            }else{
                Locale.ENGLISH
            }
        }
        else{
            val localeLanArray = languageType.split("_")
            if(localeLanArray.size == 2){ Locale(localeLanArray[0],localeLanArray[1]) }
            else{ Locale(localeLanArray[0], "") }
        }
        return targetLocale
    }

    /**
     * Uses getLocale's rules without the package override, and isChinese and isEnglish build on
     * this method.
     */
    fun getLocaleLanguage(): Locale {
        // 我们先从mmkv获取改变的当前系统值，我们修改系统值的时候可即时生效，并会保存到mmkv中，我们直接使用即可
        val lanType = MmkvUtils.getString(KEY_LANGUAGE, VALUE_LANGUAGE_FOLLOW_SYSTEM, KEY_LANGUAGE)
        ZLogger.i("Languages", "系统语言是：${Locale.getDefault()},通过configuration获取的语言是：$lanType")
        return getLocale(lanType)
    }

    fun getLocaleLanguageWithContext(context: Context): Locale {
        // 我们先从mmkv获取改变的当前系统值，我们修改系统值的时候可即时生效，并会保存到mmkv中，我们直接使用即可
        val lanType = MmkvUtils.getString(KEY_LANGUAGE, VALUE_LANGUAGE_FOLLOW_SYSTEM, KEY_LANGUAGE)
        val packageName = context.packageName
        ZLogger.i("Languages", "$packageName 系统语言是：${Locale.getDefault()}," +
                "通过configuration获取的语言是：$lanType")

        // zh_CN and follow_system are special-cased here for the hard-coded package. en_US yields
        // Locale.ENGLISH with no country, while getLocale would give en_US.
        return when (lanType) {
            VALUE_LANGUAGE_ZH_CN -> if(packageName == "com.welvitor.zlife"){ Locale.ENGLISH }else{ Locale.SIMPLIFIED_CHINESE }
            VALUE_LANGUAGE_EN_US -> Locale.ENGLISH
            VALUE_LANGUAGE_FOLLOW_SYSTEM -> {
                // 仅从系统获取语言
                if ("zh" == getSystemLocale().language){
                    if(packageName == "com.welvitor.zlife") Locale.ENGLISH else Locale.SIMPLIFIED_CHINESE
                }else{ Locale.ENGLISH }
            }
            else -> getLocale(lanType)
        }
    }

    /**
     * Changes the context's current Configuration object and applies it through
     * updateConfiguration on that same Resources, so it returns no new Context.
     */
    fun setConfiguration(context: Context) {
        ZLogger.i("Languages","--[getLocaleLanguage]设置语言调用栈是：${TraceUtil.of(10)}")
        val locale = getLocaleLanguageWithContext(context)
        val config = context.resources.configuration
        config.setLocale(locale)
        val resources = context.resources
        ZLogger.i("Languages", "setConfiguration设置语言是Success Change Language To: $locale")
        resources.updateConfiguration(config, resources.displayMetrics)
    }

    /**
     * 根据保存的语言设置，返回使用该语言的 Context
     */
    fun switchLanguage(context: Context, fromBaseApp: Boolean = false): Context {
        ZLogger.i("Languages", "---[switchLanguage]---,是否来自BaseApp=$fromBaseApp")
        if (fromBaseApp){
            // 初次使用mmkv，需要从 sp 中将数据迁移到 mmkv 中，以保证能直接正常取用
            migrateSpToMmkv(context)
        }
        val lanType = MmkvUtils.getString(KEY_LANGUAGE, VALUE_LANGUAGE_FOLLOW_SYSTEM, KEY_LANGUAGE)
        val packageName = context.packageName
        val resources = context.resources
        val configuration = resources.configuration

        ZLogger.i("Languages", "switchLanguage: mmkv保存的语言language: $lanType")
        // follow_system keeps a non-Chinese system locale unchanged, so a system fr_FR stays fr_FR
        // here, whereas getLocale would give English.
        val locale: Locale = if (VALUE_LANGUAGE_FOLLOW_SYSTEM == lanType) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Resources.getSystem().configuration.locales[0]
            } else {
                Resources.getSystem().configuration.locale
            }.run {
                if ("zh" == language) { if(packageName == "com.welvitor.zlife") Locale.ENGLISH else Locale.SIMPLIFIED_CHINESE }
                else{ this }
            }
        }else if (VALUE_LANGUAGE_ZH_CN == lanType) {
            if(packageName == "com.welvitor.zlife") Locale.ENGLISH else Locale.SIMPLIFIED_CHINESE
        }else{
            getLocale(lanType)
        }
        // Sets the process-wide default, so later Locale.getDefault() calls follow the app's
        // choice.
        Locale.setDefault(locale)
        ZLogger.i("Languages", "switchLanguage: Default:${Locale.getDefault()}")
        // API 24 以下直接更新 Resources 配置，否则创建新的配置 Context
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            configuration.locale = locale
            resources.updateConfiguration(configuration, resources.displayMetrics)
            return context
        } else {
            configuration.setLocale(locale)
            // On this branch the locale takes effect only through the returned Context, so callers
            // must use the result and not the context they passed in.
            return context.createConfigurationContext(configuration)
        }
    }

    fun getSystemLocale(): Locale {
        // The !! throws if the system reports an empty locale list.
        return ConfigurationCompat.getLocales( Resources.getSystem().configuration )[0]!!
    }

    fun isChinese(): Boolean {
        // Compares the whole Locale, so a stored zh_CN matches but a stored zh_TW resolves to
        // Locale("zh","TW") and does not.
        return Locale.SIMPLIFIED_CHINESE == getLocaleLanguage()
    }

    fun isEnglish(): Boolean {
        // The language alone counts: a stored en_US resolves to English with country US.
        return Locale.ENGLISH.language == getLocaleLanguage().language
    }

    /**
     * Declares a single notification callback; no code in this object calls it.
     */
    interface LanguageChangeHandler {
        fun onLanguageChanged()
    }

}

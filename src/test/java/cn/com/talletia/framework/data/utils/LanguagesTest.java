/*
 * Drives the Languages object under Robolectric with the en-rUS qualifiers. It covers the one-time
 * copy of the language key out of the default SharedPreferences, writes that keep both stores
 * equal, the Locale each stored tag resolves to, and the locale SplashActivity applies when it is
 * created. Every test reads and writes the same stored value through Languages.INSTANCE.
 */
package cn.com.talletia.framework.data.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cn.com.talletia.migrate.SpMigrateManager;

import com.talletia.smarthome.ui.SplashActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The stored language, its one-time move out of SharedPreferences, and the Locale it gives. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class LanguagesTest {
    /**
     * Read when the test instance is made, so tearDown can put back the JVM default Locale, which
     * creating SplashActivity changes.
     */
    private final Locale before = Locale.getDefault();
    private final Languages languages = Languages.INSTANCE;

    @After
    public void tearDown() {
        Locale.setDefault(before);
    }

    @Test
    public void languageMovesOnceFromSharedPreferencesAndIsStoredInBoth() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertEquals("follow_system", languages.getLocalLanType());
        // the app's start moved the (empty) preferences already; an older version's value moves as on a first start
        SpMigrateManager.setFileMigrated(PreferenceManager.getDefaultSharedPreferencesName(RuntimeEnvironment.getApplication()), false);
        // commit() writes synchronously, so the value is on disk before the migration reads it.
        prefs.edit().putString("language", "en_US").commit();
        // With the migrated flag cleared, switchLanguage copies en_US into the current store.
        languages.switchLanguage(RuntimeEnvironment.getApplication(), true);
        assertEquals("en_US", languages.getLocalLanType());
        prefs.edit().putString("language", "fr").commit();
        // The file is now marked as migrated, so this second run ignores the fr written after the
        // first one.
        languages.migrateSpToMmkv(RuntimeEnvironment.getApplication());
        assertEquals("en_US", languages.getLocalLanType());

        languages.setLocalLanType("zh_CN");
        assertEquals("zh_CN", languages.getLocalLanType());
        // setLocalLanType also writes the old preference key.
        assertEquals("zh_CN", prefs.getString("language", null));
    }

    @Test
    public void storedValuesResolveToLocales() {
        // Worked mapping: follow_system gives plain English, en_US gives language en with country
        // US, and fr gives an empty country.
        assertEquals(Locale.ENGLISH, languages.getLocale("follow_system"));
        assertEquals(new Locale("en", "US"), languages.getLocale("en_US"));
        assertEquals(new Locale("fr", ""), languages.getLocale("fr"));
        languages.setLocalLanType("en_US");
        // The context form gives Locale.ENGLISH for en_US but the full Locale.SIMPLIFIED_CHINESE,
        // country included, for zh_CN.
        assertEquals(Locale.ENGLISH, languages.getLocaleLanguageWithContext(RuntimeEnvironment.getApplication()));
        assertTrue(languages.isEnglish());
        languages.setLocalLanType("zh_CN");
        assertTrue(languages.isChinese());
        assertEquals(Locale.SIMPLIFIED_CHINESE,
                languages.getLocaleLanguageWithContext(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void screensShowTheStoredLanguage() {
        languages.setLocalLanType("zh_CN");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        assertEquals(Locale.SIMPLIFIED_CHINESE, splash.getResources().getConfiguration().getLocales().get(0));
        assertEquals(Locale.SIMPLIFIED_CHINESE, Locale.getDefault());
        languages.setLocalLanType("follow_system");
        splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        // When following the system, the screen takes en-US from the @Config qualifiers.
        assertEquals(Locale.US, splash.getResources().getConfiguration().getLocales().get(0));
    }
}

/*
 * Stores the app's chosen language tag in shared preferences and turns it into a Context whose
 * resources use the matching Locale. saveLanguage normalizes and commits a tag, and
 * getSavedLanguage reads it back. Both wrap methods pass the saved tag to wrapContextWithLocale;
 * only applySavedLanguage also replaces the process-wide default Locale. Tags that are unknown or
 * set to system resolve to the device's first preferred locale.
 */
package applanguage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;
import android.text.TextUtils;

import java.util.Locale;

/**
 * 应用语言偏好管理：
 * wrapWithSavedLanguage：仅包裹 Context，不改全局默认 Locale
 * applySavedLanguage：包裹 Context，同时同步默认 Locale
 */
public final class AppLanguageManager {

    /** 跟随系统 */
    public static final String systemTag = "system";

    /** 简体中文 */
    public static final String chineseSimplifiedTag = "zh-CN";

    /** 繁体中文 */
    public static final String chineseTraditionalTag = "zh-Hant";

    public static final String englishTag = "en";

    public static final String japaneseTag = "ja";

    public static final String prefsName = "space_locale";

    public static final String languageKey = "app_language";

    /**
     * Mode flag passed to getSharedPreferences on every read and write of the language preference.
     */
    private static final int prefsMode = Context.MODE_MULTI_PROCESS;

    private AppLanguageManager() {
    }

    /**
     * Returns the stored tag only when it is one of the five known tags. A missing key, an empty
     * value or any other string, such as "fr", yields systemTag.
     */
    public static String getSavedLanguage(Context base) {
        SharedPreferences prefs = getPrefs(base);
        String tag = prefs.getString(languageKey, systemTag);
        if (TextUtils.isEmpty(tag)) {
            return systemTag;
        }
        if (chineseSimplifiedTag.equals(tag) || chineseTraditionalTag.equals(tag)
                || englishTag.equals(tag) || japaneseTag.equals(tag)
                || systemTag.equals(tag)) {
            return tag;
        }
        return systemTag;
    }

    public static SharedPreferences getPrefs(Context base) {
        Context app = base.getApplicationContext() != null ? base.getApplicationContext() : base;
        return app.getSharedPreferences(prefsName, prefsMode);
    }

    public static void saveLanguage(Context context, String tag) {
        // Anything outside the four explicit languages, including null and systemTag itself, is
        // stored as systemTag.
        String normalized = normalizeTag(tag);
        // commit writes synchronously, so a getSavedLanguage call made right afterwards sees the
        // new value; its boolean result is not checked.
        getPrefs(context).edit().putString(languageKey, normalized).commit();
    }

    private static String normalizeTag(String tag) {
        if (chineseSimplifiedTag.equals(tag) || chineseTraditionalTag.equals(tag)
                || englishTag.equals(tag) || japaneseTag.equals(tag)) {
            return tag;
        }
        return systemTag;
    }

    public static Context wrapWithSavedLanguage(Context base) {
        return wrapContextWithLocale(base, getSavedLanguage(base), false);
    }

    public static Context applySavedLanguage(Context context) {
        return wrapContextWithLocale(context, getSavedLanguage(context), true);
    }

    public static Context wrapContextWithLocale(Context base, String tag, boolean syncDefault) {
        if (base == null) {
            return null;
        }
        Locale locale = resolveLocale(tag);
        // Only applySavedLanguage passes true here. This changes Locale.getDefault for the whole
        // process, including formatting done without an explicit locale.
        if (syncDefault) {
            Locale.setDefault(locale);
        }
        Resources resources = base.getResources();
        // Copying the current configuration keeps every other setting and changes only the locale,
        // leaving the base context's own resources untouched.
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocales(new LocaleList(locale));
        config.setLocale(locale);
        return base.createConfigurationContext(config);
    }

    /**
     * zh-Hant is built from its tag, so it carries a script rather than a region. Example:
     * "system" with device locales [ja-JP, en-US] resolves to ja-JP.
     */
    private static Locale resolveLocale(String tag) {
        if (chineseSimplifiedTag.equals(tag)) {
            return Locale.SIMPLIFIED_CHINESE;
        }
        if (chineseTraditionalTag.equals(tag)) {
            return Locale.forLanguageTag(chineseTraditionalTag);
        }
        if (englishTag.equals(tag)) {
            return Locale.ENGLISH;
        }
        if (japaneseTag.equals(tag)) {
            return Locale.JAPANESE;
        }
        // 其余情况（含跟随系统）使用系统首选语言
        LocaleList systemLocales = Resources.getSystem().getConfiguration().getLocales();
        if (systemLocales != null && !systemLocales.isEmpty()) {
            return systemLocales.get(0);
        }
        // Used when the system locale list is null or empty. Locale.getDefault is the last resort
        // and may reflect an earlier setDefault call.
        Locale systemLocale = Resources.getSystem().getConfiguration().locale;
        return systemLocale != null ? systemLocale : Locale.getDefault();
    }
}

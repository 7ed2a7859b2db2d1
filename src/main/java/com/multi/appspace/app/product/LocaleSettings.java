package com.multi.appspace.app.product;

import android.content.Context;

import com.multi.appspace.R;

import applanguage.AppLanguageManager;

/**
 * The app's UI language as the screens use it. The choice ("system", "zh-CN", "zh-Hant", "en",
 * "ja") is kept by AppLanguageManager in prefs shared by every process, so the guest tool ball
 * follows it too; each screen wraps its base context with it.
 */
public final class LocaleSettings {

    private LocaleSettings() {
    }

    /** A context whose resources use the saved language; for attachBaseContext. */
    public static Context wrapBaseContext(Context base) {
        return AppLanguageManager.wrapWithSavedLanguage(base);
    }

    /** The saved language tag; "system" when none or an unknown one is saved. */
    public static String getLanguage(Context context) {
        return AppLanguageManager.getSavedLanguage(context);
    }

    /**
     * Saves the language tag (an unknown one as "system"). It is written before this returns, so a
     * screen started right after is built in the new language.
     */
    public static void setLanguage(Context context, String tag) {
        AppLanguageManager.saveLanguage(context, tag);
    }

    /** The name shown for a language tag; an unknown tag is shown as following the system. */
    public static String getLanguageLabel(Context context, String tag) {
        if (AppLanguageManager.chineseSimplifiedTag.equals(tag)) {
            return context.getString(R.string.settings_language_zh_cn);
        }
        if (AppLanguageManager.chineseTraditionalTag.equals(tag)) {
            return context.getString(R.string.settings_language_zh_hant);
        }
        if (AppLanguageManager.englishTag.equals(tag)) {
            return context.getString(R.string.settings_language_en);
        }
        if (AppLanguageManager.japaneseTag.equals(tag)) {
            return context.getString(R.string.settings_language_ja);
        }
        return context.getString(R.string.settings_language_system);
    }
}

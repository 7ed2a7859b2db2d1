/*
 * Picks the display name of a broadcast service in the language the user prefers, on API 28 and
 * later. It converts each of the service's named-content locales to a BCP 47 tag and asks the
 * context's configured locale list for the first match. The name for that locale is then returned.
 */
package localization;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.LocaleList;
import android.telephony.mbms.ServiceInfo;

import java.util.Locale;

public final class ServiceInfoLocaleResolver {
    private ServiceInfoLocaleResolver() {
    }

    @SuppressLint("BanTargetApiAnnotation")
    @TargetApi(28)
    @Nullable
    public static CharSequence getLocalizedContentName(
            @NonNull Context context, @NonNull ServiceInfo serviceInfo) {
        LocaleList preferredLocales = context.getResources().getConfiguration().getLocales();
        int namedContentLocalesLength = serviceInfo.getNamedContentLocales().size();
        // A service with no named content has nothing to match, so null is returned before any
        // array is built.
        if (namedContentLocalesLength == 0) {
            return null;
        }
        // The array is sized from one call to getNamedContentLocales and filled by iterating
        // another call, so both calls must return the same set.
        String[] contentLanguageTags = new String[namedContentLocalesLength];
        int i = 0;
        for (Locale locale : serviceInfo.getNamedContentLocales()) {
            contentLanguageTags[i++] = locale.toLanguageTag();
        }

        Locale matchingLocale = preferredLocales.getFirstMatch(contentLanguageTags);
        // If no match is found, null is returned and getNameForLocale is never called.
        return matchingLocale != null ? serviceInfo.getNameForLocale(matchingLocale) : null;
    }
}

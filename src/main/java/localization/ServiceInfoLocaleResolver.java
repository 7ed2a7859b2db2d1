package localization;

import a.h0_2;
import a.i0_2;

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
    @i0_2
    public static CharSequence getLocalizedContentName(
            @h0_2 Context context, @h0_2 ServiceInfo serviceInfo) {
        LocaleList preferredLocales = context.getResources().getConfiguration().getLocales();
        int namedContentLocalesLength = serviceInfo.getNamedContentLocales().size();
        if (namedContentLocalesLength == 0) {
            return null;
        }
        String[] contentLanguageTags = new String[namedContentLocalesLength];
        int i = 0;
        for (Locale locale : serviceInfo.getNamedContentLocales()) {
            contentLanguageTags[i++] = locale.toLanguageTag();
        }

        Locale matchingLocale = preferredLocales.getFirstMatch(contentLanguageTags);
        return matchingLocale != null ? serviceInfo.getNameForLocale(matchingLocale) : null;
    }
}

/*
 * Builds an Accept-Language value from the configured locale: language and country joined by a
 * hyphen, or the language alone when the country is empty, such as "fr".
 */
package com.wellaren.helper;

import android.content.Context;

import java.util.Locale;

public final class LanguageUtil {
    private LanguageUtil() {
    }

    /**
     * This returns the Accept-Language value for the context's configured locale, such as "en-US".
     */
    public static String getLanguageHeader(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        String country = locale.getCountry();
        return country.isEmpty() ? locale.getLanguage() : locale.getLanguage() + "-" + country;
    }
}

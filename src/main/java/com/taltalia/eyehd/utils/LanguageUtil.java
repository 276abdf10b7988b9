/*
 * Maps the device's current language to a small integer, defaulting to 1. getLanguageId and
 * getLanguageIndex return the same number for each language code, one by returning from the switch
 * and one by assigning a variable, and both rely on getLanguageCode, which reduces the locale to
 * its lowercase language part.
 */
package com.taltalia.eyehd.utils;

import android.content.Context;
import android.util.Log;

import java.util.Locale;

public class LanguageUtil {

    public static int getLanguageId(Context context) {
        // For a zh-CN locale the code is "zh", giving 2; any code not listed, such as "es", falls
        // to the default shared with "en" and gives 1.
        switch (getLanguageCode(context)) {
            case "zh":
                return 2;
            case "en":
            default:
                return 1;
            case "fr":
                return 5;
            case "it":
                return 8;
            case "de":
                return 4;
            case "tr":
                return 9;
            case "pt":
                return 6;
            case "pl":
                return 10;
            case "ru":
                return 7;
            case "ar":
                return 11;
            case "fa":
                return 12;
            case "cs":
                return 13;
        }
    }

    public static String getLanguageCode(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        // The language-country string is built only for the log line; the country is left out of
        // the result, so pt-BR and pt-PT both give "pt".
        String lang = locale.getLanguage() + "-" + locale.getCountry();
        Log.i("LanguageUtil","lang------->"+lang);
        return locale.getLanguage().toLowerCase();
    }


    public static int getLanguageIndex(Context context) {
        String lang = getLanguageCode(context);
        int index;
        switch (lang) {
            case "zh":
                index = 2;
                break;
            case "en":
            default:
                index = 1;
                break;
            case "fr":
                index = 5;
                break;
            case "de":
                index = 4;
                break;
            case "pt":
                index = 6;
                break;
            case "it":
                index = 8;
                break;
            case "tr":
                index = 9;
                break;
            case "pl":
                index = 10;
                break;
            case "ru":
                index = 7;
                break;
            case "ar":
                index = 11;
                break;
            case "fa":
                index = 12;
                break;
            case "cs":
                index = 13;
                break;
        }
        return index;
    }
}

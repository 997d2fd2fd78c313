package com.sollavo.core.utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

/**
 * Localised strings and the layout direction of the current locale.
 */
public class LocaleUtils {

    private static LocaleUtils instance;

    public static synchronized LocaleUtils getInstance() {
        if (instance == null) {
            instance = new LocaleUtils();
        }
        return instance;
    }

    /**
     * Without a context the string comes from the application context.
     */
    public String getString(Context context, int resId) {
        return (context != null ? context : SollavoApplication.getAppContext()).getString(resId);
    }

    public String getString(int resId) {
        return getString(null, resId);
    }

    public boolean isRtlLocale() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }
}

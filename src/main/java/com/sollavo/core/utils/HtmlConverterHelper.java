package com.sollavo.core.utils;

import android.text.Spanned;

import androidx.core.text.HtmlCompat;

/**
 * Renders HTML markup in texts from the backend (show names, descriptions, songs).
 */
public class HtmlConverterHelper {

    /**
     * Returns the text with its markup rendered. null stays null.
     */
    public static Spanned convert(CharSequence text) {
        return text != null ? HtmlCompat.fromHtml(text.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY) : null;
    }
}

package com.garmevan.browser

import android.net.Uri

object TranslateUtils {

    private const val TARGET_LANG = ""

    /**
     * Full-page translation URL for the given page.
     */
    fun pageUrl(pageUrl: String, targetLang: String = TARGET_LANG): String {
        return Uri.parse("https://translate.google.com/translate").buildUpon()
            .appendQueryParameter("", "auto")
            .appendQueryParameter("", targetLang)
            .appendQueryParameter("", pageUrl)
            .build()
            .toString()
    }

    /**
     * Google Translate URL prefilled with the given text.
     */
    fun textUrl(text: String, targetLang: String = TARGET_LANG): String {
        return Uri.parse("https://translate.google.com/").buildUpon()
            .appendQueryParameter("", "auto")
            .appendQueryParameter("", targetLang)
            .appendQueryParameter("text", text)
            .appendQueryParameter("", "translate")
            .build()
            .toString()
    }

    fun isTranslateUrl(url: String?): Boolean =
        url != null && url.startsWith("https://translate.google.com/", ignoreCase = true)
}

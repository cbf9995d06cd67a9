/*
 * Builds Google Translate links for the current page or for selected text, both detecting the
 * source language automatically and defaulting the target to the constant below. isTranslateUrl
 * recognizes any address under the same Translate host.
 */
package com.garmevan.browser

import android.net.Uri

object TranslateUtils {

    private const val TARGET_LANG = "zh-CN"

    /**
     * Full-page translation URL for the given page.
     */
    fun pageUrl(pageUrl: String, targetLang: String = TARGET_LANG): String {
        // appendQueryParameter percent-encodes the page URL, so its own query and fragment travel
        // inside the u parameter instead of merging with this query.
        return Uri.parse("https://translate.google.com/translate").buildUpon()
            .appendQueryParameter("sl", "auto")
            .appendQueryParameter("tl", targetLang)
            .appendQueryParameter("u", pageUrl)
            .build()
            .toString()
    }

    /**
     * Google Translate URL prefilled with the given text.
     */
    fun textUrl(text: String, targetLang: String = TARGET_LANG): String {
        return Uri.parse("https://translate.google.com/").buildUpon()
            .appendQueryParameter("sl", "auto")
            .appendQueryParameter("tl", targetLang)
            .appendQueryParameter("text", text)
            .appendQueryParameter("op", "translate")
            .build()
            .toString()
    }

    /**
     * Case is ignored only for the prefix; null returns false, and an http address on the same
     * host does not match.
     */
    fun isTranslateUrl(url: String?): Boolean =
        url != null && url.startsWith("https://translate.google.com/", ignoreCase = true)
}

/*
 * Moves a page's new-tab request onto the UI thread, since JavaScript bridge calls arrive on
 * another thread.
 */
package com.garmevan.browser

import android.webkit.JavascriptInterface

/** The object that pages see as window.GarmevanTab; the injected hook scripts call it. */
class TabBridge(private val activity: MainActivity) {
    @JavascriptInterface
    fun openInNewTab(url: String) {
        activity.runOnUiThread { activity.openLinkInNewTab(url) }
    }
}

package com.garmevan.browser

import android.os.Bundle

/** One tab: its page, title and the saved WebView state it returns to when switched back to. */
class BrowserTab(
    val id: Long,
    var title: String,
    var url: String,
    var blank: Boolean = false,
    var webViewState: Bundle? = null,
    var httpFallbackAttempted: Boolean = false,
)

package com.garmevan.browser

import android.net.Uri
import android.webkit.WebResourceRequest

/** A navigation request as the WebView hands it to its client. */
fun request(url: String, mainFrame: Boolean = true, redirect: Boolean = false, gesture: Boolean = true) =
    object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = redirect
        override fun hasGesture() = gesture
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

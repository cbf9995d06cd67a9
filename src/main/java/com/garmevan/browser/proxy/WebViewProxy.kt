/*
 * Points every app WebView at the local proxy port, or clears the override, through the
 * androidx.webkit ProxyController. onComplete is posted to the main thread in every case, even
 * when proxy override is unsupported.
 */
package com.garmevan.browser.proxy

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature
import java.util.concurrent.Executors

object WebViewProxy {
    /**
     * ProxyController runs its completion Runnable on this single background thread, which then
     * hands off to the main handler.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun apply(context: Context, enabled: Boolean, onComplete: (() -> Unit)? = null) {
        val done = Runnable {
            onComplete?.let { mainHandler.post(it) }
        }
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            done.run()
            return
        }
        val controller = ProxyController.getInstance()
        if (enabled) {
            val port = SingBoxRunner.WEBVIEW_PROXY_PORT
            val proxy = ProxyConfig.Builder()
                .addProxyRule("http://127.0.0.1:$port")
                .addProxyRule("https://127.0.0.1:$port")
                .addBypassRule("<local>")
                .addBypassRule("127.0.0.1")
                .build()
            controller.setProxyOverride(proxy, executor, done)
        } else {
            controller.clearProxyOverride(executor, done)
        }
    }
}

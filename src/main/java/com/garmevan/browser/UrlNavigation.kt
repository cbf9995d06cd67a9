package com.garmevan.browser

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView

/**
 * Decides whether a URL may load in a WebView or must be handed to another app.
 *
 * Accepted:
 * - http / https (normal web navigation)
 *
 * Everything else (tel, mailto, geo, intent:, market:, etc.) is app/system territory.
 */
object UrlNavigation {
    private val WEB_SCHEMES = setOf("http", "https")

    fun isWebUrl(uri: Uri?): Boolean {
        val scheme = uri?.scheme?.lowercase() ?: return false
        return scheme in WEB_SCHEMES
    }

    /** Trimmed URL if it is http/https, otherwise an empty string. */
    fun displayUrl(raw: String?): String {
        val u = raw?.trim().orEmpty()
        if (u.isEmpty()) return ""
        return if (isWebUrl(Uri.parse(u))) u else ""
    }

    fun isBaiduSearchPage(url: String?): Boolean {
        val lower = url?.lowercase().orEmpty()
        return lower.contains("www.baidu.com/s?") || lower.contains("m.baidu.com/s?")
    }

    fun isPortalHomePage(url: String?): Boolean {
        val host = Uri.parse(url.orEmpty()).host?.lowercase().orEmpty()
        return host == "portal.example" || host.endsWith(".portal.example")
    }

    /**
     * When true, the main-frame navigation should open in a new tab instead of the current one.
     */
    fun shouldOpenInNewTab(currentUrl: String?, request: WebResourceRequest): Boolean {
        if (!request.isForMainFrame) return false
        if (request.isRedirect) return false

        val target = request.url?.toString()?.trim().orEmpty()
        val current = currentUrl?.trim().orEmpty()
        if (target.isEmpty() || target == current) return false
        if (!isWebUrl(request.url)) return false

        if (isPortalHomePage(current)) return false

        // Links leaving a search results page always get a new tab.
        if (isBaiduSearchPage(current)) return true

        // Otherwise only user-initiated navigations to a different site.
        if (!request.hasGesture()) return false

        val currentHost = Uri.parse(current).host?.lowercase()?.trim('.') ?: return false
        val targetHost = request.url?.host?.lowercase()?.trim('.') ?: return false
        return targetHost != currentHost && !isSameSite(currentHost, targetHost)
    }

    private fun siteRoot(host: String): String =
        host.removePrefix("www.").removePrefix("m.")

    private fun isSameSite(a: String, b: String): Boolean =
        siteRoot(a) == siteRoot(b)

    /**
     * Click hook for search result pages: sends plain links to a new tab through the GarmevanTab bridge.
     */
    fun baiduSearchTabHookScript(): String =
        """
        (function() {
          if (window.__garmevanTabHook) return;
          window.__garmevanTabHook = true;
          document.addEventListener('click', function(e) {
            var node = e.target;
            while (node && node.tagName !== 'A') node = node.parentElement;
            if (!node || !node.href) return;
            if (node.target === '_blank') return;
            if (!/\/s[?]/.test(location.pathname + location.search)) return;
            var href = node.href;
            if (!/^https?:/i.test(href)) return;
            e.preventDefault();
            e.stopPropagation();
            if (window.GarmevanTab && window.GarmevanTab.openInNewTab) {
              window.GarmevanTab.openInNewTab(href);
            }
          }, true);
        })();
        """.trimIndent()

    /**
     * Click hook for portal pages: sends http/https links to a new tab through the GarmevanTab bridge,
     * or navigates in place when the bridge is missing.
     */
    fun portalLinkHookScript(): String =
        """
        (function() {
          if (window.__garmevanPortalHook) return;
          window.__garmevanPortalHook = true;
          document.addEventListener('click', function(e) {
            var node = e.target;
            while (node && node.tagName !== 'A') node = node.parentElement;
            if (!node || !node.href) return;
            var href = node.href;
            if (!/^https?:/i.test(href)) return;
            e.preventDefault();
            e.stopPropagation();
            if (window.GarmevanTab && window.GarmevanTab.openInNewTab) {
              window.GarmevanTab.openInNewTab(href);
            } else {
              window.location.href = href;
            }
          }, true);
        })();
        """.trimIndent()

    /**
     * Allow only http/https in-WebView. Other schemes open via Android external handler.
     * Returns false for web URLs (loaded in WebView) and true otherwise (consumed).
     */
    fun handleRequest(
        view: WebView,
        request: WebResourceRequest,
        launchExternal: (Intent) -> Unit,
    ): Boolean {
        val uri = request.url ?: return true
        if (isWebUrl(uri)) return false

        val intent = Intent(Intent.ACTION_VIEW, uri)
        if (intent.resolveActivity(view.context.packageManager) != null) {
            launchExternal(intent)
        }
        return true
    }
}

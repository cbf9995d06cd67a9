/*
 * Runs a browser screen in which every tab shares one WebView, and each BrowserTab stores a saved
 * WebView state Bundle, its URL and its title so that switching tabs swaps that state in and out
 * of the view. The tabs list and activeTabId together say which tab the WebView currently stands
 * for. saveActiveTabState must run before activeTabId changes, or the outgoing tab loses its
 * back/forward history. The WebViewClient and WebChromeClient callbacks report URL and title
 * changes back through updateActiveTab, which rewrites the address bar and redraws the tab strip
 * through renderTabs. Toolbar buttons, menus and dialogs route user input into navigate,
 * openLinkInNewTab, BrowserStore for history and bookmarks, and ProxyEngine for the proxy toggle,
 * whose status callbacks come back through runOnUiThread.
 */
package com.garmevan.browser

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.android.material.button.MaterialButton
import com.garmevan.browser.proxy.ProxyEngine

import kotlin.math.max
import kotlin.math.min

import org.json.JSONObject
import org.json.JSONTokener

class MainActivity : AppCompatActivity() {
    private lateinit var webView: WebView
    private lateinit var tabContainer: LinearLayout
    private lateinit var addressInput: EditText
    private lateinit var progressBar: ProgressBar
    private lateinit var backButton: ImageButton
    private lateinit var forwardButton: ImageButton
    private lateinit var reloadButton: ImageButton
    private lateinit var translateButton: ImageButton
    private lateinit var proxyButton: MaterialButton

    /**
     * Built on first use, so BrowserStore is created only when a page finishes loading or a menu
     * action needs history or bookmarks.
     */
    private val store by lazy { BrowserStore(this) }
    /**
     * Although lazy, the engine is created during onCreate, because its callbacks are assigned
     * there.
     */
    private val proxyEngine: ProxyEngine by lazy { ProxyEngine(this) }
    /**
     * Kept in creation order, which is also the order of the tab strip and decides which neighbour
     * becomes active after a close.
     */
    private val tabs = mutableListOf<BrowserTab>()
    /**
     * Tab ids start at 1, so 0 matches no tab and getActiveTab returns null until the first tab
     * exists; callbacks that run before then return early.
     */
    private var activeTabId = 0L
    /**
     * Only ever incremented and never reused, so ids stay unique even after tabs are closed.
     */
    private var nextTabId = 1L

    private lateinit var tabScroll: HorizontalScrollView

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webView)
        tabContainer = findViewById(R.id.tabContainer)
        addressInput = findViewById(R.id.addressInput)
        progressBar = findViewById(R.id.progressBar)
        backButton = findViewById(R.id.backButton)
        forwardButton = findViewById(R.id.forwardButton)
        reloadButton = findViewById(R.id.reloadButton)
        translateButton = findViewById(R.id.translateButton)
        proxyButton = findViewById(R.id.proxyButton)
        tabScroll = findViewById(R.id.tabScroll)

        // Registered before any page loads, so the name is present in every page this shared
        // WebView loads.
        webView.addJavascriptInterface(TabBridge(this), "GarmevanTab")
        // Both proxy callbacks post through runOnUiThread because they touch the WebView and
        // views, which must be used on the main thread.
        proxyEngine.onReloadWebView = {
            runOnUiThread { webView.reload() }
        }
        // The status is parsed as JSON, and only a non-blank "error" field shows the toast. For
        // example {"error":""} fails takeIf and gives null, so no toast appears. Malformed JSON is
        // caught and counts as no error.
        proxyEngine.onStatusChanged = {
            runOnUiThread {
                updateProxyButton()
                val error = try {
                    JSONObject(it).optString("error", "").takeIf { value -> value.isNotBlank() }
                } catch (_: Exception) {
                    null
                }
                if (error != null) {
                    Toast.makeText(this, getString(R.string.proxy_not_linked), Toast.LENGTH_SHORT).show()
                }
            }
        }
        // Sets the label from the engine's current state before any status callback arrives.
        updateProxyButton()
        setupWebView()
        setupToolbar()
        setupAddressBarMenu()
        // A fresh activity starts with an empty tabs list, so the home tab is created here;
        // createTab loads it through switchTab with forceLoad.
        if (tabs.isEmpty()) createTab(UrlUtils.home())
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        // Page JavaScript and DOM storage are on, while file and content access, file-URL cross
        // access, saved form data and saved passwords are off, and mixed content is never loaded.
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = false
            saveFormData = false
            savePassword = false
            allowFileAccess = false
            allowContentAccess = false
            @Suppress("DEPRECATION")
            allowFileAccessFromFileURLs = false
            @Suppress("DEPRECATION")
            allowUniversalAccessFromFileURLs = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // safeBrowsingEnabled exists only from API 26, hence the version guard.
            if (Build.VERSION.SDK_INT >= 26) {
                safeBrowsingEnabled = true
            }
            loadWithOverviewMode = true
            useWideViewPort = true
            builtInZoomControls = true
            displayZoomControls = false
            setSupportZoom(true)
            mediaPlaybackRequiresUserGesture = true
            // Multiple-window support together with automatic JavaScript window opening lets
            // target=_blank links and window.open reach onCreateWindow below, where they become
            // tabs.
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
            userAgentString = "Mozilla/5.0 (Linux; Android 13; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"
        }

        webView.webViewClient = object : WebViewClient() {
            // Non-web schemes go to UrlNavigation.handleRequest, which is given a launcher for
            // intents, and its result is returned as is. Web URLs that UrlNavigation judges should
            // open in a new tab are loaded there. Returning true keeps this view from also loading
            // them, and false lets the WebView navigate in place.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val uri = request.url
                if (uri != null && !UrlNavigation.isWebUrl(uri)) {
                    return UrlNavigation.handleRequest(view, request) { intent -> startActivity(intent) }
                }
                if (UrlNavigation.shouldOpenInNewTab(view.url, request)) {
                    openLinkInNewTab(uri.toString())
                    return true
                }
                return false
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError,
            ) {
                // Errors on subresources are ignored; only a failure of the page itself can
                // trigger the fallback.
                if (!request.isForMainFrame) return
                val failingUrl = request.url.toString()
                // Retry a failed main-frame load once over the fallback URL.
                val fallback = UrlUtils.httpFallback(failingUrl, error.errorCode) ?: return
                // The per-tab flag allows a single retry. It is set before the fallback loads, so
                // if the fallback also fails the callback returns at the flag check. navigate
                // clears it for each new user navigation.
                val tab = getActiveTab() ?: return
                if (tab.httpFallbackAttempted) return
                tab.httpFallbackAttempted = true
                view.loadUrl(fallback)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                progressBar.visibility = View.GONE
                val tab = getActiveTab() ?: return
                // Blank tabs show an empty address. Other tabs use the display form of the
                // finished URL, or the stored tab URL when that form is blank.
                val cleanUrl = if (tab.blank) "" else UrlNavigation.displayUrl(url).ifBlank { tab.url }
                // The title falls back in this order: the new-tab title for blank tabs, then the
                // page title unless it is blank or the WebView's built-in error page title, then
                // the clean URL, then the new-tab title. A page with a null title at a clean URL X
                // is therefore titled X.
                val pageTitle = when {
                    tab.blank -> getString(R.string.new_tab_title)
                    else -> view.title?.takeIf { it.isNotBlank() && !it.contains("Webpage not available") }
                        ?: cleanUrl.ifBlank { getString(R.string.new_tab_title) }
                }
                updateActiveTab(url = cleanUrl, title = pageTitle)
                if (!tab.blank && cleanUrl.isNotBlank()) {
                    // Every finished non-blank load, including reloads, is handed to
                    // store.appendHistory.
                    store.appendHistory(pageTitle, cleanUrl)
                    // The hook scripts are injected after the load finishes so that the document
                    // exists; a page gets at most one of the two.
                    if (UrlNavigation.isBaiduSearchPage(cleanUrl)) {
                        view.evaluateJavascript(UrlNavigation.baiduSearchTabHookScript(), null)
                    } else if (UrlNavigation.isPortalHomePage(cleanUrl)) {
                        view.evaluateJavascript(UrlNavigation.portalLinkHookScript(), null)
                    }
                }
                // The back/forward list may have changed when a load finishes, so the arrow states
                // are refreshed here.
                updateNavButtons()
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // The bar is visible only for progress 1 to 99; both 0 and 100 hide it.
                progressBar.visibility = if (newProgress in 1..99) View.VISIBLE else View.GONE
                progressBar.progress = newProgress
                // At 100 the URL and title are pushed to the tab. A blank display URL turns into
                // null, which makes updateActiveTab leave the URL and the address bar untouched
                // and change only the title.
                if (newProgress == 100) {
                    updateActiveTab(
                        url = UrlNavigation.displayUrl(view?.url).ifBlank { null },
                        title = view?.title ?: getString(R.string.loading),
                    )
                } else if (newProgress in 1..10) {
                    updateActiveTab(title = getString(R.string.loading))
                }
            }

            override fun onReceivedTitle(view: WebView?, title: String?) {
                // Filters out the same error page title as onPageFinished, so a failed load keeps
                // its earlier title.
                if (!title.isNullOrBlank() && !title.contains("Webpage not available")) {
                    updateActiveTab(title = title)
                }
            }

            override fun onCreateWindow(
                view: WebView,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message,
            ): Boolean {
                // A window not opened by a user gesture is refused; returning false means no
                // window is created.
                if (!isUserGesture) return false
                // Open the tapped link in a new tab instead of creating a real window.
                val url = extractLinkUrl(view)
                if (!url.isNullOrBlank()) {
                    openLinkInNewTab(url)
                }
                // Returns false even after opening a tab, so resultMsg is never sent a WebView;
                // the new tab loads the URL by itself.
                return false
            }

            // Closes the active tab rather than looking up the tab behind the given window, and
            // does nothing when only one tab is left.
            override fun onCloseWindow(window: WebView) {
                if (tabs.size > 1) {
                    closeTab(activeTabId)
                }
            }
        }

        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            val filename = URLUtil.guessFileName(url, contentDisposition, mimeType)
            // The DownloadManager takes only http and https URIs; a blob: or data: download is dropped.
            val request = try {
                DownloadManager.Request(Uri.parse(url))
            } catch (_: IllegalArgumentException) {
                return@setDownloadListener
            }.apply {
                setMimeType(mimeType)
                // Forwards the user agent the listener received to the download request.
                addRequestHeader("User-Agent", userAgent)
                setDescription("见远浏览器 下载")
                setTitle(filename)
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // Saves the file under the guessed name in the public Downloads folder; enqueue
                // passes the download to the system DownloadManager, which shows a notification
                // when it completes.
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
            }
            val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(request)
            Toast.makeText(this@MainActivity, "开始下载: $filename", Toast.LENGTH_SHORT).show()
        }

        setupLongPressMenu()
    }

    private fun setupLongPressMenu() {
        // Returning false for anything other than an http-prefixed link or image leaves the long
        // press to the WebView's default handling.
        webView.setOnLongClickListener {
            val hit = webView.hitTestResult ?: return@setOnLongClickListener false
            val extra = hit.extra?.trim().orEmpty()
            when (hit.type) {
                WebView.HitTestResult.SRC_ANCHOR_TYPE,
                WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE,
                -> {
                    // A case-insensitive "http" prefix matches both http and https.
                    if (extra.startsWith("http", ignoreCase = true)) {
                        showLinkContextMenu(extra)
                        true
                    } else {
                        false
                    }
                }
                WebView.HitTestResult.IMAGE_TYPE -> {
                    if (extra.startsWith("http", ignoreCase = true)) {
                        showImageContextMenu(extra)
                        true
                    } else {
                        false
                    }
                }
                else -> false
            }
        }
    }

    private fun showLinkContextMenu(link: String) {
        val options = arrayOf(
            getString(R.string.open_in_new_tab),
            getString(R.string.copy_link),
            getString(R.string.translate_page),
        )
        // The indexes in the when block follow the order of the options array, so the two must
        // change together.
        AlertDialog.Builder(this)
            .setItems(options) { _, which ->
                when (which) {
                    0 -> openLinkInNewTab(link)
                    1 -> copyToClipboard(link)
                    // Translation replaces the current tab's page through navigate instead of
                    // opening a new tab.
                    2 -> navigate(TranslateUtils.pageUrl(link))
                }
            }
            .show()
    }

    private fun showImageContextMenu(imageUrl: String) {
        val options = arrayOf(
            getString(R.string.open_in_new_tab),
            getString(R.string.copy_link),
        )
        AlertDialog.Builder(this)
            .setItems(options) { _, which ->
                when (which) {
                    0 -> openLinkInNewTab(imageUrl)
                    1 -> copyToClipboard(imageUrl)
                }
            }
            .show()
    }

    private fun copyToClipboard(text: String) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text))
        Toast.makeText(this, getString(R.string.copy), Toast.LENGTH_SHORT).show()
    }

    private fun pasteFromClipboard(): String? {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        if (!clipboard.hasPrimaryClip()) return null
        // Only the first clip item is used, coerced to text; the method returns null when the
        // clipboard has no clip.
        return clipboard.primaryClip?.getItemAt(0)?.coerceToText(this)?.toString()
    }

    private fun setupAddressBarMenu() {
        // The listener returns true, so this popup replaces the field's default long-press
        // selection handling.
        addressInput.setOnLongClickListener {
            val popup = PopupMenu(this, it)
            popup.menu.add(0, 1, 0, getString(R.string.copy))
            popup.menu.add(0, 2, 0, getString(R.string.paste))
            popup.menu.add(0, 3, 0, getString(R.string.select_all))
            popup.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    1 -> {
                        val text = addressInput.text?.toString().orEmpty()
                        if (text.isNotBlank()) {
                            copyToClipboard(text)
                        }
                        true
                    }
                    2 -> {
                        val clip = pasteFromClipboard().orEmpty()
                        // Returning false on an empty or blank clip leaves the menu click
                        // unconsumed.
                        if (clip.isBlank()) return@setOnMenuItemClickListener false
                        // Selection indexes can be -1 when there is no selection, so they are
                        // raised to 0, and min/max handle a reversed selection. For example, start
                        // 8 and end 3 replace characters 3 to 8 with the clip and put the cursor
                        // at 3 plus the clip length.
                        val start = addressInput.selectionStart.coerceAtLeast(0)
                        val end = addressInput.selectionEnd.coerceAtLeast(0)
                        addressInput.text?.replace(min(start, end), max(start, end), clip)
                        addressInput.setSelection(min(start, end) + clip.length)
                        true
                    }
                    3 -> {
                        addressInput.selectAll()
                        true
                    }
                    else -> false
                }
            }
            popup.show()
            true
        }
    }

    private fun translateCurrentPage() {
        // Takes the WebView's current URL and falls back to the active tab's stored URL.
        val url = UrlNavigation.displayUrl(webView.url).ifBlank { getActiveTab()?.url }.orEmpty()
        if (url.isBlank()) return
        // On an already translated page, the button returns to the original.
        if (TranslateUtils.isTranslateUrl(url)) {
            // With no back history, the button does nothing on a translated page.
            if (webView.canGoBack()) {
                webView.goBack()
            }
            return
        }
        navigate(TranslateUtils.pageUrl(url))
    }

    private fun translateSelection() {
        webView.evaluateJavascript(
            "(function(){return window.getSelection?window.getSelection().toString().trim():'';})()",
        ) { raw ->
            // The result is a JSON value: a string with its escapes, or null.
            val selection = raw?.let { JSONTokener(it).nextValue() as? String }?.trim().orEmpty()
            // A blank or null selection only shows a toast; any other text opens its translation
            // in a new tab, so the original page stays in its tab.
            runOnUiThread {
                if (selection.isBlank()) {
                    Toast.makeText(this, getString(R.string.nothing_selected), Toast.LENGTH_SHORT).show()
                    return@runOnUiThread
                }
                openLinkInNewTab(TranslateUtils.textUrl(selection))
            }
        }
    }

    private fun setupToolbar() {
        backButton.setOnClickListener {
            if (webView.canGoBack()) webView.goBack()
        }
        forwardButton.setOnClickListener {
            if (webView.canGoForward()) webView.goForward()
        }
        reloadButton.setOnClickListener { webView.reload() }
        translateButton.setOnClickListener { translateCurrentPage() }
        // The loading label shows first, then updateProxyButton replaces it with whatever state
        // the engine reports right after toggleProxy; later status callbacks update it again.
        proxyButton.setOnClickListener {
            val enable = !proxyEngine.isEnabled
            proxyButton.text = getString(R.string.proxy_loading)
            proxyEngine.toggleProxy(enable)
            updateProxyButton()
        }

        findViewById<ImageButton>(R.id.addTabButton).setOnClickListener {
            createBlankTab()
        }

        findViewById<ImageButton>(R.id.menuButton).setOnClickListener {
            showMenuDialog()
        }

        addressInput.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                // Only the GO and SEARCH keyboard actions submit the address; other actions fall
                // through to the default handling.
                EditorInfo.IME_ACTION_GO, EditorInfo.IME_ACTION_SEARCH -> {
                    navigate(addressInput.text?.toString())
                    addressInput.clearFocus()
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Reads the hit test of the view that asked for a window. Anchor, image-anchor and unknown hit
     * types count as links only when their extra starts with http.
     */
    private fun extractLinkUrl(view: WebView): String? {
        val result = view.hitTestResult ?: return null
        val url = result.extra?.trim().orEmpty()
        if (url.isEmpty()) return null
        return when (result.type) {
            WebView.HitTestResult.SRC_ANCHOR_TYPE,
            WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE,
            WebView.HitTestResult.UNKNOWN_TYPE,
            -> if (url.startsWith("http", ignoreCase = true)) url else null
            else -> null
        }
    }

    /**
     * Saves the outgoing tab before switching so its history survives. The new tab takes the URL
     * exactly as given, without normalize, and loads it straight into the shared WebView rather
     * than going through switchTab.
     */
    fun openLinkInNewTab(url: String) {
        saveActiveTabState()
        val tab = BrowserTab(
            id = nextTabId++,
            title = getString(R.string.loading),
            url = url,
        )
        tabs.add(tab)
        activeTabId = tab.id
        webView.loadUrl(url)
        addressInput.setText(UrlNavigation.displayUrl(url))
        renderTabs()
        scrollTabsToEnd()
        updateNavButtons()
    }

    private fun scrollTabsToEnd() {
        // Posted so that the scroll runs after the rebuilt tab views are laid out; otherwise the
        // end position would not include the new tab.
        tabScroll.post {
            tabScroll.fullScroll(View.FOCUS_RIGHT)
        }
    }

    /**
     * Called only from onCreate. The URL is normalized, and switchTab performs the save of any
     * previous tab and the forced load.
     */
    private fun createTab(url: String) {
        val tab = BrowserTab(
            id = nextTabId++,
            title = getString(R.string.new_tab_title),
            url = UrlUtils.normalize(url),
        )
        tabs.add(tab)
        switchTab(tab.id, forceLoad = true)
        renderTabs()
    }

    /**
     * Opens about:blank marked as blank, then clears and focuses the address bar so the user can
     * type a URL right away.
     */
    private fun createBlankTab() {
        saveActiveTabState()
        val tab = BrowserTab(
            id = nextTabId++,
            title = getString(R.string.new_tab_title),
            url = "about:blank",
            blank = true,
        )
        tabs.add(tab)
        switchTab(tab.id, forceLoad = true)
        renderTabs()
        scrollTabsToEnd()
        addressInput.setText("")
        addressInput.requestFocus()
        addressInput.selectAll()
    }

    private fun closeTab(tabId: Long) {
        // The last tab is never removed; it goes back to the home page instead.
        if (tabs.size == 1) {
            webView.loadUrl(UrlUtils.home())
            updateActiveTab(url = UrlUtils.home(), title = getString(R.string.new_tab_title))
            renderTabs()
            return
        }

        // A tab id that is not in the list is ignored.
        val index = tabs.indexOfFirst { it.id == tabId }
        if (index == -1) return

        tabs.removeAt(index)
        if (activeTabId == tabId) {
            // The tab that slid into the removed index becomes active, or the new last tab when
            // the removed tab was last. For example, in [1,2,3] closing active tab 2 at index 1
            // activates tab 3, while closing active tab 3 at index 2 gives lastIndex 1 and
            // activates tab 2.
            val next = tabs[minOf(index, tabs.lastIndex)]
            // The closed tab is already out of the list, so the saveActiveTabState call inside
            // switchTab finds no active tab and stores nothing for it.
            switchTab(next.id, forceLoad = true)
        } else {
            renderTabs()
        }
    }

    /**
     * Saves the outgoing tab first, then stops the current load before restoring or loading the
     * incoming tab. renderTabs passes forceLoad true whenever a tab has no saved state, so a tap
     * always either restores or loads.
     */
    private fun switchTab(tabId: Long, forceLoad: Boolean) {
        saveActiveTabState()
        activeTabId = tabId
        val tab = getActiveTab() ?: return

        webView.stopLoading()
        val state = tab.webViewState
        if (state != null) {
            webView.restoreState(state)
            // After restoreState, webView.url reflects the restored page, and the stored URL is
            // used when it is null.
            val shown = if (tab.blank) "" else UrlNavigation.displayUrl(webView.url ?: tab.url)
            addressInput.setText(shown)
        } else if (forceLoad) {
            webView.loadUrl(tab.url)
            addressInput.setText(if (tab.blank) "" else UrlNavigation.displayUrl(tab.url))
        }

        renderTabs()
        updateNavButtons()
    }

    /**
     * The Bundle holds the WebView's back/forward list. The URL changes only when the display form
     * is non-blank, and the title is kept when the WebView has none.
     */
    private fun saveActiveTabState() {
        val tab = getActiveTab() ?: return
        val bundle = Bundle()
        webView.saveState(bundle)
        tab.webViewState = bundle
        val displayed = UrlNavigation.displayUrl(webView.url)
        tab.url = displayed.ifBlank { tab.url }
        tab.title = webView.title ?: tab.title
    }

    private fun getActiveTab(): BrowserTab? = tabs.firstOrNull { it.id == activeTabId }

    /**
     * A null argument leaves that field unchanged. A blank URL stores about:blank but keeps the
     * blank flag, while a non-blank URL clears the flag. For example, url "" on a blank tab leaves
     * the address bar empty.
     */
    private fun updateActiveTab(url: String? = null, title: String? = null) {
        val tab = getActiveTab() ?: return
        if (url != null) {
            if (url.isBlank()) {
                tab.url = "about:blank"
            } else {
                tab.url = url
                tab.blank = false
            }
            // Only a new URL rewrites the address bar; a title update keeps what the user types.
            addressInput.setText(if (tab.blank) "" else UrlNavigation.displayUrl(tab.url))
        }
        if (title != null) tab.title = title
        // Redraws the whole tab strip on every call, even when only the title changed.
        renderTabs()
    }

    /**
     * The input may be null and is normalized by UrlUtils. The reset fallback flag gives each user
     * navigation its own single HTTP retry.
     */
    private fun navigate(input: String?) {
        val tab = getActiveTab() ?: return
        tab.blank = false
        val url = UrlUtils.normalize(input)
        tab.httpFallbackAttempted = false
        webView.loadUrl(url)
        updateActiveTab(url = url, title = getString(R.string.loading))
    }

    private fun updateNavButtons() {
        // The colour filter goes along with isEnabled so that unavailable arrows also look muted.
        backButton.isEnabled = webView.canGoBack()
        forwardButton.isEnabled = webView.canGoForward()
        val muted = ContextCompat.getColor(this, R.color.muted)
        val enabled = ContextCompat.getColor(this, R.color.on_surface)
        backButton.setColorFilter(if (webView.canGoBack()) enabled else muted)
        forwardButton.setColorFilter(if (webView.canGoForward()) enabled else muted)
    }

    private fun renderTabs() {
        // Every call discards and inflates all tab views again. Each click handler captures its
        // tab id, so no handler relies on a list position.
        tabContainer.removeAllViews()
        val inflater = LayoutInflater.from(this)
        tabs.forEach { tab ->
            val view = inflater.inflate(R.layout.item_tab, tabContainer, false)
            val title = view.findViewById<TextView>(R.id.tabTitle)
            val close = view.findViewById<TextView>(R.id.tabClose)
            val label = tab.title.ifBlank { getString(R.string.new_tab_title) }
            title.text = label
            title.contentDescription = label
            view.setBackgroundResource(
                if (tab.id == activeTabId) R.drawable.tab_background_active else R.drawable.tab_background,
            )
            view.setOnClickListener { switchTab(tab.id, forceLoad = tab.webViewState == null) }
            close.setOnClickListener { closeTab(tab.id) }
            tabContainer.addView(view)
        }
    }

    private fun updateProxyButton() {
        // Precedence is connected, then loading, then any "error" key in the status, then off.
        // Here even {"error":""} counts as an error for the label, though it shows no toast in the
        // status callback.
        val label = when {
            proxyEngine.isConnected -> getString(R.string.proxy_on)
            proxyEngine.isLoading -> getString(R.string.proxy_loading)
            else -> {
                val error = try {
                    JSONObject(proxyEngine.statusJson).has("error")
                } catch (_: Exception) {
                    false
                }
                if (error) getString(R.string.proxy_not_linked) else getString(R.string.proxy_off)
            }
        }
        proxyButton.text = label
    }

    private fun showMenuDialog() {
        val items = arrayOf(
            getString(R.string.translate_page),
            getString(R.string.translate_selection),
            getString(R.string.add_bookmark),
            getString(R.string.bookmarks),
            getString(R.string.history),
            getString(R.string.clear_history),
            getString(R.string.home),
        )
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.app_name))
            .setItems(items) { _, which ->
                when (which) {
                    0 -> translateCurrentPage()
                    1 -> translateSelection()
                    2 -> {
                        val tab = getActiveTab()
                        if (tab != null && tab.url.isNotBlank()) {
                            store.addBookmark(tab.title, tab.url)
                            Toast.makeText(this, "已收藏", Toast.LENGTH_SHORT).show()
                        }
                    }
                    3 -> showBookmarkDialog()
                    4 -> showListDialog(getString(R.string.history), store.getHistory().map { it.title to it.url })
                    5 -> {
                        store.clearHistory()
                        Toast.makeText(this, "历史已清空", Toast.LENGTH_SHORT).show()
                    }
                    6 -> navigate(UrlUtils.home())
                }
            }
            .show()
    }

    private fun showBookmarkDialog() {
        // A mutable copy lets deletions update the open dialog without reading the store again.
        val bookmarks = store.getBookmarks().toMutableList()
        if (bookmarks.isEmpty()) {
            Toast.makeText(this, "暂无书签", Toast.LENGTH_SHORT).show()
            return
        }

        val dialogView = layoutInflater.inflate(R.layout.dialog_bookmarks, null)
        val listView = dialogView.findViewById<ListView>(R.id.bookmarkList)

        val adapter = object : BaseAdapter() {
            override fun getCount(): Int = bookmarks.size
            override fun getItem(position: Int): Any = bookmarks[position]
            override fun getItemId(position: Int): Long = position.toLong()

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // Recycled rows have their listeners set again on every bind, so a tap always acts
                // on the bookmark currently in that row.
                val view = convertView ?: layoutInflater.inflate(R.layout.item_bookmark, parent, false)
                val bookmark = bookmarks[position]

                val title = view.findViewById<TextView>(R.id.bookmarkTitle)
                val url = view.findViewById<TextView>(R.id.bookmarkUrl)
                val content = view.findViewById<LinearLayout>(R.id.bookmarkContent)
                val deleteBtn = view.findViewById<ImageButton>(R.id.bookmarkDelete)

                title.text = bookmark.title.ifBlank { bookmark.url }
                url.text = bookmark.url

                content.setOnClickListener {
                    navigate(bookmark.url)
                    // bookmarkDialog is read at click time; it is assigned after the adapter is
                    // built but before any row can be tapped.
                    bookmarkDialog?.dismiss()
                }

                deleteBtn.setOnClickListener {
                    store.removeBookmark(bookmark.id)
                    // Removes the bookmark from both the store and the local list by id, then
                    // refreshes the list; the dialog closes once no bookmarks remain.
                    bookmarks.removeAll { it.id == bookmark.id }
                    notifyDataSetChanged()
                    Toast.makeText(this@MainActivity, getString(R.string.bookmark_deleted), Toast.LENGTH_SHORT).show()
                    if (bookmarks.isEmpty()) {
                        bookmarkDialog?.dismiss()
                    }
                }

                return view
            }
        }

        listView.adapter = adapter
        bookmarkDialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.bookmarks))
            .setView(dialogView)
            .setNegativeButton(android.R.string.cancel, null)
            .create()

        bookmarkDialog?.show()
    }

    private fun showListDialog(title: String, items: List<Pair<String, String>>) {
        if (items.isEmpty()) {
            Toast.makeText(this, "暂无内容", Toast.LENGTH_SHORT).show()
            return
        }
        // Items without a title are labelled by their URL; the tapped index maps back into items
        // for navigation.
        val labels = items.map { (itemTitle, url) -> if (itemTitle.isNotBlank()) itemTitle else url }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(title)
            .setItems(labels) { _, index -> navigate(items[index].second) }
            .show()
    }

    /**
     * Holds the current bookmark dialog so adapter rows can dismiss it; each call to
     * showBookmarkDialog replaces it.
     */
    internal var bookmarkDialog: AlertDialog? = null

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back steps through the current WebView history first and leaves the activity only when
        // there is none.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            @Suppress("DEPRECATION")
            super.onBackPressed()
        }
    }

    override fun onPause() {
        // The active tab's state is saved on pause, so the Bundle is current when the activity
        // leaves the foreground.
        saveActiveTabState()
        webView.onPause()
        super.onPause()
    }

    override fun onResume() {
        webView.onResume()
        super.onResume()
    }

    override fun onDestroy() {
        // The proxy engine is shut down before the WebView is destroyed.
        proxyEngine.shutdown()
        webView.destroy()
        super.onDestroy()
    }
}

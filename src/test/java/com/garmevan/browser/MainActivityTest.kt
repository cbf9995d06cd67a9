/*
 * Drives MainActivity through its views and the Robolectric shadow of its WebView. The tests call
 * the WebViewClient, WebChromeClient, download and long-click listeners themselves, then read what
 * the activity asked of the WebView, such as lastLoadedUrl, evaluated JavaScript and reload or
 * goBack counts. Work posted to the main looper is flushed by idling it after clicks. Dialog and
 * menu items are picked by list position, so the tests pin the menu order. What must persist is
 * checked through BrowserStore or through a second activity built on the same preferences.
 */
package com.garmevan.browser

import android.app.DownloadManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebResourceError
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var activity: MainActivity
    private lateinit var web: WebView
    /**
     * These are getters, so they follow web and activity after a test rebuilds the activity and
     * reassigns them.
     */
    private val shadow get() = shadowOf(web)
    private val address get() = activity.findViewById<EditText>(R.id.addressInput)
    private val tabs get() = activity.findViewById<LinearLayout>(R.id.tabContainer)

    @Before
    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        web = activity.findViewById(R.id.webView)
    }

    /** What a real WebView reports once the page it was sent to has loaded. */
    private fun finishLoad(url: String = shadow.lastLoadedUrl) {
        // With no argument it completes whatever the activity last loaded. pushEntryToHistory
        // gives the shadow the back-forward entry that back, forward and canGoBack rely on.
        web.loadUrl(url)
        shadow.pushEntryToHistory(url)
        shadow.webViewClient.onPageFinished(web, url)
    }

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        // Idling lets work that the click posted to the main looper finish before anything is
        // asserted.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun menu(item: Int) {
        click(R.id.menuButton)
        pick(item)
    }

    private fun pick(item: Int) {
        // Takes the newest dialog, so call it straight after the action that opens one.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // performItemClick reaches the list's item click listener the way a tap does; the view may
        // be null.
        dialog.listView.performItemClick(null, item, item.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun tabTitle(index: Int) = tabs.getChildAt(index).findViewById<TextView>(R.id.tabTitle).text.toString()

    @Test
    fun startShowsTheWindowWithOneTabOnTheHomePage() {
        listOf(R.id.tabRow, R.id.addTabButton, R.id.progressBar, R.id.bottomBar, R.id.backButton, R.id.forwardButton,
            R.id.reloadButton, R.id.translateButton, R.id.menuButton).forEach { assertNotNull(activity.findViewById(it)) }
        assertEquals(1, tabs.childCount)
        assertEquals(UrlUtils.home(), shadow.lastLoadedUrl)
        assertEquals(UrlUtils.home(), address.text.toString())
        assertEquals("关", activity.findViewById<MaterialButton>(R.id.proxyButton).text.toString())
        // No page has finished yet, so the shadow has no history and back stays off.
        assertFalse(activity.findViewById<ImageButton>(R.id.backButton).isEnabled)
    }

    @Test
    fun addressBarLoadsItsInputAndFollowsThePage() {
        address.setText("example.com")
        address.onEditorAction(EditorInfo.IME_ACTION_GO)
        assertEquals("https://example.com", shadow.lastLoadedUrl)
        // The tab shows the loading text until the chrome client reports a title.
        assertEquals("加载中…", tabTitle(0))

        address.setText("hello world")
        // SEARCH submits like GO; text with a space becomes a query, with the space encoded as +.
        address.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals("https://www.google.com/search?q=hello+world", shadow.lastLoadedUrl)

        shadow.webChromeClient.onReceivedTitle(web, "Example Domain")
        assertEquals("Example Domain", tabTitle(0))
        finishLoad("https://example.com/next")
        assertEquals("https://example.com/next", address.text.toString())
    }

    @Test
    fun backForwardReloadAndTheBackKeyWalkThePageHistory() {
        finishLoad(UrlUtils.home())
        // Two finished pages give one step back and none forward.
        finishLoad("https://example.com/")
        assertTrue(activity.findViewById<ImageButton>(R.id.backButton).isEnabled)
        assertFalse(activity.findViewById<ImageButton>(R.id.forwardButton).isEnabled)
        click(R.id.backButton)
        assertEquals(UrlUtils.home(), web.url)
        click(R.id.forwardButton)
        assertEquals("https://example.com/", web.url)
        click(R.id.reloadButton)
        assertEquals(1, shadow.reloadInvocations)
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        assertEquals(2, shadow.goBackInvocations)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun tabsOpenSwitchAndClose() {
        finishLoad(UrlUtils.home())
        // A new tab starts on about:blank with an empty, focused address bar, ready to type into.
        activity.findViewById<View>(R.id.addTabButton).performClick()
        assertTrue(address.isFocused)
        assertEquals(2, tabs.childCount)
        assertEquals("about:blank", shadow.lastLoadedUrl)
        assertEquals("", address.text.toString())
        address.setText("example.org")
        address.onEditorAction(EditorInfo.IME_ACTION_GO)
        finishLoad()

        // Each tab gives back its own address when switched to.
        tabs.getChildAt(0).performClick()
        assertEquals(UrlUtils.home(), address.text.toString())
        tabs.getChildAt(1).performClick()
        assertEquals("https://example.org", address.text.toString())

        tabs.getChildAt(1).findViewById<View>(R.id.tabClose).performClick()
        assertEquals(1, tabs.childCount)
        assertEquals(UrlUtils.home(), address.text.toString())

        finishLoad("https://example.net/")
        // Closing the only tab still leaves one, back on the home page.
        tabs.getChildAt(0).findViewById<View>(R.id.tabClose).performClick()
        assertEquals(1, tabs.childCount)
        assertEquals(UrlUtils.home(), shadow.lastLoadedUrl)
    }

    @Test
    fun crossSiteTapsSearchResultsWindowOpenAndTheBridgeOpenNewTabs() {
        finishLoad("https://www.example.com/")
        // A sibling subdomain and a navigation without a user gesture stay in the tab; only a
        // tapped link to another site returns true and opens a second tab.
        assertFalse(shadow.webViewClient.shouldOverrideUrlLoading(web, request("https://m.example.com/a")))
        assertFalse(shadow.webViewClient.shouldOverrideUrlLoading(web, request("https://other.org/", gesture = false)))
        assertTrue(shadow.webViewClient.shouldOverrideUrlLoading(web, request("https://other.org/")))
        assertEquals(2, tabs.childCount)
        assertEquals("https://other.org/", shadow.lastLoadedUrl)

        finishLoad("https://www.baidu.com/s?wd=x")
        // On a Baidu results page, even a link without a gesture opens a new tab.
        assertTrue(shadow.webViewClient.shouldOverrideUrlLoading(web, request("https://www.baidu.com/link?u=1", gesture = false)))
        assertEquals(3, tabs.childCount)

        // The anchor under the pointer is set first, and onCreateWindow is expected to load it in
        // the fourth tab.
        shadow.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://popup.example/"))
        shadow.webChromeClient.onCreateWindow(web, false, true, android.os.Message())
        assertEquals("https://popup.example/", shadow.lastLoadedUrl)

        (shadow.getJavascriptInterface("GarmevanTab") as TabBridge).openInNewTab("https://bridge.example/")
        // The bridge posts to the UI thread, so the looper must run before the fifth tab appears.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(5, tabs.childCount)
        assertEquals("https://bridge.example/", shadow.lastLoadedUrl)
    }

    @Test
    fun pageLifecycleShowsProgressRecordsHistoryAndInjectsHooks() {
        val progress = activity.findViewById<View>(R.id.progressBar)
        // Progress 40 shows the bar; the finished page hides it.
        shadow.webChromeClient.onProgressChanged(web, 40)
        assertEquals(View.VISIBLE, progress.visibility)
        finishLoad("https://www.baidu.com/s?wd=x")
        assertEquals(View.GONE, progress.visibility)
        // Each kind of page gets its own hook script on finish: one for the Baidu results page,
        // another for the portal.
        assertEquals(UrlNavigation.baiduSearchTabHookScript(), shadow.lastEvaluatedJavascript)
        finishLoad("https://portal.example/")
        assertEquals(UrlNavigation.portalLinkHookScript(), shadow.lastEvaluatedJavascript)
        // The list is newest first; the home page was loaded but never finished, and it is absent.
        assertEquals(listOf("https://portal.example/", "https://www.baidu.com/s?wd=x"),
            BrowserStore(activity).getHistory().map { it.url })
    }

    @Test
    fun aFailedHttpsLoadIsRetriedOnceOverHttp() {
        val error = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // The failed https load is reloaded over http with its path and query kept.
        shadow.webViewClient.onReceivedError(web, request("https://example.com/a?b=1"), error)
        assertEquals("http://example.com/a?b=1", shadow.lastLoadedUrl)
        // A second failure is not retried, so the last load is still the first fallback.
        shadow.webViewClient.onReceivedError(web, request("https://example.com/c"), error)
        assertEquals("http://example.com/a?b=1", shadow.lastLoadedUrl)
    }

    @Test
    fun nonWebLinksGoToAnotherApp() {
        val dial = Intent(Intent.ACTION_VIEW, Uri.parse("tel:10086"))
        // A resolving app is registered for the tel: intent; the link is handed to it and the
        // WebView stays on the home page.
        shadowOf(activity.packageManager).addResolveInfoForIntent(dial, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.example.dialer"; name = "Dialer" }
        })
        assertTrue(shadow.webViewClient.shouldOverrideUrlLoading(web, request("tel:10086")))
        assertEquals(Uri.parse("tel:10086"), shadowOf(activity).nextStartedActivity.data)
        assertEquals(UrlUtils.home(), shadow.lastLoadedUrl)
    }

    @Test
    fun downloadsGoToTheDownloadManager() {
        // The content disposition is empty, yet the toast still names report.pdf from the URL.
        shadow.downloadListener.onDownloadStart("https://example.com/files/report.pdf", "UA", "", "application/pdf", 10)
        val manager = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(1, manager.requestCount)
        assertEquals("开始下载: report.pdf", ShadowToast.getTextOfLatestToast())
        // The DownloadManager takes only http and https; a blob: download leaves the app running.
        shadow.downloadListener.onDownloadStart("blob:https://example.com/1f2e", "UA", "", "application/pdf", 10)
        assertEquals(1, manager.requestCount)
    }

    @Test
    fun longPressOnALinkOrImageOffersNewTabCopyAndTranslate() {
        shadow.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://a.example/x"))
        shadow.onLongClickListener.onLongClick(web)
        // Link menu positions: 0 opens a new tab, 1 copies, 2 translates.
        pick(2)
        assertEquals(TranslateUtils.pageUrl("https://a.example/x"), shadow.lastLoadedUrl)
        shadow.onLongClickListener.onLongClick(web)
        pick(0)
        assertEquals(2, tabs.childCount)
        assertEquals("https://a.example/x", shadow.lastLoadedUrl)

        shadow.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "https://a.example/i.png"))
        shadow.onLongClickListener.onLongClick(web)
        // An image gets the same menu, and copy puts its source URL on the clipboard.
        pick(1)
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("https://a.example/i.png", clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun longPressOnTheAddressBarCopiesPastesAndSelectsAll() {
        // Popup items are found by id: 1 copies the address, 2 pastes at the cursor, 3 selects
        // all.
        fun choose(item: Int) {
            address.performLongClick()
            val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
        }
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        choose(1)
        assertEquals(UrlUtils.home(), clipboard.primaryClip!!.getItemAt(0).text)
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "/path"))
        // With the cursor at the end, the paste lands after the address, giving home plus /path.
        address.setSelection(address.text.length)
        choose(2)
        assertEquals(UrlUtils.home() + "/path", address.text.toString())
        choose(3)
        assertEquals(0, address.selectionStart)
        assertEquals(address.text.length, address.selectionEnd)
    }

    @Test
    fun translateButtonTranslatesThePageAndGoesBackFromATranslatedOne() {
        finishLoad("https://example.com/")
        click(R.id.translateButton)
        val translated = TranslateUtils.pageUrl("https://example.com/")
        assertEquals(translated, shadow.lastLoadedUrl)
        finishLoad(translated)
        // Menu item 0 on a translated page goes back to the original with one goBack, instead of
        // loading it again.
        menu(0)
        assertEquals(1, shadow.goBackInvocations)
        assertEquals("https://example.com/", web.url)
    }

    @Test
    fun translateSelectionOpensTheTranslationInANewTab() {
        menu(1)
        // The selection arrives as a JSON string with its quotes; blank text counts as no
        // selection, and only a toast appears.
        shadow.lastEvaluatedJavascriptCallback.onReceiveValue("\"  \"")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("未选中任何文字", ShadowToast.getTextOfLatestToast())
        menu(1)
        // Real text opens one new tab on the text translation URL.
        shadow.lastEvaluatedJavascriptCallback.onReceiveValue("\"你好\"")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, tabs.childCount)
        assertEquals(TranslateUtils.textUrl("你好"), shadow.lastLoadedUrl)
    }

    @Test
    fun bookmarksAreAddedListedOpenedDeletedAndKept() {
        // Menu 3 lists bookmarks and menu 2 saves the current page; with none saved, the list does
        // not open and a toast says so.
        menu(3)
        assertEquals("暂无书签", ShadowToast.getTextOfLatestToast())
        finishLoad("https://example.com/")
        menu(2)
        assertEquals("已收藏", ShadowToast.getTextOfLatestToast())

        // A second activity finds the bookmark the first one saved, so it was persisted.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        web = activity.findViewById(R.id.webView)
        menu(3)
        // The rows are built through the dialog's adapter and clicked directly, as a tap would do.
        val list = activity.bookmarkDialog!!.findViewById<ListView>(R.id.bookmarkList)!!
        assertEquals(1, list.adapter.count)
        val row = list.adapter.getView(0, null, list)
        assertEquals("https://example.com/", row.findViewById<TextView>(R.id.bookmarkUrl).text.toString())
        row.findViewById<View>(R.id.bookmarkContent).performClick()
        assertEquals("https://example.com/", shadow.lastLoadedUrl)

        // Deleting a row empties the open list and the store at once.
        row.findViewById<View>(R.id.bookmarkDelete).performClick()
        assertEquals(0, list.adapter.count)
        assertTrue(BrowserStore(activity).getBookmarks().isEmpty())
    }

    @Test
    fun historyIsListedOpenedClearedAndKept() {
        finishLoad("https://example.com/")
        // A fresh activity reads history from storage; menu 4 lists it, and row 0, the newest, is
        // loaded.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        web = activity.findViewById(R.id.webView)
        menu(4)
        pick(0)
        assertEquals("https://example.com/", shadow.lastLoadedUrl)
        menu(5)
        // Menu 5 clears history; menu 4 then shows a toast instead of a list.
        assertEquals("历史已清空", ShadowToast.getTextOfLatestToast())
        menu(4)
        assertEquals("暂无内容", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun homeLoadsTheHomePage() {
        finishLoad("https://example.com/")
        // Menu 6 goes home from any page.
        menu(6)
        assertEquals(UrlUtils.home(), shadow.lastLoadedUrl)
    }
}

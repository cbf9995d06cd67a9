/*
 * Checks the URL helpers without any activity: how UrlUtils turns typed text into a URL or a
 * search and when it retries over http, when UrlNavigation opens a link in a new tab, and how
 * TranslateUtils builds translation links.
 */
package com.garmevan.browser

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UrlRulesTest {
    @Test
    fun normalizeGivesSchemesToAddressesAndSearchesTheRest() {
        // Typed schemes are kept as written. Private addresses, localhost, .local hosts and a
        // digit-only name like 4399.com get http, and other domains get https. Text with a space
        // or no dot becomes a search, and empty or null input gives the home page.
        mapOf(
            "example.com" to "https://example.com",
            " example.com:8080/a?b=1 " to "https://example.com:8080/a?b=1",
            "HTTP://Example.com" to "HTTP://Example.com",
            "192.168.1.20:8080" to "http://192.168.1.20:8080",
            "10.0.0.1" to "http://10.0.0.1",
            "localhost:3000" to "http://localhost:3000",
            "printer.local/status" to "http://printer.local/status",
            "4399.com" to "http://4399.com",
            "hello world" to "https://www.google.com/search?q=hello+world",
            "example" to "https://www.google.com/search?q=example",
            "" to UrlUtils.home(),
            null to UrlUtils.home(),
        ).forEach { (input, expected) -> assertEquals("$input", expected, UrlUtils.normalize(input)) }
    }

    @Test
    fun httpFallbackOnlyForListedErrorsOnHttps() {
        // The fallback keeps port, query and fragment and drops the default 443. It returns null
        // for error codes outside its list and for URLs already on http.
        assertEquals("http://example.com:8443/a?b=1#c", UrlUtils.httpFallback("https://example.com:8443/a?b=1#c", -118))
        assertEquals("http://example.com/", UrlUtils.httpFallback("https://example.com:443/", -102))
        assertNull(UrlUtils.httpFallback("https://example.com/", -6))
        assertNull(UrlUtils.httpFallback("http://example.com/", -2))
    }

    @Test
    fun newTabsForOtherSitesAndSearchResultsButNotFromPortalsRedirectsOrFrames() {
        val page = "https://www.example.com/a"
        assertTrue(UrlNavigation.shouldOpenInNewTab(page, request("https://other.org/")))
        assertFalse(UrlNavigation.shouldOpenInNewTab(page, request("https://m.example.com/b")))
        // A trailing dot on the host still counts as the same site.
        assertFalse(UrlNavigation.shouldOpenInNewTab(page, request("https://example.com./b")))
        assertFalse(UrlNavigation.shouldOpenInNewTab(page, request("https://other.org/", gesture = false)))
        assertFalse(UrlNavigation.shouldOpenInNewTab(page, request("https://other.org/", redirect = true)))
        assertFalse(UrlNavigation.shouldOpenInNewTab(page, request("https://other.org/", mainFrame = false)))
        // A Baidu results page opens results in new tabs even without a gesture.
        assertTrue(UrlNavigation.shouldOpenInNewTab("https://m.baidu.com/s?word=x", request("https://m.baidu.com/s?word=y", gesture = false)))
        // From a portal home page, including a subdomain of it, links stay in the tab.
        assertFalse(UrlNavigation.shouldOpenInNewTab("https://portal.example/", request("https://other.org/")))
        assertFalse(UrlNavigation.shouldOpenInNewTab("https://news.portal.example/", request("https://other.org/")))
        // A bare Baidu home page is not a results page, and portal.example.org is not the portal.
        assertFalse(UrlNavigation.isBaiduSearchPage("https://www.baidu.com/"))
        assertFalse(UrlNavigation.isPortalHomePage("https://portal.example.org/"))
    }

    @Test
    fun translateUrlsAskForChineseFromAnyLanguage() {
        // The page URL is percent-encoded whole into u, while the text query uses %20 for spaces.
        assertEquals("https://translate.google.com/translate?sl=auto&tl=zh-CN&u=https%3A%2F%2Fexample.com%2Fa%3Fb%3D1",
            TranslateUtils.pageUrl("https://example.com/a?b=1"))
        assertEquals("https://translate.google.com/?sl=auto&tl=zh-CN&text=good%20morning&op=translate",
            TranslateUtils.textUrl("good morning"))
        assertTrue(TranslateUtils.isTranslateUrl(TranslateUtils.pageUrl("https://example.com/")))
    }
}

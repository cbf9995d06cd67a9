/*
 * Writes through one BrowserStore and reads through fresh ones, so the checks cover what reached
 * the preferences, not the state of one instance.
 */
package com.garmevan.browser

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BrowserStoreTest {
    @Test
    fun entriesAreNewestFirstAndANewStoreReadsThemBack() {
        val store = BrowserStore(RuntimeEnvironment.getApplication())
        store.addBookmark("A", "https://a.example/")
        store.addBookmark("B", "https://b.example/")
        // last() is the oldest bookmark, A with id 1; B keeps id 2, so C gets 3 and the two ids
        // differ.
        store.removeBookmark(store.getBookmarks().last().id)
        store.addBookmark("C", "https://c.example/")
        store.appendHistory("A", "https://a.example/")
        store.appendHistory("B", "https://b.example/")

        val reread = BrowserStore(RuntimeEnvironment.getApplication())
        assertEquals(listOf("C", "B"), reread.getBookmarks().map { it.title })
        assertEquals(2, reread.getBookmarks().map { it.id }.distinct().size)
        // History also comes back newest first.
        assertEquals(listOf("https://b.example/", "https://a.example/"), reread.getHistory().map { it.url })
        reread.clearHistory()
        // Clearing history leaves the bookmarks key untouched.
        assertEquals(0, BrowserStore(RuntimeEnvironment.getApplication()).getHistory().size)
        assertEquals(2, BrowserStore(RuntimeEnvironment.getApplication()).getBookmarks().size)
    }
}

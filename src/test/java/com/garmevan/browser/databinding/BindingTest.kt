/*
 * Inflates the generated bindings with Robolectric and checks that each field is the view its
 * layout holds: the main activity, a tab item, the bookmarks dialog and a bookmark item. It also
 * checks that binding a tree without a required view fails with a message naming the view's full
 * resource id.
 */
package com.garmevan.browser.databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.view.ContextThemeWrapper
import com.garmevan.browser.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BindingTest {
    /**
     * Every binding in this class inflates through a ContextThemeWrapper that carries the app's
     * theme.
     */
    private val inflater = LayoutInflater.from(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Garmevan))

    @Test
    fun eachBindingBindsItsLayout() {
        val main = ActivityMainBinding.inflate(inflater)
        assertSame(main.webView, main.root.findViewById(R.id.webView))
        assertSame(main.tabContainer, main.tabScroll.getChildAt(0))
        // This pins the number of direct children of the bottom bar, so adding or removing a
        // button there changes this count.
        assertEquals(6, main.bottomBar.childCount)

        val parent = FrameLayout(inflater.context)
        // Passing true attaches the item's root to parent, which the next assertion checks.
        val tab = ItemTabBinding.inflate(inflater, parent, true)
        assertSame(parent, tab.root.parent)
        assertSame(tab.tabClose, tab.root.findViewById(R.id.tabClose))

        val dialog = DialogBookmarksBinding.inflate(inflater)
        assertSame(dialog.bookmarkList, dialog.root.getChildAt(0))
        val item = ItemBookmarkBinding.bind(inflater.inflate(R.layout.item_bookmark, null))
        assertSame(item.bookmarkContent, item.bookmarkTitle.parent)
        assertSame(item.bookmarkDelete, item.root.findViewById(R.id.bookmarkDelete))
    }

    @Test
    fun aMissingViewIsNamed() {
        // An empty LinearLayout has none of the dialog's views, so bind throws. runCatching turns
        // the throw into a value whose message can then be compared.
        val error = runCatching { DialogBookmarksBinding.bind(LinearLayout(inflater.context)) }.exceptionOrNull()
        assertEquals("Missing required view with ID: com.garmevan.browser:id/bookmarkList", error?.message)
    }
}

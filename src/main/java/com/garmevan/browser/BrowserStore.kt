/*
 * Each list is stored as one JSON array string under its own preferences key. Every change reads
 * the whole array, edits it in memory and writes all of it back, so the public methods are thin
 * wrappers over add, read and write and need no call order.
 */
package com.garmevan.browser

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** History and bookmarks, newest first, kept as JSON in the app's SharedPreferences. */
class BrowserStore(context: Context) {
    data class Entry(val id: Long, val title: String, val url: String)

    private val prefs = context.getSharedPreferences("browser_store", Context.MODE_PRIVATE)

    fun appendHistory(title: String, url: String) = add(HISTORY, title, url)

    fun getHistory(): List<Entry> = read(HISTORY)

    fun clearHistory() = write(HISTORY, emptyList())

    fun addBookmark(title: String, url: String) = add(BOOKMARKS, title, url)

    fun getBookmarks(): List<Entry> = read(BOOKMARKS)

    fun removeBookmark(id: Long) = write(BOOKMARKS, read(BOOKMARKS).filter { it.id != id })

    private fun add(key: String, title: String, url: String) {
        val entries = read(key)
        // The new id is one above the largest present: ids 3 and 1 give 4, and an empty list gives
        // 1.
        val id = (entries.maxOfOrNull { it.id } ?: 0L) + 1
        write(key, listOf(Entry(id, title, url)) + entries)
    }

    private fun read(key: String): List<Entry> {
        val array = JSONArray(prefs.getString(key, null) ?: "[]")
        return (0 until array.length()).map {
            val item = array.getJSONObject(it)
            // A missing title or url reads as an empty string, while a missing id throws.
            Entry(item.getLong("id"), item.optString("title"), item.optString("url"))
        }
    }

    private fun write(key: String, entries: List<Entry>) {
        val array = JSONArray()
        entries.forEach { array.put(JSONObject().put("id", it.id).put("title", it.title).put("url", it.url)) }
        prefs.edit().putString(key, array.toString()).apply()
    }

    private companion object {
        const val HISTORY = "history"
        const val BOOKMARKS = "bookmarks"
    }
}

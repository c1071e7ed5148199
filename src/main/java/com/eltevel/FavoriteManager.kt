package com.eltevel

import android.content.Context

/**
 * The favorite wallpaper ids, in the order they were added, kept in their own preferences file.
 */
class FavoriteManager(context: Context) {
    private val prefs = context.getSharedPreferences("favorites", Context.MODE_PRIVATE)

    val all: Array<String>
        get() = prefs.getString(KEY, "")!!.split(",").filter { it.isNotEmpty() }.toTypedArray()

    fun isFavorite(id: String): Boolean = id in all

    fun add(id: String) {
        if (!isFavorite(id)) save(all + id)
    }

    fun remove(id: String) = save(all.filter { it != id }.toTypedArray())

    private fun save(ids: Array<String>) = prefs.edit().putString(KEY, ids.joinToString(",")).apply()

    companion object {
        private const val KEY = "ids"
    }
}

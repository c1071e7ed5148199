/*
 * Keeps an app entry counter in shared preferences.
 */
package com.eltevel.core.platform

import android.content.SharedPreferences

class UserPreferences(private val prefs: SharedPreferences) {

    /**
     * Reads 1 when unset, and the first increaseEnterCount from unset also stores 0 + 1 = 1, so
     * both states read the same.
     */
    val enterCount: Int
        get() = prefs.getInt(ENTER_COUNT_KEY, 1)

    fun increaseEnterCount() {
        val count = prefs.getInt(ENTER_COUNT_KEY, 0)
        prefs.edit().putInt(ENTER_COUNT_KEY, count + 1).apply()
    }

    companion object {
        private const val ENTER_COUNT_KEY = "enterCount"
    }
}

/*
 * Follows a cold start in three stages. The application must already have created the default
 * notification channel and made the token registration request, seen as opcja=dodaj in the backend
 * log. MainActivity must then load the config, show the new list from 1/5, and finally switch
 * Config.server to the fastest server.
 */
package com.eltevel

import android.app.NotificationManager
import android.view.View
import androidx.viewpager.widget.ViewPager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest : AppTest() {

    @Test
    fun startRegistersTokenLoadsConfigAndShowsNewList() {
        val channel = app.getSystemService(NotificationManager::class.java)
            .getNotificationChannel(app.getString(R.string.default_notification_channel_id))
        assertNotNull(channel)
        // backendLog holds the text of the requests the test backend received, so this polls until
        // the registration arrives.
        waitFor("token registration") { backendLog.readText().contains("opcja=dodaj") }

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("config") { Config.listNew.isNotEmpty() }
        waitFor("first page") { activity.findViewById<ViewPager>(R.id.viewPager).childCount > 0 }
        assertEquals("1/5", activity.findViewById<TextView>(R.id.tvPageCounter).text.toString())
        // The test backend lists the new wallpapers from highest id to lowest, so the first page
        // is 105.
        assertEquals("105,104,103,102,101", Config.listNew)
        waitFor("fastest server") { Config.server.address == "fast.wallpapers.example" }
    }
}

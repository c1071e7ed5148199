/*
 * Tests feature code without the main screen, against the test backend. It checks the
 * fastest-server use case with down servers and the lessThan shortcut, the wallpapers view model
 * online and then offline, and notifications built from push messages with and without a reachable
 * image. waitFor polls the async paths.
 */
package com.eltevel

import android.app.NotificationManager
import android.net.ConnectivityManager
import androidx.core.app.NotificationCompat
import com.eltevel.core.exception.Failure
import com.eltevel.core.functional.Either
import com.eltevel.core.platform.NetworkHandler
import com.eltevel.features.ping.GetFastestServer
import com.eltevel.features.ping.PingProcessor
import com.eltevel.features.wallpapers.WallpapersViewModel
import com.eltevel.models.Server
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent.get
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FeaturesTest : AppTest() {

    /**
     * The status URL embeds the name, so the test backend can answer each server its own way.
     * lessThan and pingBias default to 0.
     */
    private fun server(name: String, lessThan: Long = 0, bias: Long = 0) =
        Server(address = name, serverStatusUrl = "http://$name.wallpapers.example/status/$name", pingBias = bias, lessThan = lessThan)

    @Test
    fun fastestServerSkipsDownOnesAndTakesALessThanShortcut() = runBlocking {
        // Built by hand rather than through Koin, so the real NetworkHandler and PingProcessor run
        // over the application context.
        val getFastest = GetFastestServer(PingProcessor(NetworkHandler(app)))
        // "down" has to be left out, and "fast" has to win even with a pingBias of 5.
        val fastest = getFastest.run(listOf(server("slow"), server("down"), server("fast", bias = 5)))
        assertEquals("fast", (fastest as Either.Right).b.address)
        // The slow server answers under its own lessThan: the others are never pinged.
        val shortcut = getFastest.run(listOf(server("slow", lessThan = 1500), server("fast")))
        assertEquals("slow", (shortcut as Either.Right).b.address)
    }

    @Test
    fun wallpaperIdsLoadFromTheBackend() {
        // Resolved from Koin, so the view model gets the GetWallpapers and Network repository
        // chain bound in AppModules.
        val viewModel = get<WallpapersViewModel>(WallpapersViewModel::class.java)
        viewModel.loadWallpapers()
        waitFor("wallpaper ids") { viewModel.wallpapers.value != null }
        assertEquals(listOf("101", "102", "103", "104", "105"), viewModel.wallpapers.value)
        // With no active network, the next load has to end in Failure.NetworkConnection and not in
        // a new list.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        viewModel.loadWallpapers()
        waitFor("offline failure") { viewModel.failure.value is Failure.NetworkConnection }
    }

    @Test
    fun pushMessageIsNotified() {
        // Android creates the manifest's providers at start (Coil's gives its loader the context); Robolectric only on use.
        Robolectric.setupContentProvider(coil.util.CoilContentProvider::class.java)
        val service = Robolectric.setupService(NotificationFirebaseMessagingService::class.java)
        // The data keys Title, Message, ImageUrl and IconImageUrl feed the notification's title,
        // text, big picture and large icon, and both images are served by the test backend.
        service.onMessageReceived(RemoteMessage("push", mapOf("Title" to "New flowers", "Message" to "Look",
            "ImageUrl" to "http://wallpapers.example/images/101.jpg", "IconImageUrl" to "http://wallpapers.example/images/102.jpg")))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitFor("notification") { notifications.allNotifications.isNotEmpty() }
        // single also asserts that exactly one notification was posted.
        val notification = notifications.allNotifications.single()
        assertEquals("New flowers", notification.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("Look", notification.extras.getString(NotificationCompat.EXTRA_TEXT))
        assertNotNull(notification.extras.get(NotificationCompat.EXTRA_PICTURE))
        assertNotNull(notification.getLargeIcon())
        // An image the server doesn't have is left out; the notification still comes.
        service.onMessageReceived(RemoteMessage("push", mapOf("Title" to "Gone", "ImageUrl" to "http://wallpapers.example/images/999.jpg")))
        waitFor("notification without the image") { notifications.allNotifications.size == 2 }
    }
}

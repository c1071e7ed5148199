/*
 * Checks under Robolectric the ad pattern from the config, which page numbers map to tabs, and how
 * ping and two repositories react to odd replies, a silent server and no network. Each test
 * instance owns a MockWebServer on localhost. A Retrofit built on its URL feeds the repositories,
 * so they receive the enqueued responses in order. The server is shut down after every test, and
 * `app` comes from AppTest.
 */
package com.eltevel

import android.net.ConnectivityManager
import android.util.DisplayMetrics
import com.eltevel.core.exception.Failure
import com.eltevel.core.exception.PingException
import com.eltevel.core.functional.Either
import com.eltevel.core.platform.AppContextProvider
import com.eltevel.core.platform.NetworkHandler
import com.eltevel.core.platform.UserPreferences
import com.eltevel.features.ping.PingProcessor
import com.eltevel.features.serverdata.ServerDataService
import com.eltevel.features.serverdata.ServerRepository
import com.eltevel.features.wallpapers.WallpapersRepository
import com.eltevel.features.wallpapers.WallpapersService
import com.eltevel.models.InitialResponse
import com.eltevel.models.Server
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent.get
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@RunWith(RobolectricTestRunner::class)
class RulesTest : AppTest() {
    // Faults the backend stand-in does not make; on localhost, which the proxy settings leave direct.
    private val server = MockWebServer().apply { start(InetAddress.getByName("localhost"), 0) }
    /**
     * Port 0 lets the system pick a free port, so the URL is built from the port actually bound.
     */
    private val url = "http://localhost:${server.port}/"
    private val retrofit = Retrofit.Builder().baseUrl(url).addConverterFactory(GsonConverterFactory.create()).build()

    /**
     * JUnit makes a new instance for each test, so every test starts its own server and this stops
     * it.
     */
    @After
    fun stopServer() = server.shutdown()

    @Test
    fun adPatternTakesTurnsAndRefills() {
        // The config sets the pattern; each turn taken, and the refill once it runs out, follow it.
        Config.setData(InitialResponse(fullAdConfiguration = "110"))
        // With "110" the pattern holds three turns, so six calls use it up once and refill it
        // once.
        assertEquals(listOf(true, true, false, true, true, false), List(6) { AdBlockerStack.consume() })
    }

    @Test
    fun pageNumbersOutsideTheTabsAreRefused() {
        assertEquals(Page.FAVORITES, Page.getPageFromNumber(2))
        // Page 3 lies outside the tabs and must throw IllegalStateException rather than give a
        // page.
        assertThrows(IllegalStateException::class.java) { Page.getPageFromNumber(3) }
    }

    @Test
    fun pingRefusesAnotherBodyAndAServerThatNeverAnswers() {
        val ping = PingProcessor(NetworkHandler(app))
        val status = Server(address = "mock", serverStatusUrl = url + "status")
        // A reply with the default status 200 but the body "busy" must still count as a failed
        // ping.
        server.enqueue(MockResponse().setBody("busy"))
        assertThrows(PingException::class.java) { runBlocking { ping.pingServer(status) } }
        // OkHttp's read timeout (10 s) ends it.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        assertThrows(PingException::class.java) { runBlocking { ping.pingServer(status) } }
    }

    @Test
    fun repositoriesAnswerErrorEmptyBodyAndOffline() {
        // Both repositories share the Retrofit on the mock server, and the remaining constructor
        // arguments are resolved from the global Koin context.
        val wallpapers = WallpapersRepository.Network(NetworkHandler(app), WallpapersService(retrofit))
        val config = ServerRepository.Network(NetworkHandler(app), get(AppContextProvider::class.java),
            get(UserPreferences::class.java), ServerDataService(retrofit, get(AppContextProvider::class.java)))
        server.enqueue(MockResponse().setResponseCode(500))
        assertTrue((wallpapers.wallpapers() as Either.Left).a is Failure.ServerError)
        server.enqueue(MockResponse().setResponseCode(204))
        // A 204 carries no body, which the repository is expected to turn into an empty list
        // rather than an error.
        assertEquals(emptyList<String>(), (wallpapers.wallpapers() as Either.Right).b)
        // With no active network, the handler's check is expected to fail before any request is
        // sent.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertTrue((wallpapers.wallpapers() as Either.Left).a is Failure.NetworkConnection)
        assertTrue((config.initialData(DisplayMetrics()) as Either.Left).a is Failure.NetworkConnection)
        // Only the 500 and the 204 reached the server, which shows that both offline calls were
        // refused without a request.
        assertEquals(2, server.requestCount)
    }
}

/*
 * Measures a server's latency as the time of an HTTP GET to its status URL, counting only a
 * successful response whose body is exactly "ok". pingServer checks connectivity first, then runs
 * the timed request under a 2000 ms limit. Errors from the request are rethrown as PingException.
 */
package com.eltevel.features.ping

import com.eltevel.core.exception.NetworkConnectionException
import com.eltevel.core.exception.PingException
import com.eltevel.core.platform.NetworkHandler
import com.eltevel.models.Server
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import timber.log.Timber

private const val PING_TIMEOUT = 2000L

class PingProcessor(
    private val networkHandler: NetworkHandler
) {
    private val client: OkHttpClient = OkHttpClient()

    suspend fun pingServer(server: Server): Long =
        server.also {
            // Null counts as disconnected, and this throw sits outside the try below, so it
            // reaches the caller unwrapped.
            if (networkHandler.isConnected != true) {
                Timber.e("No internet connection")
                throw NetworkConnectionException()
            }
        }
            .let {
                try {
                    (withTimeoutOrNull(PING_TIMEOUT) {
                        return@withTimeoutOrNull ping(server.serverStatusUrl)
                    } ?: PING_TIMEOUT)
                        .also { Timber.d("${server.address} respond with ping: $it") }
                } catch (t: Throwable) {
                    Timber.e(t, "Ping failed with reason ${t.message}")
                    throw PingException(t.message)
                }
            }

    private suspend fun ping(serverStatusUrl: String): Long {

        val request = Request.Builder().url(serverStatusUrl).build()
        Timber.d("Sending get method at ${request.url()}")

        // The measured span includes reading and checking the body, not just the response headers.
        val start = System.currentTimeMillis()
        return client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw PingException("Failed to fetch status")

            val status = response.body()?.string() ?: throw PingException("body is null")

            if (status != "ok") throw PingException("Server is not health")
        }.let {
            System.currentTimeMillis() - start
        }


    }

}

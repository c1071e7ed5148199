/*
 * Implements ServerInfoApi by forwarding to a Retrofit proxy built on first use. It also adds a
 * hand-built OkHttp GET that registers a push token against the same Retrofit base URL.
 */
package com.eltevel.features.serverdata

import com.eltevel.core.platform.AppContextProvider

import java.io.IOException

import okhttp3.Request
import okhttp3.Response

import retrofit2.Retrofit

import timber.log.Timber

class ServerDataService
constructor(
    private val retrofit: Retrofit,
    val appContextProvider: AppContextProvider) : ServerInfoApi {
    // Created lazily, so Retrofit builds the proxy only when initialResponse is first called.
    private val serverInfoApi: ServerInfoApi by lazy { retrofit.create(ServerInfoApi::class.java) }

    override fun initialResponse(
        appId: String,
        width: Int,
        height: Int,
        ppi: Int,
        lang: String,
        entries: Int
    ) = serverInfoApi.initialResponse(appId, width, height, ppi, lang, entries)

    @Throws(IOException::class)
    fun registerDeviceToken(
        applicationId: String,
        tokenFCM: String,
        language: String,
        time: String
    ): Response {
        // Starts from Retrofit's base URL, so the path segment is appended to it, and the device
        // id comes from appContextProvider.
        val httpUrl = retrofit.baseUrl().newBuilder()
            .addPathSegment("powiadomienia_push.php")
            .addQueryParameter("application_id", applicationId)
            .addQueryParameter("android_id", appContextProvider.androidId)
            .addQueryParameter("token_fcm", tokenFCM)
            .addQueryParameter("jezyk", language)
            .addQueryParameter("godzina", time)
            .addQueryParameter("opcja", "dodaj").build()
        // The query carries the device token and id, so it is left out of the log
        Timber.d("registerDeviceToken: ${httpUrl.newBuilder().query(null).build()}")
        val request = Request.Builder().get().url(httpUrl).build()
        // Runs synchronously on the calling thread and hands back the raw OkHttp Response, which
        // the caller must close.
        return retrofit.callFactory().newCall(request).execute()
    }


}

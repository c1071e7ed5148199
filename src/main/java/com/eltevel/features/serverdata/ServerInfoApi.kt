/*
 * Declares the Retrofit GET for the initial server data, where each parameter becomes a query
 * parameter and the absolute URL overrides Retrofit's base URL.
 */
package com.eltevel.features.serverdata

import com.eltevel.models.InitialResponse

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface ServerInfoApi {
    @GET("http://wallpapers.example/android/serwery.php")
    fun initialResponse(
        @Query("app") appId: String,
        @Query("width") width: Int,
        @Query("height") height: Int,
        @Query("ppi") ppi: Int,
        @Query("jezyk") lang: String,
        @Query("wejsc") entries: Int
    ): Call<InitialResponse>
}

/*
 * Retrofit declaration of a single GET request that returns the wallpaper list as strings.
 */
package com.eltevel.features.wallpapers

import retrofit2.Call
import retrofit2.http.GET

interface WallpapersApi {
    @GET(WALLPAPERS)
    fun wallpapers(): Call<List<String>>

    companion object {
        private const val WALLPAPERS = "wallpapers"
    }
}

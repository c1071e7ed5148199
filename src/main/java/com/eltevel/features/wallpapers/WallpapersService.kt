/*
 * Implements the API by delegating to a Retrofit-generated proxy, which is created lazily on first
 * request.
 */
package com.eltevel.features.wallpapers

import retrofit2.Call
import retrofit2.Retrofit

class WallpapersService(retrofit: Retrofit) : WallpapersApi {

    private val wallpapersApi by lazy { retrofit.create(WallpapersApi::class.java) }

    override fun wallpapers(): Call<List<String>> = wallpapersApi.wallpapers()


}

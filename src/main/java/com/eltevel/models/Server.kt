package com.eltevel.models

/**
 * One backend server as the config response describes it; the defaults stand until the first
 * response arrives.
 */
data class Server(
    val address: String = "",
    val serverStatusUrl: String = "",
    val pingBias: Long = 0,
    val lessThan: Long = 0,
    val exitMessageUrl: String = "",
    val imagesBig: String? = null,
    val reportWallpaperSet: String = "",
    val reportDownload: String = "",
    val reportLike: String = ""
)

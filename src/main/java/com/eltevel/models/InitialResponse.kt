package com.eltevel.models

/**
 * The backend's answer to the initial config request, copied into Config by Config.setData.
 */
data class InitialResponse(
    val defaultServer: Server = Server(),
    val servers: List<Server>? = null,
    val shareText: String = "",
    val enableFullscreenAdOnSet: Boolean = false,
    val enableAdsOnBottom: Boolean = false,
    val enableAdsOnTopOfActions: Boolean = false,
    val fullAdAfterSettingWallpaper: String = "",
    val fullAddAfterDownload: String = "",
    val fullAddAfterMore: String = "",
    val fullAdAfterShare: String = "",
    val blockAndRedirectPackageName: String = "",
    val enableDownloadButton: Boolean = false,
    val notificationUrl: String = "",
    val listNew: String = "",
    val listTop: String = "",
    val showGuideArrows: Boolean = true,
    val fullAdFrequency: Int = 5,
    val fullAdPreLoadTime: Long = 2000,
    val fullAdGlobalLimiterSeconds: Long = 0,
    val fullAdConfiguration: String = "10",
    val showExitDialog: Boolean = true,
    val showExitActions: Boolean = true
)

/*
 * Holds the app's settings, which start at built-in defaults and are replaced together when
 * setData copies them from an InitialResponse. Other code can reassign only server and
 * serverStats, since every other setter is private. After copying, setData rebuilds the
 * AdBlockerStack turn queue, so the ad schedule always follows the latest fullAdConfiguration.
 */
package com.eltevel

import com.eltevel.models.InitialResponse
import com.eltevel.models.Server

object Config {
    var enableAdsOnBottom: Boolean = false
        private set;
    var enableAdsOnTopOfActions: Boolean = false
        private set;
    var enableDownloadButton: Boolean = false
        private set;
    var enableFullscreenAdOnSet: Boolean = false
        private set;
    var fullAdGlobalLimiterSeconds: Long = 0
        private set;
    var fullAdFrequency: Int = 5
        private set;
    var fullAdAfterSettingWallpaper: String = ""
        private set;
    var fullAddAfterDownload: String = ""
        private set;
    var fullAdAfterShare: String = ""
        private set;
    var fullAddAfterMore: String = ""
        private set;
    var notificationUrl: String = ""
        private set;
    var shareText: String = ""
        private set;
    var blockAndRedirectPackageName: String = ""
        private set;
    /**
     * Unlike the other fields, this one has a public setter, so other code can replace the server
     * between setData calls.
     */
    var server: Server = Server();
    var listNew: String = ""
        private set;
    var listTop: String = ""
        private set;
    var fullAdPreLoadTime: Long = 2000
        private set;
    /**
     * Until setData runs, the default "10" builds a two-turn queue: show the full ad, then skip
     * it, then start over.
     */
    var fullAdConfiguration: String = "10"
        private set;
    var showGuideArrows: Boolean = true
        private set;
    var showExitDialog: Boolean = true
        private set;
    var showExitActions: Boolean = true
        private set;
    /**
     * setData never writes this field, so its value comes only from other code.
     */
    var serverStats: List<Pair<Server, Long>> = emptyList();

    fun setData(data: InitialResponse) {
        server = data.defaultServer;
        shareText = data.shareText;
        enableFullscreenAdOnSet = data.enableFullscreenAdOnSet;
        enableAdsOnBottom = data.enableAdsOnBottom;
        enableAdsOnTopOfActions = data.enableAdsOnTopOfActions;
        fullAdAfterSettingWallpaper = data.fullAdAfterSettingWallpaper;
        fullAddAfterDownload = data.fullAddAfterDownload;
        fullAddAfterMore = data.fullAddAfterMore;
        fullAdAfterShare = data.fullAdAfterShare;
        blockAndRedirectPackageName = data.blockAndRedirectPackageName;
        enableDownloadButton = data.enableDownloadButton;
        notificationUrl = data.notificationUrl;
        listNew = data.listNew;
        listTop = data.listTop;
        showGuideArrows = data.showGuideArrows;
        fullAdFrequency = data.fullAdFrequency;
        fullAdPreLoadTime = data.fullAdPreLoadTime;
        fullAdGlobalLimiterSeconds = data.fullAdGlobalLimiterSeconds;
        fullAdConfiguration = data.fullAdConfiguration;
        showExitDialog = data.showExitDialog;
        showExitActions = data.showExitActions;
        // This call must come after fullAdConfiguration is assigned, because refresh reads that
        // field when it is called. It also drops any turns left in the queue.
        AdBlockerStack.refresh();
    }
}

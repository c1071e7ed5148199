/*
 * Each test runs MainActivity against the test backend after launch has granted storage and waited
 * for the new list at 1/5 with its action buttons. The tests cover paging and menu lists with
 * state restore, the go-to-index dialog, favorites and wallpaper setting. They also cover
 * download, set-as and share, storage permissions, interstitial ads, back navigation, server
 * stats, connectivity dialogs and odd lists. waitFor and backendGot poll until a condition holds.
 * showList swaps the config's new list and ad settings and rebuilds the pager to reach short,
 * empty or unreachable lists.
 */
package com.eltevel

import android.Manifest
import android.app.NotificationManager
import android.app.WallpaperManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.ToggleButton
import androidx.fragment.app.DialogFragment
import androidx.viewpager.widget.ViewPager
import com.eltevel.models.InitialResponse
import com.facebook.drawee.view.SimpleDraweeView
import java.io.File
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWallpaperManager
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest : AppTest() {
    /**
     * Replaced when a test restores into a new activity, so the activity, pager and counter
     * getters always read the current one.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val pager get() = activity.findViewById<ViewPager>(R.id.viewPager)
    /**
     * The counter text is the 1-based page over the list size, for example "3/5".
     */
    private val counter get() = activity.findViewById<TextView>(R.id.tvPageCounter).text.toString()

    @Before
    fun launch() {
        // Granted before setup, so actions that need storage run at once instead of asking for the
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // btnDownload is looked up until it exists, since findViewById returns null while the
        // action buttons are not yet in the layout.
        waitFor("config and action buttons") { counter == "1/5" && activity.findViewById<View>(R.id.btnDownload) != null }
    }

    private fun click(id: Int) = activity.findViewById<View>(id).performClick()

    /**
     * Matches a substring of the backend's request log.
     */
    private fun backendGot(text: String) = waitFor("backend to get $text") { backendLog.readText().contains(text) }

    @Test
    fun browsesPagesMenuAndRestoresAfterRecreation() {
        waitFor("first image") { (pager.getChildAt(0) as SimpleDraweeView).hierarchy.hasImage() }
        // 105 is the first id of the new list, so its image request has to reach the backend.
        backendGot("wallpapers.example/images/105.jpg")
        // Item index 2 is the third page, shown as "3/5".
        pager.currentItem = 2
        assertEquals("3/5", counter)
        activity.findViewById<ToggleButton>(R.id.toggleMenu).isChecked = true
        waitFor("menu") { activity.findViewById<View>(R.id.btnTop).visibility == View.VISIBLE }
        // The favorites entry is expected to be INVISIBLE, not GONE, while the menu shows the
        // others.
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.btnFavor).visibility)

        click(R.id.btnTop)
        // The top list also has five ids, so the counter goes back to 1/5 on its first page.
        waitFor("top list") { counter == "1/5" }
        pager.currentItem = 1
        // Remembered so the restored activity can be checked to show the same wallpaper.
        val id = activity.adapter!!.getId(1)
        // Restored in a new process, as after the system ended the app in the background
        val saved = Bundle().also { controller.saveInstanceState(it) }
        // setup(saved) hands the Bundle to a new activity's onCreate. The list choice (btnTop),
        // the page 2/5 and the current id all have to come back from it.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup(saved)
        // The message is built once, when waitFor is called, so a failure reports the counter as
        // it was when the wait began.
        waitFor("restored page, not $counter") { counter == "2/5" }
        assertTrue(activity.findViewById<ToggleButton>(R.id.btnTop).isChecked)
        assertEquals(id, activity.currentId)
    }

    @Test
    fun pageCounterDialogMovesThePager() {
        click(R.id.tvPageCounter)
        // Clicking the counter shows the dialog under the tag index_change_dialog.
        waitFor("dialog") { activity.supportFragmentManager.findFragmentByTag("index_change_dialog") != null }
        val dialog = activity.supportFragmentManager.findFragmentByTag("index_change_dialog") as DialogFragment
        val picker = dialog.dialog!!.findViewById<android.widget.NumberPicker>(R.id.npIndex)
        // The count argument is the list size of 5, so the picker's maximum is 5.
        assertEquals(5, picker.maxValue)
        // Picking 4 means index 3, which the counter shows as "4/5".
        picker.value = 4
        (dialog.dialog as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("pager at item 4") { counter == "4/5" }
    }

    @Test
    fun favoriteIsStoredReportedAndListed() {
        val id = activity.currentId
        // Checking the toggle both stores the id in FavoriteManager and reports a like to the
        // backend.
        activity.findViewById<ToggleButton>(R.id.tglFavorite).isChecked = true
        assertTrue(FavoriteManager(app).isFavorite(id))
        backendGot("id=$id, app=1, gid=0123456789abcdef, like=true")

        click(R.id.btnFavor)
        // The favorites list holds only the one id just added.
        waitFor("favorites list") { counter == "1/1" }
        // Unchecking removes the only favorite, so the empty-favorites layout appears.
        activity.findViewById<ToggleButton>(R.id.tglFavorite).isChecked = false
        waitFor("empty favorites") { activity.findViewById<View>(R.id.layoutNoFavorites).visibility == View.VISIBLE }
        assertFalse(FavoriteManager(app).isFavorite(id))
    }

    @Test
    fun setsHomeAndLockScreenWallpaper() {
        // btnSetWallpaper sets the home screen (FLAG_SYSTEM) and btnLockScreen the lock screen
        // (FLAG_LOCK). Each is checked through the shadow's stored bitmap.
        click(R.id.btnSetWallpaper)
        val wallpapers = shadowOf(WallpaperManager.getInstance(app))
        waitFor("home wallpaper") { wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM) != null }
        click(R.id.btnLockScreen)
        waitFor("lock wallpaper") { wallpapers.getBitmap(WallpaperManager.FLAG_LOCK) != null }
        // The set report names the current id, 105.
        backendGot("report/set {id=105")
    }

    /**
     * A WallpaperManager shadow whose setBitmap always throws, so every wallpaper write fails. It
     * is applied only to the test below, through the fully qualified Robolectric Config
     * annotation, which keeps it apart from the app's Config object.
     */
    @Implements(WallpaperManager::class)
    class FailingWallpaperManager : ShadowWallpaperManager() {
        @Implementation
        override fun setBitmap(fullImage: Bitmap?, visibleCropHint: Rect?, allowBackup: Boolean, which: Int): Int =
            throw IOException("no space left")
    }

    @Test
    @org.robolectric.annotation.Config(shadows = [FailingWallpaperManager::class])
    fun aFailedWallpaperWriteHidesTheProgressAndClaimsNoSuccess() {
        val progress = activity.findViewById<View>(R.id.progressBar)
        // Both buttons have to hide the progress after the failure.
        for (button in listOf(R.id.btnSetWallpaper, R.id.btnLockScreen)) {
            click(button)
            waitFor("progress hidden") { progress.visibility == View.GONE }
        }
        // No toast at all may appear, so a success message is not shown for a failed write.
        assertEquals(0, ShadowToast.shownToastCount())
    }

    @Test
    fun downloadSavesFileNotifiesAndReports() {
        click(R.id.btnDownload)
        // The download is saved as <id>.jpg in the Pictures subfolder from Constants.
        val file = File(Constants.SAVE_WALLPAPERS_DIRECTORY, "105.jpg")
        // Both the saved bytes and a posted notification are required.
        waitFor("download") { file.length() > 0 && shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isNotEmpty() }
        backendGot("report/download {id=105")
        // A wallpaper the server doesn't have fails and isn't claimed as saved.
        showList("999")
        click(R.id.btnDownload)
        waitFor("failure toast") { ShadowToast.getTextOfLatestToast() == "Download failed, check internet connection" }
    }

    @Test
    fun setAsAndShareStartChoosers() {
        // btnMore downloads the wallpaper and then starts a chooser that wraps an
        // ACTION_ATTACH_DATA intent.
        click(R.id.btnMore)
        waitFor("set-as chooser") { shadowOf(activity).peekNextStartedActivity() != null }
        // nextStartedActivity takes the intent off the queue, so the later peek sees only
        // activities started after this one.
        val setAs = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_ATTACH_DATA, setAs.action)
        // The set-as URI comes from the app's FileProvider, whose authority is the package name
        // plus ".provider".
        assertEquals("com.eltevel.flowers.provider", setAs.data!!.authority)

        click(R.id.btnShare)
        waitFor("share chooser") { shadowOf(activity).peekNextStartedActivity() != null }
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(Config.shareText, share.getStringExtra(Intent.EXTRA_TEXT))
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM))

        // A wallpaper the server doesn't have opens no set-as chooser.
        showList("999")
        click(R.id.btnMore)
        // onPostExecute hides the circle progress whatever the result, so this marks the end of
        // the failed download.
        waitFor("failed download") { activity.findViewById<View>(R.id.circleProgressBar).visibility == View.GONE }
        // Nothing was started, because the chooser is only opened after a successful download.
        assertNull(shadowOf(activity).peekNextStartedActivity())
    }

    @Test
    fun storagePermissionReRunsOrRefuses() {
        // With storage denied, the action requests the permission instead of running and tags the
        // request with its own code.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        click(R.id.btnDownload)
        assertEquals(MainActivity.REQUEST_DOWNLOAD_WALLPAPER, shadowOf(activity).lastRequestedPermission.requestCode)
        // Empty grant results count as a refusal, and the download's own toast appears.
        activity.onRequestPermissionsResult(MainActivity.REQUEST_DOWNLOAD_WALLPAPER, arrayOf(), intArrayOf())
        assertEquals("Can not download wallpaper without this permission", ShadowToast.getTextOfLatestToast())

        // -1 is PERMISSION_DENIED; the share request code gets its own message.
        activity.onRequestPermissionsResult(MainActivity.REQUEST_WRITE_FILE_TO_SHARE, arrayOf(), intArrayOf(-1))
        assertEquals("Can not share wallpaper, without this permission", ShadowToast.getTextOfLatestToast())
        click(R.id.btnMore)
        // btnMore asks under REQUEST_SET_WALLPAPER.
        assertEquals(MainActivity.REQUEST_SET_WALLPAPER, shadowOf(activity).lastRequestedPermission.requestCode)

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // 0 is PERMISSION_GRANTED; the granted download request runs the download again and saves
        // 105.jpg.
        activity.onRequestPermissionsResult(MainActivity.REQUEST_DOWNLOAD_WALLPAPER, arrayOf(), intArrayOf(0))
        waitFor("download after the grant") { File(Constants.SAVE_WALLPAPERS_DIRECTORY, "105.jpg").exists() }
    }

    @Test
    fun interstitialShowsEveryThirdPageAndFollowUpRunsOnce() {
        var runs = 0
        // The follow-up passed to showAd has to run once the ad is done.
        activity.showAd(Runnable { runs++ })
        waitFor("follow-up") { runs == 1 }
        // The third page change has to bring up the fullscreen ad's preload overlay.
        pager.currentItem = 1
        pager.currentItem = 2
        pager.currentItem = 3
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.adFullscreenPreloadContainer).visibility)
        waitFor("overlay hidden") { activity.findViewById<View>(R.id.adFullscreenPreloadContainer).visibility != View.VISIBLE }
        // The page-change ad must not run the earlier follow-up again.
        assertEquals(1, runs)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.adViewBottom).visibility)
    }

    @Test
    fun backGoesThroughRateAndExitDialogs() {
        // The exit messages have to be loaded before back, since the exit dialog shows them.
        waitFor("exit messages") { activity.exitMessages != null }
        activity.onBackPressed()
        waitFor("rate dialog") { activity.supportFragmentManager.findFragmentByTag("rateAppDialog") != null }
        val rate = activity.supportFragmentManager.findFragmentByTag("rateAppDialog") as DialogFragment
        // Tapping the banner has to leave Preferences.exitDialogCounter at 4.
        rate.requireView().findViewById<View>(R.id.ivBanner).performClick()
        assertEquals(4, Preferences.exitDialogCounter)
        rate.dismiss()

        // The second back press, after the rate dialog is dismissed, shows the exit dialog.
        activity.onBackPressed()
        waitFor("exit dialog") { activity.supportFragmentManager.findFragmentByTag("exitDialog") != null }
        val exit = activity.supportFragmentManager.findFragmentByTag("exitDialog") as DialogFragment
        val messages = exit.requireView().findViewById<android.view.ViewGroup>(R.id.exitContainer)
        // The three exit messages are views added to exitContainer, and their images are loaded by
        // Glide.
        waitFor("exit messages shown") { messages.childCount == 3 }
        waitFor("their images from Glide") { (0 until 3).all { (messages.getChildAt(it) as android.widget.ImageView).drawable != null } }
        exit.requireView().findViewById<View>(R.id.btnExit).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun tenTapsOnThePrompterShowServerStats() {
        // Config outlives each test's app: wait for this one's stats, which list the fastest first.
        waitFor("server stats") { Config.serverStats.firstOrNull()?.first?.address == "fast.wallpapers.example" }
        // The toast text comes from ServerStatLabel, so it starts with the fastest server's
        // address and " - ".
        repeat(10) { click(R.id.ivFavoritePrompter) }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("fast.wallpapers.example - "))
    }

    @Test
    fun connectivityLossShowsDialogAndRetryHidesIt() {
        // A screen destroyed by a rotation stops listening.
        val listening = ObservableObject.getInstance().countObservers()
        controller.recreate()
        assertEquals(listening, ObservableObject.getInstance().countObservers())
        val connectivity = shadowOf(app.getSystemService(android.net.ConnectivityManager::class.java))
        // With no active network, the broadcast makes InternetBroadcastReceiver report false,
        // which has to show the no-internet dialog.
        connectivity.setActiveNetworkInfo(null)
        app.sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
        waitFor("no-internet dialog") { latestDialogShowing() }
        // A connected Wi-Fi network; the next broadcast reports true, and the retry has to hide
        // the dialog.
        connectivity.setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
            android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true, true))
        app.sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
        waitFor("dialog hidden after the retry") { !latestDialogShowing() }
    }

    /**
     * Keeps the current server, so only the new list and the ad settings change; every other
     * InitialResponse field goes back to its default. A preload time of 500 ms keeps the ad waits
     * short, and setupViewPager rebuilds the pages from the new list.
     */
    private fun showList(newList: String, frequency: Int = 3, limiterSeconds: Long = 0) {
        Config.setData(InitialResponse(defaultServer = Config.server, listNew = newList, fullAdFrequency = frequency,
            fullAdPreLoadTime = 500, fullAdGlobalLimiterSeconds = limiterSeconds))
        activity.setupViewPager()
    }

    @Test
    fun listsDropATrailingCommaAndTheCounterReadsEmptyListsAndOffline() {
        // The empty piece after the trailing comma is dropped, giving 2 ids, with 102 at index 1.
        showList("101,102,")
        assertEquals("1/2", counter)
        assertEquals("102", activity.adapter!!.getId(1))
        // An empty list shows "0/0" rather than a page.
        showList("")
        assertEquals("0/0", counter)
        shadowOf(app.getSystemService(android.net.ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        app.sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
        waitFor("offline") { latestDialogShowing() }
        // Switching lists while offline leaves the counter empty.
        click(R.id.btnTop)
        assertEquals("", counter)
    }

    @Test
    fun noPageAdsAtFrequencyZeroAndNoSecondAdWithinTheLimiter() {
        // Frequency 0 turns off ads on page changes, and the limiter allows at most one fullscreen
        // ad per 60 seconds.
        showList("101,102,103,104", frequency = 0, limiterSeconds = 60)
        (1..3).forEach { pager.currentItem = it }
        // Idling the main looper runs every pending post, so a delayed ad would already be
        // visible.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.adFullscreenPreloadContainer).visibility)
        var runs = 0
        // The first showAd may show the ad, and its follow-up runs once the ad closes.
        activity.showAd(Runnable { runs++ })
        waitFor("ad") { activity.findViewById<View>(R.id.adFullscreenPreloadContainer).visibility == View.VISIBLE }
        waitFor("ad closed") { runs == 1 }
        // A second showAd within the 60-second limiter skips the ad and runs the follow-up at
        // once, so runs is 2 with no wait.
        activity.showAd(Runnable { runs++ })
        assertEquals(2, runs)
    }

    @Test
    fun backClosesActionsAndLeavesFavoritesBeforeAnyDialog() {
        click(R.id.ibShowActions)
        // ibShowActions is hidden while the actions are open.
        waitFor("actions") { activity.findViewById<View>(R.id.ibShowActions).visibility != View.VISIBLE }
        // The first back press closes the actions instead of showing a dialog.
        activity.onBackPressed()
        waitFor("actions closed") { activity.findViewById<View>(R.id.ibShowActions).visibility == View.VISIBLE }
        activity.findViewById<ToggleButton>(R.id.tglFavorite).isChecked = true
        click(R.id.btnFavor)
        waitFor("favorites") { counter == "1/1" }
        // Back from favorites returns to the new list (btnNews) at 1/5, and the rate dialog must
        // not be shown.
        activity.onBackPressed()
        assertEquals("1/5", counter)
        assertTrue(activity.findViewById<ToggleButton>(R.id.btnNews).isChecked)
        assertEquals(null, activity.supportFragmentManager.findFragmentByTag("rateAppDialog"))
    }

    @Test
    fun redirectPackageWithoutLaunchIntentOpensItsStorePageAndFinishes() {
        // The redirect package isn't installed here, so it has no launch intent.
        Config.setData(InitialResponse(defaultServer = Config.server, blockAndRedirectPackageName = "com.example.other"))
        activity.blockAndRedirectApp()
        // Without a launch intent, the app opens the package's store page through a market: URI
        // and finishes.
        assertEquals("market://details?id=com.example.other", shadowOf(activity).nextStartedActivity.dataString)
        assertTrue(activity.isFinishing)
    }

    /**
     * True only while the most recently created dialog is still showing.
     */
    private fun latestDialogShowing() = org.robolectric.shadows.ShadowDialog.getLatestDialog()?.isShowing == true
}

/*
 * Sets the page shown in the activity's view pager as the home screen wallpaper. The progress
 * indicator appears first. The bitmap is then fetched, resized and written on a background
 * dispatcher. Back on the main thread, success shows a message, notifies the responder and
 * animates the button. The indicator is hidden after either outcome.
 */
package com.eltevel

import android.app.WallpaperManager
import android.os.Build
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import com.wang.avi.AVLoadingIndicatorView
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class InstantWallpaperTask(private val activity: MainActivity,
                           private val shouldShowAd: Boolean) : Runnable {

    override fun run() {
        // lifecycleScope runs this coroutine on the main thread, so the view calls before and
        // after withContext happen on the UI thread.
        activity.lifecycleScope.launch {
            activity.findViewById<AVLoadingIndicatorView>(R.id.progressBar).smoothToShow()

            // The block yields true only when the wallpaper write did not throw.
            val isSet = withContext(Dispatchers.Default) {
                val adapter = activity.adapter!!
                val viewPager: ViewPager = activity.findViewById(R.id.viewPager)
                val bitmap = adapter.getFragment(viewPager.currentItem).getBitmap(false)
                val resizedImage = activity.resizeImageForImageView(bitmap)
                try {
                    // From API 24, setBitmap takes a crop hint (null uses the whole bitmap), a
                    // backup flag and a target; FLAG_SYSTEM limits the change to the home screen.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        WallpaperManager.getInstance(activity).setBitmap(resizedImage, null, true, WallpaperManager.FLAG_SYSTEM)
                    } else {
                        WallpaperManager.getInstance(activity).setBitmap(resizedImage)
                    }
                } catch (e: IOException) {
                    // A failed write shows no success; only the progress indicator is hidden below.
                    e.printStackTrace()
                    return@withContext false
                }
                // The ad needs both the caller's flag and the Config check, and it runs before
                // success is reported.
                if (shouldShowAd && Config.fullAdAfterSettingWallpaper.contains("po")) {
                    activity.showAd()
                }
                true
            }

            if (isSet) {
                activity.showMessage(R.string.wallpaper_changed)

                activity.responder!!.setInstantWallpaper(activity.currentId)

                activity.animateActionComplete(activity.btnSetWallpaper!!, activity.ivWallpaperSetComplete)
            }

            activity.findViewById<AVLoadingIndicatorView>(R.id.progressBar).smoothToHide()
        }
    }
}

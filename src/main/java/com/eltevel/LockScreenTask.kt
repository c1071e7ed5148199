/*
 * Sets the current view pager page as the lock screen wallpaper, following the same flow as the
 * home screen task. It shows the progress indicator, then fetches, resizes and writes the bitmap
 * on a background dispatcher. On the main thread it then reports success, notifies the responder
 * and animates the lock screen button. The indicator is hidden after either outcome.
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

class LockScreenTask(private val activity: MainActivity,
                     private val shouldShowAd: Boolean) : Runnable {

    override fun run() {
        activity.lifecycleScope.launch {
            activity.findViewById<AVLoadingIndicatorView>(R.id.progressBar).smoothToShow()
            val isSet = withContext(Dispatchers.Default) {
                val adapter = activity.adapter!!
                val viewPager: ViewPager = activity.findViewById(R.id.viewPager)
                val bitmap = adapter.getFragment(viewPager.currentItem).getBitmap(false)
                try {
                    val resizedImage = activity.resizeImageForImageView(bitmap)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // FLAG_LOCK targets only the lock screen, and this four-argument setBitmap
                        // exists only from API 24.
                        WallpaperManager.getInstance(activity).setBitmap(resizedImage, null, true, WallpaperManager.FLAG_LOCK)
                    }
                    if (shouldShowAd && Config.fullAdAfterSettingWallpaper.contains("po")) {
                        activity.showAd()
                    }
                    true
                } catch (e: IOException) {
                    e.printStackTrace()
                    // An IOException yields false, so no message, responder call or animation
                    // follows.
                    false
                }
            }
            if (isSet) {
                activity.showMessage(R.string.wallpaper_changed)

                activity.responder!!.setInstantWallpaper(activity.currentId)

                activity.animateActionComplete(activity.ibSetLockScreen!!, activity.ivLockscreenSetComplete)
            }

            activity.findViewById<AVLoadingIndicatorView>(R.id.progressBar).smoothToHide()
        }
    }
}

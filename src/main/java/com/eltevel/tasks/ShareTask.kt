/*
 * share shows the indicator, then launches a coroutine in MainActivity's lifecycle scope, so the
 * coroutine is cancelled if that activity is destroyed. The fetch runs on the IO dispatcher. Back
 * on the main thread the indicator is hidden. Only a successful fetch starts a chooser for an
 * ACTION_SEND intent that carries the image and Config.shareText.
 */
package com.eltevel.tasks

import android.app.Activity
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.eltevel.Config
import com.eltevel.MainActivity
import com.wang.avi.AVLoadingIndicatorView
import java.io.File
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Fetches a wallpaper into the cache, then offers it with Config.shareText in a share chooser.
 */
class ShareTask(private val mainActivity: MainActivity) {

    fun share(activity: Activity, wallpaperId: String, progressBar: AVLoadingIndicatorView?) {
        progressBar?.smoothToShow()
        mainActivity.lifecycleScope.launch {
            // The file is named after the id, so sharing the same wallpaper again overwrites its
            // cached copy.
            val file = File(activity.cacheDir, "share/$wallpaperId.jpg")
            val fetched = withContext(Dispatchers.IO) {
                try {
                    // mkdirs creates the share folder inside the cache the first time.
                    file.parentFile!!.mkdirs()
                    URL(Config.server.imagesBig!!.replace("[ID]", wallpaperId)).openStream()
                        .use { input -> file.outputStream().use { input.copyTo(it) } }
                    true
                } catch (e: Exception) {
                    Timber.e(e, "Could not fetch $wallpaperId to share")
                    false
                }
            }
            progressBar?.smoothToHide()
            if (fetched) {
                // The authority is the package name plus ".provider", and it has to match the
                // FileProvider declared for the app, or getUriForFile throws.
                val uri = FileProvider.getUriForFile(activity, activity.packageName + ".provider", file)
                // The read-grant flag lets whichever app the user picks open the content URI
                // without its own storage access.
                val intent = Intent(Intent.ACTION_SEND)
                    .setType("image/jpeg")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .putExtra(Intent.EXTRA_TEXT, Config.shareText)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                activity.startActivity(Intent.createChooser(intent, null))
            }
        }
    }
}

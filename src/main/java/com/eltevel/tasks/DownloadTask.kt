/*
 * doInBackground runs on AsyncTask's worker thread. onPreExecute, onProgressUpdate and
 * onPostExecute run on the UI thread, so they alone touch the CircleProgress. The URL is
 * Config.server.imagesBig with every [ID] replaced by the wallpaper id.
 */
package com.eltevel.tasks

import android.os.AsyncTask
import com.eltevel.Config
import com.eltevel.Constants
import com.github.lzyzsd.circleprogress.CircleProgress
import java.io.File
import java.net.URL
import timber.log.Timber

/**
 * Downloads a wallpaper to Constants.SAVE_WALLPAPERS_DIRECTORY/<id>.jpg, showing its progress on
 * the CircleProgress, then tells the listener whether it worked.
 */
@Suppress("DEPRECATION")
class DownloadTask(
    private val circleProgress: CircleProgress,
    private val wallpaperId: String,
    private val listener: TaskListener
) : AsyncTask<Void, Int, Boolean>() {

    override fun onPreExecute() {
        circleProgress.progress = 0
        circleProgress.visibility = android.view.View.VISIBLE
    }

    /**
     * Any exception, including the one thrown by !! when imagesBig is null, is logged and gives
     * false. A cancel during the copy also ends in false.
     */
    override fun doInBackground(vararg params: Void?): Boolean = try {
        val connection = URL(Config.server.imagesBig!!.replace("[ID]", wallpaperId)).openConnection()
        val total = connection.contentLength
        // mkdirs creates the Pictures subfolder on first use and does nothing if it already
        // exists.
        Constants.SAVE_WALLPAPERS_DIRECTORY.mkdirs()
        val target = File(Constants.SAVE_WALLPAPERS_DIRECTORY, "$wallpaperId.jpg")
        connection.getInputStream().use { input ->
            target.outputStream().use { output ->
                val buffer = ByteArray(8192)
                var done = 0
                while (!isCancelled) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    done += read
                    // Progress is a whole percentage of bytes done, for example 4096 of 16384
                    // bytes gives 25. It is skipped when the length is unknown (-1) or 0.
                    if (total > 0) publishProgress(done * 100 / total)
                }
            }
        }
        !isCancelled
    } catch (e: Exception) {
        Timber.e(e, "Download of $wallpaperId failed")
        false
    }

    override fun onProgressUpdate(vararg values: Int?) {
        circleProgress.progress = values[0] ?: 0
    }

    /**
     * The progress is hidden whatever the result, and only then is the listener told.
     */
    override fun onPostExecute(result: Boolean) {
        circleProgress.visibility = android.view.View.GONE
        listener.onTaskFinished(result, wallpaperId)
    }
}

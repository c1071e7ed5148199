/*
 * Handles wallpaper actions for MainActivity: it opens the system "Set As" chooser for a saved
 * image, reacts when a download finishes, and reports sets, downloads and likes to a server. Each
 * report fills placeholders in a URL template from Config.server. [GID] becomes the device's
 * ANDROID_ID. The result is sent as a GET JsonObjectRequest on one shared Volley queue, and
 * responses are only logged or dropped.
 */
package com.eltevel

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.webkit.MimeTypeMap
import android.widget.Toast

import androidx.core.content.FileProvider

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest

import org.json.JSONObject

import timber.log.Timber

import java.io.File

class Responder(private val mainActivity: MainActivity) {
    /**
     * Built with the application context, not the activity, and shared by every report this class
     * sends.
     */
    private val queue: RequestQueue = MyRequestQueue.getInstance(mainActivity.applicationContext).requestQueue

    fun setAsWallpaper(wallpaperId: String) {
        val currentapiVersion = Build.VERSION.SDK_INT
        val wallpaperFile = File(Constants.SAVE_WALLPAPERS_DIRECTORY, "$wallpaperId.jpg")
        val uri = if (currentapiVersion >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(
                mainActivity,
                mainActivity.packageName + ".provider",
                wallpaperFile
            )
        } else {
            Uri.fromFile(wallpaperFile)
        }
        val myMime = MimeTypeMap.getSingleton()
        val path = wallpaperFile.toString()
        // The text after the last dot is always "jpg" here, because the file name is built with
        // ".jpg" above.
        val extension = path.substring(path.lastIndexOf('.') + 1)
        val mimeType = myMime.getMimeTypeFromExtension(extension)
        val newIntent = Intent(Intent.ACTION_ATTACH_DATA)
        if (currentapiVersion >= Build.VERSION_CODES.N) {
            // The app that will be chosen is not known in advance, so read/write access is granted
            // to every activity that handles ACTION_ATTACH_DATA. This query runs before data and
            // type are set, so it matches on the action alone.
            for (resolveInfo in mainActivity.packageManager.queryIntentActivities(
                newIntent,
                PackageManager.MATCH_DEFAULT_ONLY
            )) {
                val packageName = resolveInfo.activityInfo.packageName
                mainActivity.grantUriPermission(
                    packageName,
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
            }
        }
        newIntent.setDataAndType(uri, mimeType)
        newIntent.putExtra("mimeType", mimeType)
        newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // Request code 200 tags the chooser's result for the activity. The set report below is
        // queued right after the chooser opens, whether or not the user picks a target.
        mainActivity.startActivityForResult(Intent.createChooser(newIntent, "Set As"), 200)
        val url = Config.server.reportWallpaperSet.replace("[ID]", wallpaperId).replace("[GID]", Settings.Secure.getString(mainActivity.contentResolver,
            Settings.Secure.ANDROID_ID))
        val responseListener = Response.Listener<JSONObject> { response -> Timber.tag(TAG).d("Send downloaded wallpaper request %s", response) }
        val errorListener = Response.ErrorListener { error -> Timber.tag(TAG).e(error) }
        val request = JsonObjectRequest(Request.Method.GET, url, null, responseListener, errorListener)
        queue.add(request)
    }

    fun downloadComplete(success: Boolean, wallpaperId: String) {
        // On failure only the toast is shown: no gallery entry, no notification and no download
        // report.
        if (!success) {
            Toast.makeText(mainActivity, "Download failed, check internet connection", Toast.LENGTH_SHORT).show()
            return
        }
        // "po" shows the ad and then the completion message through the callback, "brak" shows the
        // message at once, and any other value shows neither.
        if (Config.fullAddAfterDownload == "po") {
            mainActivity.showAd(Runnable { mainActivity.showMessage(R.string.message_on_download_complete) })
        } else if (Config.fullAddAfterDownload == "brak") {
            mainActivity.showMessage(R.string.message_on_download_complete)
        }
        mainActivity.addPicToGallery(wallpaperId)
        mainActivity.notifyWallpaperDownloaded(wallpaperId)

        val url = Config.server.reportDownload.replace("[ID]", wallpaperId).replace("[GID]", Settings.Secure.getString(mainActivity.contentResolver,
            Settings.Secure.ANDROID_ID))
        // The result of the download report is ignored
        val responseListener = Response.Listener<JSONObject> {
        }

        val errorListener = Response.ErrorListener {
        }
        val request = JsonObjectRequest(Request.Method.GET, url, null, responseListener, errorListener)
        queue.add(request)
    }

    /**
     * Sends the same reportWallpaperSet report as setAsWallpaper, but opens no chooser.
     */
    fun setInstantWallpaper(wallpaperId: String) {
        val url = Config.server.reportWallpaperSet.replace("[ID]", wallpaperId).replace("[GID]", Settings.Secure.getString(mainActivity.contentResolver,
            Settings.Secure.ANDROID_ID))
        val responseListener = Response.Listener<JSONObject> { response -> Timber.tag(TAG).d("setInstantWallpaper request %s", response) }
        val errorListener = Response.ErrorListener { error -> Timber.tag(TAG).e(error) }
        val request = JsonObjectRequest(Request.Method.GET, url, null, responseListener, errorListener)
        queue.add(request)
    }

    fun onLikeClicked(wallpaperId: String, like: Boolean) {

        // [ID] is replaced first without touching "[ID_APP]", because the "_" keeps that token
        // from matching. [LUBI] becomes "true" or "false".
        val url = Config.server.reportLike.replace("[ID]", wallpaperId)
            .replace("[ID_APP]", mainActivity.getString(R.string.id_app))
            .replace("[GID]", Settings.Secure.getString(mainActivity.contentResolver, Settings.Secure.ANDROID_ID))
            .replace("[LUBI]", like.toString())
        val responseListener = Response.Listener<JSONObject> { response -> Timber.tag(TAG).d("onLikeClicked request %s", response) }
        val errorListener = Response.ErrorListener { error -> Timber.tag(TAG).e(error) }
        val request = JsonObjectRequest(Request.Method.GET, url, null, responseListener, errorListener)
        queue.add(request)
    }

    companion object {
        private const val TAG = "Responder"
    }
}

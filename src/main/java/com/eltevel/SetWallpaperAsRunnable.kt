/*
 * Builds a DownloadTask for the activity's current id, with the circle progress bar and a finish
 * listener. It stores the task in the activity's field and then executes it. When the task
 * finishes, the listener passes a successful result to the responder. It may show an ad whether or
 * not the task succeeded.
 */
package com.eltevel

import com.eltevel.tasks.DownloadTask
import com.eltevel.tasks.TaskListener
import com.github.lzyzsd.circleprogress.CircleProgress

class SetWallpaperAsRunnable(private val activity: MainActivity,
                             private val shouldShowAd: Boolean): Runnable {

    override fun run() {
        activity.setWallpaperAsTask = DownloadTask(activity.findViewById<CircleProgress>(R.id.circleProgressBar),
                activity.currentId, object : TaskListener {

            // Only a saved wallpaper goes to the responder, using the id the task passes back.
            override fun onTaskFinished(success: Boolean, wallpaperId: String) {
                if (success) activity.responder!!.setAsWallpaper(wallpaperId)
                if (shouldShowAd && Config.fullAddAfterMore.contains("po")) {
                    activity.showAd()
                }
            }
        })
        // The task is stored before execute, so the activity's field already refers to the running
        // task.
        activity.setWallpaperAsTask!!.execute()
    }
}

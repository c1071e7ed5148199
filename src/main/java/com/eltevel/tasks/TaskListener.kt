/*
 * Called with the outcome and the wallpaper id when a download task has finished.
 */
package com.eltevel.tasks

fun interface TaskListener {
    fun onTaskFinished(success: Boolean, wallpaperId: String)
}

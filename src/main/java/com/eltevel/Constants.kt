package com.eltevel

import android.os.Environment
import java.io.File

object Constants {
    /** Downloads are saved here as <id>.jpg. */
    val SAVE_WALLPAPERS_DIRECTORY: File
        get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "FlowersWallpapers")
}

/*
 * Each property is read again on every access: the app id string resource, the default locale's
 * language code, and the device's Android id, which may be null.
 */
package com.eltevel.core.platform

import android.content.Context
import android.provider.Settings
import com.eltevel.R
import java.util.Locale

class AppContextProvider(private val context: Context) {
    val appId: String
        get() = context.getString(R.string.id_app)

    val lang: String
        get() = Locale.getDefault().language

    val androidId: String?
        get() = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
}

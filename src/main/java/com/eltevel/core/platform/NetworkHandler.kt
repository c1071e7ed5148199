package com.eltevel.core.platform

import android.content.Context
import com.eltevel.core.extensions.networkInfo

class NetworkHandler(private val context: Context) {
    /**
     * Null when networkInfo is null, otherwise the connected-or-connecting flag.
     */
    val isConnected get() = context.networkInfo?.isConnectedOrConnecting
}

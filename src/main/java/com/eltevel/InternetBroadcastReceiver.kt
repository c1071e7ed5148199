/*
 * On each connectivity broadcast, tells ObservableObject's observers whether the active network is
 * connected; having no active network counts as not connected.
 */
package com.eltevel

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.eltevel.core.extensions.networkInfo

class InternetBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        ObservableObject.getInstance().updateValue(context.networkInfo?.isConnected == true)
    }
}

// Stand-in for Firebase Cloud Messaging's service, which needs Google Play services and a project
// key: a plain Service to which a test or a run delivers messages and tokens as the push service would.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null
}

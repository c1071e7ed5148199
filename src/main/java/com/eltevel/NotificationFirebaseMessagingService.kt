/*
 * Turns Firebase Cloud Messaging data payloads into system notifications and forwards refreshed
 * registration tokens to the app's server. onMessageReceived reads Title, Message, ImageUrl and
 * IconImageUrl from the data map. With no image URL it posts at once; otherwise it loads the
 * images through Coil in a coroutine tied to the service's own job and posts afterwards.
 * sendNotification builds the notification, creates the channel on Oreo and later, and posts it
 * under an id derived from its text. The token upload lives in the companion object, which gets
 * its dependencies through Koin.
 */
package com.eltevel

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.RingtoneManager
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.graphics.drawable.toBitmap
import coil.Coil
import coil.request.GetRequestBuilder
import com.eltevel.core.platform.AppContextProvider
import com.eltevel.features.serverdata.ServerDataService
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import org.koin.core.component.KoinComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.koin.core.component.inject
import timber.log.Timber

class NotificationFirebaseMessagingService : FirebaseMessagingService(), CoroutineScope {

    /**
     * Backs every coroutine this service launches; coroutineContext adds Dispatchers.IO, so a
     * launch without its own dispatcher runs on IO.
     */
    private val job = Job()
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.IO

    /**
     * Activity opened when the user taps a notification; sendNotification builds its Intent from
     * this class.
     */
    val mainActivityClass: Class<out AppCompatActivity> = MainActivity::class.java

    //region Messages
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // The !! throws a NullPointerException when the message has no sender, before the payload
        // is read.
        Timber.d("From: %s", remoteMessage.from!!)

        // Only the data map drives a notification; a message whose data map is empty is logged and
        // dropped.
        if (remoteMessage.data.isNotEmpty()) {
            Timber.d("Message data payload: %s", remoteMessage.data)

            val imageUrl = remoteMessage.data["ImageUrl"]

            val title: String? = remoteMessage.data["Title"]
            val message: String? = remoteMessage.data["Message"]

            val iconImageUrl = remoteMessage.data["IconImageUrl"]

            // A missing Title or Message stays null and is passed through as is; with neither
            // image URL no coroutine is needed and the notification is posted on the calling
            // thread.
            if (imageUrl == null && iconImageUrl == null) {
                sendNotification(title, message, null, null)
            } else {
                // Both images are fetched concurrently and the notification is posted only after
                // both finish; a URL that is absent or an image that cannot be loaded yields null
                // and the notification is built without that image.
                launch(Dispatchers.Main) {
                    val imageDrawableDef = async {
                        // Leaves only this async block, so the await below yields null when no
                        // image URL was sent.
                        imageUrl ?: return@async null
                        val loader = Coil.loader()
                        try {
                            loader.get(
                                GetRequestBuilder(loader.defaults)
                                    .data(imageUrl)
                                    .build()
                            )
                        } catch (e: Exception) {
                            null
                        }
                    }

                    val iconImageDrawableDef = async {
                        // Same load as above for the large icon; a failed load is caught and
                        // becomes null rather than cancelling the sibling load or the
                        // notification.
                        iconImageUrl ?: return@async null
                        val loader = Coil.loader()
                        try {
                            loader.get(
                                GetRequestBuilder(loader.defaults)
                                    .data(iconImageUrl)
                                    .build()
                            )
                        } catch (e: Exception) {
                            null
                        }
                    }

                    val imageDrawable = imageDrawableDef.await()
                    val iconImageDrawable = iconImageDrawableDef.await()

                    sendNotification(
                        title,
                        message,
                        imageDrawable?.toBitmap(),
                        iconImageDrawable?.toBitmap()
                    )
                }
            }

        } else {
            Timber.d("Message data payload is empty, skip showing notification")
        }
    }

    override fun onNewToken(token: String) {
        Timber.d("Refreshed token: $token")
        sendRegistrationToServer(token)
    }

    //endregion

    //region Notification
    fun sendNotification(
        title: String? = null,
        messageBody: String?,
        image: Bitmap?,
        iconImage: Bitmap?
    ) {
        // A null part joins as the text "null", so title null and message "Hi" hash "nullHi". The
        // same title and message give the same id, so a repeated push replaces the earlier
        // notification instead of adding another. The id is also the PendingIntent request code,
        // which keeps the intents of different notifications apart.
        val notificationId = (title + messageBody).hashCode()
        val channelId = getString(R.string.default_notification_channel_id)

        val intent = Intent(this, mainActivityClass)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // FLAG_ONE_SHOT lets this intent be sent only once; CLEAR_TOP makes a running MainActivity
        // come forward with the activities above it closed.
        val pendingIntent = PendingIntent.getActivity(
            this,
            notificationId,
            intent,
            PendingIntent.FLAG_ONE_SHOT
        )

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(
                R.mipmap.ic_launcher
            )

        if (iconImage != null) {
            notificationBuilder.setLargeIcon(iconImage)
        }

        // The expanded view shows the picture with the title and the message as summary. The large
        // icon is set separately, so either image can appear without the other.
        if (image != null) {
            val bigPictureStyle = NotificationCompat.BigPictureStyle()
                .bigPicture(image)
                .setBigContentTitle(title)
                .setSummaryText(messageBody)

            notificationBuilder.setStyle(bigPictureStyle)
        }

        notificationBuilder
            .setContentTitle(title)
            .setContentText(messageBody)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setDefaults(Notification.DEFAULT_SOUND)
            .setSound(defaultSoundUri)

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                getString(R.string.default_notification_channel_id),
                getString(R.string.default_notification_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManager.createNotificationChannel(channel)
        }

        notificationManager.notify(notificationId, notificationBuilder.build())
    }
    //endregion

    companion object : KoinComponent {
        /**
         * Koin resolves both dependencies lazily, on first access inside the coroutine. The call
         * sends the app id, the token, the language and the current local time as "HH:mm". It runs
         * on GlobalScope, so it is not tied to the service's job. Any exception is only logged,
         * and the token is not sent again.
         */
        fun sendRegistrationToServer(token: String) {
            val serverInfoApi: ServerDataService by inject()
            val appContextProvider: AppContextProvider by inject()

            GlobalScope.launch {
                try {
                    serverInfoApi.registerDeviceToken(
                        appContextProvider.appId,
                        token,
                        appContextProvider.lang,
                        SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
                    )
                } catch (e: Exception) {
                    Timber.e(e, "Failed to send registration token to server")
                }
            }
        }
    }
}

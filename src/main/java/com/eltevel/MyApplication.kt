/*
 * Initialises app-wide services once per process: a signature check at construction, then logging,
 * image loading, ads, preferences and Koin modules in onCreate, followed by the notification
 * channel and an asynchronous Firebase instance-id lookup whose token goes to
 * NotificationFirebaseMessagingService.sendRegistrationToServer.
 */
package com.eltevel

import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build

import androidx.multidex.MultiDexApplication

import com.chibatching.kotpref.Kotpref
import com.facebook.drawee.backends.pipeline.Fresco
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId
import com.util.CheckSign

import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

import timber.log.Timber

class MyApplication : MultiDexApplication() {

    /**
     * Runs when the instance is constructed, before onCreate and before any of the setup below.
     */
    init {
        CheckSign.checkSignature(this)
    }

    override fun onCreate() {
        super.onCreate()
        // Planted first, so the later setup steps and the Firebase callback all log through
        // CrashlyticsTree.
        Timber.plant(CrashlyticsTree())
        Fresco.initialize(this)
        MobileAds.initialize(this, getString(R.string.id_ad_app))
        Kotpref.init(this)

        val moduleList = listOf(
                retrofitModule,
                androidContextModules
        )
        startKoin {
            androidContext(this@MyApplication)
            modules(moduleList)
        }

        createNotificationChannel()
        // The listener runs after onCreate returns; a failed lookup is only logged, and no token
        // is sent.
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                Timber.e(task.exception, "getInstanceId failed")
                return@OnCompleteListener
            }
            Timber.i("instance id ${task.result}")
            Timber.i("instance id token ${task.result?.token}")
            task.result?.token?.let {
                NotificationFirebaseMessagingService.sendRegistrationToServer(it)
            }
        })
    }

    private fun createNotificationChannel() {
        // NotificationChannel exists only from API 26, so older devices skip channel creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                    getString(R.string.default_notification_channel_id),
                    getString(R.string.default_notification_channel_name),
                    NotificationManager.IMPORTANCE_HIGH
            )
            getSystemService(NotificationManager::class.java)
                    ?.createNotificationChannel(channel)
        }
    }
}

package com.util

import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import android.os.Bundle
import com.eltevel.R
import java.security.MessageDigest
import timber.log.Timber

/**
 * Licence-like check: the app runs only when signed with the release certificate, whose SHA-256
 * digest is the release_signature_sha256 resource. The base context is not attached yet when the
 * application's constructor calls this, so the check runs as each activity is created, and an
 * activity of a refused app finishes at once.
 */
object CheckSign {

    fun checkSignature(application: Application) {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                if (!isSignedWithReleaseCertificate(application)) {
                    Timber.e("Signature check failed")
                    activity.finish()
                }
            }

            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    private fun isSignedWithReleaseCertificate(application: Application): Boolean {
        val release = application.getString(R.string.release_signature_sha256)
        @Suppress("DEPRECATION")
        val signers = try {
            application.packageManager
                .getPackageInfo(application.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                .signingInfo?.apkContentsSigners
        } catch (e: PackageManager.NameNotFoundException) {
            null
        } ?: return false
        return release.isNotEmpty() && signers.isNotEmpty() && signers.all { signer ->
            MessageDigest.getInstance("SHA-256").digest(signer.toByteArray())
                .joinToString("") { "%02x".format(it) }.equals(release, ignoreCase = true)
        }
    }
}

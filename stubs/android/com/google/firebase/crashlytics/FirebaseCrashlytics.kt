// Stand-in for Firebase Crashlytics, which needs Google's servers and a project key: what it gets
// is written to the Android log.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    fun log(message: String) {
        Log.w(TAG, message)
    }

    fun recordException(throwable: Throwable) {
        Log.e(TAG, "recorded", throwable)
    }

    companion object {
        private const val TAG = "Crashlytics"
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}

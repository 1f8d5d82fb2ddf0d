/*
 * Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), which is not
 * available to this build. It has only the members the app calls; recorded exceptions go to
 * the Android log instead of a crash-report server, and collection is a plain switch.
 */
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {

    private var collectionEnabled = true

    fun recordException(throwable: Throwable) {
        if (collectionEnabled) {
            Log.w(TAG, "recorded exception", throwable)
        }
    }

    fun setCrashlyticsCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
    }

    companion object {
        private const val TAG = "Crashlytics"
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}

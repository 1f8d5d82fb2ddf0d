/*
 * Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which is not
 * available to this build. Only the members the app calls: events go to the Android log while
 * collection is enabled, and there is no analytics instance id (null).
 */
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

    private var collectionEnabled = true

    fun setAnalyticsCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
    }

    fun logEvent(name: String, params: Bundle?) {
        if (collectionEnabled) {
            Log.d(TAG, "event $name $params")
        }
    }

    /** The id of this app instance at the analytics service; none without the service. */
    fun getFirebaseInstanceId(): String? = null

    companion object {
        private const val TAG = "Analytics"
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}

/*
 * Wraps Google Play fused-location calls as suspend functions that return an android Location or
 * null. getLastLocation bridges the cached-location Task by passing its continuation to a success
 * and a failure listener. getCurrentLocation requests updates with a callback that resumes on the
 * first result, bounded by a 10-second timeout. A missing permission (SecurityException) or a
 * failed task ends in null rather than an exception.
 */
package dralalio.launcher.util

import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object LocationUtil {

    /**
     * Builds a one-shot request at balanced power accuracy whose updates expire after 10 000 ms,
     * which is the same span as the timeout in getCurrentLocation.
     */
    fun createLocationRequest(): LocationRequest {
        val locationRequest = LocationRequest.create()
        locationRequest.priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
        locationRequest.numUpdates = 1
        locationRequest.setExpirationDuration(10*1000L)
        return locationRequest
    }

    /**
     * Suspends until one of the two listeners resumes the continuation with the cached fix or
     * null.
     */
    suspend fun getLastLocation(fusedLocationClient: FusedLocationProviderClient): android.location.Location? =
            suspendCoroutine {
                try {
                    fusedLocationClient.lastLocation
                            .addOnSuccessListener(LocationSuccessListener(it))
                            .addOnFailureListener(LocationFailureListener(it))
                } catch (se: SecurityException) {
                    // A SecurityException here means location permission is not granted, so the
                    // caller gets null instead of a crash.
                    it.resume(null)
                }
            }

    suspend fun getCurrentLocation(fusedLocationClient: FusedLocationProviderClient,
                                   locationRequest: LocationRequest): android.location.Location? {
        // Runs on the main thread, where the callback is delivered on the main looper.
        LauncherUtil.assertMainThread()
        // After 10 seconds, matching the request expiry, this returns null.
        return withTimeoutOrNull(10*1000L) {
            // Cancellable so that withTimeoutOrNull can cancel the wait and yield null when no
            // result arrives in time.
            suspendCancellableCoroutine<android.location.Location?> { cont ->
                try {
                    fusedLocationClient.requestLocationUpdates(locationRequest, ResumingLocationCallback(cont), Looper.getMainLooper())
                } catch (se: SecurityException) {
                    cont.resume(null)
                }
            }
        }
    }

    /**
     * Resumes the suspended caller with whatever the task returned, which may itself be null.
     */
    private class LocationSuccessListener(private val cont: Continuation<android.location.Location?>) : OnSuccessListener<android.location.Location?> {
        override fun onSuccess(location: android.location.Location?) {
            cont.resume(location)
        }
    }

    /**
     * Drops the exception and reports failure as a null location.
     */
    private class LocationFailureListener(private val cont: Continuation<android.location.Location?>) : OnFailureListener {
        override fun onFailure(e: Exception) {
            cont.resume(null)
        }
    }

    private class ResumingLocationCallback(private val cont: CancellableContinuation<android.location.Location?>) : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult?) {
            // A null result resumes the caller with null; otherwise the newest location in the
            // batch is used.
            val lastLocation = locationResult?.lastLocation
            cont.resume(lastLocation)
        }
    }
}

/*
 * Gets one high-accuracy fix from the Play services fused provider. If that fix comes back null,
 * it falls back to the last known location. Every listener resumes the continuation at most once,
 * guarded by isActive, and each failure path ends with null.
 */
package com.example.data.location

import android.content.Context
import android.location.Location
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.CancellationTokenSource
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Demande un fix au fournisseur fusionne en haute precision, sinon la derniere position connue.
 */
suspend fun fetchFusedLocation(context: Context): Location? {
    return try {
        val fusedLocationClient: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)
        val cts = CancellationTokenSource()
        
        suspendCancellableCoroutine { cont: CancellableContinuation<Location?> ->
            val task = fusedLocationClient.getCurrentLocation(com.google.android.gms.location.Priority.PRIORITY_HIGH_ACCURACY, cts.token)
            task.addOnSuccessListener { loc ->
                if (!cont.isActive) return@addOnSuccessListener
                // A null current fix starts a second task, lastLocation, whose result becomes the
                // answer; that result may itself be null.
                if (loc != null) {
                    cont.resume(loc)
                } else {
                    fusedLocationClient.lastLocation
                        .addOnSuccessListener { lastLoc -> if (cont.isActive) cont.resume(lastLoc) }
                        .addOnFailureListener { if (cont.isActive) cont.resume(null) }
                }
            }.addOnFailureListener {
                // A failed current-location request returns null directly, without trying
                // lastLocation.
                if (cont.isActive) cont.resume(null)
            }
            // Cancelling the coroutine cancels the token source, which aborts the pending
            // getCurrentLocation task.
            cont.invokeOnCancellation { cts.cancel() }
        }
    } catch (e: Throwable) {
        // Because Throwable is caught, synchronous errors while getting the client or starting the
        // task end here with null. A cancelled coroutine rethrows its cancellation.
        if (e is CancellationException) throw e
        null
    }
}

/*
 * Wraps the callback-based LocationManagerCompat.getCurrentLocation in a suspend function that
 * yields one Location or null. The coroutine and the platform request share one
 * CancellationSignal, and the result callback runs on the context's main executor.
 */
package com.example.data.location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.os.CancellationSignal
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Demande un fix ponctuel aupres de LocationManagerCompat.getCurrentLocation.
 * Renvoie null si la demande echoue.
 */
@Suppress("NewApi")
suspend fun getActiveLocationManagerFix(
    manager: LocationManager,
    activeProvider: String,
    context: Context
): Location? = suspendCancellableCoroutine { cont ->
    val token = CancellationSignal()
    // This is registered before the request starts, so a cancellation at any point also cancels
    // the pending platform request.
    cont.invokeOnCancellation { token.cancel() }
    
    try {
        LocationManagerCompat.getCurrentLocation(
            manager,
            activeProvider,
            token,
            ContextCompat.getMainExecutor(context)
        ) { loc ->
            if (cont.isActive) cont.resume(loc)
        }
    } catch (e: Throwable) {
        // If starting the request throws, the call ends with null instead of propagating the
        // exception.
        if (cont.isActive) cont.resume(null)
    }
}

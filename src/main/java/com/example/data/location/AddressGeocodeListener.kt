/*
 * Adapts Geocoder's asynchronous GeocodeListener to a coroutine continuation. It resumes with the
 * address list on success and with null on error.
 */
package com.example.data.location

import android.location.Address
import android.location.Geocoder
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/**
 * Recoit le resultat asynchrone du Geocoder; null en cas d'erreur.
 */
@Suppress("NewApi")
class AddressGeocodeListener(
    private val cont: CancellableContinuation<List<Address>?>
) : Geocoder.GeocodeListener {

    override fun onGeocode(addrs: MutableList<Address>) {
        // The isActive check stops a callback arriving after cancellation from resuming.
        if (cont.isActive) cont.resume(addrs)
    }

    override fun onError(errorMessage: String?) {
        if (cont.isActive) cont.resume(null)
    }
}

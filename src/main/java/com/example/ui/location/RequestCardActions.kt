/*
 * The request card's two click handlers as () -> Unit objects: the route opens the request's
 * location in an external maps app, and the quote action hands the request to the caller's
 * send-quote callback.
 */
package com.example.ui.location

import android.content.Context
import com.example.data.local.ServiceRequestEntity

internal class RouteAction(
    private val context: Context,
    private val req: ServiceRequestEntity,
) : () -> Unit {
    override fun invoke() {
        openInGoogleMaps(context, req.latitude, req.longitude, req.title)
    }
}

internal class SendQuoteAction(
    private val onSendQuote: (ServiceRequestEntity) -> Unit,
    private val req: ServiceRequestEntity,
) : () -> Unit {
    override fun invoke() {
        onSendQuote(req)
    }
}

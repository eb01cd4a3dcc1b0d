/*
 * Receives calls from page script in a WebView and forwards them to the app on the main thread. A
 * selected request id is mapped back to its entity and handed to the current click callback, and a
 * map request opens external navigation.
 */
package com.example.ui.location

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import androidx.compose.runtime.State
import com.example.data.local.ServiceRequestEntity

/**
 * B2B Radar Javascript Bridge for Android-WebView communication.
 */
class B2BRadarBridge(
    private val currentRequestsWithDist: State<List<Pair<ServiceRequestEntity, Double>>>,
    private val currentOnRequestClick: State<(ServiceRequestEntity) -> Unit>,
    private val ctx: Context
) {
    @JavascriptInterface
    fun onRequestSelected(reqId: String) {
        // JavaScript interface methods run off the main thread, so the work is posted to the main
        // looper.
        Handler(Looper.getMainLooper()).post {
            // The State is read at run time, so the latest list is searched; an unknown id does
            // nothing.
            val req = currentRequestsWithDist.value.find { it.first.id == reqId }?.first
            if (req != null) {
                currentOnRequestClick.value.invoke(req)
            }
        }
    }

    @JavascriptInterface
    fun onOpenExternalMaps(lat: Double, lng: Double, title: String) {
        Handler(Looper.getMainLooper()).post {
            openInGoogleMaps(ctx, lat, lng, title)
        }
    }
}

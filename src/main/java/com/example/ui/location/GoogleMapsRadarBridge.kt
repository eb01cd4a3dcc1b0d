/*
 * Forwards marker selections and external-map requests from a WebView page to the app. Each call
 * switches to the main thread, and professionals are looked up by id in the latest list held in
 * State.
 */
package com.example.ui.location

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import androidx.compose.runtime.State
import com.example.data.local.ProfessionalEntity

class GoogleMapsRadarBridge(
    private val currentPros: State<List<ProfessionalEntity>>,
    private val currentOnProClick: State<(ProfessionalEntity) -> Unit>,
    private val ctx: Context
) {
    @JavascriptInterface
    fun onMarkerSelected(proId: String) {
        // Posted to the main looper because interface calls arrive on a WebView background thread.
        Handler(Looper.getMainLooper()).post {
            val pro = currentPros.value.find { it.id == proId }
            if (pro != null) {
                currentOnProClick.value.invoke(pro)
            }
        }
    }

    @JavascriptInterface
    fun onOpenExternalMaps(lat: Double, lng: Double, name: String) {
        Handler(Looper.getMainLooper()).post {
            openInGoogleMaps(ctx, lat, lng, name)
        }
    }
}

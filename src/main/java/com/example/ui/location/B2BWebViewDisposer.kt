/*
 * Tears down the radar WebView when its disposable effect leaves composition. It then clears the
 * shared reference, so nothing keeps using the destroyed view.
 */
package com.example.ui.location

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

/**
 * Disposes B2B Radar WebView safely.
 */
class B2BWebViewDisposer(
    private val scope: DisposableEffectScope,
    private val webViewRef: MutableState<WebView?>
) : DisposableEffectResult {
    override fun dispose() {
        try {
            webViewRef.value?.let { wv ->
                wv.stopLoading()
                wv.onPause()
                // Detaches the named script bridge before the view is destroyed.
                wv.removeJavascriptInterface("SoluHogarB2BBridge")
                wv.loadUrl("about:blank")
                wv.clearHistory()
                wv.removeAllViews()
                wv.destroy()
            }
        } catch (e: Throwable) {
            // Cleanup failures are ignored
        }
        // This is outside the try, so the reference is cleared even when a cleanup call throws.
        webViewRef.value = null
    }
}

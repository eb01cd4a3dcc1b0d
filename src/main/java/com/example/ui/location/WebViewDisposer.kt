/*
 * Releases a WebView when its disposable effect ends. Loading stops, the page is blanked, history
 * and child views are cleared, the view is destroyed, and the shared reference is nulled.
 */
package com.example.ui.location

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

/**
 * Clean up WebView with stop loading, clear, and remove interface.
 */
class WebViewDisposer(
    private val scope: DisposableEffectScope,
    private val webViewRef: MutableState<WebView?>
) : DisposableEffectResult {
    override fun dispose() {
        try {
            webViewRef.value?.let { webView ->
                webView.stopLoading()
                webView.onPause()
                // Detaches the script bridge under this name before destruction.
                webView.removeJavascriptInterface("SoluHogarBridge")
                webView.loadUrl("about:blank")
                webView.clearHistory()
                webView.removeAllViews()
                webView.destroy()
            }
        } catch (e: Throwable) {
            // Cleanup failures are ignored
        }
        // This is cleared after the try, so it happens even when a cleanup call throws.
        webViewRef.value = null
    }
}

package com.example.util

import kotlinx.coroutines.CoroutineScope
import okhttp3.Call

// Cancels the pending manifest request when the waiting coroutine is cancelled.
internal class ManifestCallCanceller(
    private val scope: CoroutineScope,
    private val call: Call
) : (Throwable?) -> Unit {
    override fun invoke(_cause: Throwable?) {
        runCatching { call.cancel() }
    }
}

/*
 * Resumes a cancellable coroutine with an OkHttp response body as text or with an exception; each
 * resume first checks isActive.
 */
package com.example.util

import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resumeWithException

internal class ManifestCallback(
    private val cont: CancellableContinuation<String>
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        if (cont.isActive) cont.resumeWithException(e)
    }

    override fun onResponse(call: Call, response: Response) {
        response.use { resp ->
            if (!resp.isSuccessful) {
                if (cont.isActive) {
                    cont.resumeWithException(IllegalStateException("El servidor devolvió HTTP ${resp.code}"))
                }
                return
            }
            // A read error becomes a failed Result that resumeWith rethrows in the coroutine; a
            // null body gives an empty string.
            val text = runCatching { resp.body?.string().orEmpty() }
            if (cont.isActive) {
                cont.resumeWith(text)
            }
        }
    }
}

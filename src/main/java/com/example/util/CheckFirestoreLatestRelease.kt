/*
 * Reads the release entry from Firestore and turns it into a RemoteAppReleaseInfo, bridging
 * Firestore's callback-based read into a suspending call. The whole read is capped at 5000 ms. A
 * timeout, a missing Firestore instance, a thrown exception, a failed read, a missing document, or
 * an entry without a positive versionCode and a non-blank downloadUrl all give null.
 */
package com.example.util

import android.content.Context
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

/**
 * Consulta el documento `latest` de la colección `app_updates` en Firestore con un límite de 5 segundos.
 * Devuelve null si no hay una versión válida, si la consulta falla o si se agota el tiempo.
 */
suspend fun checkFirestoreLatestRelease(context: Context): RemoteAppReleaseInfo? = withTimeoutOrNull(5000) {
    try {
        // When no Firestore instance is available, this leaves the timeout block early with null,
        // and no query is made.
        val db = AppUpdateManager.getNamedFirestore(context) ?: return@withTimeoutOrNull null
        suspendCancellableCoroutine<RemoteAppReleaseInfo?> { cont ->
            db.collection("app_updates")
                .document("latest")
                .get()
                .addOnSuccessListener { doc ->
                    if (!cont.isActive) return@addOnSuccessListener
                    if (doc.exists()) {
                        // A missing versionCode or downloadUrl falls back to 0 or "", which the
                        // check below rejects.
                        val code = doc.getLong("versionCode") ?: 0L
                        val versionName = doc.getString("versionName") ?: ""
                        val url = doc.getString("downloadUrl") ?: ""
                        val notes = doc.getString("releaseNotes") ?: "Mejoras de rendimiento y correcciones."
                        val sha = doc.getString("sha256")
                        val mandatory = doc.getBoolean("mandatory") ?: false

                        // Only entries with a download link and a positive code count as releases.
                        // For example, versionCode 42 with a blank versionName is reported as
                        // "42.0".
                        if (url.isNotBlank() && code > 0L) {
                            cont.resume(
                                RemoteAppReleaseInfo(
                                    versionCode = code,
                                    versionName = versionName.ifBlank { "$code.0" },
                                    downloadUrl = url,
                                    releaseNotes = notes,
                                    sha256 = sha,
                                    mandatory = mandatory,
                                    source = "Nube SoluHogar (Firestore)"
                                )
                            )
                        } else {
                            cont.resume(null)
                        }
                    } else {
                        cont.resume(null)
                    }
                }
                .addOnFailureListener {
                    // Once the timeout has cancelled the coroutine, it is no longer active, so a
                    // late failure callback does nothing.
                    if (cont.isActive) cont.resume(null)
                }
        }
    } catch (e: Throwable) {
        // Any exception, including cancellation raised inside this block, is reported as null
        // rather than propagated.
        null
    }
}

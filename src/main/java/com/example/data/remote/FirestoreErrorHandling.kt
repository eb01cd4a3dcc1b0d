/*
 * Records a failed Firestore call for the sync classes: what kind of operation failed and the path
 * of the document or collection it touched, so a rule denial or a network fault can be traced in
 * the log. The callers still hand the failure back as their Result; this only reports it.
 */
package com.example.data.remote

import android.util.Log

/** Kind of Firestore call, as the sync classes tag each failed write, update or delete. */
enum class OperationType { CREATE, UPDATE, DELETE, WRITE }

internal fun handleFirestoreError(error: Exception, operationType: OperationType, path: String) {
    Log.w("FirestoreSync", "Firestore ${operationType.name} failed at $path: ${error.message}", error)
}

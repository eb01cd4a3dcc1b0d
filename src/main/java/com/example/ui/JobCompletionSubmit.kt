/*
 * Records a job completion for a quote: it uploads each evidence item, joins the results, stores
 * the report, then either queues an offline action or launches the cloud sync and history insert.
 * It always clears the completion target and calls onDone last. onDone can run before the launched
 * coroutine finishes.
 */
package com.example.ui

import android.app.Application
import com.example.data.local.RequestHistoryEntity
import com.example.data.offline.OfflineActionType
import com.example.data.offline.OfflineSyncManager
import com.example.data.remote.ExternalServiceConnectors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun MainViewModel.runJobCompletionSubmit(
    scope: CoroutineScope,
    mediaList: List<String>,
    quoteId: String,
    notes: String,
    onDone: () -> Unit
) {
    // Uploads run one after another in list order, and the results keep the order of mediaList.
    val uploadedMedia = mediaList.map { ExternalServiceConnectors.uploadImageUriIfConfigured(getApplication<Application>(), it, "completion_evidence") }
    // Two results become "a|b", and an empty list gives an empty string.
    val finalMediaString = uploadedMedia.joinToString("|")

    repository.submitJobCompletionReport(quoteId, notes, finalMediaString)

    // The quote is read back after the report is stored. If it is missing, nothing is synced or
    // queued.
    val quote = repository.getQuoteById(quoteId)
    if (quote != null) {
        if (OfflineSyncManager.isOffline()) {
            OfflineSyncManager.enqueueAction(
                OfflineActionType.SUBMIT_JOB_COMPLETION,
                "Cierre de Trabajo",
                "Solicitud ${quote.requestId}",
                """{"id":"$quoteId","requestId":"${quote.requestId}"}"""
            )
        } else {
            // The sync is launched in the caller's scope, so this function returns without waiting
            // for it.
            scope.launch {
                // The request and marketplace go to COMPLETED, then the quote lifecycle syncs.
                JobCompletionSync(this@runJobCompletionSubmit, quote).run()
                
                // Add RequestHistoryEntity
                val req = repository.getRequestById(quote.requestId)
                // Each history row gets a new random id. Request fields that are missing fall back
                // to fixed defaults. The request names its client, whose account gives the email.
                repository.insertRequestHistory(
                    RequestHistoryEntity(
                        id = java.util.UUID.randomUUID().toString(),
                        requestId = quote.requestId,
                        customerEmail = repository.getAccountsList()
                            .firstOrNull { it.name.equals(req?.clientName, ignoreCase = true) }?.email
                            ?: "desconocido@example.com",
                        title = req?.title ?: "Servicio Profesional",
                        imageUrl = req?.mediaUris ?: "",
                        scheduledDate = "",
                        status = "COMPLETING",
                        isArchived = false,
                        createdAt = System.currentTimeMillis(),
                        quoteId = quote.id,
                        proName = quote.proName
                    )
                )
            }
        }
    }
    _jobCompletionTargetQuote.value = null
    onDone()
}

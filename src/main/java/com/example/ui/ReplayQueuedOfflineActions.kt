/*
 * Replays queued offline actions in list order, pushing each one's effect to the cloud sync
 * layers. Each action's JSON payload gives an entity id and sometimes a request id. For most types
 * the matching row is re-read from the local repository, so what gets synced is its current local
 * state rather than a copy saved in the queue. An action that throws is abandoned, and the loop
 * goes on to the next one.
 */
package com.example.ui

import com.example.data.model.QuoteTemplate
import com.example.data.offline.OfflineActionType
import com.example.data.offline.QueuedOfflineAction
import org.json.JSONObject

/** Plays back queued offline rows against live repos + cloud syncs. */
internal suspend fun replayQueuedOfflineActions(
    actions: List<QueuedOfflineAction>,
    model: MainViewModel,
    asAdmin: Boolean,
) {
    // Each action runs inside its own runCatching and the result is discarded, so an exception
    // ends only that action.
    for (action in actions) {
        runCatching {
            // A blank or unparseable payload makes payload null, for example "{bad" fails in
            // JSONObject and getOrNull gives null. Then entityId and requestId are empty and every
            // id-guarded branch does nothing.
            val payload = action.payloadJson.takeIf { it.isNotBlank() }
                ?.let { raw -> runCatching { JSONObject(raw) }.getOrNull() }
            // optString returns an empty string for a missing key, so both ids are always non-null
            // strings.
            val entityId = payload?.optString("id").orEmpty()
            val requestId = payload?.optString("requestId").orEmpty()
            when (action.actionType) {
                OfflineActionType.QUOTE_LIFECYCLE_UPDATE -> {
                    if (entityId.isNotBlank()) {
                        model.repository.getQuoteById(entityId)?.let { quote ->
                            model.cloudSyncRepository.syncQuoteLifecycle(quote, asAdmin)
                        }
                    }
                }
                OfflineActionType.SUBMIT_JOB_COMPLETION -> {
                    // With no requestId in the payload, the request id comes from the local quote.
                    // For example, {"id":"q1"} where quote q1 has requestId "r9" marks r9
                    // COMPLETED.
                    val resolvedRequestId = requestId.ifBlank {
                        entityId.takeIf { it.isNotBlank() }
                            ?.let { id -> model.repository.getQuoteById(id)?.requestId.orEmpty() }
                            .orEmpty()
                    }
                    if (resolvedRequestId.isNotBlank()) {
                        // The request status is sent before the quote lifecycle sync below.
                        model.firestorePlatformSync.syncRequestAndMarketplaceStatus(resolvedRequestId, "COMPLETED")
                    }
                    if (entityId.isNotBlank()) {
                        model.repository.getQuoteById(entityId)?.let { quote ->
                            model.cloudSyncRepository.syncQuoteLifecycle(quote, asAdmin)
                        }
                    }
                }
                OfflineActionType.SIGN_ACCEPT_QUOTE -> {
                    if (entityId.isNotBlank()) {
                        // The order is: the accepted flag, then the quote lifecycle, then the
                        // request status. Unlike completion, this branch never falls back to the
                        // quote's requestId.
                        model.firestorePlatformSync.syncQuoteAccepted(entityId)
                        model.repository.getQuoteById(entityId)?.let { quote ->
                            model.cloudSyncRepository.syncQuoteLifecycle(quote, asAdmin)
                        }
                    }
                    if (requestId.isNotBlank()) {
                        model.firestorePlatformSync.syncRequestAndMarketplaceStatus(requestId, "ACCEPTED")
                    }
                }
                OfflineActionType.SEND_DIRECT_MESSAGE -> {
                    if (entityId.isNotBlank()) {
                        model.repository.getDirectMessageByIdOnce(entityId)?.let { message ->
                            model.firestoreSocialSync.syncDirectChatMessage(message)
                        }
                    }
                }
                OfflineActionType.CREATE_REQUEST -> {
                    if (entityId.isNotBlank()) {
                        // The same local request record is sent to both the service-request sync
                        // and the marketplace sync.
                        model.repository.getRequestById(entityId)?.let { request ->
                            model.cloudSyncRepository.syncServiceRequest(request)
                            model.cloudSyncRepository.syncMarketplaceRequest(request)
                        }
                    }
                }
                OfflineActionType.SCHEDULE_APPOINTMENT -> {
                    if (entityId.isNotBlank()) {
                        model.repository.getAppointmentByIdOnce(entityId)?.let { appointment ->
                            model.firestoreSocialSync.syncAppointment(appointment)
                        }
                    }
                }
                OfflineActionType.SUBMIT_QUOTE -> {
                    if (entityId.isNotBlank()) {
                        model.repository.getQuoteById(entityId)?.let { quote ->
                            model.cloudSyncRepository.syncQuote(quote)
                        }
                    }
                }
                OfflineActionType.SYNC_QUOTE_TEMPLATE -> {
                    // Builds the template from the whole raw payload, not from an id, and skips
                    // the sync when fromJsonString gives null.
                    QuoteTemplate.fromJsonString(action.payloadJson)?.let { template ->
                        model.firestorePlatformSync.syncQuoteTemplate(template)
                    }
                }
                OfflineActionType.DELETE_QUOTE_TEMPLATE -> {
                    if (entityId.isNotBlank()) {
                        // Needs only the id and does no local lookup before the cloud delete.
                        model.firestorePlatformSync.deleteCloudQuoteTemplate(entityId)
                    }
                }
            }
        }
    }
}

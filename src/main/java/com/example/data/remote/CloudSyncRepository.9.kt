/*
 * Pushes a locally stored invoice to Firestore under the signed-in user's document. A single read
 * decides whether an existing cloud record only gets its tax, total and status fields refreshed,
 * or whether a full record is written. Both Firebase clients are optional, so a missing client or
 * an absent user yields a failed Result instead of an exception. Every value is trimmed, truncated
 * or clamped before it is written. Coroutine cancellation is rethrown, and any other exception is
 * passed to handleFirestoreError and returned as a failure.
 */
package com.example.data.remote

import com.example.data.local.InvoiceEntity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await
import java.util.concurrent.CancellationException

/**
 * Both dependencies default to null, so an instance can be built without Firebase, but every sync
 * call then fails early.
 */
class CloudSyncRepository(
    private val db: FirebaseFirestore? = null,
    private val auth: FirebaseAuth? = null
) {
    // ----- INVOICES SYNC (Cloud Facturas) -----
    /**
     * Writes one invoice to the signed-in user's cloud collection: updates the tax, total and
     * status fields when the document exists, otherwise creates it with the full payload.
     */
    suspend fun syncCloudInvoice(invoice: InvoiceEntity): Result<Unit> {
        val firestore = db ?: return Result.failure(IllegalStateException("Firestore no disponible"))
        // The user check runs before any network call, and the uid becomes the first path segment.
        val uid = auth?.currentUser?.uid ?: return Result.failure(IllegalStateException("Sesión Firebase no autenticada"))
        val invoiceDocId = sanitizeDocId(invoice.id, "inv")
        // This string is only used for error reporting, while the reference below builds the same
        // path segment by segment.
        val path = "users/$uid/invoices/$invoiceDocId"
        return try {
            // Any value other than IGIC, compared case-insensitively and including blank, is
            // stored as IVA, so "igic" becomes "IGIC" and "" becomes "IVA".
            val normalizedTaxType: String = if (invoice.taxType.equals("IGIC", ignoreCase = true)) "IGIC" else "IVA"
            val invRef = firestore.collection("users").document(uid).collection("invoices").document(invoiceDocId)
            // The read and the write that follows are separate calls and do not run in a
            // transaction.
            val existingInvoice = invRef.get().await()
            if (existingInvoice.exists()) {
                // Creation-only fields such as userId, numbering and createdAt are left out, so
                // they keep their first values. A vatRate of 0.7 is stored as 0.5, and a negative
                // total is stored as 0.0.
                val updates = mapOf(
                    "taxType" to normalizedTaxType,
                    "vatRate" to invoice.vatRate.coerceIn(0.0, 0.5),
                    "vatAmount" to invoice.vatAmount.coerceIn(0.0, 500_000.0),
                    "irpfRate" to invoice.irpfRate.coerceIn(0.0, 0.45),
                    "irpfAmount" to invoice.irpfAmount.coerceIn(0.0, 500_000.0),
                    "clientTaxId" to invoice.clientTaxId.trim().take(24),
                    "total" to invoice.total.coerceIn(0.0, 1_500_000.0),
                    "status" to invoice.status.trim().ifBlank { "PAGADA" }.take(40),
                    "updatedAt" to com.google.firebase.firestore.FieldValue.serverTimestamp()
                )
                invRef.update(updates).await()
            } else {
                // Blank names fall back to fixed defaults, and a sequentialNumber of 0 or less is
                // stored as 1.
                val payload = mapOf(
                    "userId" to uid,
                    "requestId" to sanitizeDocId(invoice.requestId, "req"),
                    "proId" to sanitizeDocId(invoice.proId, "pro"),
                    "proName" to invoice.proName.trim().ifBlank { "Profesional EXAMPLECO" }.take(120),
                    "clientName" to invoice.clientName.trim().ifBlank { "Cliente EXAMPLECO" }.take(100),
                    "serviceTitle" to invoice.serviceTitle.trim().ifBlank { "Servicio técnico" }.take(160),
                    "subtotal" to invoice.subtotal.coerceIn(0.0, 1_000_000.0),
                    "taxType" to normalizedTaxType,
                    "vatRate" to invoice.vatRate.coerceIn(0.0, 0.5),
                    "vatAmount" to invoice.vatAmount.coerceIn(0.0, 500_000.0),
                    "total" to invoice.total.coerceIn(0.0, 1_500_000.0),
                    "status" to invoice.status.trim().ifBlank { "PAGADA" }.take(40),
                    "invoiceSeries" to invoice.invoiceSeries.trim().take(24),
                    "sequentialNumber" to invoice.sequentialNumber.coerceAtLeast(1),
                    "issueDate" to invoice.issueDate.trim().take(30),
                    "operationDate" to invoice.operationDate.trim().take(30),
                    "proAddress" to invoice.proAddress.trim().take(180),
                    "clientTaxId" to invoice.clientTaxId.trim().take(24),
                    "irpfRate" to invoice.irpfRate.coerceIn(0.0, 0.45),
                    "irpfAmount" to invoice.irpfAmount.coerceIn(0.0, 500_000.0),
                    "verifactuCode" to invoice.verifactuCode.trim().take(40),
                    "createdAt" to com.google.firebase.firestore.FieldValue.serverTimestamp(),
                    "updatedAt" to com.google.firebase.firestore.FieldValue.serverTimestamp()
                )
                invRef.set(payload).await()
            }
            Result.success(Unit)
        } catch (se: CancellationException) {
            // Rethrowing lets cancellation reach the caller's coroutine scope instead of turning
            // it into a failed Result.
            throw se
        } catch (e: Exception) {
            // Failures from the read, the update and the set all arrive here and are reported with
            // the CREATE operation type.
            handleFirestoreError(e, OperationType.CREATE, path)
            Result.failure(e)
        }
    }
}

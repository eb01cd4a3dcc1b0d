/*
 * Holds an invoice as it is mapped to and from a Firestore document; every field has a default, so
 * the SDK can build it with the no-argument constructor and then fill in stored values.
 */
package com.example.data.remote

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Stored fields with no matching property are skipped on read. The id comes from the document
 * path, not the body. Null timestamps are set by the server on write. Amounts are stored as given:
 * nothing here derives vatAmount, irpfAmount or total from subtotal and the rates.
 */
@IgnoreExtraProperties
data class CloudInvoice(
    @DocumentId val id: String = "",
    val userId: String = "",
    val requestId: String = "",
    val proId: String = "",
    val proName: String = "",
    val clientName: String = "",
    val serviceTitle: String = "",
    val subtotal: Double = 0.0,
    val taxType: String = "IVA",
    val vatRate: Double = 0.21,
    val vatAmount: Double = 0.0,
    val total: Double = 0.0,
    val status: String = "PAGADA",
    val invoiceSeries: String = "",
    val sequentialNumber: Int = 0,
    val issueDate: String = "",
    val operationDate: String = "",
    val proAddress: String = "",
    val clientTaxId: String = "",
    val irpfRate: Double = 0.0,
    val irpfAmount: Double = 0.0,
    val verifactuCode: String = "",
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null
)

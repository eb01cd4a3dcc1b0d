/*
 * Holds one invoice as an immutable record: the issuing professional, the client, the service and
 * its cost breakdown, the tax figures, payment details and legal text. Nothing here computes the
 * amounts, so subtotal, vatAmount, irpfAmount and total are stored exactly as given and callers
 * must keep them consistent.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Rates are fractions: with laborCost 100, materialsCost 50 and the default vatRate 0.21,
 * consistent values are subtotal 150, vatAmount 31.5 and total 181.5 when irpfRate stays 0. As a
 * data class, it compares by all fields, and copy() changes single fields.
 */
@Entity(tableName = "invoices")
data class InvoiceEntity(
    @PrimaryKey val id: String,
    val requestId: String,
    
    // Datos Emisor (Profesional)
    val proId: String,
    val proName: String,
    val proBusinessName: String,
    val proTaxId: String, // NIF/CIF
    val proPhone: String,
    val proInsurancePolicy: String,
    
    // Datos Receptor (Cliente)
    val clientName: String,
    val clientEmail: String,
    val clientAddress: String,
    
    // Datos del Servicio / Recibo
    val serviceTitle: String,
    val category: String,
    val laborCost: Double,
    val materialsCost: Double,
    val subtotal: Double,
    
    // Impuestos
    val taxType: String = "IVA",
    val vatRate: Double = 0.21,
    val vatAmount: Double,
    val total: Double,
    
    // Estados e Información Legal
    val paymentMethod: String,
    val paymentDate: String,
    val status: String = "PAGADA",
    val warrantyMonths: Int = 6,
    val legalNotes: String = "Factura emitida conforme al RD 1619/2012. Garantía de reparación legal de 6 meses según RDL 1/2007.",
    
    val invoiceSeries: String = "FAC", // Series identifier
    val sequentialNumber: Int = 1,
    val issueDate: String = "",
    val operationDate: String = "",     // Specific op date string
    val proAddress: String = "",
    val clientTaxId: String = "",
    val irpfRate: Double = 0.0,
    val irpfAmount: Double = 0.0,
    val paymentAccountIban: String = "",
    val verifactuCode: String = ""
)

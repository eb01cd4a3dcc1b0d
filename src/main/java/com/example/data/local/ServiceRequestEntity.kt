/*
 * Stores a service request with category, urgency, status and media kept as plain strings, and
 * turns them back into typed values on read, falling back to defaults when a stored name is
 * unknown.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.example.data.model.RequestStatus
import com.example.data.model.ServiceCategory
import com.example.data.model.UrgencyLevel

@Entity(tableName = "service_requests")
data class ServiceRequestEntity(
    @PrimaryKey val id: String,
    val clientName: String,
    val category: String, // ServiceCategory id
    val title: String,
    val description: String,
    val urgency: String, // UrgencyLevel name
    val address: String,
    val postalCode: String = "",
    val budgetEstimate: Double,
    val status: String, // RequestStatus name
    val createdAt: Long = System.currentTimeMillis(),
    val acceptedQuoteId: String? = null,
    val latitude: Double = 40.4168,
    val longitude: Double = -3.7038,
    val mediaUris: String = "" // pipe-separated strings
) {
    /**
     * Splits on the pipe and drops blank pieces, so "a||b|" gives [a, b], and a blank field gives
     * an empty list.
     */
    fun getMediaList(): List<String> {
        return if (mediaUris.isBlank()) emptyList() else mediaUris.split("|").filter { it.isNotBlank() }
    }

    fun getServiceCategory(): ServiceCategory {
        return ServiceCategory.fromId(category)
    }

    /**
     * A name that does not exactly match an UrgencyLevel constant, including a case mismatch,
     * yields THIS_WEEK instead of throwing.
     */
    fun getUrgencyLevel(): UrgencyLevel {
        return try {
            UrgencyLevel.valueOf(urgency)
        } catch (e: Exception) {
            UrgencyLevel.THIS_WEEK
        }
    }

    /**
     * An unrecognised status name yields OPEN rather than an exception.
     */
    fun getRequestStatus(): RequestStatus {
        return try {
            RequestStatus.valueOf(status)
        } catch (e: Exception) {
            RequestStatus.OPEN
        }
    }
}

/*
 * Lists the three states a quote can be in: pending, accepted or rejected.
 */
package com.example.data.model

enum class QuoteStatus {
    PENDING, ACCEPTED, REJECTED
}

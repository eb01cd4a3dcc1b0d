package com.example.ui

/**
 * Agrupación de elementos por código postal y zona.
 */
data class PostalCodeClusterGroup<T>(
    val postalCode: String,
    val zoneLabel: String,
    val isUserPostalCode: Boolean,
    val items: List<T>
)

/*
 * Reports whether an email was sent through the cloud, with a result message.
 */
package com.example.data.remote

data class CloudEmailDispatchResult(
    val sentViaCloud: Boolean,
    val message: String
)

/*
 * Deletes the cloud appointment with the given id through the social sync service.
 */
package com.example.ui

internal class AppointmentDeletion(
    private val viewModel: MainViewModel,
    private val id: String
) {
    suspend fun execute() {
        viewModel.firestoreSocialSync.deleteCloudAppointment(id)
    }
}

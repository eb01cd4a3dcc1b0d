/*
 * Narrows appointments to those one account may see: a null or ADMIN account gets the list
 * unchanged, PRO accounts match by professional id or name, and any other role matches by client
 * email or name.
 */
package com.example.ui

import com.example.data.local.AppointmentEntity
import com.example.data.local.UserAccountEntity

internal class UserAppointmentsFilter {
    fun filter(
        appointments: List<AppointmentEntity>,
        account: UserAccountEntity?,
    ): List<AppointmentEntity> {
        var filteredList = appointments
        if (account != null && account.role != "ADMIN") {
            filteredList = if (account.role == "PRO") {
                // An id such as usr_pro_x becomes pro_x, so appointments stored under either form
                // match.
                val rawProId = if (account.id.startsWith("usr_pro_")) account.id.removePrefix("usr_") else account.id
                appointments.filter { appt ->
                    appt.proId == account.id ||
                        appt.proId == rawProId ||
                        (account.id == "usr_pro_carlos" && appt.proId == "pro_1") ||
                        (account.id == "usr_pro_marcos" && (appt.proId == "usr_pro_marcos" || appt.proId == "pro_marcos")) ||
                        (account.name.isNotBlank() && appt.proName.trim().equals(account.name.trim(), ignoreCase = true))
                }
            } else {
                // Name matching applies only when an appointment has no client email, so
                // appointments with an email match on email alone.
                appointments.filter { appt ->
                    (account.email.isNotBlank() && appt.clientEmail.equals(account.email, ignoreCase = true)) ||
                        (account.name.isNotBlank() && appt.clientEmail.isBlank() && appt.clientName.trim().equals(account.name.trim(), ignoreCase = true))
                }
            }
        }
        return filteredList
    }
}

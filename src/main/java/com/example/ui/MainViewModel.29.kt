/*
 * Updates one subscription plan's price, commission, description, duration, free trial and title,
 * but only for a director-admin session. All work runs in a single viewModelScope coroutine. It
 * checks the session, finds the stored plan, layers the non-null arguments over it, saves it and
 * starts sync coroutines. When a base professional tier changes, the same values are copied onto
 * the peer base tiers. The caller gets the outcome through onResult.
 */
package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.PlanConfigEntity
import com.example.data.repository.SoluhogarRepository
import kotlinx.coroutines.launch

// This file is an excerpt of MainViewModel. It shows the part that updates the pricing,
// duration, trial and commission of a subscription plan, checks that the caller is the
// director administrator, and propagates the change to the related plans.
//
// Members used here, declared elsewhere in the class:
//   fun isDirectorAdminSession(entity: UserAccountEntity? = null): Boolean
//   val planConfigs: StateFlow<List<PlanConfigEntity>>
class MainViewModel(
    application: Application,
    private val repository: SoluhogarRepository
) : AndroidViewModel(application) {

    /**
     * A null duration, unit or trial argument keeps the stored value. onResult gets a success flag
     * and a Spanish message.
     */
    fun updatePlanPricingAndCommission(
        tierId: String,
        newPrice: Double,
        newCommission: Double,
        newDescription: String,
        durationValue: Int?,
        durationUnit: String?,
        freeTrialDays: Int?,
        customTitle: String?,
        onResult: (Boolean, String) -> Unit
    ) {
        viewModelScope.launch {
            // The rejection returns before any read or write, so nothing is changed.
            if (!isDirectorAdminSession()) {
                onResult(false, "Solo el Administrador Director autorizado puede modificar tarifas o planes.")
                return@launch
            }

            val currentList = planConfigs.value
            // The plan is looked up in the in-memory flow first, then in the repository. If
            // neither has it, a new entity is built from the arguments, titled "Profesional
            // Verificado" when customTitle is null.
            val existing = currentList.find { it.tierId == tierId } ?: repository.getPlanConfig(tierId) ?: PlanConfigEntity(
                tierId = tierId,
                title = customTitle ?: "Profesional Verificado",
                price = newPrice,
                commissionPercent = newCommission,
                description = newDescription
            )

            val finalDurationUnit = durationUnit ?: existing.durationUnit
            // The value is clamped to at least 1, so 0 or -3 becomes 1 before the days are
            // computed.
            val finalDurationVal = (durationValue ?: existing.durationValue).coerceAtLeast(1)
            // A blank customTitle keeps the stored title only on custom plans. Non-custom plans
            // fall back to "Profesional Verificado".
            val finalTitle = if (customTitle.isNullOrBlank()) {
                if (existing.isCustom) existing.title else "Profesional Verificado"
            } else customTitle
            val finalDurationDay = PlanConfigEntity.computeDurationDays(finalDurationVal, finalDurationUnit)

            val updated = existing.copy(
                title = finalTitle,
                price = newPrice,
                commissionPercent = newCommission,
                description = newDescription,
                durationValue = finalDurationVal,
                durationUnit = finalDurationUnit,
                durationDays = finalDurationDay,
                freeTrialDays = freeTrialDays ?: existing.freeTrialDays
            )

            // This write finishes before any sync coroutine is launched.
            repository.updatePlanConfig(updated)

            // The sync runs as a child coroutine, so the peer loop and onResult do not wait for
            // it.
            launch { syncUpdatedPlan(updated) }

            // SINCRONIZACIÓN MASIVA: si se actualiza uno de los planes base profesionales,
            // propagar los cambios a los demás planes base (BASIC, PREMIUM)
            if (!updated.isCustom && tierId in listOf("BASIC", "PREMIUM", "UNIFIED")) {
                // UNIFIED updates both BASIC and PREMIUM, while BASIC or PREMIUM updates only the
                // other one. A missing peer is skipped.
                listOf("BASIC", "PREMIUM").filter { it != tierId }.forEach { peerTier ->
                    val peer = repository.getPlanConfig(peerTier)
                    if (peer != null) {
                        // The peer keeps its own tierId and other fields but takes the shared
                        // title, pricing and duration.
                        val updatedPeer = peer.copy(
                            title = "Profesional Verificado",
                            price = newPrice,
                            commissionPercent = newCommission,
                            description = newDescription,
                            durationValue = finalDurationVal,
                            durationUnit = finalDurationUnit,
                            durationDays = updated.durationDays,
                            freeTrialDays = updated.freeTrialDays
                        )
                        repository.updatePlanConfig(updatedPeer)
                        launch { syncPeerPlan(updatedPeer) }
                    }
                }
            }

            // Success is reported while the sync coroutines may still be running.
            onResult(
                true,
                "Tarifas de '${updated.title}' actualizadas (${updated.priceWithDurationLabel()}, $newCommission% comisión)."
            )
        }
    }
}

/*
 * Admin-side plan management: creating or editing, activating or pausing, and deleting
 * subscription plans. Each entry point launches a coroutine in viewModelScope and checks
 * isDirectorAdminSession before touching the repository. It then writes through the repository and
 * starts the matching side-effect routine as a child coroutine. Results reach the UI only through
 * the onResult callback, as a success flag and a Spanish message.
 */
package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.PlanConfigEntity
import com.example.data.local.UserAccountEntity
import com.example.data.repository.SoluhogarRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Every public method reports through its callback instead of a return value, because all work
 * happens asynchronously.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    val repository: SoluhogarRepository

    /**
     * The current account is read only to get the email for the audit log, falling back to a fixed
     * email when null.
     */
    val _currentAccount = MutableStateFlow<UserAccountEntity?>(null)

    fun createOrUpdateCustomPlan(
        tierId: String?,
        title: String,
        price: Double,
        commissionPercentage: Double,
        description: String,
        durationValue: Int,
        durationUnit: String,
        freeTrialDays: Int,
        allowDirectChat: Boolean,
        allowTemplates: Boolean,
        allowCalendar: Boolean,
        allowRadarGps: Boolean,
        allowInvoicing: Boolean,
        allowSoluIA: Boolean,
        allowUrgent24h: Boolean,
        allowPriorityBadge: Boolean,
        onResult: (Boolean, String) -> Unit
    ) {
        viewModelScope.launch {
            // The session check comes first, so an unauthorized caller gets no validation feedback
            // and no repository access.
            if (!isDirectorAdminSession()) {
                onResult(false, "Solo el Administrador Director autorizado puede crear o editar planes.")
                return@launch
            }

            val cleanTitle = title.trim()
            // The title is validated after trimming, so "  ab " becomes "ab" and is rejected.
            if (cleanTitle.length < 3) {
                onResult(false, "Escribe un nombre de plan válido (mínimo 3 caracteres).")
                return@launch
            }
            // The bounds are inclusive: a price of 0 and a commission of 0 or 100 pass, while
            // -0.01 or 100.5 fail.
            if (price < 0.0 || commissionPercentage < 0.0 || commissionPercentage > 100.0) {
                onResult(false, "Revisa el precio (>= 0) y la comisión (0 - 100%).")
                return@launch
            }

            // Duration is at least 1 unit
            val sanitizedValue = durationValue.coerceAtLeast(1)
            // A blank or null tierId creates a new id from the last six digits of the current
            // millis; a clock ending in 654321 gives "PLAN_654321".
            val effectiveId = tierId?.takeIf { it.isNotBlank() }
                ?: "PLAN_${System.currentTimeMillis().toString().takeLast(6)}"
            // Looking up the existing plan keeps its isActive and isCustom flags on edit; a new id
            // defaults both to true.
            val existingPlan = repository.getPlanConfig(effectiveId)
            // Temporary entity, only used to format the duration for the default subtitle
            val subtitle = description.ifBlank {
                "${commissionPercentage.toInt()}% comisión • ${PlanConfigEntity(
                    tierId = effectiveId,
                    title = cleanTitle,
                    price = price,
                    commissionPercentage = commissionPercentage,
                    subtitle = "",
                    durationValue = sanitizedValue, durationUnit = durationUnit
                ).formattedDuration()}"
            }

            // The duration is stored both as value plus unit and as a day count, using the already
            // sanitized value.
            val durationDays = PlanConfigEntity.computeDurationDays(sanitizedValue, durationUnit)
            // The trial days are clamped, so -5 is saved as 0.
            val planEntity = PlanConfigEntity(
                tierId = effectiveId,
                title = cleanTitle,
                price = price,
                commissionPercentage = commissionPercentage,
                subtitle = subtitle,
                hasChat = allowDirectChat,
                hasTemplates = allowTemplates,
                hasCalendar = allowCalendar,
                hasRadarGps = allowRadarGps,
                hasInvoicing = allowInvoicing,
                hasSoluIA = allowSoluIA,
                hasUrgent24h = allowUrgent24h,
                hasPriorityBadge = allowPriorityBadge,
                durationValue = sanitizedValue,
                durationUnit = durationUnit,
                durationDays = durationDays,
                freeTrialDays = freeTrialDays.coerceAtLeast(0),
                isActive = existingPlan?.isActive ?: true,
                isCustom = existingPlan?.isCustom ?: true
            )
            repository.updatePlanConfig(planEntity)
            // The side effects run as a separate child coroutine, so the audit log and callback
            // below do not wait for them.
            launch { customPlanSideEffects(planEntity) }
            
            val adminEmail = _currentAccount.value?.email ?: "director.admin@mail.example"
            // The log details repeat the title, the price-with-duration label and the commission
            // percentage.
            repository.logSecurityEvent(
                "ADMIN_CUSTOM_PLAN_SAVED",
                adminEmail,
                "127.0.0.1",
                "Plan '${planEntity.title}' (${planEntity.priceWithDurationLabel()}, ${planEntity.commissionPercentage}% comisión) guardado."
            )
            onResult(true, "Plan '${planEntity.title}' guardado (${planEntity.priceWithDurationLabel()} • ${planEntity.commissionPercentage}% com.).")
        }
    }

    /**
     * The default callback ignores the result, so callers may omit it.
     */
    fun togglePlanActive(tierId: String, isActive: Boolean, onResult: (Boolean, String) -> Unit = { _, _ -> }) {
        viewModelScope.launch {
            if (!isDirectorAdminSession()) {
                onResult(false, "Solo el Administrador Director autorizado puede activar o pausar planes.")
                return@launch
            }

            // An unknown tierId ends silently, without calling onResult.
            val plan = repository.getPlanConfig(tierId) ?: return@launch
            // copy changes only the active flag, leaving price, duration and perks untouched.
            val updatedPlan = plan.copy(isActive = isActive)
            repository.updatePlanConfig(updatedPlan)
            launch { planActiveSideEffects(updatedPlan) }
            onResult(true, "Plan '${plan.title}' ${if (isActive) "activado" else "pausado"}.")
        }
    }

    fun deleteCustomPlan(tierId: String, onResult: (Boolean, String) -> Unit = { _, _ -> }) {
        viewModelScope.launch {
            if (!isDirectorAdminSession()) {
                onResult(false, "Solo el Administrador Director autorizado puede eliminar planes.")
                return@launch
            }

            // The three base tiers are protected from deletion, but they still go through the edit
            // path.
            if (tierId == "BASIC" || tierId == "PREMIUM" || tierId == "UNIFIED") {
                onResult(false, "El plan base no se puede eliminar; puedes editar su precio, duración o ventajas.")
                return@launch
            }
            repository.deletePlanConfig(tierId)
            // The side effects get only the id, because the entity has already been deleted.
            launch { deleteCustomPlanSideEffects(tierId) }
            onResult(true, "Plan personalizado eliminado correctamente.")
        }
    }

}

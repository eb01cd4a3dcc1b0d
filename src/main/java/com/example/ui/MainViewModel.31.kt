/*
 * Lets a director-admin session switch individual plan features on or off, and picks which plan
 * configuration applies to the current professional account. togglePlanFeature checks the session,
 * then finds the tier's config in the cached planConfigs flow or the repository. It stores an
 * updated copy, launches child coroutines to sync it, and for non-custom standard tiers mirrors
 * the change onto BASIC and PREMIUM. getActiveProPlanConfig reads planConfigs, _currentAccount and
 * proSettings synchronously and falls back to the UNIFIED configuration.
 */
package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.PlanConfigEntity
import com.example.data.local.ProSettingsEntity
import com.example.data.local.UserAccountEntity
import com.example.data.model.PlanFeature
import com.example.data.model.SubscriptionTier
import com.example.data.repository.SoluhogarRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: SoluhogarRepository

    /**
     * Starts as null; getActiveProPlanConfig ignores this account unless its role is "PRO".
     */
    private val _currentAccount = MutableStateFlow<UserAccountEntity?>(null)

    // --- Director Admin Plan Configurations Configurator ---
    val planConfigs: StateFlow<List<PlanConfigEntity>>

    private val proSettings: StateFlow<ProSettingsEntity?>

    // --- Dynamic Plan Features Management ---
    fun togglePlanFeature(
        tierId: String,
        feature: PlanFeature,
        isAllowed: Boolean,
        onResult: (Boolean, String) -> Unit
    ) {
        viewModelScope.launch {
            // Maps each feature to exactly one Boolean column through copy, so every other field
            // of the configuration keeps its value.
            fun PlanConfigEntity.withFeature(feature: PlanFeature, isAllowed: Boolean): PlanConfigEntity {
                return when (feature) {
                    PlanFeature.CHATS -> copy(hasProChats = isAllowed)
                    PlanFeature.TEMPLATES -> copy(hasProTemplates = isAllowed)
                    PlanFeature.CALENDAR -> copy(hasProCalendar = isAllowed)
                    PlanFeature.RADAR_GPS -> copy(hasProRadar = isAllowed)
                    PlanFeature.INVOICING -> copy(hasProInvoicing = isAllowed)
                    PlanFeature.SOLU_IA -> copy(hasProSoluIA = isAllowed)
                    PlanFeature.URGENT_24H -> copy(hasUrgent24h = isAllowed)
                    PlanFeature.PRIORITY_BADGE -> copy(hasPriorityBadge = isAllowed)
                }
            }

            // Runs before any lookup or write, so a refused session changes nothing.
            if (!isDirectorAdminSession()) {
                onResult(false, "Solo el Administrador Director autorizado puede modificar ventajas del plan.")
                return@launch
            }
            // Checks the in-memory list first, then the repository; if neither has the tier, the
            // coroutine ends without calling onResult.
            val config = planConfigs.value.find { it.tierId == tierId } ?: repository.getPlanConfig(tierId) ?: return@launch
            
            val updatedConfig = config.withFeature(feature, isAllowed)
            repository.updatePlanConfig(updatedConfig)
            // Runs as a child coroutine, so syncing proceeds concurrently and onResult may fire
            // before it finishes.
            launch { syncUpdatedPlan(updatedConfig) }
            
            // Standard tiers share their feature toggles: mirror the change onto the other standard tiers.
            if (!updatedConfig.isCustom && (tierId == "BASIC" || tierId == "PREMIUM" || tierId == "UNIFIED")) {
                // Example: "PREMIUM" yields ["BASIC"], "BASIC" yields ["PREMIUM"], and "UNIFIED"
                // yields both; the other tiers' own isCustom flags are not checked.
                val syncTierIds = listOf("BASIC", "PREMIUM").filter { it != tierId }
                for (otherTierId in syncTierIds) {
                    val otherConfig = repository.getPlanConfig(otherTierId)
                    if (otherConfig != null) {
                        val syncedOtherConfig = otherConfig.withFeature(feature, isAllowed)
                        repository.updatePlanConfig(syncedOtherConfig)
                        launch { propagatePlanConfig(syncedOtherConfig) }
                    }
                }
            }
            // The message uses the updated config's title, not the raw tierId.
            val stateWord = if (isAllowed) "desbloqueado" else "bloqueado"
            onResult(true, "Beneficio '${feature.title}' $stateWord para ${updatedConfig.title}.")
        }
    }

    fun getActiveProPlanConfig(): PlanConfigEntity {
        val currentConfigs = planConfigs.value
        val account = _currentAccount.value?.takeIf { it.role == "PRO" }
        val settings = proSettings.value
        val preferredTierIds = listOfNotNull(
            account?.trialTier?.takeIf { it.isNotBlank() },
            settings?.subscriptionTier?.takeIf { it.isNotBlank() },
            settings?.trialTier?.takeIf { it.isNotBlank() }
        )

        // Tries candidates in order: account trial tier, then settings subscription tier, then
        // settings trial tier. For example, if the account trial tier is "PREMIUM" with no such
        // config but "BASIC" exists for the subscription, BASIC is returned.
        return preferredTierIds.firstNotNullOfOrNull { tierId ->
            currentConfigs.find { it.tierId == tierId }
        } ?: getPlanConfig(SubscriptionTier.UNIFIED)
    }

}

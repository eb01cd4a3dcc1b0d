package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.PlanConfigEntity
import com.example.data.local.UserAccountEntity
import com.example.data.model.PlanFeature
import com.example.data.model.SubscriptionTier
import com.example.data.repository.SoluhogarRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val repository: SoluhogarRepository = SoluhogarRepository(application)

    private val _currentAccount = MutableStateFlow<UserAccountEntity?>(null)

    fun updateProSubscriptionTier(accountId: String, proId: String, newTier: SubscriptionTier, onResult: (Boolean) -> Unit = {}) {
        viewModelScope.launch {
            if (!isDirectorAdminSession()) {
                onResult(false)
                return@launch
            }
            if (newTier == SubscriptionTier.PREMIUM) {
                repository.upgradeProfessionalToPremium(accountId, proId)
            } else {
                repository.updateProSubscription(SubscriptionTier.BASIC)
                val acc = repository.getAccountById(accountId)
                if (acc != null) {
                    repository.updateAccount(acc.copy(verificationStatus = "VERIFIED"))
                }
            }
            launch { syncProSubscriptionTier(accountId, proId) }

            // Audit log
            val directorUsername = _currentAccount.value?.email ?: "director@mail.example"
            repository.logSecurityEvent(
                eventType = "SUBSCRIPTION_UPDATE",
                userId = directorUsername,
                ipAddress = "192.168.1.100",
                details = "Administrador actualizó la suscripción de $proId a ${newTier.name}."
            )
            onResult(true)
        }
    }

    fun selectProPlanConfig(plan: PlanConfigEntity, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            val acc = _currentAccount.value
            val proId = if (acc != null && acc.role == "PRO") acc.id else "pro_1"
            val planTitle = plan.title
            val updatedAcc = repository.applyProPlanSelection(plan, proId, acc?.id)
            if (updatedAcc != null) {
                _currentAccount.value = updatedAcc
            }
            launch { syncProPlanSelection(proId, updatedAcc, acc) }
            onResult(true, "Plan '$planTitle' activado (${plan.priceWithDurationLabel()} • ${plan.commissionPercentage}% comisión).")
        }
    }

    fun isFeatureAllowedForPro(feature: PlanFeature): Boolean {
        return getActiveProPlanConfig().isFeatureAllowed(feature)
    }
}

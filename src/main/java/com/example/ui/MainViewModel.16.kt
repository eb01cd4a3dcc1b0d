package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.BeforeAfterProjectEntity
import com.example.data.local.ProSettingsEntity
import com.example.data.local.QuoteEntity
import com.example.data.local.SoluHogarDatabase
import com.example.data.local.UserAccountEntity
import com.example.data.repository.SoluhogarRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.util.UUID

@OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val db = SoluHogarDatabase.getDatabase(application)
    private val repository = SoluhogarRepository(db.soluHogarDao())

    private val _pendingGatewayCheckoutUrl = MutableStateFlow<String?>(null)

    // --- Registered / Logged-In User Account (Session) ---
    private val _currentAccount = MutableStateFlow<UserAccountEntity?>(null)

    // --- Before & After Project Customization Dialogs & States ---
    private val _showAddBeforeAfterProjectDialog = MutableStateFlow(false)

    // --- Escrow Deposit Dialog States ---
    private val _escrowTargetQuote = MutableStateFlow<com.example.data.local.QuoteEntity?>(null)
    val escrowTargetQuote: StateFlow<QuoteEntity?> = _escrowTargetQuote.asStateFlow()

    fun addBeforeAfterProject(
        title: String,
        category: String,
        description: String,
        beforeUrl: String,
        afterUrl: String,
        duration: String,
        cost: String,
        onDone: () -> Unit
    ) {
        viewModelScope.launch {
            val context = getApplication<Application>()
            val currentSettings = proSettings.value ?: ProSettingsEntity()

            // Upload images if an upload service is configured, else keep the original URI
            val proceededBeforeUrl = beforeUrl.trim().ifBlank { null }?.let { uri ->
                com.example.data.remote.ExternalServiceConnectors.uploadImageUriIfConfigured(context, uri) ?: uri
            } ?: ""

            val proceededAfterUrl = afterUrl.trim().ifBlank { null }?.let { uri ->
                com.example.data.remote.ExternalServiceConnectors.uploadImageUriIfConfigured(context, uri) ?: uri
            } ?: ""

            val project = BeforeAfterProjectEntity(
                id = UUID.randomUUID().toString(),
                proId = _currentAccount.value?.id ?: "pro_1",
                proName = currentSettings.proName?.takeIf { it.isNotBlank() } ?: "Profesional Verificado",
                title = title.trim(),
                category = category,
                description = description.trim(),
                beforeImageUrl = proceededBeforeUrl,
                afterImageUrl = proceededAfterUrl,
                durationLabel = duration.trim().ifBlank { "1 Día" },
                costLabel = cost.trim().ifBlank { "120 €" }
            )

            // Save project in repository
            repository.addBeforeAfterProject(project)

            // Notify about the new project in the background
            launch {
                notifyBeforeAfterProjectAdded(project)
            }

            _showAddBeforeAfterProjectDialog.value = false
            onDone()
        }
    }

    fun openEscrowDepositDialog(quote: com.example.data.local.QuoteEntity) {
        _escrowTargetQuote.value = quote
    }

    fun closeEscrowDepositDialog() {
        _escrowTargetQuote.value = null
    }

    fun depositEscrow(
        quoteId: String,
        paymentMethod: String,
        onResult: (Boolean, String) -> Unit
    ) {
        viewModelScope.launch {
            // Check quote exists
            val quote = repository.getQuoteById(quoteId)

            // Process gateway payment checkout
            val gatewayRes = if (quote != null) {
                com.example.data.remote.ExternalServiceConnectors.requestPaymentCheckout(
                    amount = quote.totalCost,
                    description = "Depósito en Garantía SOLUHOGAR (${quote.proName})",
                    quoteId = quoteId,
                    email = _currentAccount.value?.email ?: "cliente@mail.example",
                    method = paymentMethod
                )
            } else {
                com.example.data.remote.GatewayCheckoutResult.LocalFallback("Sin presupuesto")
            }

            if (gatewayRes is com.example.data.remote.GatewayCheckoutResult.Error) {
                onResult(false, gatewayRes.message)
                return@launch
            }

            if (gatewayRes is com.example.data.remote.GatewayCheckoutResult.CheckoutLaunched) {
                _pendingGatewayCheckoutUrl.value = gatewayRes.checkoutUrl
            }

            val success = repository.depositEscrowForQuote(quoteId, paymentMethod)
            if (success) {
                // Queue for sync when offline, else sync right away
                if (quote != null && com.example.data.offline.OfflineSyncManager.isOffline()) {
                    com.example.data.offline.OfflineSyncManager.enqueueAction(
                        actionType = com.example.data.offline.OfflineActionType.SIGN_ACCEPT_QUOTE,
                        description = "Depósito en Garantía Escrow",
                        targetId = "Presupuesto $quoteId • ${quote.requestId}",
                        payloadSync = """{"id":"$quoteId","requestId":"${quote.requestId}"}"""
                    )
                } else if (quote != null) {
                    launch { syncEscrowDeposit(quoteId, quote) }
                }
                _escrowTargetQuote.value = null
                
                val gwString = when (gatewayRes) {
                    is com.example.data.remote.GatewayCheckoutResult.CheckoutLaunched -> " Pasarela web abierta (${gatewayRes.transactionId})."
                    is com.example.data.remote.GatewayCheckoutResult.DirectConfirmed -> " Autorización ${gatewayRes.transactionId}."
                    else -> ""
                }
                onResult(true, "🔒 ¡Pago depositado en Garantía SoluHogar con éxito!$gwString El dinero queda asegurado hasta tu confirmación final.")
            } else {
                onResult(false, "No se pudo procesar el depósito en garantía.")
            }
        }
    }
}

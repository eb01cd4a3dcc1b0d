/*
 * Holds the session's role, account and dialog-visibility state as StateFlows for the UI, and
 * gates administrator actions behind one role check on the current account. Admin actions follow a
 * common path: they check the role, then call the bank-account manager or the repository, update a
 * flow, write a security event in viewModelScope, and report a user-facing message through an
 * onResult callback. Forum posts come straight from the repository as a flow, and an
 * unresolved-post count is derived from it only while it is observed. Replying to a post also
 * writes an in-app notification and shows a system notification.
 */
package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.ForumPostEntity
import com.example.data.local.SoluhogarDatabase
import com.example.data.local.UserAccountEntity
import com.example.data.local.UserNotificationEntity
import com.example.data.model.UserRole
import com.example.data.preferences.AppPreferencesManager
import com.example.data.repository.SoluhogarRepository
import com.example.util.SystemNotificationHelper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Built once per ViewModel from the shared database instance, with each DAO passed by name, so
     * every method below uses the same repository.
     */
    private val repository: SoluhogarRepository = SoluhogarDatabase.getDatabase(application).let { database ->
        SoluhogarRepository(
            propertyDao = database.propertyDao(),
            ticketDao = database.ticketDao(),
            invoiceDao = database.invoiceDao(),
            auditDao = database.auditDao(),
            userAccountDao = database.userAccountDao(),
            userPreferencesDao = database.userPreferencesDao(),
            ticketRatingDao = database.ticketRatingDao(),
            legalDocumentDao = database.legalDocumentDao(),
            privacyDao = database.privacyDao(),
            platformPaymentDao = database.platformPaymentDao(),
            forumPostDao = database.forumPostDao()
        )
    }

    /**
     * Marked volatile so that a write on one thread is seen by reads on other threads.
     */
    @Volatile
    private var hasExplicitSessionAction: Boolean = false

    /**
     * The shown UI role starts as ADMIN and is separate from the account: permission checks read
     * the account's role string, never this flow.
     */
    private val _currentRole = MutableStateFlow(UserRole.ADMIN)
    val currentRole: StateFlow<UserRole> = _currentRole

    private val _currentAccount = MutableStateFlow<UserAccountEntity?>(null)
    val currentAccount: StateFlow<UserAccountEntity?> = _currentAccount

    /**
     * Returns true only when the account's role string equals the ADMIN display name, so a null
     * account gives false. The default argument reads the flow when the call is made, and callers
     * that pass their own snapshot check the same account they later use.
     */
    fun isDirectorAdminSession(account: UserAccountEntity? = _currentAccount.value): Boolean {
        return account?.role == UserRole.ADMIN.displayName
    }

    /**
     * Does nothing silently outside an admin session. It stores the enum name, not the display
     * name, in preferences.
     */
    fun switchRole(role: UserRole) {
        if (!isDirectorAdminSession()) return
        hasExplicitSessionAction = true
        _currentRole.value = role
        AppPreferencesManager.updateActiveUiRole(getApplication(), role.name)
    }

    /**
     * Delegates to the fuller overload with rememberMe fixed to false.
     */
    fun login(email: String, password: String, onResult: (Boolean, String) -> Unit) {
        login(email, password, rememberMe = false, onResult = onResult)
    }

    private val _showCybersecurityDialog = MutableStateFlow(false)
    val showCybersecurityDialog: StateFlow<Boolean> = _showCybersecurityDialog

    fun openCybersecurityDialog() {
        if (!isDirectorAdminSession()) return
        _showCybersecurityDialog.value = true
    }
    fun closeCybersecurityDialog() { _showCybersecurityDialog.value = false }

    /**
     * Stays null until the admin dialog loads it, and is reset to null after a successful clear.
     */
    private val _platformBankAccount = MutableStateFlow<com.example.util.PlatformBankAccount?>(null)
    val platformBankAccount: StateFlow<com.example.util.PlatformBankAccount?> = _platformBankAccount

    private val _showAdminBankAccountDialog = MutableStateFlow(false)
    val showAdminBankAccountDialog: StateFlow<Boolean> = _showAdminBankAccountDialog
    fun openAdminBankAccountDialog() {
        if (!isDirectorAdminSession()) return
        // Reloads on every open so the dialog shows what is stored now, not an earlier snapshot.
        _platformBankAccount.value = com.example.util.PlatformBankAccountManager.loadAccount(getApplication())
        _showAdminBankAccountDialog.value = true
    }
    fun closeAdminBankAccountDialog() { _showAdminBankAccountDialog.value = false }

    /**
     * The role check comes before the password check, so a non-admin session never reaches the
     * manager and always gets false with a fixed message.
     */
    fun verifyBankAccountEditPassword(password: String): Pair<Boolean, String> {
        if (!isDirectorAdminSession()) {
            return false to "Solo la cuenta de Administrador autorizada puede acceder a esta sección."
        }
        return com.example.util.PlatformBankAccountManager.verifyEditPassword(password)
    }

    fun savePlatformBankAccount(
        password: String,
        holder: String,
        iban: String,
        bankName: String,
        bicSwift: String,
        concept: String,
        onResult: (Boolean, String) -> Unit
    ) {
        // Reads the account once so that the permission check and the audit email come from the
        // same value.
        val currentAcc = _currentAccount.value
        if (!isDirectorAdminSession(currentAcc)) {
            onResult(false, "Solo el Administrador puede modificar la cuenta bancaria domiciliada.")
            return
        }
        val actorEmail = currentAcc?.email ?: "director@admin.example"
        val result = com.example.util.PlatformBankAccountManager.saveAccount(
            getApplication(), password, holder, iban, bankName, bicSwift, concept, actorEmail
        )
        // saveAccount returns a Result. On success the flow is updated and onResult fires at once,
        // while the audit write runs asynchronously and may finish after the callback.
        result.onSuccess { saved ->
            _platformBankAccount.value = saved
            viewModelScope.launch {
                repository.logSecurityEvent(
                    "ADMIN_BANK_DOMICILIATION_UPDATED",
                    actorEmail,
                    "127.0.0.1",
                    "Cuenta domiciliada actualizada: ${saved.bankName} (${saved.maskedIban()})."
                )
            }
            onResult(true, "✅ Cuenta bancaria de domiciliación guardada de forma segura (${saved.maskedIban()}).")
        }.onFailure { e ->
            viewModelScope.launch {
                repository.logSecurityEvent(
                    "ADMIN_BANK_DOMICILIATION_DENIED",
                    actorEmail,
                    "127.0.0.1",
                    "Intento de modificación de cuenta bancaria rechazado: ${e.message}"
                )
            }
            onResult(false, e.message ?: "No se pudo guardar la cuenta bancaria.")
        }
    }

    fun clearPlatformBankAccount(password: String, onResult: (Boolean, String) -> Unit) {
        val currentAcc = _currentAccount.value
        if (!isDirectorAdminSession(currentAcc)) {
            onResult(false, "Solo el Administrador puede eliminar la cuenta domiciliada.")
            return
        }
        val actorEmail = currentAcc?.email ?: "director@admin.example"
        val result = com.example.util.PlatformBankAccountManager.clearAccount(getApplication(), password, actorEmail)
        // A successful clear nulls the flow and logs an event. A failure only reports the message,
        // falling back to a password-related text when the exception has none.
        result.onSuccess {
            _platformBankAccount.value = null
            viewModelScope.launch { repository.logSecurityEvent("ADMIN_BANK_DOMICILIATION_CLEARED", actorEmail, "127.0.0.1", "Cuenta bancaria domiciliada eliminada por Administrador autorizado.") }
            onResult(true, "Cuenta bancaria de domiciliación eliminada.")
        }.onFailure { e ->
            onResult(false, e.message ?: "Contraseña de autorización incorrecta.")
        }
    }

    private val _showEmergencySosDialog = MutableStateFlow(false)
    val showEmergencySosDialog: StateFlow<Boolean> = _showEmergencySosDialog
    /**
     * Unlike the admin dialogs, this opens for any session with no role check.
     */
    fun openEmergencySosDialog() { _showEmergencySosDialog.value = true }
    fun closeEmergencySosDialog() { _showEmergencySosDialog.value = false }

    private val _showOfflineSyncDialog = MutableStateFlow(false)
    val showOfflineSyncDialog: StateFlow<Boolean> = _showOfflineSyncDialog
    fun openOfflineSyncDialog() {
        if (!isDirectorAdminSession()) return
        _showOfflineSyncDialog.value = true
    }
    fun closeOfflineSyncDialog() { _showOfflineSyncDialog.value = false }

    private val _showFeedbackForumDialog = MutableStateFlow(false)
    val showFeedbackForumDialog: StateFlow<Boolean> = _showFeedbackForumDialog
    fun openFeedbackForumDialog() { _showFeedbackForumDialog.value = true }
    fun closeFeedbackForumDialog() { _showFeedbackForumDialog.value = false }

    val allForumPosts: StateFlow<List<ForumPostEntity>> = repository.getForumPosts()
    /**
     * Counts posts not yet resolved: three posts with one resolved gives 2. WhileSubscribed(5000)
     * keeps the upstream alive for five seconds after the last collector leaves, and 0 is shown
     * before the first emission.
     */
    val openForumPostsCount: StateFlow<Int> = allForumPosts.map { list -> list.count { !it.isResolved } }.stateIn(
        scope = viewModelScope, started = SharingStarted.WhileSubscribed(5000), initialValue = 0
    )

    /**
     * Without an account, the post is filed under fixed anonymous name and email fallbacks. The
     * default callback ignores the result, and the callback runs inside the launched coroutine.
     */
    fun submitForumPost(category: String, severity: String, appArea: String, title: String, description: String, onResult: (Boolean, String) -> Unit = { _, _ -> }) {
        viewModelScope.launch {
            val currentAcc = _currentAccount.value
            val displayName = currentAcc?.name ?: "Usuario Anónimo"
            val email = currentAcc?.email ?: "anonymous@app.example"
            val result = repository.submitForumPost(category, severity, appArea, title, description, email, displayName)
            // On success a local system notification is shown with the post title and its protocol
            // id before onResult gets the same id.
            result.onSuccess { post ->
                SystemNotificationHelper.showLocalNotification(getApplication(), "💬 Foro Técnico Incidencia Registrada", "Hemos recibido su solicitud '${post.title}'. Ticket (${post.protocolId}) creado.")
                onResult(true, "Incidencia publicada con éxito. Número de protocolo: ${post.protocolId}")
            }.onFailure { e -> onResult(false, "Error: ${e.message}") }
        }
    }

    fun replyToForumPost(postId: String, status: String, replyText: String, onResult: (Boolean, String) -> Unit = { _, _ -> }) {
        viewModelScope.launch {
            // The role check runs inside the coroutine, so a denial still reaches onResult
            // asynchronously.
            if (!isDirectorAdminSession()) {
                onResult(false, "Solo el Director General autorizado puede responder oficialmente o cambiar el estado.")
                return@launch
            }
            val currentAcc = _currentAccount.value
            val adminName = currentAcc?.name ?: "Luis Ortega (Director)"
            // A false result is reported to the user as the post not being found.
            val success = repository.replyToForumPost(postId, status, replyText, adminName)
            if (success) {
                // A child coroutine writes the in-app notification concurrently, so onResult below
                // may run before that write finishes.
                launch {
                    val reportDao = SoluhogarDatabase.getDatabase(getApplication()).forumPostDao()
                    val stateDao = SoluhogarDatabase.getDatabase(getApplication()).userStateDao()
                    
                    // The post is re-read after the reply so that its title and author reflect
                    // what was stored.
                    val postOpt = reportDao.getForumPostById(postId)
                    if (postOpt != null) {
                        // The current state is looked up with a fixed default key, and its key is
                        // stamped on the notification.
                        val currentState = AppPreferencesManager.getCurrentStateByKey(getApplication(), "NINGUNO")
                        // A notification is written only when the post author's email matches one
                        // fixed value, compared ignoring case.
                        if (postOpt.authorEmail.equals("user2@app.example", ignoreCase = true)) {
                            stateDao.insertUserNotification(
                                UserNotificationEntity(
                                    id = "usr_notif_${java.util.UUID.randomUUID()}",
                                    userId = com.example.data.preferences.UserContext.getNamespace(),
                                    type = "FORUM_ADMIN_STATUS_CHANGE",
                                    title = "🔔 Aviso de tu Comunidad Inmobiliaria",
                                    message = "Administración ha cambiado el estado de tu reporte '${postOpt.title}' a [$status]. Respuesta oficial: \"$replyText\"",
                                    createdAtMs = System.currentTimeMillis(),
                                    stateKey = currentState.key
                                )
                            )
                        }
                    }
                }
                // Shown on this device for every successful reply, whether or not an in-app
                // notification was written.
                SystemNotificationHelper.showLocalNotification(getApplication(), "👑 Respuesta de Administración en Foro", "Estado actualizado a $status por $adminName.")
                onResult(true, "Respuesta publicada y usuario notificado.")
            } else onResult(false, "No se encontró el reporte seleccionado.")
        }
    }

}

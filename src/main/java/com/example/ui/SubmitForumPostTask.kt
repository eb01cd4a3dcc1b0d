/*
 * Validates a forum post, stores it through the repository under the current account or guest
 * defaults, then starts a cloud sync of the stored post. The callback gets false with a message
 * when validation fails, otherwise true.
 */
package com.example.ui

import android.os.Build
import com.example.data.model.UserRole
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SubmitForumPostTask(
    private val title: String,
    private val description: String,
    private val onResult: (Boolean, String) -> Unit,
    private val model: MainViewModel,
    private val appArea: String,
    private val category: String,
    private val severity: String
) {
    suspend fun run(scope: CoroutineScope) {
        val cleanTitle = title.trim()
        val cleanDesc = description.trim()
        // Lengths are counted after trimming, so "  abc  " has 3 characters and is rejected.
        if (cleanTitle.length < 4) {
            onResult(false, "Escribe un título breve (mínimo 4 caracteres).")
            return
        }
        if (cleanDesc.length < 8) {
            onResult(false, "Describe el error, bug u opinión con algo más de detalle.")
            return
        }
        val account = model._currentAccount.value
        val role = account?.role
            ?: when (model._currentRole.value) {
                UserRole.B2B_PRO -> "PRO"
                UserRole.EXECUTIVE_DASHBOARD -> "ADMIN"
                else -> "CLIENT"
            }
        // "14" stands in only if the platform release string reads null.
        val contextInfo = "Rol: $role • Sección: $appArea • Android ${Build.VERSION.RELEASE ?: "14"}"
        val createdPost = model.repository.submitForumPost(
            account?.id ?: "usr_guest",
            account?.name ?: "Usuario SOLUHOGAR",
            account?.email ?: "",
            role,
            category,
            severity,
            appArea,
            cleanTitle,
            cleanDesc,
            contextInfo
        )
        // The cloud sync runs as its own coroutine in the caller's scope, so success is reported
        // before it finishes.
        scope.launch {
            model.cloudSyncRepository.syncForumPost(createdPost)
        }
        onResult(true, "Tu publicación se ha enviado al Administrador y ya aparece en el foro.")
    }
}

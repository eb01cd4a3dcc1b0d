/*
 * Reports a finished automatic sync of queued actions twice, first as a repository notification
 * tagged "ALL" and "SYSTEM" and then as a local system notification, both showing the synced
 * count.
 */
package com.example.ui

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.example.util.SystemNotificationHelper
import kotlinx.coroutines.launch

internal fun notifyAutoSyncCompleted(model: MainViewModel, syncedCount: Int) {
    val title = "🔄 Sincronización Automática Completada"
    val message = "Se han sincronizado $syncedCount acción(es) pendiente(s) al recuperar la conexión a Internet."
    // The caller returns at once, and the work runs in a coroutine tied to the view model's
    // lifetime.
    model.viewModelScope.launch {
        model.repository.sendNotification(title, message, "ALL", "SYSTEM")
        SystemNotificationHelper.showLocalNotification(
            model.getApplication<Application>(),
            "Conexión recuperada • Sincronizado",
            "$syncedCount acción(es) en cola sincronizadas correctamente."
        )
    }
}

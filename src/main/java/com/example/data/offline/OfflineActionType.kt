/*
 * Enumerates the kinds of offline action, each with a user-facing label. Code identifies a kind by
 * its constant, not by the label text.
 */
package com.example.data.offline

// ─── Offline Action Types ──────────────────────────────────────────────────
enum class OfflineActionType(val label: String) {
    CREATE_REQUEST("Publicar Solicitud"),
    SUBMIT_QUOTE("Enviar Presupuesto"),
    SIGN_ACCEPT_QUOTE("Firma Digital y Aceptación"),
    SCHEDULE_APPOINTMENT("Agendar Cita"),
    SUBMIT_JOB_COMPLETION("Cierre de Trabajo"),
    SEND_DIRECT_MESSAGE("Enviar Mensaje Chat"),
    /**
     * A single kind covers both the state and warranty updates named in its label.
     */
    QUOTE_LIFECYCLE_UPDATE("Actualizar Estado y Garantía"),
    SYNC_QUOTE_TEMPLATE("Sincronizar Plantilla"),
    DELETE_QUOTE_TEMPLATE("Eliminar Plantilla")
}

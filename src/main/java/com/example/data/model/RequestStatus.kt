/*
 * Lists the stages of a service request in progress order, each with a display label and a
 * stepIndex from 0 to 4 that follows the declaration order.
 */
package com.example.data.model

// ============================================================================
// ESTADOS DE LA SOLICITUD (Progreso del servicio)
// ============================================================================
enum class RequestStatus(val label: String, val stepIndex: Int) {
    OPEN("Publicada", 0),
    QUOTES_RECEIVED("Presupuestos recibidos", 1),
    ACCEPTED("Presupuesto aceptado", 2),
    IN_PROGRESS("En reparación", 3),
    COMPLETED("Finalizado", 4)
}

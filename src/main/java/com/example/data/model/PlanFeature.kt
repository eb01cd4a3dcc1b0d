/*
 * Lists the subscription plan features, each with an identifier and a Spanish title and
 * description for display.
 */
package com.example.data.model

/**
 * Every id currently equals its constant's name, so an id string matches both the id and
 * Enum.valueOf. Keep the two identical when adding entries.
 */
enum class PlanFeature(val id: String, val title: String, val description: String) {
    CHATS("CHATS", "Chats Directos", "Mensajería en tiempo real con clientes"),
    TEMPLATES("TEMPLATES", "Plantillas Rápidas", "Respuestas y plantillas de presupuestos predefinidas"),
    CALENDAR("CALENDAR", "Calendario & Citas", "Agendamiento de citas de reparación y recordatorios"),
    RADAR_GPS("RADAR_GPS", "Radar Hiperlocal GPS", "Visibilidad y recepción de avisos cercanos en el mapa"),
    INVOICING("INVOICING", "Facturación (IVA / IGIC)", "Generación y descarga de facturas reglamentarias con IVA o IGIC"),
    SOLU_IA("SOLU_IA", "Asistente Inteligente SoluBot", "Consultas técnicas y presupuestación asistida por IA"),
    URGENT_24H("URGENT_24H", "Averías Urgentes 24h", "Recepción de urgencias prioritarias 24h"),
    PRIORITY_BADGE("PRIORITY_BADGE", "Badge Dorado & Prioridad", "Destacado en primeros resultados de búsqueda")
}

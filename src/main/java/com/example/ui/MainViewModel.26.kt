/*
 * Keeps the user's quote templates in memory, in preferences and in the cloud, and exposes review
 * data from the shared database through a repository. Template changes all follow the same order.
 * The _quoteTemplates state is replaced first, then custom templates are written to preferences,
 * and finally the change is either queued through OfflineSyncManager or sent by a background
 * coroutine to firestorePlatformSync. _selectedTemplateForQuote is separate state: it holds the
 * template the user has chosen. It is set only through selectTemplateForQuote.
 */
package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.AppDatabase
import com.example.data.local.ReviewEntity
import com.example.data.offline.OfflineSyncManager
import com.example.data.remote.FirestorePlatformSync
import com.example.data.repository.SoluhogarRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * As an AndroidViewModel it receives the Application, and every dependency below is built once,
 * when the view model is created.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * This is the application context, not an Activity context, so the database and sync objects
     * built from it don't hold on to a screen.
     */
    private val context = application.applicationContext

    /**
     * Every DAO handed to the repository comes from this single database instance.
     */
    private val db = AppDatabase.getDatabase(context)
    /**
     * This is used only by the online branches of add, update and delete.
     */
    private val firestorePlatformSync = FirestorePlatformSync(context)
    /**
     * Of this repository, only the review queries are used here.
     */
    private val repository = SoluhogarRepository(
        proDao = db.proDao(),
        jobDao = db.jobDao(),
        messageDao = db.messageDao(),
        walletTransactionDao = db.walletTransactionDao(),
        userAccountDao = db.userAccountDao(),
        reviewDao = db.reviewDao(),
        disputeDao = db.disputeDao(),
        zoneDao = db.zoneDao(),
        planConfigDao = db.planConfigDao(),
        cloudPortfolioDao = db.cloudPortfolioDao(),
        serviceConfigDao = db.serviceConfigDao()
    )

    // --- Plantillas de Presupuesto: predefinidas y personalizadas ---
    private val _quoteTemplates = kotlinx.coroutines.flow.MutableStateFlow<List<com.example.data.model.QuoteTemplate>>(emptyList())
    /**
     * This is a read-only view of the list. The list starts empty, and add puts new entries at the
     * front.
     */
    val quoteTemplates: kotlinx.coroutines.flow.StateFlow<List<com.example.data.model.QuoteTemplate>> = _quoteTemplates

    private fun pilotQuoteTemplates(): List<com.example.data.model.QuoteTemplate> = listOf(
        com.example.data.model.QuoteTemplate("pilot_tpl_plumbing_termo", "Sustitución Válvula Termo Eléctrico y Latiguillos", com.example.data.model.ServiceCategory.PLUMBING, 50.0, 35.0, 1, 12, "Vaciado parcial de termo, instalación de válvula de seguridad 8 bares, latiguillos inox antielectrolíticos y prueba de estanqueidad.", false, "Válvula seguridad 1/2\" 8 bar latón, 2 latiguillos inox 30 cm, juntas EPDM y casquillo electrolítico.", 20.0, true, "IVA", 0.21, "Escrow FIXORA al finalizar", 15, true, "Incluye verificación de presión de red y retirada de piezas sustituidas."),
        com.example.data.model.QuoteTemplate("pilot_tpl_elec_cuadro", "Diagnóstico Cuadro Eléctrico y Cambio Diferencial", com.example.data.model.ServiceCategory.ELECTRICITY, 55.0, 28.0, 1, 24, "Comprobación de derivación a tierra con telurómetro, apriete de bornas y sustitución de diferencial homologado.", false, "Interruptor diferencial 2P 40A 30mA clase A superinmunizado + punteras aisladas.", 25.0, true, "IVA", 0.21, "Escrow FIXORA al finalizar", 15, true, "Cumple REBT ITC-BT-24. Se entrega medición de disparo en ms."),
        com.example.data.model.QuoteTemplate("pilot_tpl_masonry_ducha", "Cambio de Bañera por Plato de Ducha Antideslizante", com.example.data.model.ServiceCategory.MASONRY, 390.0, 260.0, 2, 24, "Retirada de bañera y escombro a punto limpio, impermeabilización geotextil, plato de resina y sellado antifúngico.", false, "Plato de resina cargas minerales C3 antideslizante, válvula sifónica extraplana, lámina impermeabilizante y adhesivo C2TE.", 0.0, true, "IVA", 0.10, "50% inicio / 50% entrega", 30, false, "IVA reducido 10% vivienda habitual. Mampara no incluida salvo anexo."),
        com.example.data.model.QuoteTemplate("pilot_tpl_climate_split", "Revisión Completa Split Inverter y Carga de Gas", com.example.data.model.ServiceCategory.CLIMATE, 65.0, 30.0, 1, 12, "Limpieza antibacteriana de filtros y turbina, comprobación de presiones de circuito y recarga de refrigerante.", false, "Refrigerante R32/R410A (hasta 400g), spray higienizante certificado y prueba de estanqueidad con nitrógeno.", 20.0, true, "IVA", 0.21, "Escrow FIXORA al finalizar", 15, false, "Ejecutado por instalador RITE y gases fluorados habilitado."),
        com.example.data.model.QuoteTemplate("pilot_tpl_locksmith_bombin", "Apertura Limpia y Cambio de Bombín Antibumping", com.example.data.model.ServiceCategory.LOCKSMITH, 70.0, 45.0, 1, 24, "Apertura sin dañar puerta ni marco y sustitución de cilindro europeo antibumping con 5 llaves incopiables.", false, "Bombín seguridad alta gama antibumping/antiganzúa + tarjeta de propiedad y 5 llaves.", 25.0, true, "IVA", 0.21, "Escrow FIXORA al finalizar", 15, true, "Cerrajero UCES acreditado. Asistencia urgente 24h sin rotura."),
        com.example.data.model.QuoteTemplate("pilot_tpl_painting_salon", "Saneado de Humedad y Pintura Plástica Lavable", com.example.data.model.ServiceCategory.PAINTING, 240.0, 95.0, 2, 12, "Protección de mobiliario y suelos, tratamiento antimoho, imprimación selladora y 2 manos de pintura plástica lavable.", false, "Pintura ecológica mate lavable 15L, imprimación antihumedad al agua, masilla de renovación y cintas.", 0.0, true, "IVA", 0.21, "50% inicio / 50% entrega", 30, false, "Incluye limpieza final de obra y repaso de rodapiés."),
        com.example.data.model.QuoteTemplate("pilot_tpl_gardening_riego", "Poda de Setos y Programador de Riego Automático", com.example.data.model.ServiceCategory.GARDENING, 140.0, 75.0, 1, 12, "Recorte y perfilado de setos perimetrales, retirada de restos vegetales e instalación de riego por goteo programable.", false, "Programador digital 4 zonas, 50m tubería gotero autocompensante, electroválvulas y mantillo orgánico.", 15.0, true, "IVA", 0.21, "Escrow FIXORA al finalizar", 20, false, "Gestión ecológica de poda incluida."),
        com.example.data.model.QuoteTemplate("pilot_tpl_pool_depuradora", "Puesta a Punto Depuradora y Clorador Salino", com.example.data.model.ServiceCategory.POOL_CLEANING, 110.0, 85.0, 1, 12, "Limpieza de vaso, renovación de vidrio filtrante, calibración de sondas pH/Redox y ajuste de cloración salina.", false, "2 sacos de vidrio filtrante activado, solución tampón pH4/pH7 y reactivos DPD.", 20.0, true, "IVA", 0.21, "Escrow FIXORA al finalizar", 15, false, "Entrega de informe químico de equilibrado de agua.")
    )

    /**
     * Null means no template is chosen.
     */
    private val _selectedTemplateForQuote = kotlinx.coroutines.flow.MutableStateFlow<com.example.data.model.QuoteTemplate?>(null)
    val selectedTemplateForQuote: kotlinx.coroutines.flow.StateFlow<com.example.data.model.QuoteTemplate?> = _selectedTemplateForQuote

    // Only custom templates are persisted; failures are ignored.
    private fun savePersistedQuoteTemplates(templates: List<com.example.data.model.QuoteTemplate>) {
        // The in-memory list has already been replaced before this runs. If an exception is thrown
        // here, the screen still shows the change even though nothing was written.
        runCatching {
            val jsonArray = org.json.JSONArray()
            // For example, a list of three templates of which only one has isCustom true is stored
            // as a one-element JSON array.
            templates.filter { it.isCustom }.forEach { t ->
                jsonArray.put(t.toJson())
            }
            // The whole array is written under a single key each time. It replaces the previous
            // value rather than merging with it.
            getQuoteTemplatePrefs().edit().putString(Companion.KEY_TEMPLATES_JSON, jsonArray.toString()).apply()
        }
    }

    /**
     * Passing null clears the selection.
     */
    fun selectTemplateForQuote(template: com.example.data.model.QuoteTemplate?) {
        _selectedTemplateForQuote.value = template
    }

    fun addQuoteTemplate(template: com.example.data.model.QuoteTemplate) {
        // Setting isCustom to true makes the template pass the filter in
        // savePersistedQuoteTemplates.
        val customTemplate = template.copy(isCustom = true)
        // The id is not checked here, so adding a template whose id is already in the list leaves
        // two entries with that id. updateQuoteTemplate is the method that replaces by id.
        val updatedList = listOf(customTemplate) + _quoteTemplates.value
        _quoteTemplates.value = updatedList
        savePersistedQuoteTemplates(updatedList)

        // When offline, the action is queued with a label, the category title and the template's
        // JSON. Otherwise the sync runs right away on the IO dispatcher.
        if (OfflineSyncManager.isOffline()) {
            OfflineSyncManager.enqueueAction(
                com.example.data.offline.OfflineActionType.SYNC_QUOTE_TEMPLATE,
                "Nueva Plantilla: ${customTemplate.title}",
                customTemplate.category.title,
                customTemplate.toJson().toString()
            )
        } else {
            // The coroutine belongs to viewModelScope, so it is cancelled if the view model is
            // cleared before the call finishes.
            viewModelScope.launch(Dispatchers.IO) {
                firestorePlatformSync.syncQuoteTemplate(customTemplate)
            }
        }
    }

    /**
     * Works as an upsert: an existing id is replaced in place, and an unknown id is added at the
     * front, as add does.
     */
    fun updateQuoteTemplate(template: com.example.data.model.QuoteTemplate) {
        val customTemplate = template.copy(isCustom = true)
        val currentList = _quoteTemplates.value
        // For example, with the list [a, b, c], updating b keeps the order [a, b', c], while
        // updating an unknown id d gives [d, a, b, c].
        val exists = currentList.any { it.id == customTemplate.id }
        val updatedList = if (exists) {
            // Every entry with a matching id is replaced, not only the first.
            currentList.map { if (it.id == customTemplate.id) customTemplate else it }
        } else {
            listOf(customTemplate) + currentList
        }
        _quoteTemplates.value = updatedList
        savePersistedQuoteTemplates(updatedList)

        if (OfflineSyncManager.isOffline()) {
            OfflineSyncManager.enqueueAction(
                com.example.data.offline.OfflineActionType.SYNC_QUOTE_TEMPLATE,
                "Actualizar Plantilla: ${customTemplate.title}",
                customTemplate.category.title,
                customTemplate.toJson().toString()
            )
        } else {
            viewModelScope.launch(Dispatchers.IO) {
                firestorePlatformSync.syncQuoteTemplate(customTemplate)
            }
        }
    }

    /**
     * Every entry with this id is removed. An unknown id leaves the list unchanged, but the list
     * is still persisted and a delete is still queued or sent.
     */
    fun deleteQuoteTemplate(templateId: String) {
        val updatedList = _quoteTemplates.value.filter { it.id != templateId }
        _quoteTemplates.value = updatedList
        savePersistedQuoteTemplates(updatedList)

        // Only the id is queued, because there is no template left to serialize.
        if (OfflineSyncManager.isOffline()) {
            OfflineSyncManager.enqueueAction(
                com.example.data.offline.OfflineActionType.DELETE_QUOTE_TEMPLATE,
                "Eliminar Plantilla",
                "ID $templateId",
                """{"id":"$templateId"}"""
            )
        } else {
            viewModelScope.launch(Dispatchers.IO) {
                firestorePlatformSync.deleteCloudQuoteTemplate(templateId)
            }
        }
    }

    /**
     * This returns the repository's flow directly. It is not cached, so each call gives a separate
     * flow.
     */
    fun getReviewsForPro(proId: String): Flow<List<ReviewEntity>> {
        return repository.getReviewsForPro(proId)
    }

    // All reviews, exposed as a state flow
    val allReviews: StateFlow<List<ReviewEntity>> = repository.allReviews
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000L),
            initialValue = emptyList()
        )

    /**
     * The companion is private, so the preference key is visible only to this class.
     */
    private companion object {
        const val KEY_TEMPLATES_JSON = "templates_json"
    }
}

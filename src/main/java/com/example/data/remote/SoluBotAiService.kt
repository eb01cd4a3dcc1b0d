/*
 * Turns a user's description of a home fault, their recent chat and an optional photo into a
 * structured diagnosis, and separately translates chat messages between languages. Diagnosis
 * requests go to a primary model with JSON output forced by a schema. A timeout or a transient
 * backend error causes one retry on a lighter model. The reply is parsed into a SoluBotUiState,
 * with defaults filled in for fields that are missing or out of range. Translation uses its own
 * model, protects names and addresses behind placeholder tokens, and returns null on any doubtful
 * output so the caller can keep its local result.
 */
package com.example.data.remote

import android.graphics.Bitmap
import android.util.Log
import com.example.data.model.ChatLanguage
import com.example.data.model.DiagnosticResult
import com.example.data.model.ServiceCategory
import com.example.data.model.SoluAIChatMessage
import com.example.data.model.UrgencyLevel
import com.example.data.translation.ChatTranslationService
import com.google.firebase.Firebase
import com.google.firebase.ai.GenerativeModel
import com.google.firebase.ai.ai
import com.google.firebase.ai.type.GenerativeBackend
import com.google.firebase.ai.type.QuotaExceededException
import com.google.firebase.ai.type.RequestTimeoutException
import com.google.firebase.ai.type.Schema
import com.google.firebase.ai.type.ServerException
import com.google.firebase.ai.type.ThinkingLevel
import com.google.firebase.ai.type.content
import com.google.firebase.ai.type.generationConfig
import com.google.firebase.ai.type.thinkingConfig
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

/**
 * Servicio de integración con Firebase AI Logic.
 * Envía el prompt del usuario junto con su historial de chat reciente,
 * exigiendo una respuesta estructurada en JSON para deserializarla
 * directamente orquestando el flujo de diagnóstico y publicación.
 *
 * Incluye fallback resiliente: si modelo principal tarda demasiado o falla por
 * saturación transitoria (503/504/UNAVAILABLE), se reintenta automáticamente
 * con un modelo ligero para garantizar continuidad del servicio de reparación.
 */
class SoluBotAiService {

    private companion object {
        const val TAG = "SoluBotAiService"
        /**
         * Worst case for one diagnosis: the primary times out at 25 s and the fallback then gets
         * up to 35 s, so about 60 s pass before the caller sees a timeout Error.
         */
        const val PRIMARY_TIMEOUT_MS = 25_000L
        const val FALLBACK_TIMEOUT_MS = 35_000L
        /**
         * Applies only to translation, which is never retried; when this limit runs out
         * translateChatTextWithAi returns null instead of raising an error.
         */
        const val TRANSLATION_TIMEOUT_MS = 10_000L

        // Patrones de fallo TRANSITORIO (saturación, cuota, timeout) que justifican
        // reintentar con un modelo más ligero. Se comparan contra el mensaje
        // normalizado a lowercase. Se incluyen variantes alfanuméricas Y numéricas
        // (códigos 429/503/504) para cubrir los dos formatos en que los errores HTTP
        // pueden llegar desde el backend de Firebase AI.
        // Nota: regex seguros para evitar falsos positivos del tipo "1429".
        val TRANSIENT_HTTP_STATUS_REGEX = Regex("\\b(?:429|503|504)\\b")
        /**
         * isTransientAiFailure checks this pattern before the transient one, so a message
         * containing both "403" and "503" counts as non-transient and gets no retry.
         */
        val NON_TRANSIENT_HTTP_STATUS_REGEX = Regex("\\b(?:400|401|403)\\b")
        /**
         * Matched as plain substrings of the lowercased message, and only for a ServerException
         * whose message held no 429/503/504 code.
         */
        val TRANSIENT_SERVER_ERROR_PHRASES = listOf(
            "unavailable",
            "overloaded",
            "high demand",
            "resource exhausted",
            "resource_exhausted",
            "quota",
            "rate limit",
            "too many requests",
            "deadline exceeded",
        )
    }

    // Definición de Esquema exigido al LLM
    // Se usa el esquema base de la librería (com.google.firebase.ai.type.Schema)
    private val diagnosticSchema = Schema.obj(
        mapOf(
            "replyText" to Schema.str("Respuesta amable, clara y práctica en español para el cliente o profesional sobre su avería o pregunta de SOLUHOGAR."),
            "includeDiagnostic" to Schema.boolean("true si el usuario describe una avería o servicio del hogar que requiere presupuesto/técnico; false si es una pregunta general o consulta B2B."),
            "category" to Schema.enumeration(
                listOf("PLUMBING", "ELECTRICITY", "MASONRY", "LOCKSMITH", "PAINTING", "CLIMATE", "GARDENING", "POOL_CLEANING"),
                "Especialidad técnica principal."
            ),
            "suggestedTitle" to Schema.str("Título corto y descriptivo para publicar la solicitud."),
            "recommendedUrgency" to Schema.enumeration(
                listOf("URGENT_24H", "THIS_WEEK", "FLEXIBLE"),
                "Nivel de urgencia recomendado."
            ),
            "estimatedCostMin" to Schema.numInt("Coste mínimo estimado en euros."),
            "estimatedCostMax" to Schema.numInt("Coste máximo estimado en euros."),
            "urgentSafetyTip" to Schema.str(
                "Consejo inmediato de seguridad doméstica si hay riesgo (agua, luz, gas, cerrajería).",
                nullable = true
            )
        ),
        listOf("urgentSafetyTip")
    )

    // Instrucción del sistema enmarcada en Kotlin
    private val diagnosticSystemInstruction by lazy {
        // Built lazily and shared by both diagnosis models through buildDiagnosticModel, so both
        // get the same system instruction.
        content {
            addText("Eres SoluBot, el asistente técnico experto de SOLUHOGAR en España. Recuerda que los clientes usan la app gratis y los profesionales pagan una tarifa plana única de 10€/mes con 0% comisiones (incluye 1 mes gratis de bienvenida). Analiza las averías del hogar con precisión técnica, seguridad y rango realista de precios en euros.")
        }
    }

    // Modelo principal para diagnóstico rápido (más capacidad de razonamiento),
    // con timeout acotado para evitar que el usuario quede bloqueado en "cargando".
    private val primaryDiagnosticModel by lazy {
        buildDiagnosticModel(
            modelName = "gemini-4-hydrogen",
            thinkingLevel = ThinkingLevel.LOW
        )
    }

    // Modelo ligero de respaldo para continuidad AI cuando el principal falla
    // por saturación transitoria o supera el tiempo máximo esperado.
    private val fallbackDiagnosticModel by lazy {
        buildDiagnosticModel(
            modelName = "gemini-3.5-flash-lite",
            thinkingLevel = ThinkingLevel.MINIMAL
        )
    }

    private fun buildDiagnosticModel(modelName: String, thinkingLevel: ThinkingLevel): GenerativeModel {
        val generationConfig = generationConfig {
            responseMimeType = "application/json"
            // The shared schema leaves only urgentSafetyTip optional, so every other field is
            // required in the model's JSON; generateDiagnosticResponse still uses defaults for any
            // that are absent.
            responseSchema = diagnosticSchema
            temperature = 0.35f
            maxOutputTokens = 4096
            // The `this.` qualifier sends the value to the builder's property; the right-hand
            // thinkingLevel is the method parameter.
            thinkingConfig = thinkingConfig {
                this.thinkingLevel = thinkingLevel
            }
        }
        // A new GenerativeModel is built on each call, but only the two lazy properties above call
        // this, so each diagnosis model is created once per service instance.
        return Firebase.ai(backend = GenerativeBackend.googleAI())
            .generativeModel(
                modelName = modelName,
                generationConfig = generationConfig,
                systemInstruction = diagnosticSystemInstruction
            )
    }

    // Modelo dedicado a la traducción del chat, con baja latencia.
    private val translationModel by lazy {
        // No response MIME type or schema is set here, so the translation model returns free text,
        // which translateChatTextWithAi trims and checks.
        val translationGenerationConfig = generationConfig {
            temperature = 0.15f
            maxOutputTokens = 1024
            thinkingConfig = thinkingConfig {
                thinkingLevel = ThinkingLevel.MINIMAL
            }
        }
        Firebase.ai(backend = GenerativeBackend.googleAI())
            .generativeModel(
                modelName = "gemini-3.5-flash-lite",
                generationConfig = translationGenerationConfig,
                systemInstruction = content {
                    addText("Eres un traductor profesional preciso para mensajería de servicios del hogar. Debes traducir COMPLETAMENTE cada frase y línea del texto al idioma destino, nunca solo la primera palabra. CRÍTICO: mantén los marcadores __SOLU_ENT_0__, __SOLU_ENT_1__, etc., los nombres propios de personas o empresas y las direcciones postales/calles exactamente iguales y sin traducir. Devuelve únicamente el texto traducido final, sin explicaciones ni comillas.")
                }
            )
    }

    /**
     * Determina si la excepción corresponde a un error TRANSITORIO que justifica
     * reintentar con el modelo ligero (saturación, cuota, timeout del backend)
     * en lugar de propagarse como fallo definitivo.
     */
    private fun isTransientAiFailure(error: Exception): Boolean {
        // SDK timeout and quota exceptions are always transient, whatever their message says.
        if (error is RequestTimeoutException || error is QuotaExceededException) return true
        if (error is ServerException) {
            // A null message becomes empty, matches nothing below and so gives false.
            val message = error.message.orEmpty().lowercase()
            // An App Check message or a 400/401/403 code returns false before the transient checks
            // run; for example "403 ... quota exceeded" gets no retry.
            if (
                message.contains("app check") ||
                NON_TRANSIENT_HTTP_STATUS_REGEX.containsMatchIn(message)
            ) {
                return false
            }
            // Example: "HTTP 503 Service Unavailable" lowercases, has no blocking code, matches
            // 503 and returns true; with "error 1429" the word boundaries reject the match, so
            // only the phrase list below decides.
            if (TRANSIENT_HTTP_STATUS_REGEX.containsMatchIn(message)) {
                return true
            }
            return TRANSIENT_SERVER_ERROR_PHRASES.any { message.contains(it) }
        }
        // Every other exception type, such as a parsing or network failure, is treated as final.
        return false
    }

    /**
     * Ejecuta una invocación de generación con el modelo principal y,
     * ante timeout o error transitorio, la repite con el modelo ligero.
     * Devuelve el resultado del primer intento exitoso, o propaga el
     * error si no es transitorio o si el reintento también falla.
     */
    private suspend fun <T> runWithDiagnosticFallback(
        block: suspend (model: GenerativeModel) -> T,
    ): T {
        return try {
            // The block may run twice, once per model, so it must not depend on effects from an
            // earlier attempt.
            withTimeout(PRIMARY_TIMEOUT_MS) { block(primaryDiagnosticModel) }
        } catch (timeout: TimeoutCancellationException) {
            // Rethrows if the caller's own coroutine was cancelled while the primary call was
            // under way, so a real cancellation never starts the fallback.
            currentCoroutineContext().ensureActive()
            Log.w(TAG, "Primary model timed out after ${PRIMARY_TIMEOUT_MS}ms; falling back to lite", timeout)
            // The fallback has no further retry; its timeout or error goes straight to the caller.
            withTimeout(FALLBACK_TIMEOUT_MS) { block(fallbackDiagnosticModel) }
        } catch (cancellation: CancellationException) {
            // Needed before the generic Exception catch, since CancellationException is an
            // Exception and would otherwise be classified and possibly retried.
            throw cancellation
        } catch (error: Exception) {
            if (isTransientAiFailure(error)) {
                Log.w(TAG, "Primary model hit transient error; falling back to lite", error)
                withTimeout(FALLBACK_TIMEOUT_MS) { block(fallbackDiagnosticModel) }
            } else {
                throw error
            }
        }
    }

    /**
     * Traducción del chat con el modelo de IA.
     * Devuelve null si hay error/timeout o si la salida no valida, para que el flujo
     * local siga activo sin bloquear el envío.
     */
    suspend fun translateChatTextWithAi(
        text: String,
        sourceLanguage: ChatLanguage,
        targetLanguage: ChatLanguage,
    ): String? {
        val rawText = text.trim()
        // Blank text or identical languages return null at once, without calling the model.
        if (rawText.isEmpty() || sourceLanguage == targetLanguage) return null

        // Produces maskedText, in which protected entities are replaced by tokens, and a
        // placeholders map from each token to its original text; restoreProtectedEntities uses
        // that map to undo the masking.
        val protectedText = ChatTranslationService.extractProtectedEntities(rawText)

        return try {
            val prompt = buildString {
                appendLine("Idioma origen: ${sourceLanguage.nativeName} (${sourceLanguage.code})")
                appendLine("Idioma destino: ${targetLanguage.nativeName} (${targetLanguage.code})")
                appendLine("Texto completo a traducir manteniendo intactos los marcadores __SOLU_ENT_N__, nombres propios y direcciones:")
                append(protectedText.maskedText)
            }

            val response = withTimeout(TRANSLATION_TIMEOUT_MS) {
                translationModel.generateContent(prompt)
            }
            // A null response text becomes empty and returns null.
            val candidate = response.text?.trim().orEmpty()
            if (candidate.isBlank()) return null

            // Every token must come back unchanged, otherwise restoring would lose a name or
            // address; with no placeholders, all() is true and this check passes.
            val hasAllPlaceholders = protectedText.placeholders.keys.all { token ->
                candidate.contains(token)
            }
            if (!hasAllPlaceholders) return null

            val restored = ChatTranslationService.restoreProtectedEntities(
                maskedText = candidate,
                placeholders = protectedText.placeholders,
            ).trim()

            // Output that equals the input, ignoring case, counts as "not translated" and gives
            // null rather than a copy of the original.
            if (restored.isBlank() || restored.equals(rawText, ignoreCase = true)) return null

            // Guarda: evitar traducciones parciales típicas (solo la primera palabra).
            // Si un texto fuente de 3+ palabras vuelve como 0-1 palabras, rechazamos
            // la salida del modelo y dejamos el fallback local.
            val sourceWordCount = rawText.split(Regex("\\s+"))
                .count { it.isNotBlank() }
            // Example: "el grifo gotea mucho" (4 words) coming back as "tap" (1 word) is rejected.
            // Chinese on either side is exempt, because Chinese text has no spaces between words,
            // so its word count by whitespace is naturally very low.
            val resultWordCount = restored.split(Regex("\\s+"))
                .count { it.isNotBlank() }
            val likelyTruncatedTranslation =
                sourceWordCount >= 3 &&
                    resultWordCount <= 1 &&
                    targetLanguage != ChatLanguage.ZH &&
                    sourceLanguage != ChatLanguage.ZH

            if (likelyTruncatedTranslation) return null

            restored
        } catch (_: TimeoutCancellationException) {
            null
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            // Any other failure, including the SDK's own errors, also gives null so message
            // sending is never blocked.
            null
        }
    }

    /**
     * Invoca al SDK de Firebase AI Logic para obtener diagnóstico.
     * @param faultBitmap1024 Foto opcional de la avería para análisis visual estructurado.
     *   Se redimensiona a máx 1024px antes de enviarse para reducir latencia/coste.
     */
    suspend fun generateDiagnosticResponse(
        userText: String,
        history: List<SoluAIChatMessage>,
        faultBitmap1024: Bitmap? = null,
    ): SoluBotUiState {
        // Holds only a bitmap this method created, so the finally block recycles the scaled copy
        // and never the caller's bitmap.
        var scaledTempBitmap: Bitmap? = null
        return try {
            // Optimizar a 1024px para modelos multimodales LLM
            val scaledBitmap = faultBitmap1024?.let {
                val scaled = ExternalServiceConnectors.scaleBitmapToMaxSide(it, 1024)
                // A copy is recorded only when the helper returned a different object; if the
                // input was already small enough, the same instance is used and left alone.
                if (scaled != it) scaledTempBitmap = scaled
                scaled
            }

            // Armamos el contexto conversacional previo del chat (consulta corta/rápida: limitamos
            // a los últimos 6 mensajes para acelerar la respuesta y evitar saturar el modelo).
            val contextStr = history.takeLast(6).joinToString("\n") { msg ->
                val role = if (msg.isUser) "Usuario" else "SoluBot"
                // Earlier photos are only marked in the text, e.g. "Usuario [foto adjunta]: se
                // sale el agua"; only the current bitmap is sent as an image.
                val imgTag = if (!msg.imageUri.isNullOrBlank()) " [foto adjunta]" else ""
                "$role$imgTag: ${msg.message}"
            }

            // Without a photo this is empty, which leaves a blank line in the prompt and nothing
            // more.
            val imageInstruction = if (scaledBitmap != null) {
                "\nImagen adjunta: El usuario ha enviado una foto de la avería optimizada a 1024px. Analiza visualmente el daño, materiales, gravedad y riesgos."
            } else {
                ""
            }

            // userText is placed between quotes as is, with no escaping.
            val fullPrompt = """
                Contexto reciente:
                $contextStr
                $imageInstruction
                Consulta actual del usuario: "$userText"
            """.trimIndent()

            // Intento directo con modelo principal acotado por timeout y fallback resiliente.
            // Si el usuario adjuntó foto, se envía la imagen junto con el texto (multimodal).
            val response = runWithDiagnosticFallback { model ->
                if (scaledBitmap != null) {
                    model.generateContent(
                        content {
                            // The image part is added before the text part of the same content.
                            addImage(scaledBitmap)
                            addText(fullPrompt)
                        }
                    )
                } else {
                    model.generateContent(fullPrompt)
                }
            }

            // A response with no text becomes an Error state and is not retried on the other
            // model.
            val jsonText = response.text ?: return SoluBotUiState.Error("Gemini devolvió una respuesta vacía.")

            // Malformed JSON throws here and reaches the generic catch below, which returns that
            // exception's message as the Error text.
            val json = JSONObject(jsonText)
            // optString returns an empty string for a missing key, so an absent or blank replyText
            // fails the whole response.
            val replyText = json.optString("replyText").takeIf { it.isNotBlank() }
                ?: return SoluBotUiState.Error("No se pudo interpretar la respuesta estructurada de Gemini.")

            // A missing flag counts as true, so a diagnosis is built unless the model explicitly
            // answers false.
            val includeDiagnostic = json.optBoolean("includeDiagnostic", true)
            val diagnosticResult = if (includeDiagnostic) {
                // A missing key is looked up as "PLUMBING", while any name that matches no
                // ServiceCategory entry, such as "ROOFING", maps to MASONRY.
                val catEnum = json.optString("category", "PLUMBING").let { name ->
                    ServiceCategory.entries.firstOrNull { it.name == name } ?: ServiceCategory.MASONRY
                }
                // Any urgency not found among the UrgencyLevel entries becomes THIS_WEEK.
                val urgEnum = json.optString("recommendedUrgency", "THIS_WEEK").let { name ->
                    UrgencyLevel.entries.firstOrNull { it.name == name } ?: UrgencyLevel.THIS_WEEK
                }
                val title = json.optString("suggestedTitle").takeIf { it.isNotBlank() } ?: "Reparación de ${catEnum.title}"
                // Costs are bounded from below: model values 10 and 20 give min 25 and max 45,
                // since max must be at least min + 20. Missing values give 55 and 140.
                val minCost = json.optInt("estimatedCostMin", 55).coerceAtLeast(25)
                val maxCost = json.optInt("estimatedCostMax", 140).coerceAtLeast(minCost + 20)
                // Both a blank value and the literal text "null" are treated as no tip, so
                // urgentSafetyTip stays null.
                val safetyTip = json.optString("urgentSafetyTip").takeIf { it.isNotBlank() && it != "null" }

                // The problem summary is the user's own text and not the model's reply.
                DiagnosticResult(
                    category = catEnum,
                    suggestedTitle = title,
                    problemSummary = userText,
                    recommendedUrgency = urgEnum,
                    estimatedCostMin = minCost,
                    estimatedCostMax = maxCost,
                    urgentSafetyTip = safetyTip
                )
            } else {
                // For general questions the state is Success with a null diagnosis, and only the
                // reply text is shown.
                null
            }

            SoluBotUiState.Success(replyText, diagnosticResult)
        } catch (e: TimeoutCancellationException) {
            // Only the fallback's timeout reaches this point, because a primary timeout is handled
            // by switching to the fallback.
            Log.e(TAG, "Gemini AI Logic timed out after primary + fallback attempts", e)
            SoluBotUiState.Error("Tiempo de espera agotado al conectar con SoluBot AI. Reintenta de nuevo.")
        } catch (e: CancellationException) {
            // Other cancellations are rethrown so the caller's coroutine ends normally and
            // receives no Error state.
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Firebase AI Logic inference failed", e)
            SoluBotUiState.Error(
                e.localizedMessage ?: "No se pudo conectar con Gemini AI Logic. Revisa tu conexión o App Check."
            )
        } finally {
            // Runs on every path, including cancellation; runCatching keeps a recycle failure from
            // replacing the result or the exception.
            runCatching { scaledTempBitmap?.recycle() }
        }
    }

}

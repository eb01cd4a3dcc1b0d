/*
 * Connects the app to remote HTTP services and prepares images for upload or on-device analysis.
 * inspectIntegrationsStatus reports which integrations are usable by probing Firebase, the sign-in
 * state and each endpoint through isValidHttpsEndpoint. The three suspend calls return a local
 * fallback without touching the network when their endpoint fails that check. Otherwise they post
 * on Dispatchers.IO through one shared OkHttp client and turn every outcome except cancellation
 * into a result value. Image work runs decodeScaledBitmap, then scaleBitmapToMaxSide, then
 * compressUriToJpeg, sampling first and recycling intermediate bitmaps to bound memory.
 */
package com.example.data.remote

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import com.example.R
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object ExternalServiceConnectors {

    private const val TAG = "ExternalConnectors"
    /**
     * Default bound for the longest image side in every helper below, shared by uploads and the AI
     * preparation path.
     */
    const val MAX_IMAGE_DIMENSION_PX = 1024
    /**
     * Passed to Bitmap.compress; compressUriToJpeg clamps any quality into 50..95.
     */
    const val IMAGE_JPEG_QUALITY = 80

    /**
     * Built on the first network call and reused by all three requests so they share one
     * connection pool; each call may wait up to 12 s to connect and 25 s per read or write.
     */
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .writeTimeout(25, TimeUnit.SECONDS)
            .followRedirects(true)
            .build()
    }

    private fun isValidHttpsEndpoint(url: String): Boolean {
        val clean = url.trim()
        return clean.startsWith("https://", ignoreCase = true) &&
            !clean.endsWith("_DEFAULT_VALUE") &&
            clean.length > 10
    }

    /**
     * Yields the trimmed token, or an empty string when it is blank or ends with the
     * _DEFAULT_VALUE suffix; callers treat empty as "send nothing".
     */
    private fun cleanSecretToken(raw: String): String =
        raw.trim().takeIf { it.isNotBlank() && !it.endsWith("_DEFAULT_VALUE") }.orEmpty()

    /**
     * Each probe is wrapped in runCatching, so a failing probe reads as "not ready" instead of
     * throwing to the caller.
     */
    fun inspectIntegrationsStatus(context: Context): ExternalIntegrationsStatus {
        val dbId = runCatching { context.getString(R.string.firestore_database_id) }.getOrDefault("")
        // Initializes Firebase when no app exists yet, then re-reads the app list, so a failed
        // initialization reports false.
        val firebaseAppsReady = runCatching {
            if (FirebaseApp.getApps(context.applicationContext).isEmpty()) {
                FirebaseApp.initializeApp(context.applicationContext)
            }
            FirebaseApp.getApps(context.applicationContext).isNotEmpty()
        }.getOrDefault(false)

        val signedIn = runCatching { FirebaseAuth.getInstance().currentUser != null }.getOrDefault(false)
        val googleWebIdRuntime = runCatching {
            // getIdentifier looks the resource up by name at runtime and returns 0 when it is
            // absent, which leaves the id empty and sign-in unconfigured.
            val resId = context.resources.getIdentifier(
                "default_web_client_id",
                "string",
                context.packageName
            )
            if (resId != 0) context.getString(resId).trim() else ""
        }.getOrDefault("")
        // No client id is fixed at build time, so the string resource decides.
        val googleClientId = "".trim().ifBlank { googleWebIdRuntime }
        val googleReady = googleClientId.isNotBlank()

        val fbAppId = "".trim()
        val facebookReady = fbAppId.isNotBlank()

        val gatewayReady = isValidHttpsEndpoint("PAYMENT_GATEWAY_URL_DEFAULT_VALUE")
        val stripeKey = "STRIPE_PUBLISHABLE_KEY_DEFAULT_VALUE".trim()
        // Only a key starting with one of the two publishable-key prefixes counts as configured.
        val stripeReady = stripeKey.startsWith("pk_test_") || stripeKey.startsWith("pk_live_")
        val emailReady = isValidHttpsEndpoint("EMAIL_WEBHOOK_URL_DEFAULT_VALUE")
        val mediaReady = isValidHttpsEndpoint("MEDIA_UPLOAD_URL_DEFAULT_VALUE")

        // Firebase readiness needs both an initialized app and a non-blank database id from
        // resources.
        return ExternalIntegrationsStatus(
            isFirebaseProvisioned = firebaseAppsReady && dbId.isNotBlank(),
            isFirebaseSignedIn = signedIn,
            isGoogleSignInReady = googleReady,
            isFacebookOAuthReady = facebookReady,
            isPaymentGatewayConfigured = gatewayReady,
            isStripePublishableKeyConfigured = stripeReady,
            isEmailWebhookConfigured = emailReady,
            isCloudMediaConfigured = mediaReady
        )
    }

    /**
     * Returns LocalFallback when no endpoint is set, CheckoutLaunched when the gateway answers
     * with an https checkout URL, DirectConfirmed for any other successful answer, and Error on
     * HTTP or network failure.
     */
    suspend fun requestPaymentCheckout(
        amountEur: Double,
        concept: String,
        referenceId: String,
        customerEmail: String,
        paymentChannel: String
    ): GatewayCheckoutResult = withContext(Dispatchers.IO) {
        val endpoint = "PAYMENT_GATEWAY_URL_DEFAULT_VALUE".trim()
        if (!isValidHttpsEndpoint(endpoint)) {
            return@withContext GatewayCheckoutResult.LocalFallback(
                "Pasarela remota no configurada (modo registro local seguro)."
            )
        }
        try {
            val body = JSONObject().apply {
                put("amountEur", amountEur)
                // Math.round on a Double yields a Long. For example, 19.99 * 100.0 is
                // 1998.9999999999998, which rounds to 1999 cents.
                put("amountCents", Math.round(amountEur * 100.0))
                put("currency", "EUR")
                // Caps field lengths (160, 128, 150 and 40 characters) before sending.
                put("concept", concept.take(160))
                put("referenceId", referenceId.take(128))
                put("customerEmail", customerEmail.trim().take(150))
                put("channel", paymentChannel.take(40))
                // The publishable key is added only when cleanSecretToken leaves something
                // non-empty.
                cleanSecretToken("STRIPE_PUBLISHABLE_KEY_DEFAULT_VALUE")
                    .takeIf { it.isNotBlank() }
                    ?.let { put("publishableKey", it) }
            }
            val request = Request.Builder()
                .url(endpoint)
                .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .addHeader("Accept", "application/json")
                .build()

            // execute blocks the thread, which is why the whole call runs on Dispatchers.IO; use
            // closes the response on every return path. The body is read before the status check,
            // and it may be null.
            httpClient.newCall(request).execute().use { resp ->
                val bodyStr = resp.body?.string()
                if (!resp.isSuccessful) {
                    return@withContext GatewayCheckoutResult.Error(
                        "La pasarela de pagos devolvió HTTP ${resp.code}."
                    )
                }
                // An empty or non-JSON body leaves json null, so every fallback applies: the id
                // becomes "TX-" plus referenceId, the checkout URL is empty, and the result is
                // DirectConfirmed.
                val json = runCatching { JSONObject(bodyStr ?: "") }.getOrNull()
                // Key precedence is transactionId, then paymentIntentId, then id; blank values are
                // skipped.
                val transactionId = json?.optString("transactionId")?.takeIf { it.isNotBlank() }
                    ?: json?.optString("paymentIntentId")?.takeIf { it.isNotBlank() }
                    ?: json?.optString("id")?.takeIf { it.isNotBlank() }
                    ?: "TX-$referenceId"
                val checkoutUrl = json?.optString("checkoutUrl")?.takeIf { it.isNotBlank() }
                    ?: json?.optString("url")?.takeIf { it.isNotBlank() }
                    ?: ""
                // The returned URL must pass the same HTTPS check as endpoints; a plain-http or
                // short URL falls through to DirectConfirmed.
                if (isValidHttpsEndpoint(checkoutUrl)) {
                    GatewayCheckoutResult.CheckoutLaunched(
                        transactionId = transactionId,
                        checkoutUrl = checkoutUrl,
                        summary = "Sesión de pago segura iniciada ($transactionId)."
                    )
                } else {
                    GatewayCheckoutResult.DirectConfirmed(
                        transactionId = transactionId,
                        summary = "Operación autorizada por pasarela ($transactionId)."
                    )
                }
            }
        } catch (c: CancellationException) {
            // Rethrown so that coroutine cancellation propagates instead of being reported as a
            // gateway Error by the catch-all below.
            throw c
        } catch (t: Throwable) {
            // Timeouts, IO errors and any other throwable become an Error whose message carries
            // the localized exception text.
            Log.w(TAG, "Payment gateway call failed: ${t.message}")
            GatewayCheckoutResult.Error(
                "No se pudo conectar con la pasarela de pagos: ${t.localizedMessage ?: "error de red"}"
            )
        }
    }

    /**
     * success is true only for a 2xx response. Every other path returns false with a message that
     * steers the user to manual sending.
     */
    suspend fun sendTransactionalEmail(
        toEmail: String,
        toName: String,
        subject: String,
        textBody: String,
        otpCode: String? = null,
        category: String = "PASSWORD_RECOVERY"
    ): CloudEmailDispatchResult = withContext(Dispatchers.IO) {
        val endpoint = "EMAIL_WEBHOOK_URL_DEFAULT_VALUE".trim()
        if (!isValidHttpsEndpoint(endpoint)) {
            return@withContext CloudEmailDispatchResult(
                sentViaCloud = false,
                message = "Webhook de correo no configurado; usando cliente de correo del dispositivo."
            )
        }
        try {
            val body = JSONObject().apply {
                put("to", toEmail.trim())
                put("toName", toName.trim())
                put("subject", subject.take(200))
                put("text", textBody.take(4000))
                put("category", category)
                // The OTP field is sent only when a non-blank code is given.
                otpCode?.takeIf { it.isNotBlank() }?.let { put("otpCode", it) }
            }
            val requestBuilder = Request.Builder()
                .url(endpoint)
                .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .addHeader("Accept", "application/json")
            // The Bearer header is attached only when a usable token remains after cleaning.
            cleanSecretToken("EMAIL_SERVICE_TOKEN_DEFAULT_VALUE")
                .takeIf { it.isNotBlank() }
                ?.let { requestBuilder.addHeader("Authorization", "Bearer $it") }

            httpClient.newCall(requestBuilder.build()).execute().use { resp ->
                if (resp.isSuccessful) {
                    CloudEmailDispatchResult(
                        sentViaCloud = true,
                        message = "Correo enviado automáticamente a $toEmail."
                    )
                } else {
                    CloudEmailDispatchResult(
                        sentViaCloud = false,
                        message = "El servidor de correo respondió HTTP ${resp.code}; usa el envío manual."
                    )
                }
            }
        } catch (c: CancellationException) {
            throw c
        } catch (t: Throwable) {
            Log.w(TAG, "Email webhook call failed: ${t.message}")
            CloudEmailDispatchResult(
                sentViaCloud = false,
                message = "Sin conexión al servidor de correo; puedes abrir tu app de email."
            )
        }
    }

    /**
     * Sube una imagen a la nube cuando el endpoint multimedia está configurado.
     * La imagen se reduce a 1024 px en JPEG 80 % y se envía como multipart/form-data.
     * Devuelve la URL remota recibida o, si no la hay, el URI original.
     */
    suspend fun uploadImageUriIfConfigured(
        context: Context,
        uriString: String,
        folder: String = "soluhogar_media"
    ): String = withContext(Dispatchers.IO) {
        val endpoint = "MEDIA_UPLOAD_URL_DEFAULT_VALUE".trim()
        // A URI that already starts with https is returned unchanged rather than uploaded again.
        if (!isValidHttpsEndpoint(endpoint) || uriString.startsWith("https://", ignoreCase = true)) {
            return@withContext uriString
        }
        try {
            val uri = Uri.parse(uriString)
            // When decoding or compression fails, the original URI string is returned instead of
            // an error.
            val jpeg = compressUriToJpeg(
                context = context,
                uri = uri,
                maxSidePx = MAX_IMAGE_DIMENSION_PX,
                quality = IMAGE_JPEG_QUALITY
            ) ?: return@withContext uriString

            // The name comes from the millisecond clock, so two uploads in the same millisecond
            // share a file name.
            val fileName = "soluhogar_${System.currentTimeMillis()}.jpg"
            val multipart = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("folder", folder)
                .addFormDataPart(
                    "file",
                    fileName,
                    jpeg.toRequestBody("image/jpeg".toMediaType())
                )
                .build()

            val requestBuilder = Request.Builder()
                .url(endpoint)
                .post(multipart)
                .addHeader("Accept", "application/json")
            cleanSecretToken("MEDIA_UPLOAD_TOKEN_DEFAULT_VALUE")
                .takeIf { it.isNotBlank() }
                ?.let { requestBuilder.addHeader("Authorization", "Bearer $it") }

            httpClient.newCall(requestBuilder.build()).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext uriString
                // Checks url, then publicUrl, then downloadUrl; each must pass the HTTPS check,
                // otherwise the original URI is returned.
                val parsed = runCatching { JSONObject(resp.body?.string().orEmpty()) }.getOrNull()
                parsed?.optString("url")?.takeIf { isValidHttpsEndpoint(it) }
                    ?: parsed?.optString("publicUrl")?.takeIf { isValidHttpsEndpoint(it) }
                    ?: parsed?.optString("downloadUrl")?.takeIf { isValidHttpsEndpoint(it) }
                    ?: uriString
            }
        } catch (c: CancellationException) {
            throw c
        } catch (t: Throwable) {
            Log.w(TAG, "Cloud media upload skipped: ${t.message}")
            // Any failure yields the original URI, so callers always receive a usable reference.
            uriString
        }
    }

    // ── Procesamiento multimedia: decodificación a 1024 px + compresión JPEG 80 % ──

    /**
     * Redimensiona una imagen a un máximo de [maxSidePx] px por lado y la recomprime en JPEG.
     * Garantiza escudo OOM con decodificación escalada y reciclado explícito de bitmaps.
     */
    internal fun compressUriToJpeg(
        context: Context,
        uri: Uri,
        maxSidePx: Int = MAX_IMAGE_DIMENSION_PX,
        quality: Int = IMAGE_JPEG_QUALITY
    ): ByteArray? {
        // A null from decoding propagates as null, with no compression attempt.
        val scaled = decodeScaledBitmap(context, uri, maxSidePx) ?: return null
        return try {
            ByteArrayOutputStream().use { out ->
                scaled.compress(Bitmap.CompressFormat.JPEG, quality.coerceIn(50, 95), out)
                out.toByteArray()
            }
        } catch (oom: OutOfMemoryError) {
            Log.w(TAG, "OOM compressing 1024px JPEG safely aborted", oom)
            null
        } catch (t: Throwable) {
            Log.w(TAG, "Media compression skipped: ${t.message}")
            null
        } finally {
            // Runs on every path; the JPEG bytes are already copied into the array, so the bitmap
            // is not needed afterwards.
            runCatching { scaled.recycle() }
        }
    }

    /**
     * Bitmap acotado a [maxSidePx] px tras pasar por JPEG 80 % en memoria,
     * o decodificado directamente a escala si la compresión falla. Pensado para análisis IA.
     */
    internal fun prepareBitmap1024ForAi(
        context: Context,
        uri: Uri,
        maxSidePx: Int = MAX_IMAGE_DIMENSION_PX
    ): Bitmap? {
        // compressUriToJpeg recycles its own bitmap, so the result is a fresh decode of the JPEG
        // bytes. When compression yields null, the image is decoded directly at scale instead.
        val jpeg = compressUriToJpeg(context, uri, maxSidePx, IMAGE_JPEG_QUALITY)
            ?: return decodeScaledBitmap(context, uri, maxSidePx)
        return try {
            BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        } catch (oom: OutOfMemoryError) {
            Log.w(TAG, "OOM decoding AI 1024px bitmap safely aborted", oom)
            null
        } catch (t: Throwable) {
            Log.w(TAG, "AI bitmap decode skipped: ${t.message}")
            null
        }
    }

    /**
     * Decodifica un URI con muestreo previo (insampling) para no superar memoria y acota el lado mayor a [maxSidePx].
     */
    internal fun decodeScaledBitmap(
        context: Context,
        uri: Uri,
        maxSidePx: Int = MAX_IMAGE_DIMENSION_PX
    ): Bitmap? {
        val resolver = context.contentResolver
        // Bounds below 64 px are raised to 64.
        val limit = maxSidePx.coerceAtLeast(64)
        try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // With inJustDecodeBounds the decoder only fills in the size and returns null.
            val boundsStream = resolver.openInputStream(uri) ?: return null
            boundsStream.use { BitmapFactory.decodeStream(it, null, bounds) }
            val rawWidth = bounds.outWidth
            val rawHeight = bounds.outHeight
            // Non-positive dimensions mean the bounds pass could not read an image, so there is
            // nothing to decode.
            if (rawWidth <= 0 || rawHeight <= 0) return null

            // Doubles the sample size until both sides are within twice the limit. For example,
            // 4000x3000 with limit 1024: 4000 > 2048 gives 2, then 2000 and 1500 fit, so the
            // decode is about 2000x1500. scaleBitmapToMaxSide then brings it to the exact bound.
            var inSampleSize = 1
            while (rawWidth / inSampleSize > limit * 2 || rawHeight / inSampleSize > limit * 2) {
                inSampleSize *= 2
            }

            val decodeOptions = BitmapFactory.Options().apply {
                this.inSampleSize = inSampleSize
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            // A second stream is opened because the bounds pass consumed the first one.
            val sampled = resolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, decodeOptions)
            } ?: return null
            val scaled = scaleBitmapToMaxSide(sampled, limit)
            // scaleBitmapToMaxSide returns the same instance when no scaling was needed, so the
            // sampled bitmap is recycled only when a new one replaced it.
            if (scaled !== sampled) runCatching { sampled.recycle() }
            return scaled
        } catch (oom: OutOfMemoryError) {
            Log.w(TAG, "OOM decoding 1024px media URI safely aborted", oom)
            return null
        } catch (t: Throwable) {
            Log.w(TAG, "Media decode skipped: ${t.message}")
            return null
        }
    }

    /**
     * Keeps the aspect ratio while fitting the longest side to the limit. For example, 2000x1500
     * with limit 1024 gives a ratio of 0.512 and a 1024x768 bitmap. Sizes are clamped to 1..limit
     * so rounding can neither exceed the bound nor reach zero, and bilinear filtering is
     * requested.
     */
    internal fun scaleBitmapToMaxSide(bitmap: Bitmap, maxSidePx: Int = MAX_IMAGE_DIMENSION_PX): Bitmap {
        val limit = maxSidePx.coerceAtLeast(64)
        val w = bitmap.width
        val h = bitmap.height
        val maxSide = maxOf(w, h).coerceAtLeast(1)
        if (maxSide <= limit) return bitmap
        val ratio = limit.toFloat() / maxSide.toFloat()
        val newW = (w * ratio).roundToInt().coerceIn(1, limit)
        val newH = (h * ratio).roundToInt().coerceIn(1, limit)
        return Bitmap.createScaledBitmap(bitmap, newW, newH, true)
    }
}

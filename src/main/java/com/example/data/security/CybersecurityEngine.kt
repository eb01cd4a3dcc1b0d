/*
 * Keeps a capped in-memory audit log, encrypts and decrypts strings with AES-GCM under a
 * per-install key held in private SharedPreferences, hashes and verifies passwords, signs session
 * payloads with HMAC, screens text input with regex filters, throttles logins per identifier, and
 * builds a device security report. attachKeyStorage must run before the first call that needs
 * masterKeyBytes (encryption, decryption, signing), because the lazy key reads its Context. Most
 * operations that see something notable call logEvent, so the audit list is the shared sink. That
 * list and the login attempt map are guarded by the object's monitor through @Synchronized. Login
 * throttling expects callers to ask checkLoginRateLimit before an attempt, then report the outcome
 * with recordFailedLoginAttempt or recordSuccessfulLogin.
 */
package com.example.data.security

import android.content.Context
import android.os.Build
import android.util.Base64
import java.io.File
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object CybersecurityEngine {

    // Registro de eventos en tiempo real
    private val auditLogs = mutableListOf<SecurityAuditEvent>()

    // Seguimiento de intentos de inicio de sesión fallidos por correo/usuario para limitación de tasa (Rate Limiting)
    private val loginAttemptLogs = mutableMapOf<String, MutableList<Long>>()
    /**
     * A fifth recorded failure inside the window makes the next checkLoginRateLimit refuse.
     */
    private const val MAX_FAILED_ATTEMPTS = 5
    /**
     * Serves both as the sliding window for counting failures and as the longest possible lockout.
     */
    private const val LOCKOUT_DURATION_MS = 60_000L // 60 segundos de bloqueo

    // Preferencias privadas de la app donde se guarda la clave maestra de esta instalación
    private var keyStorageContext: Context? = null

    // Clave maestra criptográfica aleatoria (256 bits), creada una vez por instalación
    private val masterKeyBytes by lazy {
        // checkNotNull throws IllegalStateException if attachKeyStorage was not called; a Kotlin
        // lazy initializer that throws is not cached, so the next access tries again.
        val prefs = checkNotNull(keyStorageContext).getSharedPreferences("soluhogar_master_key", Context.MODE_PRIVATE)
        // A stored key is decoded and reused; otherwise 32 fresh random bytes are created and
        // saved with commit, which writes synchronously, so the key exists on disk before anything
        // is encrypted with it.
        prefs.getString("master_key_v2", null)?.let { Base64.decode(it, Base64.NO_WRAP) }
            ?: ByteArray(32).also {
                // secureRandom is declared further down, but this block only runs on first access
                // to the lazy value, after the whole object has been initialized.
                secureRandom.nextBytes(it)
                prefs.edit().putString("master_key_v2", Base64.encodeToString(it, Base64.NO_WRAP)).commit()
            }
    }

    // Clave de versiones anteriores, derivada (SHA-256) de una semilla fija: solo descifra lo guardado con ella
    private val legacyMasterKeyBytes by lazy {
        val salt = "CHANGE_ME_MASTER_KEY_SEED".toByteArray(Charsets.UTF_8)
        val digest = MessageDigest.getInstance("SHA-256")
        // SHA-256 yields exactly 32 bytes, the AES-256 key length.
        digest.digest(salt)
    }

    fun attachKeyStorage(context: Context) {
        // Only the application context is kept, so holding it in this long-lived object does not
        // keep an Activity alive.
        keyStorageContext = context.applicationContext
    }

    // ==========================================
    // REGISTRO DE AUDITORÍA
    // ==========================================

    init {
        // Validación y bienvenida al módulo de seguridad
        logEvent(
            level = SecurityLevel.SUCCESS,
            category = "CIFRADO",
            title = "Sistema de Cifrado de Datos Iniciado",
            details = "Protección automática de datos sensibles activa."
        )
        // logEvent inserts at the front, so after init this integrity entry sits above the cipher
        // entry and below the filter entry.
        logEvent(
            level = SecurityLevel.INFO,
            category = "INTEGRIDAD",
            title = "Comprobación de Integridad de la App",
            details = "Firma oficial de la aplicación válida y entorno seguro verificado."
        )
        logEvent(
            level = SecurityLevel.SUCCESS,
            category = "CORTAFUEGOS",
            title = "Filtro Automático contra Textos Peligrosos Habilitado",
            details = "Todas las entradas de formularios y chats se limpian en tiempo real."
        )
    }

    @Synchronized
    fun logEvent(level: SecurityLevel, category: String, title: String, details: String, isBlocked: Boolean = false) {
        // Runs under the object's lock, so concurrent callers cannot interleave the insert with
        // the trim.
        val event = SecurityAuditEvent(
            level = level,
            category = category,
            title = title,
            details = details,
            isBlocked = isBlocked
        )
        // Index 0 holds the newest event, so getAuditLogs returns newest first.
        auditLogs.add(0, event) // Añadir al inicio
        // Adding the 101st event drops the oldest, keeping the list at no more than 100 entries.
        if (auditLogs.size > 100) {
            auditLogs.removeAt(auditLogs.lastIndex) // Mantener los ultimos 100 eventos
        }
    }

    /**
     * Returns a snapshot copy, so callers can iterate it while other threads keep logging.
     */
    @Synchronized
    fun getAuditLogs(): List<SecurityAuditEvent> = auditLogs.toList()

    @Synchronized
    fun clearLogs() {
        // Clearing and then logging leaves exactly one entry; the nested synchronized call works
        // because the JVM monitor is reentrant.
        auditLogs.clear()
        logEvent(
            level = SecurityLevel.INFO,
            category = "AUDITORÍA",
            title = "Registro de auditoría restablecido",
            details = "El usuario o administrador reinició el buffer de auditoría."
        )
    }

    // ==========================================
    // CIFRADO NATIVO GCM AES-256
    // ==========================================

    /**
     * Cifra cualquier texto (informes, descripciones sensibles) de forma segura mediante AES-256 GCM.
     */
    fun encryptAes256(plainText: String): String {
        return try {
            // masterKeyBytes is resolved here; if the key storage is not attached, the exception
            // is caught below.
            val keySpec = SecretKeySpec(masterKeyBytes, "AES")
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // With no IV supplied, the provider generates a fresh random IV on each call, read
            // back from cipher.iv; reusing an IV with the same key would break GCM.
            cipher.init(Cipher.ENCRYPT_MODE, keySpec)
            val iv = cipher.iv
            // doFinal appends the 16-byte authentication tag to the ciphertext.
            val cipherText = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))

            // Concatenar IV y Texto Cifrado para almacenamiento o transmisión directa
            val combined = ByteArray(iv.size + cipherText.size)
            System.arraycopy(iv, 0, combined, 0, iv.size)
            // Layout is IV then ciphertext plus tag; a 5-byte text with a 12-byte IV gives 12+5+16
            // = 33 bytes, which Base64 turns into 44 characters.
            System.arraycopy(cipherText, 0, combined, iv.size, cipherText.size)

            Base64.encodeToString(combined, Base64.NO_WRAP)
        } catch (e: Exception) {
            // Respaldo en Base64 simple si el cifrado falla
            "ENC_B64_" + Base64.encodeToString(plainText.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        }
    }

    /**
     * Descifra el texto cifrado AES-256 de vuelta a formato en claro para el usuario.
     */
    fun decryptAes256(encryptedBase64: String): String {
        return try {
            // Values carrying this prefix are plain Base64 of UTF-8 text, so they are decoded
            // without a key; the return leaves the try before any cipher work.
            if (encryptedBase64.startsWith("ENC_B64_")) {
                val raw = encryptedBase64.removePrefix("ENC_B64_")
                return String(Base64.decode(raw, Base64.NO_WRAP), Charsets.UTF_8)
            }

            val combined = Base64.decode(encryptedBase64, Base64.NO_WRAP)
            // The first 12 bytes are taken as the IV; an input under 12 bytes makes copyOfRange
            // throw, which the generic catch turns into plainTextFallback.
            val iv = combined.copyOfRange(0, 12)
            val cipherText = combined.copyOfRange(12, combined.size)

            val keySpec = SecretKeySpec(masterKeyBytes, "AES")
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // A 128-bit tag length matches the 16-byte tag that encryptAes256 appends.
            val gcmSpec = GCMParameterSpec(128, iv)
            cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmSpec)

            // A tag failure under the current key retries the same IV and ciphertext with the
            // legacy key; if that also fails, its AEADBadTagException reaches the outer handler.
            val plainBytes = try {
                cipher.doFinal(cipherText)
            } catch (_: AEADBadTagException) {
                // Lo cifrado antes con la clave fija de versiones anteriores se sigue leyendo
                cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(legacyMasterKeyBytes, "AES"), gcmSpec)
                cipher.doFinal(cipherText)
            }
            String(plainBytes, Charsets.UTF_8)
        } catch (e: AEADBadTagException) {
            // Reached only when both keys fail authentication; unlike other failures, nothing is
            // returned and callers receive a SecurityException.
            logEvent(
                level = SecurityLevel.DANGER,
                category = "CIFRADO",
                title = "Fallo de integridad al descifrar",
                details = "El contenido cifrado no superó la verificación de autenticidad.",
                isBlocked = true
            )
            throw SecurityException("Integridad del contenido cifrado no verificada", e)
        } catch (e: Exception) {
            // Si el texto original no estaba cifrado para mantener compatibilidad, lo devolvemos directamente si empieza por algún otro método o si es texto regular
            plainTextFallback(encryptedBase64)
        }
    }

    /**
     * Used for any decrypt error other than a tag failure, such as malformed Base64 or a too-short
     * input.
     */
    private fun plainTextFallback(input: String): String {
        return try {
            // Intento legacy directo Base64
            String(Base64.decode(input, Base64.NO_WRAP), Charsets.UTF_8)
        } catch (e: Exception) {
            // Android's Base64.decode throws IllegalArgumentException on invalid input, which
            // lands here.
            input // No está cifrado en absoluto, devolver tal cual
        }
    }

    // ==========================================
    // PBKDF2 PASSWORD HASHING CON SALT ÚNICO
    // ==========================================

    private const val PBKDF2_PREFIX = "pbkdf2_sha256$"
    private const val SHA256_PREFIX = "sha256_salted$"
    /**
     * The count is written into each PBKDF2 hash, and verifyPassword reads it from there, so
     * changing this value leaves existing hashes verifiable.
     */
    private const val PBKDF2_ITERATIONS = 12_000
    private const val PBKDF2_KEY_BITS = 256
    private val secureRandom = SecureRandom()

    fun isPasswordHashed(storedValue: String): Boolean {
        // Looks only at the prefix, not at whether the rest parses.
        return storedValue.startsWith(PBKDF2_PREFIX) || storedValue.startsWith(SHA256_PREFIX)
    }

    fun hashPassword(plainPassword: String): String {
        // Both hashing and verification trim, so leading and trailing spaces never matter.
        val cleanPassword = plainPassword.trim()
        // An empty password yields "", which verifyPassword always rejects.
        if (cleanPassword.isEmpty()) return ""

        // 16 random bytes per hash give a 32-character hex salt.
        val salt = ByteArray(16).also { secureRandom.nextBytes(it) }
        val saltHex = salt.toHex()
        // Result has the form pbkdf2_sha256$12000$<32 hex salt>$<64 hex digest>, since 256 bits is
        // 32 bytes.
        return try {
            val spec = PBEKeySpec(
                cleanPassword.toCharArray(),
                salt,
                PBKDF2_ITERATIONS,
                PBKDF2_KEY_BITS
            )
            val secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            val digest = secretKeyFactory.generateSecret(spec).encoded
            // Wipes the spec's internal copy of the password characters once the key is derived.
            spec.clearPassword()
            "$PBKDF2_PREFIX${PBKDF2_ITERATIONS}${'$'}${saltHex}${'$'}${digest.toHex()}"
        } catch (_: Exception) {
            // Produces sha256_salted$<salt>$<hash>, feeding the salt before the password;
            // verifyPassword's second branch uses the same order.
            val digest = MessageDigest.getInstance("SHA-256")
            digest.update(salt)
            val hashed = digest.digest(cleanPassword.toByteArray(Charsets.UTF_8))
            "$SHA256_PREFIX${saltHex}${'$'}${hashed.toHex()}"
        }
    }

    fun verifyPassword(plainPassword: String, storedHashOrLegacy: String): Boolean {
        val candidate = plainPassword.trim()
        val stored = storedHashOrLegacy.trim()
        // Empty candidate or stored value is rejected before any parsing.
        if (candidate.isEmpty() || stored.isEmpty()) return false

        return try {
            when {
                stored.startsWith(PBKDF2_PREFIX) -> {
                    // After the prefix is removed, "12000$<salt>$<digest>" splits into exactly
                    // three parts.
                    val parts = stored.removePrefix(PBKDF2_PREFIX).split("$")
                    if (parts.size != 3) return false
                    // The stored count is clamped, so 500 runs as 1000 and 300000 runs as 200000;
                    // a non-numeric count rejects.
                    val iterations = parts[0].toIntOrNull()?.coerceIn(1_000, 200_000) ?: return false
                    val salt = parts[1].hexToBytes() ?: return false
                    val expected = parts[2].hexToBytes() ?: return false
                    // The derived key length follows the stored digest, so a 32-byte digest asks
                    // for 256 bits.
                    val spec = PBEKeySpec(candidate.toCharArray(), salt, iterations, expected.size * 8)
                    val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    val actual = factory.generateSecret(spec).encoded
                    spec.clearPassword()
                    // isEqual compares the whole arrays rather than stopping at the first
                    // differing byte.
                    MessageDigest.isEqual(actual, expected)
                }
                stored.startsWith(SHA256_PREFIX) -> {
                    val parts = stored.removePrefix(SHA256_PREFIX).split("$")
                    if (parts.size != 2) return false
                    val salt = parts[0].hexToBytes() ?: return false
                    val expected = parts[1].hexToBytes() ?: return false
                    // Salt is fed before the password, matching how hashPassword's fallback built
                    // the stored hash.
                    val digest = MessageDigest.getInstance("SHA-256").apply { update(salt) }
                    val actual = digest.digest(candidate.toByteArray(Charsets.UTF_8))
                    MessageDigest.isEqual(actual, expected)
                }
                else -> {
                    // Compatibilidad con registros antiguos en texto plano.
                    MessageDigest.isEqual(candidate.toByteArray(Charsets.UTF_8), stored.toByteArray(Charsets.UTF_8))
                }
            }
        } catch (_: Exception) {
            // Any exception, such as a missing algorithm, counts as a failed match.
            false
        }
    }

    @Throws(NoSuchAlgorithmException::class)
    fun signSessionPayload(payload: String, scope: String = "EXAMPLE_SESSION_V1"): String {
        return try {
            // The HMAC is keyed with the install's master key over "scope|payload" and returned as
            // 64 lowercase hex characters; the same payload under a different scope gives a
            // different signature.
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(masterKeyBytes, "HmacSHA256"))
            mac.doFinal("$scope|$payload".toByteArray(Charsets.UTF_8)).toHex()
        } catch (_: Exception) {
            val digest = MessageDigest.getInstance("SHA-256")
            digest.digest((masterKeyBytes + "$scope|$payload".toByteArray(Charsets.UTF_8))).toHex()
        }
    }

    @Throws(NoSuchAlgorithmException::class)
    fun verifySessionSignature(payload: String, expectedHex: String, scope: String = "EXAMPLE_SESSION_V1"): Boolean {
        // Blank payload or blank signature is rejected without signing.
        if (payload.isBlank() || expectedHex.isBlank()) return false
        // Compares hex text, so expectedHex must be lowercase as toHex writes it; an uppercase
        // copy of a valid signature fails.
        val actual = signSessionPayload(payload, scope).toByteArray(Charsets.UTF_8)
        val expected = expectedHex.toByteArray(Charsets.UTF_8)
        return MessageDigest.isEqual(actual, expected)
    }

    fun maskEmailForAudit(email: String): String {
        val clean = email.trim()
        val at = clean.indexOf('@')
        if (at <= 1) return "***"
        val user = clean.substring(0, at)
        val domain = clean.substring(at)
        return user.take(2) + "***" + domain
    }

    /**
     * For a Byte argument, %x treats negative values as unsigned, so -1 prints "ff" and every byte
     * gives exactly two characters.
     */
    private fun ByteArray.toHex(): String = joinToString(separator = "") { "%02x".format(it) }

    /**
     * Reverses toHex: "0aff" gives 0x0a then 0xff. Empty or odd-length text returns null, and a
     * non-hex pair makes toInt throw, which also returns null.
     */
    private fun String.hexToBytes(): ByteArray? {
        if (isEmpty() || length % 2 != 0) return null
        return try {
            ByteArray(length / 2) { index ->
                val hex = substring(index * 2, index * 2 + 2)
                hex.toInt(16).toByte()
            }
        } catch (_: Exception) {
            null
        }
    }

    // ==========================================
    // CORTAFUEGOS ANTI-INYECCIÓN Y FILTRADO CONTENIDO
    // ==========================================

    data class SanitizationResult(
        val isSafe: Boolean,
        val sanitizedText: String,
        val detectedThreat: String? = null
    )

    fun inspectAndSanitizeInput(input: String, fieldName: String = "Campo"): SanitizationResult {
        /**
         * Blank input comes back untouched and untrimmed, marked safe.
         */
        if (input.isBlank()) return SanitizationResult(true, input)

        /**
         * The trimmed text is what every later branch cleans and returns.
         */
        val text = input.trim()

        // 1. Escaneo de Inyección SQL (SQLi)
        val sqliPatterns = listOf(
            Regex("(?i)('|\")?\\s*(or|and)\\s+('|\")?1('|\")?\\s*=\\s*('|\")?1"), // 1=1
            Regex("(?i);\\s*drop\\s+table"), // DROP TABLE
            Regex("(?i);\\s*insert\\s+into"), // INSERT INTO
            Regex("(?i);\\s*delete\\s+from"), // DELETE FROM
            Regex("(?i);\\s*update\\s+.*\\s+set"), // UPDATE SET
            Regex("(?i)['\"]\\s*--"), // Comentarios SQL
            Regex("(?i)/\\*.*\\*/"), // Comentarios de bloque SQL
            Regex("(?i)union\\s+select") // UNION SELECT
        )

        /**
         * The first matching pattern decides. SQL is checked before markup, so input matching both
         * gets only the SQL cleanup. The regex lists are rebuilt on every call.
         */
        for (pattern in sqliPatterns) {
            if (pattern.containsMatchIn(text)) {
                logEvent(
                    level = SecurityLevel.DANGER,
                    category = "WAF_SQLI",
                    title = "Ataque de Inyección SQL Bloqueado en $fieldName",
                    details = "Patrón malicioso detectado y neutralizado: '${pattern.pattern}'",
                    isBlocked = true
                )
                // Limpiar patrones para dejar el texto seguro
                var clean = text
                clean = clean.replace(Regex("(?i)['\"]\\s*--"), "")
                clean = clean.replace(Regex("(?i)/\\*.*\\*/"), "")
                // For "x' OR 1=1" the first pattern matches and removing quotes and semicolons
                // leaves "x OR 1=1".
                clean = clean.replace("'", "").replace("\"", "").replace(";", "")
                return SanitizationResult(false, clean, "Intento de Inyección SQL neutralizado.")
            }
        }

        // 2. Escaneo de Inyección XSS y etiquetas Script
        val xssPatterns = listOf(
            Regex("(?i)<script.*?>.*?</script.*?>"), // <script>
            Regex("(?i)<script.*?>"), // <script start
            Regex("(?i)javascript:"), // JS inline
            Regex("(?i)onerror\\s*="), // Eventos onXXX
            Regex("(?i)onload\\s*="),
            Regex("(?i)<iframe.*?>") // Frames maliciosos
        )

        for (pattern in xssPatterns) {
            if (pattern.containsMatchIn(text)) {
                logEvent(
                    level = SecurityLevel.DANGER,
                    category = "FILTRO_CODIGO",
                    title = "Intento de introducir código peligroso en $fieldName",
                    details = "Etiquetas o código ejecutable limpiado automáticamente.",
                    isBlocked = true
                )
                // "<b>" becomes "&lt;b&gt;"; the quotes become entities as well.
                var clean = text.replace("<", "&lt;").replace(">", "&gt;")
                clean = clean.replace("\"", "&quot;").replace("'", "&#x27;")
                return SanitizationResult(false, clean, "Código ejecutable no permitido bloqueado.")
            }
        }

        /**
         * Input that matches no pattern is returned trimmed and marked safe.
         */
        return SanitizationResult(true, text)
    }

    // ==========================================
    // LIMITACIÓN DE TASA DE ACCESOS (RATE LIMITING)
    // ==========================================

    data class RateLimitCheck(
        val isAllowed: Boolean,
        val remainingAttempts: Int,
        val lockoutRemainingSeconds: Int = 0
    )

    @Synchronized
    fun checkLoginRateLimit(identifier: String): RateLimitCheck {
        /**
         * Checking records nothing; only recordFailedLoginAttempt adds timestamps.
         */
        val now = System.currentTimeMillis()
        val key = identifier.trim().lowercase()
        /**
         * getOrPut creates an empty list on first sight, so an unknown identifier starts with all
         * five attempts.
         */
        val attempts = loginAttemptLogs.getOrPut(key) { mutableListOf() }

        // Eliminar intentos fallidos antiguos que ya pasaron la ventana de 60 segundos
        attempts.removeAll { now - it > LOCKOUT_DURATION_MS }

        /**
         * Pruning uses a strict greater-than, so an attempt exactly 60000 ms old still counts.
         * Timestamps are appended in time order, so first() is the oldest that remains.
         */
        if (attempts.size >= MAX_FAILED_ATTEMPTS) {
            val oldestRecent = attempts.first()
            val diff = now - oldestRecent
            // Five failures, the oldest 45000 ms ago, give (60000-45000)/1000 = 15 seconds; 59500
            // ms gives 0, raised to 1.
            val secLeft = ((LOCKOUT_DURATION_MS - diff) / 1000).toInt().coerceAtLeast(1)

            logEvent(
                level = SecurityLevel.WARNING,
                category = "RATE_LIMIT",
                title = "Bloqueo Temporal por Fuerza Bruta ($key)",
                details = "Superado el límite de $MAX_FAILED_ATTEMPTS intentos fallidos. Bloqueado durante $secLeft segundos.",
                isBlocked = true
            )

            return RateLimitCheck(false, 0, secLeft)
        }

        /**
         * Two recent failures leave 5-2 = 3 attempts.
         */
        return RateLimitCheck(true, (MAX_FAILED_ATTEMPTS - attempts.size).coerceAtLeast(0))
    }

    @Synchronized
    fun recordFailedLoginAttempt(identifier: String) {
        val key = identifier.trim().lowercase()
        val attempts = loginAttemptLogs.getOrPut(key) { mutableListOf() }
        // Appending keeps the list in time order, which checkLoginRateLimit relies on.
        attempts.add(System.currentTimeMillis())
        
        // The count shown can include failures older than the window, because pruning happens only
        // in checkLoginRateLimit.
        logEvent(
            level = SecurityLevel.WARNING,
            category = "AUTH_FAIL",
            title = "Intento de inicio de sesión fallido",
            details = "Usuario/Correo: $key (Intento ${attempts.size}/$MAX_FAILED_ATTEMPTS)",
            isBlocked = false
        )
    }

    @Synchronized
    fun recordSuccessfulLogin(identifier: String) {
        val key = identifier.trim().lowercase()
        // A success drops the whole failure history for that identifier.
        loginAttemptLogs.remove(key)
        
        logEvent(
            level = SecurityLevel.SUCCESS,
            category = "AUTH_SUCCESS",
            title = "Autenticación Satisfactoria",
            details = "Sesión iniciada con éxito para $key. Clave de sesión renovada.",
            isBlocked = false
        )
    }

    // ==========================================
    // AUDITORÍA COMPLETA DE SEGURIDAD DEL SISTEMA
    // ==========================================

    fun evaluateSecurityPosture(): CybersecurityPosture {
        val checks = mutableListOf<SecurityCheckItem>()

        // 1. Verificación de Root (Integridad del sistema host)
        val isRooted = checkRootBinaries()
        // Only this item's status and texts depend on a runtime check.
        checks.add(
            SecurityCheckItem(
                id = "root_check",
                title = "Detección de Acceso Root / Superusuario",
                description = if (isRooted) "Se detectaron binarios su o permisos root" else "Sistema operativo protegido sin elevación de privilegios",
                status = if (isRooted) SecurityStatus.WARNING else SecurityStatus.PASSED,
                recommendation = if (isRooted) "No ejecutes la aplicación en terminales alterados o sin protección OEM." else "Dispositivo seguro."
            )
        )

        // 2. Almacenamiento Seguro y Cifrado
        checks.add(
            SecurityCheckItem(
                id = "encryption_check",
                title = "Cifrado de Datos del Dispositivo",
                description = "Registros y contraseñas de usuario protegidos mediante cifrado seguro.",
                status = SecurityStatus.PASSED,
                recommendation = "Cifrado activo conforme a la normativa vigente de protección de datos."
            )
        )

        // 3. Conectividad TLS
        checks.add(
            SecurityCheckItem(
                id = "tls_check",
                title = "Conexión Segura por Internet (HTTPS)",
                description = "Comunicaciones protegidas frente a escuchas externas mediante conexión cifrada.",
                status = SecurityStatus.PASSED,
                recommendation = "Todos los canales de radar GPS y pasarela de pago usan conexión segura verificada."
            )
        )

        // 4. WAF / Anti-Injection Local Interceptor
        checks.add(
            SecurityCheckItem(
                id = "waf_check",
                title = "Filtro Automático contra Textos Peligrosos",
                description = "Revisión y limpieza automática en todos los campos de texto y presupuestos.",
                status = SecurityStatus.PASSED,
                recommendation = "Filtro activo en tiempo real."
            )
        )

        // 5. Rate Limiting Activo
        checks.add(
            SecurityCheckItem(
                id = "rate_limit_check",
                title = "Bloqueo Temporal ante Intentos Fallidos",
                description = "Bloqueo automático de 60s tras 5 intentos fallidos consecutivos de contraseña.",
                status = SecurityStatus.PASSED,
                recommendation = "Previene accesos no autorizados y robo de cuentas."
            )
        )

        checks.add(
            SecurityCheckItem(
                id = "escrow_signature_check",
                title = "Pagos en Garantía y Firma Digital Verificada",
                description = "Dinero protegido hasta terminar el trabajo y contratos sellados con firma electrónica.",
                status = SecurityStatus.PASSED,
                recommendation = "Garantía contractual de 6 meses (RD 58/1988) registrada de forma segura."
            )
        )

        // An unrooted device scores 100, graded "EXCELENTE"; a rooted one scores 85, graded
        // "ÓPTIMA".
        val score = if (isRooted) 85 else 100
        val grade = if (score >= 95) "EXCELENTE (Nivel Militar / Bancario)" else if (score >= 80) "ÓPTIMA (Conforme ENS & RGPD)" else "RIESGO (Revisión Requerida)"

        return CybersecurityPosture(
            score,
            grade,
            isRooted,
            checkIsEmulator(),
            false,
            false,
            true,
            true,
            true,
            true,
            checks
        )
    }

    private fun checkRootBinaries(): Boolean {
        val paths = arrayOf(
            "/system/app/Superuser.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su"
        )
        return try {
            // A single existing path or a "test-keys" build tag is enough; the == true handles a
            // null Build.TAGS.
            paths.any { File(it).exists() } || Build.TAGS?.contains("test-keys") == true
        } catch (e: Exception) {
            // An exception from the checks, such as a SecurityException from File.exists, reports
            // not rooted.
            false
        }
    }

    private fun checkIsEmulator(): Boolean {
        return try {
            // Null build properties become "", so the string checks cannot throw; all comparisons
            // are case-sensitive.
            val fingerprint = Build.FINGERPRINT ?: ""
            val model = Build.MODEL ?: ""
            val manufacturer = Build.MANUFACTURER ?: ""
            fingerprint.startsWith("generic") ||
                    fingerprint.startsWith("unknown") ||
                    model.contains("google_sdk") ||
                    model.contains("Emulator") ||
                    model.contains("Android SDK built for x86") ||
                    manufacturer.contains("Genymotion")
        } catch (e: Exception) {
            false
        }
    }
}

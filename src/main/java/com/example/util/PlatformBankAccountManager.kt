/*
 * Stores the platform bank account encrypted in private SharedPreferences and guards every change
 * with the edit password. The account is kept as one JSON object encrypted through
 * CybersecurityEngine; the password is checked against a salted hash, never stored in clear. Saving
 * validates the IBAN and BIC with PaymentValidationHelper, and each refused or applied change is
 * written to the CybersecurityEngine audit log.
 */
package com.example.util

import android.content.Context
import com.example.data.security.CybersecurityEngine
import com.example.data.security.SecurityLevel
import java.util.Locale
import org.json.JSONObject

object PlatformBankAccountManager {
    private const val PREFS_NAME = "soluhogar_platform_bank_account"
    private const val KEY_ENC_ACCOUNT = "encrypted_platform_bank_account_v1"

    /**
     * Salted PBKDF2 hash of the edit password, in CybersecurityEngine's
     * "pbkdf2_sha256$iterations$salt$hash" form; replace it with
     * CybersecurityEngine.hashPassword(newPassword) to change the password.
     */
    private const val EDIT_PASSWORD_HASH =
        "pbkdf2_sha256\$12000\$0d7ad6a0dac4b8d70b3c8536f3417ed6\$8051bf4f74cafaa83396bba30438f380b7092b2e5087c626c4303aba726ccb4e"

    /**
     * Returns the empty, unconfigured account when nothing is stored or the stored value cannot be
     * decrypted or parsed.
     */
    fun loadAccount(context: Context): PlatformBankAccount {
        return try {
            val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val encrypted = prefs.getString(KEY_ENC_ACCOUNT, null)
            if (encrypted.isNullOrBlank()) return PlatformBankAccount()
            val obj = JSONObject(CybersecurityEngine.decryptAes256(encrypted))
            PlatformBankAccount(
                holder = obj.optString("holder", ""),
                iban = obj.optString("iban", ""),
                bankName = obj.optString("bankName", ""),
                bicSwift = obj.optString("bicSwift", ""),
                concept = obj.optString("concept", ""),
                updatedBy = obj.optString("updatedBy", ""),
                updatedAtMillis = obj.optLong("updatedAtMillis", 0L)
            )
        } catch (_: Exception) {
            PlatformBankAccount()
        }
    }

    fun verifyEditPassword(password: String): Pair<Boolean, String> {
        return if (CybersecurityEngine.verifyPassword(password, EDIT_PASSWORD_HASH)) {
            true to "Contraseña verificada. Ya puedes editar la cuenta bancaria."
        } else {
            false to "Contraseña de autorización incorrecta."
        }
    }

    /**
     * Checks the password first, then the holder, IBAN and BIC; the first failure is returned and
     * nothing is written. The IBAN is stored without spaces and upper-cased.
     */
    fun saveAccount(
        context: Context,
        password: String,
        holder: String,
        iban: String,
        bankName: String,
        bicSwift: String,
        concept: String,
        actorEmail: String
    ): Result<PlatformBankAccount> {
        authorize(password, actorEmail, "modificar")?.let { return Result.failure(it) }
        if (holder.isBlank()) return Result.failure(IllegalArgumentException("Indica el titular de la cuenta."))
        val ibanCheck = PaymentValidationHelper.validateIban(iban)
        if (!ibanCheck.isValid) return Result.failure(IllegalArgumentException(ibanCheck.errorMessage))
        val bicCheck = PaymentValidationHelper.validateBicSwift(bicSwift)
        if (!bicCheck.isValid) return Result.failure(IllegalArgumentException(bicCheck.errorMessage))

        val account = PlatformBankAccount(
            holder = holder.trim(),
            iban = iban.filter { it.isLetterOrDigit() }.uppercase(Locale.ROOT),
            bankName = bankName.trim(),
            bicSwift = bicSwift.trim().uppercase(Locale.ROOT),
            concept = concept.trim(),
            updatedBy = actorEmail.trim(),
            updatedAtMillis = System.currentTimeMillis()
        )
        return runCatching {
            val json = JSONObject().apply {
                put("holder", account.holder)
                put("iban", account.iban)
                put("bankName", account.bankName)
                put("bicSwift", account.bicSwift)
                put("concept", account.concept)
                put("updatedBy", account.updatedBy)
                put("updatedAtMillis", account.updatedAtMillis)
            }
            // commit, not apply, so a success result means the account is already on disk.
            val saved = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_ENC_ACCOUNT, CybersecurityEngine.encryptAes256(json.toString()))
                .commit()
            check(saved) { "No se pudo guardar la cuenta bancaria." }
            CybersecurityEngine.logEvent(
                SecurityLevel.SUCCESS, "BANCA", "Cuenta domiciliada actualizada",
                "${CybersecurityEngine.maskEmailForAudit(actorEmail)} guardó ${account.maskedIban()}."
            )
            account
        }
    }

    fun clearAccount(context: Context, password: String, actorEmail: String): Result<Unit> {
        authorize(password, actorEmail, "eliminar")?.let { return Result.failure(it) }
        return runCatching {
            val removed = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .remove(KEY_ENC_ACCOUNT)
                .commit()
            check(removed) { "No se pudo eliminar la cuenta bancaria." }
            CybersecurityEngine.logEvent(
                SecurityLevel.WARNING, "BANCA", "Cuenta domiciliada eliminada",
                "Eliminada por ${CybersecurityEngine.maskEmailForAudit(actorEmail)}."
            )
        }
    }

    /** Null when the password is right; otherwise the refusal, already logged as blocked. */
    private fun authorize(password: String, actorEmail: String, action: String): SecurityException? {
        val (ok, message) = verifyEditPassword(password)
        if (ok) return null
        CybersecurityEngine.logEvent(
            SecurityLevel.DANGER, "BANCA", "Intento de $action la cuenta domiciliada rechazado",
            "Contraseña incorrecta de ${CybersecurityEngine.maskEmailForAudit(actorEmail)}.", isBlocked = true
        )
        return SecurityException(message)
    }
}

/*
 * Starts external apps from any Context without letting a missing app or a failed launch crash the
 * caller. safeStartActivity is the shared launcher, and the other two functions read its Boolean
 * result to decide whether to move to the next fallback. Dialing falls back to copying the number
 * to the clipboard. Sharing tries the WhatsApp app, then a wa.me link, then the system chooser,
 * then the clipboard. No state is kept between calls.
 */
package com.example.util

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast

/**
 * Helper global para abrir el marcador de teléfono y compartir por WhatsApp,
 * con comprobación de existencia de apps para evitar crashes si carece de ellas.
 */
object PlatformActionHelper {

    /**
     * Ejecuta el inicio de cualquier activity de Intent de forma segura, capturando cualquier excepción si no hay app.
     */
    fun safeStartActivity(context: Context, intent: Intent, fallbackToast: String? = null): Boolean {
        return try {
            // A copy is launched so adding the flag never changes the caller's Intent.
            val intentToStart = Intent(intent)
            if (context !is Activity) {
                // Starting an activity from a non-Activity context, such as the application
                // context, requires a new task.
                intentToStart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intentToStart)
            true
        } catch (e: Throwable) {
            // Any failure, including no matching app, returns false; the toast appears only for a
            // non-blank message, and a failing toast is swallowed too.
            if (!fallbackToast.isNullOrBlank()) {
                try { Toast.makeText(context, fallbackToast, Toast.LENGTH_SHORT).show() } catch (ignore: Throwable) {}
            }
            false
        }
    }

    /**
     * Abre el marcador con el número proporcionado, o copia el teléfono al portapapeles si el dispositivo no tiene app de teléfono.
     */
    fun safeDialPhone(context: Context, rawPhone: String) {
        val cleanPhone = rawPhone.trim()
        if (cleanPhone.isBlank()) {
            // A blank input does nothing instead of opening an empty dialer.
            return
        }

        // ACTION_DIAL opens the dialer with the number filled in and places no call.
        val dialIntent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$cleanPhone"))
        var started = false

        val hasPhoneApp = try {
            // MATCH_DEFAULT_ONLY limits the lookup to activities that accept this implicit intent;
            // a failed query counts as no app.
            val resolveInfo = context.packageManager.queryIntentActivities(dialIntent, PackageManager.MATCH_DEFAULT_ONLY)
            resolveInfo.isNotEmpty()
        } catch (t: Throwable) {
            false
        }

        if (hasPhoneApp) {
            started = safeStartActivity(context, dialIntent)
        }

        // Covers both no dialer found and a launch that failed.
        if (!started) {
            // Copiar número al portapapeles si no se pudo abrir el marcador
            try {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                clipboard?.setPrimaryClip(ClipData.newPlainText("Teléfono", cleanPhone))
                Toast.makeText(
                    context,
                    "Teléfono copiado ($cleanPhone). Tu tablet/dispositivo no dispone de app de llamadas.",
                    Toast.LENGTH_LONG
                ).show()
            } catch (ignore: Throwable) {}
        }
    }

    /**
     * Intenta iniciar el compartir vía WhatsApp. Si no está instalado, prueba WhatsApp Web, si tampoco,
     * la hoja normal de compartido de Android (ACTION_SEND), o copia el texto al portapapeles de forma segura.
     */
    fun shareViaWhatsApp(context: Context, text: String, titleLabel: String = "Compartir por WhatsApp") {
        // 1. Intentar intent directo de WhatsApp full
        val whatsappPackageIntent = Intent(Intent.ACTION_SEND)
        whatsappPackageIntent.type = "text/plain"
        whatsappPackageIntent.putExtra(Intent.EXTRA_TEXT, text)
        whatsappPackageIntent.setPackage("com.whatsapp")
        
        val hasWhatsapp = try {
            // setPackage limits resolution to that one package, so null means it cannot receive
            // this plain-text share.
            whatsappPackageIntent.resolveActivity(context.packageManager) != null
        } catch (e: Throwable) { false }
        
        if (hasWhatsapp) {
            // No toast is passed, so a failure falls through silently to the next option.
            if (safeStartActivity(context, whatsappPackageIntent)) return
        }

        // 2. Intentar WhatsApp Web (wa.me) en caso de que el nativo no exista
        val waWebUrl = "https://wa.me/?text=" + Uri.encode(text)
        // Uri.encode percent-escapes the text so spaces and symbols survive inside the query
        // parameter.
        val waWebIntent = Intent(Intent.ACTION_VIEW, Uri.parse(waWebUrl))
        val hasWeb = try {
            waWebIntent.resolveActivity(context.packageManager) != null
        } catch (e: Throwable) { false }
        
        if (hasWeb) {
            if (safeStartActivity(context, waWebIntent)) return
        }

        // 3. Fallback al selector estándar de Android (enviar mensaje, email, WhatsApp Web)
        val genericShareIntent = Intent(Intent.ACTION_SEND)
        genericShareIntent.type = "text/plain"
        genericShareIntent.putExtra(Intent.EXTRA_TEXT, text)
        
        // The chooser lists apps that accept plain text, titled with titleLabel.
        val chooserIntent = Intent.createChooser(genericShareIntent, titleLabel)
        if (safeStartActivity(context, chooserIntent)) return

        // 4. Último recurso: copiar al portapapeles
        try {
            // Reached only when all three launches failed; titleLabel also serves as the clip
            // label.
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            clipboard?.setPrimaryClip(ClipData.newPlainText(titleLabel, text))
            Toast.makeText(
                context,
                "Mensaje preparado para WhatsApp copiado al portapapeles.",
                Toast.LENGTH_SHORT
            ).show()
        } catch (ignore: Throwable) {}
    }
}

/*
 * Exports every invoice in the current list as CSV for the accountant. The text is built off the
 * main thread and a copy is saved to disk where possible. It is then shared through a chooser,
 * with the clipboard as fallback. Only the string returned from withContext is carried on, so the
 * disk write can fail without touching the share.
 */
package com.example.ui.b2b

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.data.local.InvoiceEntity
import com.example.ui.MainViewModel
import com.example.util.PlatformActionHelper
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportGestorInvoicesCsv(context: Context, viewModel: MainViewModel, allInvoices: State<List<InvoiceEntity>>, isExportingCsv: MutableState<Boolean>) {
        val csvContent = withContext(Dispatchers.IO) {
            // The list is read from the State once, at this moment, so invoices added later aren't
            // part of this export.
            val content = viewModel.generateGestorInvoicesCsv(allInvoices.value)
            // Saving a copy to the documents folder is best-effort; the export goes on if it fails
            try {
                // If external storage is unavailable, getExternalFilesDir gives null and internal
                // app storage is used instead.
                val root = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) ?: context.filesDir
                root.mkdirs()
                // A fixed name means each export overwrites the last saved copy.
                val out = File(root, "Facturas_RD1619_Gestoria_Reformix.csv")
                out.writeText(content, Charsets.UTF_8)
            } catch (e: Throwable) {}
            content
        }
        // This runs after the IO block returns, so it is cleared before the chooser opens,
        // whatever the share outcome.
        isExportingCsv.value = false
        val send = Intent(Intent.ACTION_SEND)
        send.putExtra(Intent.EXTRA_TEXT, csvContent)
        send.putExtra(Intent.EXTRA_SUBJECT, "Facturas_RD1619_Gestoria_Reformix.csv")
        send.type = "text/csv"
        val chooser = Intent.createChooser(send, "Enviar Facturas RD 1619/2012 al Gestor")
        val started = PlatformActionHelper.safeStartActivity(context, chooser)
        if (!started) {
            // No app could take the share: fall back to the clipboard
            try {
                // as? yields null rather than throwing, and the toast is shown even without a
                // clipboard.
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                clipboard?.setPrimaryClip(ClipData.newPlainText("Facturas RD1619 CSV", csvContent))
                Toast.makeText(context, "📥 Facturas RD 1619/2012 exportadas para gestor y copiadas.", Toast.LENGTH_LONG).show()
            } catch (e: Throwable) {}
        }
    }

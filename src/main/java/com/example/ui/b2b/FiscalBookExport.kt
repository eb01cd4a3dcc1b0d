/*
 * Builds the invoice book CSV text on the IO dispatcher, saves a copy to disk if it can, then
 * offers the same text through the system share sheet. isExportingCsv is cleared only after
 * withContext returns to the caller's context, so a progress indicator bound to it stays on while
 * the text is built. The CSV travels inline as EXTRA_TEXT, not as an attached file, so the
 * clipboard fallback can hand over the very same string.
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
import com.example.data.local.QuoteEntity
import com.example.data.model.FiscalTaxRegime
import com.example.ui.MainViewModel
import com.example.util.PlatformActionHelper
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportFiscalBookCsv(viewModel: MainViewModel, quotes: List<QuoteEntity>, effectiveRegime: FiscalTaxRegime, effectiveRate: Double, selectedIrpfRate: State<Double>, context: Context, isExportingCsv: MutableState<Boolean>, taxDescription: String) {
        var savedCopy = false
        val csvContent = withContext(Dispatchers.IO) {
            // The regime is passed as its code, and the rate is read from the State once, here, so
            // later changes don't alter this export.
            val content = viewModel.generateFiscalBookCsv(quotes, effectiveRegime.code, effectiveRate, selectedIrpfRate.value)
            // Saving a copy to the documents folder is best-effort; the export goes on if it fails
            try {
                // getExternalFilesDir returns null when external storage isn't available, and then
                // the copy goes to internal app storage instead.
                val root = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) ?: context.filesDir
                root.mkdirs()
                // The name is fixed and writeText overwrites, so each export replaces the previous
                // copy.
                val out = File(root, "Libro_Facturas_Reformix_T4_2026.csv")
                out.writeText(content, Charsets.UTF_8)
                savedCopy = true
            } catch (e: Throwable) {}
            content
        }
        isExportingCsv.value = false
        val send = Intent(Intent.ACTION_SEND)
        send.putExtra(Intent.EXTRA_TEXT, csvContent)
        send.putExtra(Intent.EXTRA_SUBJECT, "Libro_Facturas_Reformix_T4_2026.csv")
        send.type = "text/csv"
        // Wrapping the intent in a chooser makes the user pick a target every time.
        val chooser = Intent.createChooser(send, "Exportar Libro de Facturas a Gestoría")
        val started = PlatformActionHelper.safeStartActivity(context, chooser)
        if (!started) {
            // No app could take the share: fall back to the clipboard
            try {
                // With as?, a service of another type yields null rather than throwing; the toast
                // still shows then.
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                clipboard?.setPrimaryClip(ClipData.newPlainText("Libro Facturas CSV", csvContent))
                val message = if (savedCopy) "📥 CSV ($taxDescription) guardado en Documentos y copiado." else "📥 CSV ($taxDescription) copiado."
                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            } catch (e: Throwable) {}
        }
    }
